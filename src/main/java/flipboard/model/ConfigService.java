/*
 * Holds one service's configuration as parsed data, with getters that fall back when optional
 * fields are missing. getDisplayName falls back to the id and getIcon falls back to the 32-pixel
 * icon address, so callers get something to show whenever the fallback field is set.
 */
package flipboard.model;

import java.util.List;

/** What the app's configuration says of a service (the app's own, or a social network the user can sign in to). */
public class ConfigService {
    public String id;
    public String displayName;
    public String icon32URL;
    /** The service's icon, and the web domains its items come from. */
    public String icon;
    public List<String> domains;
    /** Whether the user must sign in to this service before its sections open. */
    public boolean loginRequired;
    /** The alert shown after the user shared on this service ("Boosted"...); null for none. */
    public String pastTenseShareAlertTitle;
    /** The address of the service's badge image, drawn on avatars of its items; null for none. */
    public String badgeURL;

    /**
     * Leaves every field at its default (null or false) for filling in later.
     */
    public ConfigService() {
    }

    /**
     * Sets only the id and the share alert title; the display name and icons stay null, so the
     * getters fall back to the id and to a null icon.
     */
    public ConfigService(String id, String pastTenseShareAlertTitle) {
        this.id = id;
        this.pastTenseShareAlertTitle = pastTenseShareAlertTitle;
    }

    public String getId() { return id; }
    /**
     * A service without a display name is shown by its id instead.
     */
    public String getDisplayName() { return displayName != null ? displayName : id; }
    public String getIcon32URL() { return icon32URL; }
    /**
     * Prefers the general icon and uses the 32-pixel address only when icon is null.
     */
    public String getIcon() { return icon != null ? icon : icon32URL; }

    /**
     * Returns the same value as the public field of the same name.
     */
    public String pastTenseShareAlertTitle() { return pastTenseShareAlertTitle; }
}
