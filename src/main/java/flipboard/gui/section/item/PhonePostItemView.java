/*
 * Adds images and a topic tag to SimpleItemView's binding, then picks one of four layouts on every
 * measure from the bound item, the flags the page set and the size offered. onMeasure stores the
 * chosen layout and image width, and onLayout places the children from them, so a layout must
 * follow a measure of the same item. After a measure, the page reads getLayout and
 * getCommonImageWidth. It may pass a shared width back through setCommonImageWidth, which only the
 * next measure uses.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import android.graphics.drawable.ColorDrawable;

import java.util.Collections;
import java.util.List;

import flipboard.core.R;
import flipboard.gui.FLMediaViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

/**
 * A post on a phone page: its topic, title, excerpt and source, with its image (a gallery's first images) placed
 * by the room it gets: filling the card under the text (full bleed), on top, on the right, or not at all.
 * Posts with the image on the right that share a page line their image widths up (see {@link PostItemPhone}).
 */
public class PhonePostItemView extends SimpleItemView implements PostItemPhone {
    /**
     * At most this many croppable images are asked for on a gallery post.
     */
    private static final int GALLERY_IMAGES = 4;
    private final FLMediaViewGroup images;
    private final TextView topicTag;
    private final int gap;
    private boolean canFullBleed;
    private boolean mustFullBleed;
    private boolean galleryPost;
    private boolean canShowTopicTag;
    private Layout layout = Layout.NO_IMAGE;
    private int imageWidth;
    private int commonImageWidth;
    private int topOffset;

    public PhonePostItemView(Context context) {
        super(context, R.layout.item_post_phone);
        images = findViewById(R.id.item_post_phone_images);
        topicTag = findViewById(R.id.item_topic_tag);
        gap = getResources().getDimensionPixelSize(R.dimen.item_space);
        // The card's padding is the same gap used between image and text; with clipToPadding off,
        // the full-bleed image, laid out from 0,0, draws into the padding.
        setPadding(gap, gap, gap, gap);
        setClipToPadding(false);
    }

    /** The image may fill the card when its shape fits the card's. */
    public void setCanFullBleed(boolean canFullBleed) {
        this.canFullBleed = canFullBleed;
    }

    /** The image fills the card whatever its shape. */
    public void setMustFullBleed(boolean mustFullBleed) {
        this.mustFullBleed = mustFullBleed;
    }

    @Override
    public boolean isMustFullBleed() {
        return mustFullBleed;
    }

    /** A gallery shows its first few images instead of one. */
    public void setIsGalleryPost(boolean galleryPost) {
        this.galleryPost = galleryPost;
    }

    public void setCanShowTopicTag(boolean canShowTopicTag) {
        this.canShowTopicTag = canShowTopicTag;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        super.bind(parentSection, section, item);
        if (item == null) {
            return;
        }
        Image image = item.getAvailableImage();
        // A gallery with no croppable images falls back to the single available image, and a post
        // with neither hides the image group.
        List<Image> shown = galleryPost ? item.getCroppableImages(GALLERY_IMAGES) : Collections.emptyList();
        if (shown.isEmpty() && image != null) {
            shown = Collections.singletonList(image);
        }
        images.setImages(shown, v -> performClick(), v -> performLongClick());
        images.setVisibility(shown.isEmpty() ? GONE : VISIBLE);
        showText(topicTag, canShowTopicTag ? item.getTopicName() : null);
    }

    @Override
    public Layout getLayout() {
        return layout;
    }

    @Override
    public int getCommonImageWidth() {
        return imageWidth;
    }

    @Override
    public void setCommonImageWidth(int width) {
        commonImageWidth = width;
    }

