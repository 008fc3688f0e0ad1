/*
 * An image view that always fills its bounds, cropping the overflow, so images of any shape cover
 * it completely.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** Shows one image of an item (filled edge to edge, cropped); images are loaded into it with the ImageLoader. */
public class FLMediaView extends AppCompatImageView {

    public FLMediaView(Context context) {
        this(context, null);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it overrides any scale type given in the layout's attributes.
        setScaleType(ScaleType.CENTER_CROP);
    }
}
