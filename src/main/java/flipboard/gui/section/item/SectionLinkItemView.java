/*
 * Shows a link to another section, using the link's own title and image before the item's, and
 * falling back to the base card's choices when they are missing. The card is inflated as the root
 * of its layout.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;

/**
 * A link to a section: the section's title, description and image (R.layout.section_link_item_land, wide areas,
 * or R.layout.section_link_item_core).
 */
public class SectionLinkItemView extends SimpleItemView {
    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A full-bleed card has no padding, so its image reaches the edges. */
    public void setIsFullBleed(boolean fullBleed) {
        // The item_space dimension is turned into whole pixels and applied to all four sides
        // alike.
        int padding = fullBleed ? 0 : getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected CharSequence titleFor(FeedItem item) {
        FeedSectionLink link = item.getSection();
        // A link without a title, or no link at all, uses the base card's title.
        return link != null && link.getTitle() != null ? link.getTitle() : super.titleFor(item);
    }

    @Override
    protected CharSequence textFor(FeedItem item) {
        String description = item.getDescription();
        return description != null ? description : super.textFor(item);
    }

    @Override
    protected Image imageFor(FeedItem item) {
        Image image = item.getAvailableImage();
        // The linked section's image is used only when the item has none. With no link, the result
        // is the item's image, possibly null, and a null image hides the image view.
        return image != null || item.getSection() == null ? image : item.getSection().getImage();
    }
}
