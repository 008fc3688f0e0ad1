/*
 * Shows one item as a card and is the base for most item cards. Its two constructors differ: one
 * inflates a layout into the card and finds the views at once, while the other waits for the
 * card's own inflation to finish. bind stores the section and item, fills whichever of the four
 * views exist through overridable hooks, loads the image, and reports child items to the usage
 * tracker. A tracker must be set before bind for that report to happen.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import java.util.List;

import flipboard.core.R;
import flipboard.gui.AlignedLinearLayout;
import flipboard.gui.section.SectionSubtitles;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * A card for one item of a section page: the item's image, title, text and source line, each shown in the view
 * of its id in the card's layout ({@code item_image}, {@code item_title}, {@code item_text}, {@code attribution})
 * when the layout has one. Cards made in code inflate their layout into themselves; cards inflated from a layout
 * are its root. Subclasses pick what each view shows.
 */
public class SimpleItemView extends AlignedLinearLayout implements PostItemHost {
    /**
     * The item and section last given to bind; a null item is stored as well, so getItem returns
     * null afterwards.
     */
    protected FeedItem item;
    protected Section section;
    protected TextView titleView;
    protected TextView textView;
    protected TextView attributionView;
    protected ImageView imageView;
    /**
     * Only stored and read back; nothing in this card acts on it.
     */
    private boolean allowAutoPlay;
    private SectionViewUsageTracker usageTracker;

    /** Whether the item's video may start by itself (the app has no inline player: it records the choice). */
    public void setAllowAutoPlay(boolean allowAutoPlay) {
        this.allowAutoPlay = allowAutoPlay;
    }

    public boolean isAutoPlayAllowed() {
        return allowAutoPlay;
    }

    /** A card made in code, showing its content in {@code layout}. */
    public SimpleItemView(Context context, @LayoutRes int layout) {
        super(context);
        // Passing true attaches the inflated views to this card, so findViews can find them right
        // away.
        LayoutInflater.from(context).inflate(layout, this, true);
        findViews();
    }

    /** A card that is the root of the layout it is inflated from. */
    public SimpleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation finishes, so the lookups for a layout-rooted
        // card wait until here.
        findViews();
    }

    private void findViews() {
        // Any id the layout lacks leaves its field null; every later use checks for null first.
        titleView = findViewById(R.id.item_title);
        textView = findViewById(R.id.item_text);
        attributionView = findViewById(R.id.attribution);
        imageView = findViewById(R.id.item_image);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public AlignedLinearLayout getView() {
        return this;
    }

    /** Shows {@code item}; a null item (a page that shows a pagebox instead) leaves the card as it is. */
    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        if (item == null) {
            return;
        }
        // A tag set by the caller before bind is kept, as with the story a storyboard gives each
        // of its cards.
        if (getTag() == null) {
            setTag(item);
        }
        showText(titleView, titleFor(item));
        showText(textView, textFor(item));
        showText(attributionView, SectionSubtitles.subtitleFor(item));
        if (imageView != null) {
            Image image = imageFor(item);
            // With no image, the image view is hidden and no load is started.
            imageView.setVisibility(image != null ? VISIBLE : GONE);
            if (image != null) {
                ImageLoader.with(getContext()).load(image).into(imageView);
            }
        }
        List<FeedItem> children = item.getItems();
        // Only items with children, bound with a section, are reported. The card's class name
        // tells the tracker which kind of card showed them.
        if (usageTracker != null && section != null && children != null && !children.isEmpty()) {
            usageTracker.trackItems(children, section, getClass().getSimpleName());
        }
    }

    @Override
    public boolean setTopOffset(int offset) {
        // Plain cards never make room for the header.
        return false;
    }

    /** Records the items this card shows inside it as shown to the user. */
    public void setSectionViewUsageTracker(SectionViewUsageTracker usageTracker) {
        this.usageTracker = usageTracker;
    }

    /** The title: the item's title, else its text. */
    protected CharSequence titleFor(FeedItem item) {
        return SectionSubtitles.getTitle(item);
    }

    /** The text under the title: the excerpt, else the item's text when the title did not show it already. */
    protected CharSequence textFor(FeedItem item) {
        String excerpt = item.getStrippedExcerptText();
        // With an empty excerpt, a non-empty title gives the plain text. With no title, the text
        // view gets nothing, since the title slot already fell back to that text.
        if (!TextUtils.isEmpty(excerpt)) {
            return excerpt;
        }
        return TextUtils.isEmpty(item.getStrippedTitle()) ? null : item.getPlainText();
    }

    protected Image imageFor(FeedItem item) {
        return item.getAvailableImage();
    }

    /** Light text for a dark background, or dark text for a light one. */
    protected void applyInverted(boolean inverted) {
        // The secondary colour is used for both the body text and the source line.
        int primary = ContextCompat.getColor(getContext(), inverted ? R.color.white : R.color.text_primary);
        int secondary = ContextCompat.getColor(getContext(), inverted ? R.color.white_70 : R.color.text_secondary);
        if (titleView != null) titleView.setTextColor(primary);
        if (textView != null) textView.setTextColor(secondary);
        if (attributionView != null) attributionView.setTextColor(secondary);
    }

    protected void setTitleSize(@DimenRes int size) {
        if (titleView != null) {
            // getDimension already gives pixels scaled for the screen, so the size is set in px
            // units and not scaled again.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        }
    }

    protected static void showText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            // Null or empty text hides the view, so it takes up no room.
            view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }
}
