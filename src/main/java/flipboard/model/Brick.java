/*
 * Describes one image tile of the content guide; setBrick lets a tile take over every field of
 * another, including the section it opens, which is how a merged row's tile ends up pointing at
 * its section.
 */
package flipboard.model;

/** The tile a content-guide section is shown as: its image, size and how many tiles share a row. */
public class Brick {
    public String imageURL;
    public String title;
    public int width;
    public int height;
    /**
     * Starts at one tile per row unless the parsed data sets another count.
     */
    public int perRow = 1;
    /** The section the tile opens, set when tiles of several sections are merged into one row. */
    public transient ConfigSection section;

    /** Takes the fields of {@code brick} as this tile's own. */
    public void setBrick(Brick brick) {
        // A null source leaves this tile as it was rather than clearing its fields.
        if (brick == null) return;
        imageURL = brick.imageURL;
        title = brick.title;
        width = brick.width;
        height = brick.height;
        perRow = brick.perRow;
        // Only the reference is taken, so both tiles point at the same section object.
        section = brick.section;
    }
}
