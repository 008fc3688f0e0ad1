/*
 * Lays out up to four image views as one tile. setImages rebuilds the children and records the
 * first image's aspect ratio, which onMeasure uses to pick a height when the parent leaves it
 * open. onMeasure gives the first child the full width and either the whole height (one image) or
 * two thirds of it, and splits a bottom strip evenly among the rest. onLayout only reads back
 * those measured sizes, so both passes must agree on the child order.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import flipboard.model.Image;
import flipboard.util.ImageLoader;

/**
 * Shows an item's images: one fills the view; with more, the first takes the top two thirds and the
 * others share the row below. Its height follows the first image's shape unless the parent fixes it.
 */
public class FLMediaViewGroup extends ViewGroup {
    private static final int MAX_IMAGES = 4;
    private float firstAspectRatio;

    public FLMediaViewGroup(Context context) {
        super(context);
    }

    public FLMediaViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows up to four of {@code images}; taps and long presses on any of them go to the listeners. */
    public void setImages(List<Image> images, OnClickListener clickListener, OnLongClickListener longClickListener) {
        removeAllViews();
        // Zero means no ratio is known, which makes onMeasure fall back to a height of two thirds
        // of the width.
        firstAspectRatio = images.isEmpty() ? 0f : images.get(0).getAspectRatio();
        // Images past MAX_IMAGES are dropped; every child shares the same two listeners, which
        // receive the tapped child view.
        for (int i = 0; i < Math.min(images.size(), MAX_IMAGES); i++) {
            FLMediaView mediaView = new FLMediaView(getContext());
            mediaView.setOnClickListener(clickListener);
            mediaView.setOnLongClickListener(longClickListener);
            addView(mediaView);
            ImageLoader.with(getContext()).centerCrop().load(images.get(i)).into(mediaView);
        }
        // The child count and the ratio have changed, so the group must be measured again.
        requestLayout();
    }

    /** A drawable drawn over the images (e.g. a darkening for text shown on them), or null for none. */
    public void setMediaViewGroupForeground(Drawable foreground) {
        setForeground(foreground);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // The height is the width divided by the ratio: width 900 with ratio 1.5 gives 600,
            // and with no ratio 2 * 900 / 3 is also 600; AT_MOST then caps it at the parent's
            // limit.
            height = firstAspectRatio > 0 ? Math.round(width / firstAspectRatio) : 2 * width / 3;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        int count = getChildCount();
        if (count == 1) {
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else if (count > 1) {
            // Height 601 gives the first image 1202 / 3 = 400 and the row 201; integer division
            // leaves any remainder in the row.
            int firstHeight = 2 * height / 3;
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(firstHeight, MeasureSpec.EXACTLY));
            // Width 1000 with three row images gives cells of 333, leaving a 1-pixel strip at the
            // right edge empty.
            int cellWidth = width / (count - 1);
            for (int i = 1; i < count; i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - firstHeight, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        View first = getChildAt(0);
        // Child coordinates are relative to this group, so l, t, r and b are not needed; the first
        // child sits at the top left.
        first.layout(0, 0, first.getMeasuredWidth(), first.getMeasuredHeight());
        int x = 0;
        for (int i = 1; i < count; i++) {
            View child = getChildAt(i);
            // Row children sit right below the first child, left to right, each starting where the
            // last one ended; with one child this loop does not run.
            child.layout(x, first.getMeasuredHeight(), x + child.getMeasuredWidth(), first.getMeasuredHeight() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
