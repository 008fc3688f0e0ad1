/*
 * Holds one comment, like or flip with its author data and its child replies. The server fields
 * are fixed at construction, while the thread id, the parent id and the ancestor list can change
 * afterwards. processThread removes repeated comments by id, keeping the first copy and the order
 * of the list.
 */
package com.flipboard.data.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One comment, like or flip of an item, as the server sends it; threadId, parentId and ancestors are filled in when a thread is flattened. */
public class Commentary {
    private final String id;
    private final String text;
    private final String userId;
    private final String service;
    private final String type;
    private final String authorDisplayName;
    private final String authorUsername;
    private final ValidImage authorImage;
    private final Long dateCreated;
    private final Boolean canDelete;
    private final List<ValidSectionLink> sectionLinks;
    private final List<Commentary> children;
    /** A line about the author (a contributor's bio), when the server sends one. */
    private String authorDescription;
    /**
     * Mutable, unlike the server fields, and null until set.
     */
    private String threadId;
    private String parentId;
    /**
     * Starts empty and is changed through the getter, which returns this same list.
     */
    private final List<Commentary> ancestors = new ArrayList<>();

    /**
     * The lists are stored as passed, without copying, so later changes the caller makes to them
     * show here.
     */
    public Commentary(String id, String text, String userId, String service, String type, String authorDisplayName,
                      String authorUsername, ValidImage authorImage, Long dateCreated, Boolean canDelete,
                      List<ValidSectionLink> sectionLinks, List<Commentary> children) {
        this.id = id;
        this.text = text;
        this.userId = userId;
        this.service = service;
        this.type = type;
        this.authorDisplayName = authorDisplayName;
        this.authorUsername = authorUsername;
        this.authorImage = authorImage;
        this.dateCreated = dateCreated;
        this.canDelete = canDelete;
        this.sectionLinks = sectionLinks;
        this.children = children;
    }

    public String getId() { return id; }
    public String getText() { return text; }
    public String getUserId() { return userId; }
    public String getService() { return service; }
    public String getType() { return type; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public String getAuthorUsername() { return authorUsername; }
    public String getAuthorDescription() { return authorDescription; }
    public ValidImage getAuthorImage() { return authorImage; }
    public Long getDateCreated() { return dateCreated; }
    public Boolean getCanDelete() { return canDelete; }
    public List<ValidSectionLink> getSectionLinks() { return sectionLinks; }
    public List<Commentary> getChildren() { return children; }
    public String getThreadId() { return threadId; }
    public void setThreadId(String threadId) { this.threadId = threadId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    /** The comments this one replies to, outermost first: one step of indentation each. */
    public List<Commentary> getAncestors() { return ancestors; }

    /** A flattened thread with each comment once, in order: a comment the server sent twice keeps its first place. */
    public static List<Commentary> processThread(List<Commentary> thread) {
        // An insertion-ordered map keeps the comments in the order the thread gives them.
        Map<String, Commentary> byId = new LinkedHashMap<>();
        for (Commentary comment : thread) {
            // putIfAbsent keeps the first comment for each id, so ids a, b, a give a, b. Comments
            // with a null id all share one key, so only the first of them remains.
            byId.putIfAbsent(comment.id, comment);
        }
        // Returns a new list holding the same comment objects; the input list is left as it was.
        return new ArrayList<>(byId.values());
    }
}
