/*
 * Defines the common shape of every content guide row: a numeric kind, a title, and children for
 * folders only. Implementations return a fixed kind constant, which is how mixed rows in one list
 * are told apart.
 */
package flipboard.model;

import java.util.List;

/** One row of the content guide's lists: a header, a section, a folder of rows, a carousel... told apart by {@link #getItemType()}. */
public interface ContentDrawerListItem {
    /**
     * The numbers 1 and 2 are not used by any kind here; each kind must keep a distinct value,
     * since getItemType is the only way rows are distinguished.
     */
    int TYPE_HEADER = 0;
    int TYPE_FOLDER = 3;
    int TYPE_SECTION = 4;
    int TYPE_CAROUSEL = 5;
    int TYPE_HEADER_WITH_GUIDE_SWITCHER = 6;

    int getItemType();

    /** The rows inside a folder (type 3); null for the others. */
    default List<ContentDrawerListItem> getChildren() {
        return null;
    }

    String getTitle();
}