    /** Content other than a full-bleed image keeps clear of the page header covering the top. */
    @Override
    public boolean setTopOffset(int offset) {
        // Only stored: it takes effect when the view is next measured and laid out.
        topOffset = offset;
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        // contentHeight leaves out the header offset, so images on top or on the right are sized
        // to the room below the header.
        int contentHeight = height - getPaddingTop() - getPaddingBottom() - topOffset;
        Image image = item != null ? item.getAvailableImage() : null;
        // The first match wins: no image first, then full bleed, then image on top, else image on
        // the right. Full bleed means forced, or allowed and the image fits the whole card. Image
        // on top means any gallery, or an aspect ratio of at least 1.2 in a content area taller
        // than wide. With no full-bleed flags, a 1.5 ratio in 300×500 of content goes on top; in
        // 500×300 it goes right.
        if (image == null || images.getVisibility() == GONE) {
            layout = Layout.NO_IMAGE;
        } else if (mustFullBleed || canFullBleed && item.canShowFullBleedImage(width, height)) {
            layout = Layout.FULL_BLEED;
        } else if (galleryPost || image.getAspectRatio() >= 1.2f && contentHeight > contentWidth) {
            layout = Layout.IMAGE_TOP;
        } else {
            layout = Layout.IMAGE_RIGHT;
        }
        boolean fullBleed = layout == Layout.FULL_BLEED;
        // Full bleed puts the text over the image, so inverted styling and the darkening
        // foreground go on together, and both go off in any other layout.
        applyInverted(fullBleed);
        images.setMediaViewGroupForeground(fullBleed ? new ColorDrawable(ContextCompat.getColor(getContext(), R.color.image_foreground_darkening)) : null);

        int widthUsed = 0;
        int heightUsed = topOffset;
        switch (layout) {
            case FULL_BLEED:
                // The image takes the whole card, padding included, and adds nothing to the space
                // used, since the text overlays it.
                images.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                break;
            case IMAGE_TOP:
                // The image may take up to three fifths of the content height, 300 of 500 px, and
                // the gap below it is counted before the text.
                images.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3 * contentHeight / 5, MeasureSpec.AT_MOST));
                heightUsed += images.getMeasuredHeight() + gap;
                break;
            case IMAGE_RIGHT:
                // Uses the page's shared width if one was given, else a third of the content
                // width, 110 of 330 px; the height is capped by that width and by the content
                // height.
                imageWidth = commonImageWidth > 0 ? commonImageWidth : contentWidth / 3;
                // The page's width holds for one measure; the next pass starts from the post's own width again.
                commonImageWidth = 0;
                images.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.min(contentHeight, imageWidth), MeasureSpec.AT_MOST));
                widthUsed = imageWidth + gap;
                break;
            default:
                break;
        }
        // imageWidth is what getCommonImageWidth reports and what onLayout reserves beside the
        // text, so it must be zero in every other layout.
        if (layout != Layout.IMAGE_RIGHT) {
            imageWidth = 0;
        }
        // Text views are measured in stacking order, each given only the height the ones before it
        // left.
        for (View text : new View[]{topicTag, titleView, attributionView, textView}) {
            measureChildWithMargins(text, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
            heightUsed += getOuterHeight(text);
        }
        // The card always takes exactly the size offered, whatever its children asked for.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop() + topOffset;
        if (layout == Layout.FULL_BLEED) {
            images.layout(0, 0, images.getMeasuredWidth(), images.getMeasuredHeight());
            // The text sits over the bottom of the image.
            int bottom = b - t - getPaddingBottom();
            // Built from the bottom up: each call's result is taken off bottom, so text, source,
            // title and tag rise in that order.
            bottom -= layoutAtBottom(textView, bottom, left, right, Gravity.START);
            bottom -= layoutAtBottom(attributionView, bottom, left, right, Gravity.START);
            bottom -= layoutAtBottom(titleView, bottom, left, right, Gravity.START);
            layoutAtBottom(topicTag, bottom, left, right, Gravity.START);
            return;
        }
        if (layout == Layout.IMAGE_TOP) {
            top += layoutAtTop(images, top, left, right, Gravity.CENTER_HORIZONTAL) + gap;
        } else if (layout == Layout.IMAGE_RIGHT) {
            layoutAtTop(images, top, left, right, Gravity.END);
            // The text's right edge moves left by the image width and gap kept from measuring.
            right -= imageWidth + gap;
        }
        top += layoutAtTop(topicTag, top, left, right, Gravity.START);
        top += layoutAtTop(titleView, top, left, right, Gravity.START);
        top += layoutAtTop(attributionView, top, left, right, Gravity.START);
        layoutAtTop(textView, top, left, right, Gravity.START);
    }
}
