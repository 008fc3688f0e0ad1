package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.toolbox.EventBus;

/** The signed-in user: the account the server describes, with the user's sections and events. */
public class User extends SectionRepository {
    public final transient EventBus<Object> eventBus = new EventBus<>();

    private String uid;
    private String name;
    private String username;
    private String email;
    private boolean emailVerified;
    private String avatarUrl;
    private String homeSectionId;

    /** The user hid an item. */
    public static class ItemHiddenEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item) {
            this.item = item;
        }
    }

    public String getUid() { return uid; }
    public String getName() { return name; }
    public String getUsername() { return username; }
    public String getEmail() { return email; }
    public boolean isEmailVerified() { return emailVerified; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getHomeSectionId() { return homeSectionId; }

    /** Hides the item from the user's pages. */
    public void hideItem(FeedItem item, int messageId) {
        eventBus.post(new ItemHiddenEvent(item));
        hideEvents.post(new HideItem(item, messageId));
    }
}
