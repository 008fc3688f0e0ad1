/*
 * The contract a section page relies on for each item view: it binds an item into the view and
 * offers the view the header height. It also asks a few layout questions, and each default gives
 * the most common answer.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view that shows one item on a section page. */
public interface PostItemHost {
    FeedItem getItem();

    View getView();

    /** Shows {@code item} of {@code section} (reached from {@code parentSection}, if any). */
    void bind(Section parentSection, Section section, FeedItem item);

    /** Offers the height the page header covers at the top of this view; true if the view made room for it. */
    boolean setTopOffset(int offset);

    default boolean canFlip() { return true; }

    default boolean isAdPosition(int position) { return false; }

    default boolean isExpandable() { return false; }

    default boolean usesInvertedStyle() { return false; }

    default boolean isMustFullBleed() { return false; }
}
