/*
 * A card built in code on the generic item layout, showing the linked storyboard section as the
 * base card does.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;

/** A link to a storyboard section: its image, title and text. */
public class StoryboardSectionItemView extends SimpleItemView {
    public StoryboardSectionItemView(Context context) {
        super(context, R.layout.item_simple);
    }
}
