/*
 * Renders one activity entry (a like, a bare title or an author comment) as a header row above a
 * child item view that displays the item the entry refers to. bind picks the avatar, icon, title
 * and comment for the entry, tells the referred item which parts of its attribution to hide, and
 * binds the child with it. onMeasure sizes the header row and hands the child the height that is
 * left. onLayout stacks the avatar and icon, then the title and comment, then a divider, then the
 * child. setChildView must run before bind or setOnClickListener, because both use the child.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.gui.AlignedLinearLayout;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * Shows an activity item (author, comment or like) above the item it refers to.
 */
public class ActivityItemView extends AlignedLinearLayout implements PostItemHost {
    private ImageView avatarView;
    private ImageView iconView;
    private FLTextView titleView;
    private FLTextView commentView;
    private View dividerView;
    private int noIconMargin;
    private int iconMargin;
    private FeedItem item;
    /**
     * Supplied by setChildView and added as a child of this layout; it shows the item this entry
     * refers to.
     */
    private PostItemHost childView;


    public ActivityItemView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public boolean isAdPosition(int position) {
        // An activity entry never counts as an ad position, never takes a top offset and is never
        // expandable; all three answers are fixed.
        return false;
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
    public void bind(Section section, Section relatedSection, FeedItem item) {
        this.item = item;

        // Whether the plain text is empty decides the branch: empty text means a like row or a
        // title-only row, and any text means a comment row.
        String comment = item.getPlainText();
        boolean hideChildCaption = true;
        boolean hideChildAvatar = false;
        if (TextUtils.isEmpty(comment)) {
            if (item.isLikeSubtype()) {
                // Heart icon next to the author's name
                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                updateAvatar(false, null);
                Drawable d = ResourcesCompat.getDrawable(flipboardManager.getResources(), R.drawable.ic_blnc_heart_filled, null);
                setIcon(d);
                titleView.setText(item.getAuthorDisplayName());
                hideChildAvatar = false;
            } else {
                // No avatar or icon, only the item title
                updateAvatar(false, null);
                setIcon(null);
                titleView.setText(item.getTitle());
                hideChildAvatar = false;
            }
            // Both empty-text branches hide the comment line, so the referred item keeps its
            // caption and its avatar.
            commentView.setVisibility(GONE);
            hideChildAvatar = false;
        } else {
            // Avatar, author name and the user's comment
            updateAvatar(true, item.getAuthorImage());
            setIcon(null);
            titleView.setText(item.getAuthorDisplayName());
            commentView.setText(comment);
            commentView.setVisibility(VISIBLE);
            // The row already shows the author's avatar and words, so the referred item is told to
            // hide its own avatar.
            hideChildAvatar = true;
        }

        if (item.getRefersTo() != null) {
            // Tell the referred item which parts of its attribution to hide
            item.getRefersTo().setHideCaptionInAttribution(commentView.getVisibility() == GONE ? false : hideChildCaption);
            item.getRefersTo().setHideAvatar(hideChildAvatar);
        }
        // Requires setChildView to have run first; the child is bound with the same referred item
        // whose flags were just set.
        childView.bind(section, relatedSection, item.getRefersTo());
    }

    @Override
    public boolean setTopOffset(int offset) {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        avatarView = findViewById(R.id.activity_item_avatar);
        iconView = findViewById(R.id.activity_item_icon);
        titleView = findViewById(R.id.activity_item_title);
        commentView = findViewById(R.id.activity_item_comment);
        dividerView = findViewById(R.id.activity_item_divider_bottom);

        // noIconMargin (item_space) indents the text when no icon is shown, and iconMargin
        // (item_space_small) is used next to a visible icon.
        noIconMargin = getResources().getDimensionPixelSize(R.dimen.item_space);
        iconMargin = getResources().getDimensionPixelSize(R.dimen.item_space_small);
    }

    private void setIcon(Drawable icon) {
        // Edits the existing layout params in place; the title and comment always get the same
        // left margin.
        ViewGroup.MarginLayoutParams titleViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        ViewGroup.MarginLayoutParams commentViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) commentView.getLayoutParams();

        if (icon == null) {
            titleViewMarginLayoutParams.leftMargin = noIconMargin;
            commentViewMarginLayoutParams.leftMargin = noIconMargin;
            iconView.setVisibility(GONE);
        } else {
            titleViewMarginLayoutParams.leftMargin = iconMargin;
            commentViewMarginLayoutParams.leftMargin = iconMargin;
            iconView.setVisibility(VISIBLE);
        }

        // A null icon also clears the drawable, not only the visibility.
        iconView.setImageDrawable(icon);
    }

