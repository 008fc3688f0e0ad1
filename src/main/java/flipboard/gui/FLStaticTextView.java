/*
 * Draws text through a StaticLayout that is rebuilt in every onMeasure from the current text,
 * paint, width and line limit, then painted inside the padding in onDraw. Setters that change size
 * or wrapping request a new layout, while a colour change only redraws. The single TextPaint
 * carries size, typeface, colour and locale, so each change to it reaches the next layout. The
 * line count is capped both by maxLines and by how many lines fit in the height the parent allows,
 * and an optional corner exclusion indents the first lines on one side.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * A text view that lays its text out once per measure pass and draws it as a static layout. Its lines can
 * keep clear of a corner (where an image sits), and it shows only the lines its height allows, the last one
 * ellipsized.
 */
public class FLStaticTextView extends View implements FLTextIntf {

    /** The corner of the text block that lines keep clear of. */
    public enum Corner { TOP_LEFT, TOP_RIGHT }

    // Sorted by attribute id, as obtainStyledAttributes requires.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.maxLines};

    /**
     * setTextColor only invalidates, relying on the layout drawing with this same paint.
     */
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * Integer.MAX_VALUE means no limit of its own; onMeasure may lower it to what fits.
     */
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Null means no exclusion; setCornerExclusion clamps width and height to zero or more.
     */
    private Corner exclusionCorner;
    private int exclusionWidth;
    private int exclusionHeight;
    /**
     * Null until the first measure pass; onDraw draws nothing until then.
     */
    private StaticLayout layout;

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Index 0 is textSize; without it the size is 14sp in pixels, e.g. 42 px at a scaled
        // density of 3.
        paint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        paint.setTypeface(Typeface.defaultFromStyle(a.getInt(1, Typeface.NORMAL)));
        ColorStateList colors = a.getColorStateList(2);
        // Only the state list's default colour is used, so pressed or disabled colours are not
        // applied.
        paint.setColor(colors != null ? colors.getDefaultColor() : Color.BLACK);
        maxLines = a.getInt(3, Integer.MAX_VALUE);
        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public void setText(CharSequence text) {
        // Null becomes empty, so measuring and drawing never meet null.
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    /** Sets the text and the language it is written in, which decides how it is shaped and broken. */
    public void setText(CharSequence text, String language) {
        // Null or empty keeps the current locale, including one set by an earlier call.
        if (!TextUtils.isEmpty(language)) {
            paint.setTextLocale(Locale.forLanguageTag(language));
        }
        setText(text);
    }

    @Override
    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(float px) {
        paint.setTextSize(px);
        requestLayout();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        requestLayout();
    }

    public int getLineHeight() {
        // Recommended line spacing in whole pixels for the current size and typeface; onMeasure
        // and buildLayout turn heights into line counts with it.
        return paint.getFontMetricsInt(null);
    }

    /** Keeps the lines that start within {@code height} pixels from the top clear of {@code width} pixels at {@code corner}. */
    public void setCornerExclusion(Corner corner, int width, int height) {
        exclusionCorner = corner;
        // Negative sizes become zero, which buildLayout treats as no exclusion.
        exclusionWidth = Math.max(width, 0);
        exclusionHeight = Math.max(height, 0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        // The width of the whole text on one line, rounded up, plus padding; used unless the
        // parent fixes the width.
        int desired = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + horizontalPadding;
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : widthMode == MeasureSpec.AT_MOST ? Math.min(desired, widthSize) : desired;
        int lines = maxLines;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            // With a 200 px limit, 20 px padding and 45 px lines, (200 - 20) / 45 = 4 lines fit; a
            // limit below the padding gives 0.
            lines = Math.min(lines, Math.max((MeasureSpec.getSize(heightMeasureSpec) - verticalPadding) / Math.max(getLineHeight(), 1), 0));
        }
        // Padding wider than the view leaves a zero-width layout rather than a negative one.
        layout = buildLayout(Math.max(width - horizontalPadding, 0), lines);
        // Zero lines or empty text measure as no content, although buildLayout still builds one
        // line.
        int contentHeight = lines == 0 || text.length() == 0 ? 0 : layout.getHeight();
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : contentHeight + verticalPadding;
        setMeasuredDimension(width, height);
    }

    private StaticLayout buildLayout(int width, int lines) {
        // The builder gets at least one line, and the last allowed line is ellipsized at its end.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setMaxLines(Math.max(lines, 1))
                .setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false);
        if (exclusionCorner != null && exclusionWidth > 0 && exclusionHeight > 0) {
            // Lines that start inside the excluded height, rounded up: a 100 px corner with 45 px
            // lines covers ceil(2.22) = 3 lines.
            int excludedLines = (int) Math.ceil(exclusionHeight / (float) Math.max(getLineHeight(), 1));
            // One extra entry that stays zero; StaticLayout reuses an array's last value for all
            // later lines, so that zero ends the indent.
            int[] indents = new int[excludedLines + 1];
            for (int i = 0; i < excludedLines; i++) {
                // Capped at the layout width, so a narrow view never gets an indent wider than
                // itself.
                indents[i] = Math.min(exclusionWidth, width);
            }
            int[] none = new int[excludedLines + 1];
            if (exclusionCorner == Corner.TOP_LEFT) {
                builder.setIndents(indents, none);
            } else {
                builder.setIndents(none, indents);
            }
        }
        return builder.build();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout == null || text.length() == 0) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The clip hides any lines past the height the view was given, such as when the parent
        // fixes it smaller than the text.
        canvas.clipRect(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        layout.draw(canvas);
        canvas.restore();
    }
}
