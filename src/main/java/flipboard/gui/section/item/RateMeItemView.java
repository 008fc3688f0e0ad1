/*
 * A rating prompt card that is the root of its inflated layout; the base card fills its title and
 * text.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/** A card asking the user to rate the app: its title and text (R.layout.item_rate_me). */
public class RateMeItemView extends SimpleItemView {
    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
