/*
 * Lays out a magazine tile as one page of a carousel: a fixed-size white border holding the title,
 * byline and an optional promoted label, with a description and follow button stacked beneath it.
 * onFinishInflate finds the child views and shows the follow button only to non-anonymous users.
 * setSize supplies the tile dimensions that onMeasure uses for the border. onLayout reserves room
 * below the border, centres the border and reserved block vertically, then stacks the rest.
 * setPageOffset fades the description and follow button as the page moves away from the centre,
 * and setItem fills the texts and points the follow button at the item's section.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.gui.AlignedLinearLayout;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Magazine tile shown as a page of a carousel.
 */
public class PaginatedMagazineTile extends AlignedLinearLayout implements CarouselView.CarouselPageListener {

	/**
	 * May be null when the layout has no follow_button; it is GONE for anonymous users, and every
	 * method checks both before using it.
	 */
	public FollowButton followButton;
	private View whiteBorder;
	private FLTextView titleView;
	private FLTextView subTitleView;
	private FLTextView promotedLabel;
	private FLTextView descriptionView;
    /**
     * Pixel size of item_space, used as the inner margin inside the border and as the text inset
     * on each side.
     */
    private int itemSpace;
    /**
     * Intrinsic height of the follow_check drawable, reserved below the description in onLayout
     * while the follow button is visible.
     */
    private int followCheckHeight;

    /**
     * Set only by setSize and used as the exact border size in onMeasure, so the border measures 0
     * by 0 until setSize is called.
     */
    private int tileWidth;
    private int tileHeight;

    public PaginatedMagazineTile(Context inflatedContext, AttributeSet attrs) {
        super(inflatedContext, attrs);
    }

    @Override
    public void setSize(int desiredWidth, int desiredHeight) {
        this.tileWidth = desiredWidth;
        this.tileHeight = desiredHeight;
    }

    @Override
    public void setPageOffset(float pageOffset) {
        // pageOffset 0 is the centred page, and opacity falls to 0 at an offset of ±1. The description
        // is capped 0.25 below the follow button: at offset 0.5 the description gets 0.25 and the
        // button 0.5, and the description reaches 0 at offset 0.75.
        float opacity = 1 - Math.abs(pageOffset);
        if (descriptionView != null) {
            descriptionView.setAlpha(Math.max(opacity - 0.25f, 0f));
        }
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.setAlpha(opacity);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        subTitleView = findViewById(R.id.sub_title);
        promotedLabel = findViewById(R.id.promoted_label);
        whiteBorder = findViewById(R.id.white_border);
        descriptionView = findViewById(R.id.description);
        followButton = findViewById(R.id.follow_button);
        if (followButton != null) {
            // Choosing GONE here also drops the button from the reserved height, the fade in
            // setPageOffset and the setup in setItem.
            boolean isLoggedInUser = !FlipboardManager.getInstance().getUser().isAnonymous();
            followButton.setVisibility(isLoggedInUser ? View.VISIBLE : View.GONE);
        }
        itemSpace = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_check, null);
        followCheckHeight = drawable.getIntrinsicHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int fullAvailableWidth = r - l;
        int x = getPaddingLeft();
        int usableWidth = fullAvailableWidth - getPaddingRight();

        int fullAvailableHeight = b - t;
        // Starts from the inner height minus the border's full height; the reserved block below is
        // subtracted next.
        int usableHeight = fullAvailableHeight - getPaddingTop() - getPaddingBottom() - fullHeight(whiteBorder);
        int reservedHeight = 0;
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            reservedHeight += followCheckHeight;
        }

        if (descriptionView != null) {
            // Three description lines are reserved whatever the text length, so the border's
            // position does not depend on how long a given description is.
            reservedHeight += 3 * descriptionView.getLineHeight();
            ViewGroup.MarginLayoutParams descriptionLayoutParams = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
            reservedHeight += descriptionLayoutParams.topMargin + descriptionLayoutParams.bottomMargin;
        }

        usableHeight -= reservedHeight;

        // Half the leftover space goes above the border. Example: inner height 1000, border 600,
        // reserved 100 gives usableHeight 300 and borderTop = paddingTop + 150.
        int borderTop = getPaddingTop() + usableHeight/2;

        // The height returned for the border is added, so y lands just below it, where the
        // description starts.
        int y = borderTop + layoutFromTop(whiteBorder, borderTop, x, usableWidth, Gravity.CENTER_HORIZONTAL);

        // title and subtitle sit inside the white border, the description follows below it
        int titleTop = borderTop + itemSpace;
        // The subtitle goes directly under the title, whose returned height advances titleTop.
        titleTop += layoutFromTop(titleView, titleTop, x, usableWidth, Gravity.CENTER_HORIZONTAL);
        layoutFromTop(subTitleView, titleTop, x, usableWidth, Gravity.CENTER_HORIZONTAL);

        if (promotedLabel != null && promotedLabel.getVisibility() != View.GONE) {
            // The label is anchored by its bottom edge, itemSpace above the border's bottom.
            int promotedLabelTop = borderTop + whiteBorder.getMeasuredHeight() - itemSpace;
            layoutFromBottom(promotedLabel, promotedLabelTop, x, usableWidth, Gravity.CENTER_HORIZONTAL);
        }

        y += layoutFromTop(descriptionView, y, x, usableWidth, Gravity.CENTER_HORIZONTAL);
        layoutFromTop(followButton, y, x, usableWidth, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        whiteBorder.measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
        // Example: tileWidth 300 and itemSpace 10 give a 280 px text width.
        int textMeasureWidth = tileWidth - 2 * itemSpace;
        titleView.measure(MeasureSpec.makeMeasureSpec(textMeasureWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (promotedLabel != null && promotedLabel.getVisibility() != View.GONE) {
            promotedLabel.measure(MeasureSpec.makeMeasureSpec(textMeasureWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        subTitleView.measure(MeasureSpec.makeMeasureSpec(textMeasureWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Height left for the description once padding, the border and a visible follow button's
        // measured height are taken off.
        int usableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - tileHeight;
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            usableHeight -= followButton.getMeasuredHeight();
        }
        if (descriptionView != null) {
            descriptionView.measure(MeasureSpec.makeMeasureSpec(textMeasureWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST));
        }

        // The tile takes exactly the size the parent offers, whatever its children measure.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        // The byline is formatted only for a non-empty author name; otherwise the subtitle is
        // cleared.
        subTitleView.setText(
                (item.getAuthorDisplayName() != null && !item.getAuthorDisplayName().isEmpty()) ? String.format(getResources().getString(R.string.toc_magazine_byline), item.getAuthorDisplayName()) : "");
        if (descriptionView != null)
            descriptionView.setText(item.getDescription());
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            // Only a visible button is bound to a Section built from the item, styled inverted and
            // compact, with "pagebox" as its origin.
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.setCompact(true);
            followButton.setFrom("pagebox");
        }
        if (promotedLabel != null) {
            // Sponsored items show their reason text, or the generic sponsored title when that is
            // missing; other items hide the label, which onMeasure and onLayout then skip.
            if (item.getSponsored()) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    promotedLabel.setText(item.getReason().getText());
                } else {
                    promotedLabel.setText(getResources().getString(R.string.sponsored_title));
                }
                promotedLabel.setVisibility(View.VISIBLE);
            } else {
                promotedLabel.setVisibility(View.GONE);
            }
        }
    }
}
