/*
 * A simple item view on the shared item_simple layout, with a method that hands it the section's
 * usage tracker.
 */
package recommendations;

import android.content.Context;
import android.view.ViewGroup;

import flipboard.core.R;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.gui.section.item.SimpleItemView;

/** Topics recommended to the user: the group's title, text and image; the topics in it are recorded as shown. */
public class RecommendedTopicsView extends SimpleItemView {
    public RecommendedTopicsView(Context context, ViewGroup parent) {
        // The parent isn't passed on; only the context and the layout reach the base view.
        super(context, R.layout.item_simple);
    }

    public void bindUsageTracker(SectionViewUsageTracker usageTracker) {
        setSectionViewUsageTracker(usageTracker);
    }
}
