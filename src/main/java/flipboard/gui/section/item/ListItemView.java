/*
 * Only the XML-inflation constructor; title, text and image are bound by SimpleItemView.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/** A list item on tablets: its title, text and image (R.layout.item_list_tablet). */
public class ListItemView extends SimpleItemView {
    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
