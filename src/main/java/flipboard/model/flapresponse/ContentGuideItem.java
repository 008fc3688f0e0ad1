/*
 * Carries one content-guide section as public fields with plain getters, including an Image for
 * its card.
 */
package flipboard.model.flapresponse;

import flipboard.model.Image;

/** One section of a board's content guide: enough to show it as a card and to open it. */
public class ContentGuideItem {
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String service;
    /**
     * Null unless set, since the field has no default.
     */
    public Image image;

    public String getRemoteid() { return remoteid; }
    public String getFeedType() { return feedType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public Image getImage() { return image; }
}
