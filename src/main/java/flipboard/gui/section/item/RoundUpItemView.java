package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import flipboard.core.R;
import flipboard.gui.section.SectionSubtitles;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A round-up (phones): the story itself, shown by a child view, and under it the titles of the other stories it
 * rounds up. Taps on the story and on each title reach the card's click listener, with that story as the tag.
 */
public class RoundUpItemView extends SimpleItemView {
    private static final int MAX_STORIES = 3;
    private final ViewGroup childContainer;
    private final ViewGroup storiesContainer;
    private PostItemHost childView;
    private OnClickListener clickListener;

    public RoundUpItemView(Context context) {
        super(context, R.layout.item_roundup);
        childContainer = findViewById(R.id.roundup_child);
        storiesContainer = findViewById(R.id.roundup_items);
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
        storiesContainer.removeAllViews();
        List<FeedItem> stories = item.getItems();
        if (stories != null) {
            for (FeedItem story : stories.subList(0, Math.min(stories.size(), MAX_STORIES))) {
                TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_roundup_story, storiesContainer, false);
                row.setText(SectionSubtitles.getTitle(story));
                row.setTag(story);
                row.setOnClickListener(clickListener);
                storiesContainer.addView(row);
            }
        }
        storiesContainer.setVisibility(storiesContainer.getChildCount() > 0 ? VISIBLE : GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        clickListener = listener;
        if (childView != null) {
            childView.getView().setOnClickListener(listener);
        }
        for (int i = 0; i < storiesContainer.getChildCount(); i++) {
            storiesContainer.getChildAt(i).setOnClickListener(listener);
        }
    }
}
