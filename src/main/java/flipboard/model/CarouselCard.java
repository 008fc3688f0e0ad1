/*
 * Marks a list of sections as the guide's carousel row; the row has no title of its own, so
 * getTitle returns null.
 */
package flipboard.model;

import java.util.List;

/** The content guide's spotlight: a carousel of section tiles, shown first. */
public class CarouselCard implements ContentDrawerListItem {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return TYPE_CAROUSEL;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
