/*
 * Only the XML-inflation constructor; the image, caption and source are bound by SimpleItemView
 * from the layout's views.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/** An image item on tablets: the image, its caption and source (R.layout.item_image_tablet). */
public class ImageItemViewTablet extends SimpleItemView {
    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
