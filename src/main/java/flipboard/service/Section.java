package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.toolbox.EventBus;

/**
 * A section (the home feed, a topic, a magazine, a profile...): what the server says of it, and the items loaded
 * so far with the key of the next page.
 */
public class Section {
    private static final EventBus<GlobalEvent> GLOBAL_EVENTS = new EventBus<>();

    private String remoteId;
    private String title;
    private String service;
    private String feedType;
    private boolean isMagazine;
    private boolean isTopic;
    private boolean isProfile;
    private boolean followed;
    private boolean numbered;
    private String partnerId;
    private String authorUserid;
    private transient Meta meta;
    private transient List<FeedItem> items = new ArrayList<>();
    private transient String pageKey;
    private transient boolean eof;
    private final transient EventBus<ChangeEvent> changeBus = new EventBus<>();

    /** What the page header shows of a section. */
    public class Meta {
        public boolean getNumbered() { return numbered; }
        public Image getMastheadLogoLight() { return null; }
        public Image getMastheadLogoDark() { return null; }
    }

    /** A change to one section, told to the views that show it. */
    public static class ChangeEvent {
        public static class MetaChanged extends ChangeEvent {
        }
    }

    /** A change to some section, told app-wide. */
    public static class GlobalEvent {
        private final Section section;

        public GlobalEvent(Section section) {
            this.section = section;
        }

        public Section getSection() { return section; }

        public static class AuthorLoaded extends GlobalEvent {
            public AuthorLoaded(Section section) {
                super(section);
            }
        }
    }

    public static EventBus<GlobalEvent> globalEventBus() {
        return GLOBAL_EVENTS;
    }

    public String getRemoteId() { return remoteId; }
    public String getTitle() { return title; }
    public String getService() { return service; }
    public String getFeedType() { return feedType; }
    public String getPartnerId() { return partnerId; }
    public String getAuthor() { return authorUserid; }
    public EventBus<ChangeEvent> getChangeBus() { return changeBus; }

    public synchronized Meta getMeta() {
        if (meta == null) meta = new Meta();
        return meta;
    }

    public boolean isMagazine() { return isMagazine; }
    public boolean isTopic() { return isTopic; }
    public boolean isProfile() { return isProfile; }
    public boolean isUserProfile() { return isProfile; }
    public boolean isFollowed() { return followed; }
    public void setFollowed(boolean followed) { this.followed = followed; }
    public boolean isPreview() { return false; }
    public boolean isTitleSection() { return false; }
    public boolean isInviteOnly() { return false; }
    public boolean isCommunityGroup() { return false; }
    public boolean isPersonalizable() { return isTopic; }
    public boolean isReportable() { return isProfile; }
    public boolean isFlipIntoDisabled() { return false; }
    public boolean isShareable() { return true; }
    public boolean isDropdownHidden() { return true; }
    public boolean isBlocked() { return false; }
    public String getDensityOverride() { return null; }

    public boolean isOwnProfile() {
        User user = FlipboardManager.instance.getUser();
        return isProfile && user != null && user.getUid().equals(authorUserid);
    }

    public boolean belongsToUser(String userid) {
        return authorUserid != null && authorUserid.equals(userid);
    }

    public boolean isOwnedBy(SectionRepository repository) {
        return repository instanceof User && belongsToUser(((User) repository).getUid());
    }

    public boolean canCreateFlip(SectionRepository repository) {
        return isMagazine && isOwnedBy(repository);
    }

    public boolean canFollow(SectionRepository repository) {
        return !isOwnedBy(repository) && !"home".equals(feedType);
    }

    /** Items of a muted source stay out of the feed. */
    public boolean isItemFiltered(FeedItem item) {
        return FlipboardManager.instance.getUser().isMuted(item);
    }

    public boolean shouldHideItem(FeedItem item) {
        return isItemFiltered(item);
    }

    public boolean isItemFlagged(FeedItem item) {
        return false;
    }

    public synchronized List<FeedItem> getItems() { return new ArrayList<>(items); }
    public synchronized String getPageKey() { return pageKey; }
    public synchronized boolean isEof() { return eof; }

    /** Adds the next page the server sent; no page key means the section has no more. */
    public synchronized void addPage(List<FeedItem> page, String nextPageKey) {
        items.addAll(page);
        pageKey = nextPageKey;
        eof = nextPageKey == null;
    }

    /** Takes the server's description of this section in place of the one it had. */
    public synchronized void updateFrom(Section fromServer) {
        title = fromServer.title;
        service = fromServer.service;
        feedType = fromServer.feedType;
        isMagazine = fromServer.isMagazine;
        isTopic = fromServer.isTopic;
        isProfile = fromServer.isProfile;
        followed = fromServer.followed;
        numbered = fromServer.numbered;
        partnerId = fromServer.partnerId;
        authorUserid = fromServer.authorUserid;
        changeBus.post(new ChangeEvent.MetaChanged());
    }

    public Section(String remoteId) {
        this.remoteId = remoteId;
    }
}
