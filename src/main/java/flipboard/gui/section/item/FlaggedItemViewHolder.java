/*
 * Wraps one inflated placeholder view and remembers the item bound to it, so the page can find
 * which item it replaces. Its text comes only from setText, and setTopOffset pushes the content
 * down with top padding.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.core.R;
import flipboard.gui.FLTextIntf;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Stands in the place of an item the user hid or flagged, or one no view can show: a short text
 * ({@code R.id.removed_text} of the layout) says why. The item is kept, so the page can put its view back.
 */
public class FlaggedItemViewHolder implements PostItemHost {
    private final View view;
    private final int basePaddingTop;
    private FeedItem item;

    public FlaggedItemViewHolder(Context context, ViewGroup parent, int layoutRes) {
        view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        // Saving the layout's own top padding makes offsets replace each other instead of adding
        // up: a base of 16 with an offset of 40 gives 56 on every call.
        basePaddingTop = view.getPaddingTop();
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        // Only the item is stored; nothing on screen changes.
        this.item = item;
    }

    /** Shows {@code text} as the reason the item is not shown. */
    public void setText(CharSequence text) {
        ((FLTextIntf) view.findViewById(R.id.removed_text)).setText(text);
    }

    @Override
    public boolean setTopOffset(int offset) {
        // The text moves down below the header that covers the top of the view.
        view.setPadding(view.getPaddingLeft(), basePaddingTop + offset, view.getPaddingRight(), view.getPaddingBottom());
        return true;
    }
}