    /**
     * Update whether avatar view is available and download the user's image if it is.
     */
    private void updateAvatar(boolean showAvatar, Image avatarImage) {
        if (showAvatar) {
            // A missing image, or one without a valid URL, falls back to the default avatar; with
            // a valid URL, the placeholder covers the wait while the image loads.
            if (avatarImage != null && avatarImage.hasValidUrl()) {
                ImageLoader.with(getContext())
                        .centerCrop()
                        .placeholder(R.drawable.avatar_default)
                        .load(avatarImage)
                        .into(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.avatar_default);
            }
            avatarView.setVisibility(VISIBLE);
        } else {
            avatarView.setVisibility(GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int outerLeft = getPaddingLeft();
        int outerRight = r - l - getPaddingRight();
        int top = getPaddingTop();

        // The avatar is centred in a band of its own height at the top, and the returned value
        // advances contentLeft. The icon then sits after it, centred across the combined title and
        // comment height.
        int contentLeft = outerLeft + placeHorizontal(avatarView, outerLeft, top, top + getOuterHeight(avatarView), Gravity.CENTER_VERTICAL);
        int contentRight = outerRight;
        contentLeft += placeHorizontal(iconView, contentLeft, top, top + getOuterHeight(titleView) + getOuterHeight(commentView), Gravity.CENTER_VERTICAL);

        // The title and comment start at contentLeft, to the right of the avatar and icon, while
        // the divider and child view span the full inner width.
        top += placeVertical(titleView, top, contentLeft, contentRight, Gravity.START);
        top += placeVertical(commentView, top, contentLeft, contentRight, Gravity.START);

        top += placeVertical(dividerView, top, outerLeft, outerRight, Gravity.START);

        placeVertical(childView.getView(), top, outerLeft, outerRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureView(avatarView, widthMeasureSpec, heightMeasureSpec);
        // The avatar's outer width is reserved to the left of the title and comment.
        int avatarWidth = getOuterWidth(avatarView);

        // The first pass reserves only the avatar's width for the text.
        measureChildWithMargins(titleView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);
        measureChildWithMargins(commentView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);

        if (iconView.getVisibility() != GONE) {
            // The icon is measured as an exact square whose side is the text block's measured
            // height. Example: title 40 and comment 24 give a 64 by 64 icon, and the text is then
            // measured again with both the avatar's and the icon's outer widths reserved.
            int iconAutoMeasureSpec = MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight() + commentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            iconView.measure(iconAutoMeasureSpec, iconAutoMeasureSpec);

            int titleCommentOffset = avatarWidth + getOuterWidth(iconView);
            measureChildWithMargins(titleView, widthMeasureSpec, titleCommentOffset, heightMeasureSpec, 0);
            measureChildWithMargins(commentView, widthMeasureSpec, titleCommentOffset, heightMeasureSpec, 0);
        }

        measureView(dividerView, widthMeasureSpec, heightMeasureSpec);

        //calculate child sizes and content sizes
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int titleCommentSize = getOuterHeight(titleView) + getOuterHeight(commentView);
        int avatarLineSize = getOuterHeight(avatarView);

        //propagate height down to section items
        int myHeight = getPaddingTop() + Math.max(avatarLineSize, titleCommentSize) + getOuterHeight(dividerView) + getPaddingBottom();
        measureChildWithMargins(childView.getView(), widthMeasureSpec, 0, heightMeasureSpec, myHeight);
        // This view always reports the full height of the spec, not the sum of the header and
        // child heights.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), parentHeight);
    }

    public void setChildView(PostItemHost childView) {
        this.childView = childView;
        // The child's view is added to this layout, where onMeasure and onLayout place it below
        // the divider.
        addView(childView.getView());
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The same listener goes on the child, so taps on the referred item act like taps on the
        // header.
        super.setOnClickListener(listener);
        childView.getView().setOnClickListener(listener);
    }
}
