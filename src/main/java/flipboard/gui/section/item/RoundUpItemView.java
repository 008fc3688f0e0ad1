/*
 * Shows a round-up card: a child host renders the lead story inside the card, and a vertical list
 * under it shows at most three of the stories the item gathers. The child must be given before
 * bind, since bind calls it without a null check. The click listener is copied onto the child so
 * that taps on the child's view reach the same listener as the card.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import flipboard.core.R;
import flipboard.gui.section.SimilarStoriesAdapter;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A round-up (phones): the story itself, shown by a child view, and under it the other stories it rounds up, listed
 * by a {@link SimilarStoriesAdapter} (which opens the one tapped). Taps on the story reach the card's click listener.
 */
public class RoundUpItemView extends SimpleItemView {
    /**
     * Stories beyond this count are left out of the list: a round-up of 5 stories lists its first
     * 3.
     */
    private static final int MAX_STORIES = 3;
    private final ViewGroup childContainer;
    private final RecyclerView storiesList;
    private PostItemHost childView;

    public RoundUpItemView(Context context) {
        super(context, R.layout.item_roundup);
        childContainer = findViewById(R.id.roundup_child);
        storiesList = findViewById(R.id.roundup_items);
        storiesList.setLayoutManager(new LinearLayoutManager(context));
    }

    /** The view that shows the story itself; set it once, before bind. */
    public void setChildView(PostItemHost childView) {
        this.childView = childView;
        childContainer.addView(childView.getView());
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        super.bind(parentSection, section, item);
        if (item == null) {
            return;
        }
        childView.bind(parentSection, section, item);
        List<FeedItem> stories = item.getItems();
        // The list adapter needs the section, so with no section the list hides even when there
        // are stories.
        boolean hasStories = stories != null && !stories.isEmpty() && section != null;
        // min keeps the end index in range: 2 stories give subList(0, 2), and 7 give subList(0,
        // 3).
        storiesList.setAdapter(hasStories ? new SimilarStoriesAdapter(getContext(), section, stories.subList(0, Math.min(stories.size(), MAX_STORIES))) : null);
        storiesList.setVisibility(hasStories ? VISIBLE : GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // A listener set before setChildView reaches only the card, because the child is still
        // null then.
        if (childView != null) {
            childView.getView().setOnClickListener(listener);
        }
    }
}
