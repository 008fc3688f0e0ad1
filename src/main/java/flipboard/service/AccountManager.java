/*
 * Forwards account reads and email changes to the user returned by the FlipboardManager given at
 * construction.
 */
package flipboard.service;

/** The signed-in user's accounts, and the email address the app's own account keeps. */
public class AccountManager {
    private final FlipboardManager manager;

    public AccountManager(FlipboardManager manager) {
        this.manager = manager;
    }

    /** The user's account at {@code service}, or null when the user has none there. */
    public Account getAccount(String service) {
        // Asks the manager for its user on every call, so the result follows whichever user the
        // manager holds now.
        return manager.getUser().getAccount(service);
    }

    /** Sets (null: clears) the email address of the app's own account until the server says otherwise. */
    public void setEmail(String email) {
        manager.getUser().setEmail(email);
    }
}
