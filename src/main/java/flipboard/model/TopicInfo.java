/*
 * Identifies a topic by its remote id, or by its title when the id is null. equals and hashCode
 * use that same key, so topics behave consistently in sets and maps.
 */
package flipboard.model;

import java.util.Objects;

/** A topic (or other source) as the server lists it: enough to show it as a tag and to open its section. */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;

    public TopicInfo() {
    }

    public TopicInfo(String remoteid, String title) {
        this.remoteid = remoteid;
        this.title = title;
    }

    /** Topics are the same when they open the same section (or, lacking an id, have the same title). */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TopicInfo)) return false;
        TopicInfo other = (TopicInfo) o;
        // Example: two topics with null ids and the title "Tech" are equal, but a topic with an id
        // never equals one without an id.
        return remoteid != null ? remoteid.equals(other.remoteid) : other.remoteid == null && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return remoteid != null ? remoteid.hashCode() : Objects.hashCode(title);
    }

    @Override
    public String toString() {
        return "TopicInfo{" + remoteid + ", " + title + "}";
    }
}
