/*
 * Holds a section link as five immutable strings with value equality over all of them. Only the id
 * is needed in practice: the one-argument constructor leaves title, feed type, service and image
 * null, and the getters return whatever was passed, nulls included.
 */
package com.flipboard.data.models;

import java.util.Objects;

/**
 * A link to a section (a topic, a magazine, a profile) that has an id to open it by. Written in Java so that
 * Kotlin callers can use both {@code link.title} and {@code link.getTitle()}.
 */
public class ValidSectionLink {
    private final String id;
    private final String title;
    private final String feedType;
    private final String service;
    private final String imageUrl;

    public ValidSectionLink(String id) {
        this(id, null, null, null, null);
    }

    public ValidSectionLink(String id, String title, String feedType, String service, String imageUrl) {
        this.id = id;
        this.title = title;
        this.feedType = feedType;
        this.service = service;
        this.imageUrl = imageUrl;
    }

    public String getId() { return id; }
    /** The id the section is opened by (the same as {@link #getId()}). */
    public String getRemoteId() { return id; }
    public String remoteId() { return id; }
    public String getTitle() { return title; }
    public String getFeedType() { return feedType; }
    public String getService() { return service; }
    public String getImageUrl() { return imageUrl; }

    /** A link to a person's profile. */
    public boolean isProfileLink() { return "profile".equals(feedType); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValidSectionLink)) return false;
        ValidSectionLink other = (ValidSectionLink) o;
        // All five fields take part, compared null-safely through Objects.equals, so two links
        // with the same id but different titles are not equal.
        return Objects.equals(id, other.id) && Objects.equals(title, other.title) && Objects.equals(feedType, other.feedType)
                && Objects.equals(service, other.service) && Objects.equals(imageUrl, other.imageUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal links always hash alike.
        return Objects.hash(id, title, feedType, service, imageUrl);
    }

    @Override
    public String toString() {
        // Leaves out service and image URL, so two unequal links can print the same.
        return "ValidSectionLink(id=" + id + ", title=" + title + ", feedType=" + feedType + ")";
    }
}
