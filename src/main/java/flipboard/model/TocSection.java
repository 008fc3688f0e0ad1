/*
 * Holds one table-of-contents entry as public fields, each with a plain getter; nothing here is
 * computed or checked.
 */
package flipboard.model;

import java.util.List;

/**
 * A section as the user's table of contents lists it; a topic board also carries its board id, the version the
 * server counts its edits by, its root topic and its subsections.
 */
public class TocSection {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String imageURL;
    public String boardId;
    /**
     * The edit count the server keeps; it is 0 until set.
     */
    public int version;
    public TopicInfo rootTopic;
    /**
     * Null unless set; getSubsections returns the list as it is, with no copy.
     */
    public List<TopicInfo> subsections;
    /**
     * Has no getter, so callers read the field directly.
     */
    public boolean isPrivate;
    /** What the board is about, as its owner wrote it. */
    public String description;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getFeedType() { return feedType; }
    public String getService() { return service; }
    public String getImageURL() { return imageURL; }
    public String getBoardId() { return boardId; }
    public int getVersion() { return version; }
    public TopicInfo getRootTopic() { return rootTopic; }
    public List<TopicInfo> getSubsections() { return subsections; }
    public String getDescription() { return description; }
}
