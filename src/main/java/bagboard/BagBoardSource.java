/*
 * A plain holder for a source's fields, read through getters; the image is built on demand from
 * its URL.
 */
package bagboard;

import flipboard.model.Image;

/** A source (a publisher, a person, a topic...) that can be put into a bag board. */
public class BagBoardSource {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String description;
    public String imageURL;

    public String getRemoteId() { return remoteid; }
    public String getTitle() { return title; }
    public String getFeedType() { return feedType; }
    public String getService() { return service; }
    public String getDescription() { return description; }

    public Image getImage() {
        // A null URL gives a null image; otherwise every call makes a new Image.
        return imageURL == null ? null : new Image(imageURL);
    }
}
