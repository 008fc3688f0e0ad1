/*
 * Draws a centred row of ad call-to-action buttons, each in its own colour, over an optional
 * gradient that fills the group. updateButtons rebuilds the button views from an ad's button info
 * and decides whether the gradient shows. setVideoInfo records the ad and its video, so a click
 * can either play the video or, after tracking, open the button's click URL. onMeasure gives every
 * button the size of the largest one, onLayout centres the row, and dispatchDraw strokes a rounded
 * outline in each button's colour over the children.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.service.AdTrackingHelper;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import util.ViewExtensionsKt;
import video.VideoPlayer;

public class AdButtonGroup extends ViewGroup {
    /**
     * These are parallel lists: index i of buttonColors is the colour of the button at index i of
     * buttonViews, and updateButtons clears and refills them together.
     */
    private final List<View> buttonViews = new ArrayList<>(2);
    private final List<Integer> buttonColors = new ArrayList<>(2);
    /**
     * One Paint and one RectF are reused for every outline in every draw pass.
     */
    private final Paint strokePaint = new Paint();
    private final RectF bounds = new RectF();

    private final View gradientView;
    private final int cornerRadius;
    private final int gapWidth;
    /**
     * Both fields stay null until setVideoInfo runs. The click handlers read them at click time,
     * so a later setVideoInfo also affects buttons that already exist.
     */
    Ad ad;
    Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public AdButtonGroup(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ad_buttons_outline_stroke_width));
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.ad_buttons_corner_radius);
        gapWidth = getResources().getDimensionPixelSize(R.dimen.ad_buttons_gap_width);

        gradientView = new View(context);
        // Added first, in the constructor, so it sits behind every button added later and fills
        // the whole group.
        gradientView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gradientView.setBackgroundResource(R.drawable.gradient_ad_buttons);
        addView(gradientView);
    }

    private View createButtonView(final Section section, final Ad.Button button, final List<String> trackingUrls) {
        // Inflated with no parent; updateButtons attaches it.
        View buttonView = inflate(getContext(), R.layout.ad_button, null);
        FLMediaView iconImageView = buttonView.findViewById(R.id.image);
        TextView titleTextView = buttonView.findViewById(R.id.text);

        if (button.icon_url != null) {
            ImageLoader.with(getContext()).load(button.icon_url).into(iconImageView);
        } else {
            iconImageView.setVisibility(GONE);
        }

        int rgb = button.getColor();
        // The text colour uses the button's RGB with alpha forced to opaque. Example: 0x40FF8800
        // becomes 0xFFFF8800.
        titleTextView.setTextColor(Color.argb(0xff, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
        titleTextView.setText(button.text);

        // Track the click, then play the ad's video or open the button's click URL.
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdTrackingHelper.trackClick(trackingUrls, ad);

                // The video path needs both a video-capable button and setVideoInfo to have run.
                // Otherwise the click URL opens from the activity the group is shown in.
                if (button.video_supported && videoInfo != null) {
                    // Nothing is played when the video has no URL.
                    if (videoInfo.url != null) {
                        VideoPlayer.play(getContext(), videoInfo, section);
                    }
                } else {
                    AdTrackingHelper.openClickUrl(ViewExtensionsKt.findActivity(AdButtonGroup.this), section, ad, button.click_url);
                }
            }
        });

        StateListDrawable stateDrawable = new StateListDrawable();

        ShapeDrawable shapeDrawable;
        // The eight values give the x and y radius for each of the four corners, all equal here.
        float[] outerRadii = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };

        RoundRectShape shape = new RoundRectShape(outerRadii, null, null);
        shapeDrawable = new ShapeDrawable(shape);
        // The pressed fill is the same RGB at alpha 50 out of 255.
        shapeDrawable.getPaint().setColor(Color.argb(50, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        // Only the pressed state has a drawable, so an unpressed button shows no background fill.
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, shapeDrawable);
        buttonView.setBackground(stateDrawable);

        return buttonView;
    }

    /**
     * Synchronized on the group. Old buttons are removed from the layout before both lists are
     * cleared, so no stale view or colour remains. A null buttonInfo or a null button list leaves
     * no buttons and hides the gradient; otherwise disable_gradient decides whether the gradient
     * shows.
     */
    public synchronized void updateButtons(final Section section, Ad.ButtonInfo buttonInfo, final List<String> trackingUrls) {
        boolean disableGradient = true;
        for (View view : buttonViews) {
            removeView(view);
        }
        buttonViews.clear();
        buttonColors.clear();

        if (buttonInfo != null && buttonInfo.buttons != null) {
            AdTrackingHelper.log.debug("ad has buttons: %s", buttonInfo);
            for (final Ad.Button button : buttonInfo.buttons) {
                View buttonView = createButtonView(section, button, trackingUrls);
                buttonViews.add(buttonView);
                buttonColors.add(button.getColor());
                addView(buttonView);
            }

            disableGradient = buttonInfo.disable_gradient;
        }
        gradientView.setVisibility(disableGradient ? GONE : VISIBLE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Outlines are drawn after the children, so the gradient behind the buttons does not
        // paint over them.
        super.dispatchDraw(canvas);
        int buttonCount = buttonViews.size();
        for (int i = 0; i < buttonCount; i++) {
            View view = buttonViews.get(i);
            // setAlpha comes after setColor because setColor replaces the alpha too. A pressed
            // button gets a fully opaque outline; the others get alpha 0x80.
            strokePaint.setColor(buttonColors.get(i));
            strokePaint.setAlpha(view.isPressed() ? 0xff : 0x80);
            // The outline follows each button's own layout bounds.
            bounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (gradientView.getVisibility() != GONE) {
            // The gradient covers the whole group and ignores padding.
            gradientView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        int buttonCount = buttonViews.size();
        if (buttonCount > 0) {
            int innerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

            int x = getPaddingLeft();

            // innerWidth ends as the width left after the gaps and all button widths, and half of
            // it is the left offset that centres the row. Example: width 1000, no padding, two
            // buttons 300 wide and a gap of 20 leave 380, so the buttons sit at 190..490 and
            // 510..810.
            innerWidth -= ((buttonCount - 1) * gapWidth);
            for (View view : buttonViews) {
                innerWidth -= view.getMeasuredWidth();
            }

            x += (innerWidth / 2);
            for (View view : buttonViews) {
                final int height = view.getMeasuredHeight();
                // Each button is centred vertically within the padded height.
                int y = getPaddingTop() + (innerHeight - height) / 2;
                final int width = view.getMeasuredWidth();
                view.layout(x, y, x + width, y + height);
                x += width + gapWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int outerWidth = MeasureSpec.getSize(widthMeasureSpec);
        int outerHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The group always takes the sizes from both specs, whatever their modes.
        setMeasuredDimension(outerWidth, outerHeight);

        if (gradientView.getVisibility() != GONE) {
            gradientView.measure(MeasureSpec.makeMeasureSpec(outerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(outerHeight, MeasureSpec.EXACTLY));
        }

        // First measure all buttons under the assumption that they will be equally sized. The bounds of the buttons
        // are set as if there was enough space for all buttons of the exact same size as each individual measured
        // button. The actual button sizes will depend on the text of each individual button. The final measure pass
        // below will make sure that all buttons get the same measurements and that they are properly centered.

        int buttonCount = buttonViews.size();
        if (buttonCount > 0) {
            int spaceTakenByGaps = (buttonCount - 1) * gapWidth;
            // This is each button's share of the width. Example: 1000 wide, no padding, two
            // buttons and a gap of 20 give (1000 - 20) / 2 = 490 as the AT_MOST bound; buttons
            // that measure 200 and 320 are then both measured again to exactly 320.
            int innerWidth = (outerWidth - getPaddingLeft() - getPaddingRight() - spaceTakenByGaps) / buttonCount;

            int buttonWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST);
            int buttonHeightSpec = MeasureSpec.makeMeasureSpec(outerHeight, MeasureSpec.AT_MOST);

            int maxWidth = 0;
            int maxHeight = 0;
            for (View view : buttonViews) {
                view.measure(buttonWidthSpec, buttonHeightSpec);
                maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
            }

            buttonWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            buttonHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);

            for (View view : buttonViews) {
                view.measure(buttonWidthSpec, buttonHeightSpec);
            }
        }
    }

    /**
     * Needs a non-null ad, since its video_info is read at once. Every button passes the stored ad
     * to click tracking and to openClickUrl.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        videoInfo = ad.video_info;
    }
}
