/*
 * Holds a parsed link from an item to a section, carrying the section's id, kind, title, image
 * address and texts; FeedItem reads its feedType, remoteid and description when the item lacks its
 * own.
 */
package flipboard.model;

/** A link from an item to a section (a topic, a magazine, a profile). */
public class FeedSectionLink {
    public String remoteid;
    public String title;
    public String feedType;
    public String imageURL;
    /**
     * FeedItem.getDescription falls back to this when the item has no description.
     */
    public String description;
    /** A line about the section (an author's bio). */
    public String shortSummary;
    /** The author a reply answers. */
    public boolean inReplyToAuthor;
    /** How the section refers to the item ("remixed by ..."). */
    public String referringText;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getFeedType() { return feedType; }
    public String getDescription() { return description; }

    public Image getImage() {
        // Builds a new Image from the address on every call, so callers get a fresh object each
        // time; null when there is no address.
        return imageURL == null ? null : new Image(imageURL);
    }
}
