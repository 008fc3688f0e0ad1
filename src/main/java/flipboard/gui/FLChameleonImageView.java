package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

/** An icon whose tint changes with the background it sits on (light or dark). */
public class FLChameleonImageView extends AppCompatImageView {

    public FLChameleonImageView(Context context) {
        super(context);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tints the icon in {@code color}. */
    public void setTintColor(int color) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color));
    }
}
