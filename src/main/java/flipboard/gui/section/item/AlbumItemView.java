/*
 * Only the XML-inflation constructor; everything an album shows is bound by SimpleItemView from
 * the layout's views.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/** An album: its cover image, title and source (R.layout.item_album). */
public class AlbumItemView extends SimpleItemView {
    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
