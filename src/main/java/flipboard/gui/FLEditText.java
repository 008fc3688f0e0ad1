/*
 * An editable text field that adds nothing to the AppCompat one; both constructors hand their
 * arguments straight to the superclass.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The app's text field. */
public class FLEditText extends AppCompatEditText {

    public FLEditText(Context context) {
        super(context);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
