/*
 * A card built in code on the generic item layout. Binding through the base card also records the
 * group's magazines, but only once a usage tracker has been set.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;

/** Magazines recommended to the user: the group's title, text and image; the magazines in it are recorded as shown. */
public class RecommendedMagazinesView extends SimpleItemView {
    public RecommendedMagazinesView(Context context) {
        super(context, R.layout.item_simple);
    }
}
