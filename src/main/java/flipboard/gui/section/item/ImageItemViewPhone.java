/*
 * A SimpleItemView whose page chooses between a cropped, edge-to-edge image and a whole image
 * inside padding; the static check lets the page ask before it makes the view.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import flipboard.model.FeedItem;

/** An image item on phones: the image with its caption under it (R.layout.item_image_phone). */
public class ImageItemViewPhone extends SimpleItemView {
    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the item's image is close enough in shape to an area of this size (fractions of the page) to fill it. */
    public static boolean canShowFullBleed(FeedItem item, float areaWidth, float areaHeight) {
        return item.canShowFullBleedImage(areaWidth, areaHeight);
    }

    public void setInverted(boolean inverted) {
        // Passes the page's choice on to SimpleItemView's inverted styling.
        applyInverted(inverted);
    }

    /** A full-bleed image fills the card edge to edge, cropped; otherwise it is shown whole inside the padding. */
    public void setIsFullBleed(boolean fullBleed) {
        // Zero padding lets the image reach the card's edges, where CENTER_CROP fills them;
        // FIT_CENTER keeps the whole image inside item_space on every side.
        int padding = fullBleed ? 0 : getResources().getDimensionPixelSize(flipboard.core.R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        imageView.setScaleType(fullBleed ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }
}
