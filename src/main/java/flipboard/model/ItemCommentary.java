/*
 * Keeps an item's like, comment and share counts and the user's own like; the like and share
 * getters report 0 when told the section is restricted, while the comment count always shows.
 */
package flipboard.model;

/**
 * An item's social counts as the server keeps them: likes (and whether the user liked it), comments and shares.
 * A restricted section shows no public like or share counts.
 */
public class ItemCommentary {
    private int likeCount;
    private int commentCount;
    private int shareCount;
    private boolean liked;

    public int likeCount(boolean restricted) { return restricted ? 0 : likeCount; }
    public int commentCount() { return commentCount; }
    public int shareCount(boolean restricted) { return restricted ? 0 : shareCount; }
    public boolean isLiked() { return liked; }

    /** Takes the like count and the user's like the server answered with. */
    public synchronized void setLikes(int likeCount, boolean liked) {
        // A negative count from the server is stored as 0, so the like count never drops below
        // zero.
        this.likeCount = Math.max(0, likeCount);
        this.liked = liked;
    }
}
