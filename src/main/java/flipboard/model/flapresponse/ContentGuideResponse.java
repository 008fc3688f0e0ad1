/*
 * Holds a board's content guide as groups of sections; both lists start empty, so until they are
 * set they are empty rather than null.
 */
package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

/** The server's content guide of a board: its sections in titled groups. */
public class ContentGuideResponse {
    /**
     * False until the answer sets it.
     */
    public boolean success;
    public List<Group> groups = new ArrayList<>();

    public List<Group> getGroups() { return groups; }

    /** A titled group of sections. */
    public static class Group {
        public String title;
        public List<ContentGuideItem> sections = new ArrayList<>();

        public String getTitle() { return title; }
        public List<ContentGuideItem> getSections() { return sections; }
    }
}
