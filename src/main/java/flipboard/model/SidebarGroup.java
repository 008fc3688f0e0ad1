/*
 * Carries a pagebox read from the server: its items, title, usage type and the render hints that
 * give its kind and page index.
 */
package flipboard.model;

import java.util.Arrays;
import java.util.List;

/** A box of extra items for a section (a pagebox): shown inline on a page when its hints say so. */
public class SidebarGroup {
    public String title;
    public String usageType;
    public boolean showInline;
    public List<FeedItem> items;
    public RenderHints pageboxHints;

    /**
     * The type names the pagebox kind, such as one of the education modules listed below;
     * pageIndex names the page it belongs on.
     */
    public static class RenderHints {
        /** Pageboxes that prompt the user (sign up, add a service...) rather than list items. */
        public static final List<String> EDU_MODULES =
                Arrays.asList("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile");

        public String type;
        public int pageIndex;

        public String getType() { return type; }
        public int getPageIndex() { return pageIndex; }
    }

    public RenderHints getPageboxHints() { return pageboxHints; }
    public String getUsageType() { return usageType; }
    public List<FeedItem> getItems() { return items; }
    public boolean getShowInline() { return showInline; }

    public boolean hasItems() {
        // False for a null or empty list, so a box without items can be told apart without a null
        // check.
        return items != null && !items.isEmpty();
    }
}
