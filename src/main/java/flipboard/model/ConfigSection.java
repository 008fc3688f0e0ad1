/*
 * Extends the plain section row with the two things the guide needs to draw it as a tile: an
 * optional brick and a subhead.
 */
package flipboard.model;

/** A section of the content guide: a section row, shown as a brick (an image tile) when it has one, under its subhead. */
public class ConfigSection extends ContentDrawerListItemSection {
    public Brick brick;
    public String subhead;
}
