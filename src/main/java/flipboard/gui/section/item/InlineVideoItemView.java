/*
 * A SimpleItemView on the item_video layout that loads the item's poster image when it has one and
 * its available image otherwise; everything else is inherited.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.model.Image;

/** A video that can play in the page: its poster image with a play sign, and its title. */
public class InlineVideoItemView extends SimpleItemView {

    public InlineVideoItemView(Context context) {
        super(context, R.layout.item_video);
    }

    @Override
    protected Image imageFor(FeedItem item) {
        return item.getPosterImage() != null ? item.getPosterImage() : item.getAvailableImage();
    }
}
