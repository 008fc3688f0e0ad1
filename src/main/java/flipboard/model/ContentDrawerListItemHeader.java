/*
 * Holds a fixed title and optional subtitle for a plain header row of kind TYPE_HEADER; both are
 * final, so a header is never changed after it is built.
 */
package flipboard.model;

/** A header row of the content guide's lists: a title and an optional subtitle. */
public class ContentDrawerListItemHeader implements ContentDrawerListItem {
    public final String title;
    /**
     * May be null when the header has no second line.
     */
    public final String subtitle;

    public ContentDrawerListItemHeader(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
