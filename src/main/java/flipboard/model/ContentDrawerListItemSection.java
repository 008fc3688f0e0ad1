/*
 * Holds what a guide row needs to open a section (remote id, feed type, service) plus its title,
 * description and image for display. It always reports TYPE_SECTION, and ConfigSection builds on
 * it to add a tile and subhead.
 */
package flipboard.model;

/** A row of the content guide that opens a section. */
public class ContentDrawerListItemSection implements ContentDrawerListItem {
    /**
     * The id the section is opened by; null when the parsed data carried none.
     */
    public String remoteid;
    public String title;
    public String description;
    /**
     * The kind of section, for example a topic or a magazine, as the server names it.
     */
    public String feedType;
    public String service;
    public String imageURL;

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getService() {
        return service;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getDescription() {
        return description;
    }
}
