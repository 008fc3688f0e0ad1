/*
 * Carries one server-kept count, with raw holding the exact number next to its formatted value and
 * label.
 */
package flipboard.model;

/** A count the server keeps of a section or profile ("follower", "magazine", "flip"...), with its display text. */
public class Metric {
    public String type;
    public long raw;
    public String value;
    public String displayName;

    /**
     * Leaves every field null or 0, to be filled one field at a time.
     */
    public Metric() {
    }

    public Metric(String type, long raw, String value, String displayName) {
        this.type = type;
        this.raw = raw;
        this.value = value;
        this.displayName = displayName;
    }

    public String getType() { return type; }
    public long getRaw() { return raw; }
    /** The count as the server formats it ("1.2K"); null when it sent none. */
    public String getValue() { return value; }
    /** The label of the count ("Followers"). */
    public String getDisplayName() { return displayName; }
}
