/*
 * A SimpleItemView on the item_video layout that changes only which image is loaded: the item's
 * poster image when it has one, otherwise its available image.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.model.Image;

/** A partner's video: its poster image with a play sign, and its title. */
public class CustomizerVideoItemView extends SimpleItemView {
    public CustomizerVideoItemView(Context context) {
        super(context, R.layout.item_video);
    }

    @Override
    protected Image imageFor(FeedItem item) {
        return item.getPosterImage() != null ? item.getPosterImage() : item.getAvailableImage();
    }
}
