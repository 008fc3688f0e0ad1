/*
 * Picks the vertical item_simple layout for GRID and the horizontal item_simple_horizontal layout
 * for any other style. It sets the matching orientation so the layout's children stack or sit in a
 * row, and passes the usage tracker on to SimpleItemView.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.ViewGroup;

import flipboard.core.R;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.SectionPageTemplate;

/**
 * A discovery module: its image, title and text, stacked (grid style) or side by side (carousel style). The items
 * it holds are recorded as shown.
 */
public class DiscoModItemView extends SimpleItemView {
    public DiscoModItemView(Context context, ViewGroup parent, SectionViewUsageTracker usageTracker, SectionPageTemplate template, DiscoModStyle style) {
        super(context, style == DiscoModStyle.GRID ? R.layout.item_simple : R.layout.item_simple_horizontal);
        setOrientation(style == DiscoModStyle.GRID ? VERTICAL : HORIZONTAL);
        setSectionViewUsageTracker(usageTracker);
    }
}
