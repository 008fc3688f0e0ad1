/*
 * A storyboard tile built in code on the generic item layout; the base card fills whichever views
 * that layout has.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;

/** A storyboard on a home carousel page, as a tile: its image and title. */
public class StoryboardTileItemView extends SimpleItemView {
    public StoryboardTileItemView(Context context) {
        super(context, R.layout.item_simple);
    }
}
