package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** The app's button. */
public class FLButton extends AppCompatButton {

    public FLButton(Context context) {
        super(context);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
