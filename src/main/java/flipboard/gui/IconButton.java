/*
 * A plain AppCompat button with nothing added; both constructors pass straight to the superclass,
 * so any icon comes from the layout's attributes.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A button with a label and, when the layout gives one, an icon before it. */
public class IconButton extends AppCompatButton {
    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
