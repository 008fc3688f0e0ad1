/*
 * Holds one service account's name, avatar and email in final fields set once in the constructor,
 * so an Account never changes after it is built.
 */
package flipboard.service;

/** The user's account at one service (the app's own is "flipboard"): the name, avatar and email it goes by. */
public class Account {
    private final String service;
    private final String name;
    private final String avatarUrl;
    private final String email;

    /**
     * Any argument may be null; nothing here checks them.
     */
    public Account(String service, String name, String avatarUrl, String email) {
        this.service = service;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.email = email;
    }

    public String getService() { return service; }
    public String getName() { return name; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getEmail() { return email; }
}
