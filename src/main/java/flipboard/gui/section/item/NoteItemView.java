/*
 * A SimpleItemView on item_simple whose title is the author's display name and whose text is the
 * plain text of the item's original, found through findOriginal.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;
import flipboard.model.FeedItem;

/** A note (a status written in the app): its author, its text and its image. */
public class NoteItemView extends SimpleItemView {
    public NoteItemView(Context context) {
        super(context, R.layout.item_simple);
    }

    @Override
    protected CharSequence titleFor(FeedItem item) {
        return item.getAuthorDisplayName();
    }

    @Override
    protected CharSequence textFor(FeedItem item) {
        return item.findOriginal().getPlainText();
    }
}
