/*
 * Groups guide sections under a title and a group id and presents them as a folder row whose
 * children are those sections. isGroup matches a folder by id, and getChildren hands the same
 * section list to code that walks rows generically.
 */
package flipboard.model;

import java.util.List;

/** A group of the content guide (its "folders"): a titled list of sections, told apart by its group id. */
public class ConfigFolder implements ContentDrawerListItem {
    public String groupid;
    public String title;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupId) {
        // Calls equals on the argument, so a null groupId throws, while a folder whose own groupid
        // is null simply fails to match.
        return groupId.equals(groupid);
    }

    @Override
    public int getItemType() {
        return TYPE_FOLDER;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Casts through a wildcard list to view the sections as rows without copying; it is the
        // same list object, so changes show through both views, and a null sections list gives
        // null.
        return (List<ContentDrawerListItem>) (List<?>) sections;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getGroupid() {
        return groupid;
    }

    public List<ConfigSection> getSections() {
        return sections;
    }
}
