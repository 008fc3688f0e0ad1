/*
 * A text view that adds two helpers to the AppCompat one: a link colour chosen by the background,
 * and a text size in an explicit unit.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import flipboard.core.R;

/** The app's text view. */
public class FLTextView extends AppCompatTextView implements FLTextIntf {

    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws the text's links for a dark background (white) or a light one (the theme's link colour). */
    public void applyInverted(boolean inverted) {
        setLinkTextColor(inverted ? ContextCompat.getColor(getContext(), R.color.white)
                : ContextCompat.getColor(getContext(), R.color.link_blue));
    }

    /** Sets the text size in the given {@link android.util.TypedValue} unit. */
    public void setTextSizeInUnit(int unit, float size) {
        // The unit is a TypedValue constant such as COMPLEX_UNIT_PX; setTextSize with the size
        // alone would read it as sp.
        setTextSize(unit, size);
    }
}
