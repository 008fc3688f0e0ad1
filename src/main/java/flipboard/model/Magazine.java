/*
 * Describes a magazine from the server's list and decides whether it is visible by asking the
 * running app's user for a magazine with the same remote id.
 */
package flipboard.model;

import java.util.List;

import flipboard.service.FlipboardManager;

/** A magazine the user owns or contributes to, as the server lists it for the user. */
public class Magazine {
    /**
     * The id that the visibility check looks up among the user's magazines.
     */
    public String remoteid;
    public String magazineTarget;
    public String title;
    public boolean isPrivate;
    public boolean hidden;
    public List<String> contributors;
    /** The user id of the magazine's owner. */
    public String owner;

    /** The person a magazine belongs to. */
    public static class Author {
        public final String userid;

        public Author(String userid) {
            this.userid = userid;
        }
    }

    /** The magazine's owner (an author without id when the server did not say). */
    public Author getAuthor() { return new Author(owner); }

    public String getRemoteid() { return remoteid; }
    public String getMagazineTarget() { return magazineTarget; }
    public String getTitle() { return title; }

    /** Shown among the user's magazines: listed for the user now and not hidden. */
    public boolean isMagazineVisible() {
        if (hidden) return false;
        // The hidden flag is checked first; with no running manager, the magazine counts as not
        // visible.
        FlipboardManager manager = FlipboardManager.instance;
        return manager != null && manager.getUser().findMagazine(remoteid) != null;
    }
}
