/*
 * Displays a status post: its text, an optional quotation graphic above it, and an action bar
 * pinned to the bottom. bind stores the item and sets its text with tappable section links;
 * onMeasure then reads the item's original plain text, so bind must run first. onMeasure picks a
 * small, normal or large text size from a rough area estimate, caps the line count to the space
 * left over the action bar, and hides the quotation image and comment-box decoration when they do
 * not fit. onLayout places the image and then the text from the top offset, or centres the text
 * when the image is hidden.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import links.LinkOpener;
import links.StatusTextFormatter;

import com.flipboard.data.models.ValidSectionLink;

import extensions.ContextUtils;
import flipboard.core.R;
import flipboard.gui.AlignedLinearLayout;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLLog;
import kotlin.Unit;

public class StatusItemView extends AlignedLinearLayout implements PostItemHost {

    /**
     * Set through setTopOffset; it moves content down in onLayout and is taken off the height
     * available in onMeasure.
     */
    private int topOffset = 0;

    private FLTextView statusText;
    private ItemActionBar actionBar;
    private ImageView quotationImage;
    private FeedItem item;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    private void setTextSizes(int dim) {
        statusText.setTextSizeInUnit(TypedValue.COMPLEX_UNIT_PX, dim);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        statusText = findViewById(R.id.status_text);
        actionBar = findViewById(R.id.status_item_item_action_bar);
        quotationImage = findViewById(R.id.status_quotation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right;
        int left = getPaddingLeft();
        right = r - l - getPaddingRight();
        int h = b - t;
        int bottom = h - getPaddingBottom();
        int top = getPaddingTop() + topOffset;
        // Whether the image shows is decided at the end of onMeasure.
        if (quotationImage.getVisibility() != GONE) {
            layoutFromTop(quotationImage, top, left, right, Gravity.START);
            top += fullHeight(quotationImage);
        } else {
            // if there is no quotation graphic, we just vertically center the text below the offset
            top += (bottom - top - (fullHeight(statusText) + fullHeight(actionBar))) / 2;
        }
        layoutFromTop(statusText, top, left, right, Gravity.START);
        // The action bar is anchored at the bottom padding edge, centred horizontally.
        layoutFromBottom(actionBar, bottom, left, right, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int actionBarAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();
        // The action bar is measured first at the full inner width; its height is taken off what
        // the text may use, floored at 0.
        actionBar.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(actionBarAvailableHeight, MeasureSpec.AT_MOST));
        // The decoration is turned back on at every measure and turned off at the end only if it
        // does not fit.
        actionBar.setShowCommentBoxDecoration(true);
        int availableHeight = Math.max(actionBarAvailableHeight - actionBar.getMeasuredHeight(), 0);

        // Width and height are converted to dp so the area can be compared with the fixed 400 by
        // 400 dp threshold below.
        float density = getResources().getDisplayMetrics().density;
        float widthDP = maxWidth / density;
        float heightDP = availableHeight / density;
        float availArea = widthDP * heightDP;

        int estimatedHeightLarge = 0;
        int estimatedHeightNormal = 0;
        String plainText = item.findOriginal().getPlainText();
        if (plainText != null) {
            int sizeLarge = (int) (FlipboardManager.getInstance().getAppResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int sizeNormal = (int) (FlipboardManager.getInstance().getAppResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);
            // About 0.8 of the text size is assumed per character. Example: 320 dp wide at size 20
            // gives 320 / 20 / 0.8 = 20 chars per line, so 45 chars need ceil(45 / 20) = 3 lines.
            int estimatedCharsPerLarge = (int) (widthDP / sizeLarge / 0.8f);
            int estimatedCharsPerNormal = (int) (widthDP / sizeNormal / 0.8f);
            int linesLarge = (int) Math.ceil((float) plainText.length() / estimatedCharsPerLarge);
            int linesNormal = (int) Math.ceil((float) plainText.length() / estimatedCharsPerNormal);
            // The estimate multiplies lines, width and size (scaled by scaledDensity / density),
            // so it is in area units for the comparison with availArea; with the example above and
            // equal densities, 3 * 320 * 20 = 19200.
            estimatedHeightLarge = (int) (linesLarge * widthDP * sizeLarge * getContext().getResources().getDisplayMetrics().scaledDensity / density);
            estimatedHeightNormal = (int) (linesNormal * widthDP * sizeNormal * getContext().getResources().getDisplayMetrics().scaledDensity / density);
        }
        // Large text needs its estimate to fit and more than 160000 dp² of area; failing that,
        // normal is used if its estimate fits, else small.
        if (availArea < estimatedHeightLarge || availArea <= 400 * 400) {
            if (availArea < estimatedHeightNormal) {
                setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
            } else {
                setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
            }
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        }
        Paint.FontMetrics fm = statusText.getPaint().getFontMetrics();
        // Lines are capped at the floor of available height over one line's height, (bottom - top)
        // * multiplier + extra. Example: 300 px available and 40 px lines allow 7 lines.
        statusText.setMaxLines((int) Math.floor(availableHeight / ((fm.bottom - fm.top) * statusText.getLineSpacingMultiplier() + statusText.getLineSpacingExtra())));
        measureChildView(statusText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        // What remains under the text decides whether the quotation image and decoration fit.
        availableHeight -= fullHeight(statusText);

        // Made visible before measuring so its full height is real; it is hidden again below if it
        // does not fit.
        quotationImage.setVisibility(VISIBLE);
        measureChildView(quotationImage, widthMeasureSpec, heightMeasureSpec);
        // If the decoration and quotation image don't fit below the text, hide both
        if (fullHeight(quotationImage) + fullHeight(actionBar.getCommentBoxDecorationView()) > availableHeight) {
            quotationImage.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        // Returns true to tell the caller the offset is applied.
        return true;
    }

    /**
     * Binds views to an item.
     */
    @Override
    public void bind(final Section section, final Section originSection, final FeedItem item) {
        this.item = item;
        // Non-status items are logged and skipped, leaving the tag, text and action bar as they
        // were, though the item is still stored.
        if (!item.isStatus()) {
            FLLog.defaultLog.warning("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);
        FeedItem original = item.findOriginal();

        // status text
        String text = original.getText();
        // With no text, the first of the original's URLs is shown instead.
        if (TextUtils.isEmpty(text)) {
            if (original.getUrls() != null && !original.getUrls().isEmpty()) {
                text = original.getUrls().get(0);
            }
        }

        CharSequence formattedText = null;
        if (!TextUtils.isEmpty(text)) {
            // Links are coloured brand red and taps go to openLink with the origin section; when
            // text is still empty, formattedText stays null and clears the view.
            formattedText = StatusTextFormatter.format(text, original.getSectionLinks(), getResources().getColor(R.color.brand_red), FlipboardManager.getInstance().getLinkStyle(), false, link -> openLink(item, originSection, link));
        }
        statusText.setText(formattedText);
        actionBar.bind(originSection, item, this);
    }

    private Unit openLink(FeedItem item, Section section, ValidSectionLink link) {
        // In Briefing Plus the link is opened through LinkOpener from the activity found in the
        // context; otherwise it starts the linked section with "layout" as its origin.
        if (FlipboardManager.getInstance().isBriefingPlus()) {
            LinkOpener.open((Activity) ContextUtils.findActivity(getContext()),
                    link, true,
                    "layout",
                    null, null,
                    item.getFlintAd(),
                    section,
                    "briefing_plus_unknown");
        } else {
            SectionLauncher.fromSectionLink(link, item.getFlintAd(), section).startSection(getContext(), "layout");
        }
        // The callback must return Unit; null is returned in its place.
        return null;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean canFlip() {
        return false;
    }

}
