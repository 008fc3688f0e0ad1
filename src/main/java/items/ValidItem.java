/*
 * Holds an id next to the item it came from, and both getter styles return the same field.
 * sectionLink works only when the wrapped item is a FeedItem; it returns null for any other type,
 * or when the item names no section.
 */
package items;

import com.flipboard.data.models.ValidSectionLink;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionLinksKt;

/**
 * An item that has what opening or playing it needs: an id. Wraps the item it was made from. Written in Java
 * so that Kotlin callers can use both {@code item.id} and {@code item.id()}.
 */
public class ValidItem<T> {
    private final String id;
    private final T legacyItem;

    public ValidItem(String id, T legacyItem) {
        this.id = id;
        this.legacyItem = legacyItem;
    }

    public String getId() { return id; }
    public String id() { return id; }

    /** The item this was made from. */
    public T legacyItem() { return legacyItem; }

    /** The section the item belongs to (a video's channel...), when it names one. */
    public ValidSectionLink sectionLink() {
        if (!(legacyItem instanceof FeedItem)) return null;
        FeedSectionLink link = ((FeedItem) legacyItem).getSection();
        return link != null ? SectionLinksKt.toValidSectionLink(link) : null;
    }
}
