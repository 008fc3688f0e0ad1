/*
 * Wraps a GuideSwitch as a header row; its title is read from the switcher on every call, so it
 * follows the shared edition state rather than a copy.
 */
package flipboard.model;

/** The header of the "new" list: shows the content guide's edition and lets the user switch to another. */
public class ContentDrawerListItemHeaderWithGuideSwitcher implements ContentDrawerListItem {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        this.guideSwitch = guideSwitch;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER_WITH_GUIDE_SWITCHER;
    }

    @Override
    public String getTitle() {
        // Gives the current edition's title, or its raw id when no offered edition matches; a null
        // guideSwitch would throw here.
        return guideSwitch.getCurrentTitle();
    }
}
