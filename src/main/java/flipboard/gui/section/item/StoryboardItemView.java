/*
 * Shows a storyboard with its child stories in a sideways carousel. Each bind builds a fresh
 * generic card for every story and gives the whole list to the carousel. Each card gets the
 * listener stored by setClickListeners, so that call must come before bind for the cards to
 * respond. Every page selection calls the stored page-change callback.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import flipboard.core.R;
import flipboard.gui.CarouselView;
import flipboard.gui.section.SectionViewAdapter;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A storyboard: its title and text, and its stories as cards swiped sideways. A tap on a card reaches the click
 * listener with that story as the tag; each swipe to another card is reported.
 */
public class StoryboardItemView extends SimpleItemView {
    private final CarouselView pages;
    private OnClickListener clickListener;
    /**
     * Called on each page selection; null until setClickListeners runs.
     */
    private Function0<Unit> onHorizontalPageChange;

    public StoryboardItemView(Context context) {
        super(context, R.layout.item_storyboard);
        pages = findViewById(R.id.storyboard_pages);
        pages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes made before setClickListeners are not reported, because the callback is
                // still null.
                if (onHorizontalPageChange != null) {
                    onHorizontalPageChange.invoke();
                }
            }
        });
    }

    public void setViewFlags(SectionViewAdapter.ItemViewFlags flags) {
        applyInverted(flags.getInverted());
    }

    public void setClickListeners(OnClickListener onClickListener, Function0<Unit> onHorizontalPageChange) {
        this.clickListener = onClickListener;
        this.onHorizontalPageChange = onHorizontalPageChange;
        // The storyboard card itself gets the same listener as its story cards.
        setOnClickListener(onClickListener);
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        super.bind(parentSection, section, item);
        if (item == null) {
            return;
        }
        List<View> cards = new ArrayList<>();
        if (item.getItems() != null) {
            for (FeedItem story : item.getItems()) {
                SimpleItemView card = new SimpleItemView(getContext(), R.layout.item_simple);
                // The tag is set before bind, and the base bind does not replace an existing tag,
                // so the story stays the tag the listener receives.
                card.setTag(story);
                card.bind(parentSection, section, story);
                card.setOnClickListener(clickListener);
                cards.add(card);
            }
        }
        pages.setPages(cards);
        // A null or empty story list gives an empty carousel, which is then hidden.
        pages.setVisibility(cards.isEmpty() ? GONE : VISIBLE);
    }
}
