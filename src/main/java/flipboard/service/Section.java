/*
 * Models one server-defined section and the feed items loaded into it, plus transient state the UI
 * attaches while it is open. The description fields arrive through Gson decoding or constructors.
 * updateFrom replaces them wholesale, marks the meta as loaded and posts MetaChanged on the
 * section's own bus. Paging goes through addPage and replaceItems, which keep the page key and the
 * end-of-feed flag in step. Item lists and pin state are guarded by the instance lock, and pin
 * changes reach views through a serialized subject until the view detaches.
 */
package flipboard.service;

import android.view.View;

import com.flipboard.data.models.ValidSectionLink;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import flipboard.model.Ad;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.Contributor;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Invite;
import flipboard.model.Metric;
import flipboard.model.SearchResultItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.toolbox.EventBus;
import rxsupport.OptionalValue;

/**
 * A section (the home feed, a topic, a magazine, a profile...): what the server says of it, and the items loaded
 * so far with the key of the next page.
 */
public class Section {
    /**
     * One bus shared by all sections for app-wide events such as AuthorLoaded.
     */
    private static final EventBus<GlobalEvent> GLOBAL_EVENTS = new EventBus<>();

    private String remoteId;
    private String title;
    private String service;
    private String feedType;
    private boolean isMagazine;
    private boolean isTopic;
    private boolean isProfile;
    private boolean followed;
    private boolean communityGroup;
    private boolean blocked;
    private boolean titleSection;
    private Invite invite;
    private List<ValidSectionLink> subsections;
    private boolean numbered;
    private String partnerId;
    private String authorUserid;
    private String authorUrl;
    /**
     * Gson skips transient fields by default, so these hold only local state, never values decoded
     * from the server.
     */
    private transient Meta meta;
    /**
     * Guarded by this section's lock; getItems hands out copies of it.
     */
    private transient List<FeedItem> items = new ArrayList<>();
    private transient String pageKey;
    /**
     * True once a page arrived with no next key.
     */
    private transient boolean eof;
    /**
     * A per-section bus on which updateFrom posts MetaChanged.
     */
    private final transient EventBus<ChangeEvent> changeBus = new EventBus<>();
    // boards, magazines' contributors, ad hints, and what opened this section
    private String boardId;
    private int version;
    private boolean isPrivate;
    private boolean videoIcon;
    private String magazineTarget;
    private AdHints adHints;
    private List<Contributor> contributors;
    private transient String pinnedItemId;
    private transient List<SidebarGroup> sidebar;
    /**
     * Never reassigned; replaceItems empties it.
     */
    private final transient List<FeedItem> insertedItems = new ArrayList<>();
    private transient String referringAdId;
    private transient Map<String, Object> referringAdUsage;
    private transient String referringSectionId;
    private transient Ad.MetricValues referringAdMetricValues;
    private transient Map<String, Object> additionalUsage;
    // what the section switcher shows: the section's description, image, owner, counts and page boxes
    private String description;
    private String imageURL;
    private String authorDisplayName;
    private boolean dynamicFeed;
    private boolean contributorsCanInviteOthers;
    private boolean inviteOnly;
    private FeedSectionLink profileSectionLink;
    private FeedItem headerItem;
    private List<Metric> metrics;
    private List<SidebarGroup> sidebarGroups;
    /**
     * Set only by updateFrom; withMeta reads it to decide whether a fetch is needed.
     */
    private transient boolean metaLoaded;

    /** What the page header shows of a section. */
    public class Meta {
        /**
         * Meta reads the enclosing section's fields at call time, so a Meta obtained earlier shows
         * new values after updateFrom.
         */
        public boolean getNumbered() { return numbered; }
        /**
         * Both masthead logos are always null here.
         */
        public Image getMastheadLogoLight() { return null; }
        public Image getMastheadLogoDark() { return null; }
        public boolean getVideoIcon() { return videoIcon; }
        public AdHints getAdHints() { return adHints; }
        public String getMagazineTarget() { return magazineTarget; }
        /** A feed the server builds on the fly (no options to edit or hide it). */
        public boolean getDynamicFeed() { return dynamicFeed; }
        /** The profile of the section's owner (a magazine's author, a profile's person). */
        public FeedSectionLink getProfileSectionLink() { return profileSectionLink; }
        public boolean getMagazineContributorsCanInviteOthers() { return contributorsCanInviteOthers; }
        /** The section's page on the web (its author's site), if it has one. */
        public String getAuthorUrl() { return authorUrl; }
    }

    /** What the server tells of a section besides its items: its description and image. */
    public class Info {
        public String getDescription() { return description; }
        /**
         * Builds a new Image from the stored address on every call; with no address there is no
         * image.
         */
        public Image getImage() { return imageURL == null ? null : new Image(imageURL); }
    }

    /** A change to one section, told to the views that show it. */
    public static class ChangeEvent {
        /**
         * Carries no data of its own; it only signals that updateFrom ran.
         */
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

    /**
     * Created lazily under the lock, so all callers share one Meta.
     */
    public synchronized Meta getMeta() {
        if (meta == null) meta = new Meta();
        return meta;
    }

    public boolean isMagazine() { return isMagazine; }
    public boolean isTopic() { return isTopic; }
    public boolean isProfile() { return isProfile; }
    /**
     * Same flag as isProfile; there is no separate user-profile flag.
     */
    public boolean isUserProfile() { return isProfile; }
    public boolean isFollowed() { return followed; }
    public void setFollowed(boolean followed) { this.followed = followed; }
    public boolean isPreview() { return false; }
    /** The server styles the section's first page as a title page, whose header offers the person's menu. */
    public boolean isTitleSection() { return titleSection; }
    public boolean isInviteOnly() { return inviteOnly; }
    public boolean isCommunityGroup() { return communityGroup; }

    /** The user's invitation to an invite-only section, when the server has one for the user. */
    public Invite getInvite() { return invite; }

    /** A community group's sections, the group's own first. */
    public List<ValidSectionLink> getSubsections() { return subsections; }
    /**
     * Only topics count as personalizable, and only profiles as reportable.
     */
    public boolean isPersonalizable() { return isTopic; }
    public boolean isReportable() { return isProfile; }
    public boolean isFlipIntoDisabled() { return false; }
    public boolean isShareable() { return true; }
    /** The masthead offers the section sheet for the kinds whose list it builds: topics, boards, profiles, magazines. */
    public boolean isDropdownHidden() { return !(isTopic || isBoard() || isProfile || isMagazine); }
    /** The user blocked the profile's person. */
    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
    public String getDensityOverride() { return null; }

    public boolean isOwnProfile() {
        User user = FlipboardManager.instance.getUser();
        // Needs a profile section whose author id equals the current user's uid.
        return isProfile && user != null && user.getUid().equals(authorUserid);
    }

    public boolean belongsToUser(String userid) {
        // A section with no author belongs to nobody, so a null userid never matches.
        return authorUserid != null && authorUserid.equals(userid);
    }

    public boolean isOwnedBy(SectionRepository repository) {
        // Only a User repository can own a section; any other repository gives false.
        return repository instanceof User && belongsToUser(((User) repository).getUid());
    }

    public boolean canCreateFlip(SectionRepository repository) {
        // Flips can be created only into the user's own magazines.
        return isMagazine && isOwnedBy(repository);
    }

    public boolean canFollow(SectionRepository repository) {
        // The home feed and the user's own sections cannot be followed; any other section can,
        // whatever its current follow state.
        return !isOwnedBy(repository) && !"home".equals(feedType);
    }

    /** Items of a muted source stay out of the feed. */
    public boolean isItemFiltered(FeedItem item) {
        // Delegates to the current user's mutes, so the answer changes as soon as a source is
        // muted or unmuted.
        return FlipboardManager.instance.getUser().isMuted(item);
    }

    public boolean shouldHideItem(FeedItem item) {
        return isItemFiltered(item);
    }

    public boolean isItemFlagged(FeedItem item) {
        return false;
    }

    /**
     * Returns a copy, so callers can iterate while pages are added.
     */
    public synchronized List<FeedItem> getItems() { return new ArrayList<>(items); }
    public synchronized String getPageKey() { return pageKey; }
    public synchronized boolean isEof() { return eof; }

    /** Adds the next page the server sent; no page key means the section has no more. */
    public synchronized void addPage(List<FeedItem> page, String nextPageKey) {
        // Appends without removing duplicates, so an item sent twice appears twice.
        items.addAll(page);
        pageKey = nextPageKey;
        // addPage(page, null) sets eof true and pageKey null; a later page with a key clears eof
        // again.
        eof = nextPageKey == null;
    }

    /** Starts the section over from the first page the server sent, without the stories inserted before. */
    public synchronized void replaceItems(List<FeedItem> page, String nextPageKey) {
        // Clears the inserted stories too, so those added to the old list do not survive the
        // reload.
        items.clear();
        insertedItems.clear();
        addPage(page, nextPageKey);
    }

    /** Takes the server's description of this section in place of the one it had. */
    public synchronized void updateFrom(Section fromServer) {
        // Copies every described field, null ones included, so a field missing from the new
        // description is cleared rather than kept. remoteId and all transient state (items,
        // paging, pin, referrers) are left as they were.
        title = fromServer.title;
        service = fromServer.service;
        feedType = fromServer.feedType;
        isMagazine = fromServer.isMagazine;
        isTopic = fromServer.isTopic;
        isProfile = fromServer.isProfile;
        followed = fromServer.followed;
        communityGroup = fromServer.communityGroup;
        blocked = fromServer.blocked;
        titleSection = fromServer.titleSection;
        invite = fromServer.invite;
        subsections = fromServer.subsections;
        numbered = fromServer.numbered;
        partnerId = fromServer.partnerId;
        authorUserid = fromServer.authorUserid;
        authorUrl = fromServer.authorUrl;
        restricted = fromServer.restricted;
        boardId = fromServer.boardId;
        version = fromServer.version;
        isPrivate = fromServer.isPrivate;
        videoIcon = fromServer.videoIcon;
        magazineTarget = fromServer.magazineTarget;
        adHints = fromServer.adHints;
        contributors = fromServer.contributors;
        description = fromServer.description;
        imageURL = fromServer.imageURL;
        authorDisplayName = fromServer.authorDisplayName;
        dynamicFeed = fromServer.dynamicFeed;
        contributorsCanInviteOthers = fromServer.contributorsCanInviteOthers;
        inviteOnly = fromServer.inviteOnly;
        profileSectionLink = fromServer.profileSectionLink;
        headerItem = fromServer.headerItem;
        metrics = fromServer.metrics;
        sidebarGroups = fromServer.sidebarGroups;
        // Set before posting, so a listener that calls withMeta reads the new data without another
        // fetch.
        metaLoaded = true;
        // Posted while this section's lock is still held.
        changeBus.post(new ChangeEvent.MetaChanged());
    }

    public boolean isHomeFeed() { return "home".equals(feedType); }
    public boolean isTopicFeed() { return isTopic; }
    /** A feed the user put together (a board). */
    public boolean isCustomFeed() { return "custom".equals(feedType) || isBoard(); }
    /** Offers a menu of its own on its cover: magazines, profiles and the feeds the user can personalize. */
    public boolean hasActions() { return isMagazine || isProfile || isHomeFeed() || isTopicFeed() || isCustomFeed(); }

    /**
     * A bag board also counts as a board, so isBoard, isCustomFeed and isDropdownHidden treat it
     * as one.
     */
    public boolean isBagBoard() { return "bagboard".equals(feedType); }
    /** A board of topics or sources the user put together (a bag board is one too). */
    public boolean isBoard() { return "board".equals(feedType) || isBagBoard(); }
    public boolean isFollowing() { return followed; }
    public String getFeedId() { return remoteId; }
    public boolean isFollowableBy(SectionRepository repository) { return canFollow(repository); }

    /** The user may edit it: a board or magazine of the user's own. */
    public boolean isEditable() {
        // Needs a board or magazine whose author id equals the current user's uid.
        return (isBoard() || isMagazine) && isOwnedBy(FlipboardManager.instance.getUser());
    }

    public Info getSectionInfo() { return new Info(); }
    /**
     * Builds a fresh Info each call, so the image reflects imageURL at that moment.
     */
    public Image getImage() { return getSectionInfo().getImage(); }
    public String getAuthorDisplayName() { return authorDisplayName; }
    /** The item the server describes the section by (a magazine's: the one its comments and counts hang on). */
    public FeedItem getHeaderItem() { return headerItem; }

    /** The first loaded item that has an image, or null. */
    public synchronized FeedItem getCoverItem() {
        // Scans loaded items in order under the lock; a section with no items, or none with an
        // image, gives null.
        for (FeedItem item : items) {
            if (item.getAvailableImage() != null) return item;
        }
        return null;
    }

    /** The section's page boxes (lists of related sections), loading the section's description first if needed. */
    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // Returns a copy, so the caller can change the list without touching the section's own
        // list.
        return withMeta(() -> {
            List<SidebarGroup> groups = sidebarGroups;
            return groups != null ? new ArrayList<>(groups) : new ArrayList<>();
        });
    }

    /** The count of that type ("follower"...) the server gave, if any; loads the section's description first if needed. */
    public Observable<OptionalValue<Metric>> getMetric(String type) {
        // The first metric of that type wins. No metrics or no match gives an empty OptionalValue
        // rather than null, since an Rx stream cannot emit null.
        return withMeta(() -> {
            List<Metric> all = metrics;
            if (all != null) {
                for (Metric metric : all) {
                    if (type.equals(metric.getType())) return new OptionalValue<>(metric);
                }
            }
            return new OptionalValue<Metric>(null);
        });
    }

    /** The server's description of the section has been taken. */
    public boolean isMetaLoaded() { return metaLoaded; }

    /** [read] of the section's description, fetched from the server first (on an IO thread) when not loaded yet. */
    private <T> Observable<T> withMeta(Callable<T> read) {
        // When already loaded, read runs on the subscriber's thread with no network call.
        if (metaLoaded) return Observable.fromCallable(read);
        // The check inside the callable skips the fetch when the meta was loaded after this stream
        // was built.
        return Observable.fromCallable(() -> {
            // Fetches the first page only for its section description; that page's items are not
            // added to this section.
            if (!metaLoaded) updateFrom(FlipboardManager.instance.getFlapClient().fetchSectionPage(remoteId, null).getSection());
            // A failed fetch throws before read runs and ends the stream with that error.
            return read.call();
        }).subscribeOn(Schedulers.io());
    }

    /** The ad targeting the server gives a section: key-values of its ad unit. */
    public static class AdHints {
        public GamAdUnit gamAdUnit;

        public GamAdUnit getGamAdUnit() { return gamAdUnit; }
    }

    public static class GamAdUnit {
        public Map<String, Object> kvs;

        public Map<String, Object> getKvs() { return kvs; }
        public void setKvs(Map<String, Object> kvs) { this.kvs = kvs; }
    }

    public String getSectionId() { return remoteId; }
    public String sectionId() { return remoteId; }
    public Meta meta() { return getMeta(); }
    public String getBoardId() { return boardId; }
    public String boardId() { return boardId; }
    public boolean isPrivate() { return isPrivate; }
    public List<Contributor> getContributors() { return contributors; }

    /** The section as the table of contents lists it (a board's id and version included). */
    public TocSection getTocSection() {
        // Copies only id, title, feed type, service, board id, version and privacy; other
        // TocSection fields keep their defaults.
        TocSection toc = new TocSection();
        toc.remoteid = remoteId;
        toc.title = title;
        toc.feedType = feedType;
        toc.service = service;
        toc.boardId = boardId;
        toc.version = version;
        toc.isPrivate = isPrivate;
        return toc;
    }

    /** The section a link points to: the one the user already has, else a new one kept from now on. */
    public static Section fromSectionLink(ValidSectionLink link) {
        // Delegates to the current user's getSectionById with the link's id, feed type, title,
        // service and image address.
        return FlipboardManager.instance.getUser().getSectionById(link.getId(), link.getFeedType(), link.getTitle(), link.getService(), link.getImageUrl(), false);
    }

    public synchronized FeedItem findItem(String id) {
        for (FeedItem item : items) {
            // A null id matches no item.
            if (id != null && id.equals(item.getId())) return item;
        }
        return null;
    }

    /** Adds items opened from elsewhere (a similar story, an item of another list) to the end of the section. */
    public synchronized void addItems(List<FeedItem> more) {
        // Appends to the loaded items without touching pageKey or eof.
        items.addAll(more);
    }

    /** Items put into this section after it loaded (similar stories). */
    public List<FeedItem> getInsertedItems() { return insertedItems; }

    public synchronized String getPinnedItemId() { return pinnedItemId; }
    /**
     * Emitting while the lock is held keeps the stored id and the events sent to observers in the
     * same order.
     */
    public synchronized void pinItem(String itemId) { pinnedItemId = itemId; pinChanges.onNext(itemId); }
    /**
     * Clears the stored pin and emits to pinChanges, as pinItem does.
     */
    public synchronized void unpinItem() { pinnedItemId = null; pinChanges.onNext(""); }

    /** Takes a board's new version after an edit the server accepted. */
    public synchronized void setBoardVersion(int version) { this.version = version; }

    /**
     * The referral fields are transient local state that updateFrom never replaces.
     */
    public void setReferringAdId(String adId) { referringAdId = adId; }
    public String getReferringAdId() { return referringAdId; }
    public void setReferringAdUsage(Map<String, Object> usage) { referringAdUsage = usage; }
    public Map<String, Object> getReferringAdUsage() { return referringAdUsage; }
    public void setReferringSectionId(String sectionId) { referringSectionId = sectionId; }
    public String getReferringSectionId() { return referringSectionId; }
    public void setReferringAdMetricValues(Ad.MetricValues values) { referringAdMetricValues = values; }
    public Ad.MetricValues getReferringAdMetricValues() { return referringAdMetricValues; }
    public void setAdditionalUsage(Map<String, Object> usage) { additionalUsage = usage; }
    public Map<String, Object> getAdditionalUsage() { return additionalUsage; }

    /**
     * Asks the server to take the contributor off this magazine; the observer is told on an IO thread. On success
     * the contributor is also dropped from this section's list.
     */
    public void removeContributor(String magazineTarget, Contributor contributor,
                                  Flap.ResultObserver<Map<String, Object>> observer) {
        // The whole request blocks on an IO thread, and the observer's callbacks come from that
        // same thread.
        Schedulers.io().scheduleDirect(() -> {
            Map<String, Object> result;
            try {
                // blockingFirst rethrows the stream's error; a checked IOException comes out
                // wrapped in a RuntimeException, whose message is the cause's class name and
                // message.
                result = FlipboardManager.instance.getFlapClient().getApi().removeContributor(magazineTarget, contributor.userid).blockingFirst();
            } catch (Exception e) {
                observer.notifyFailure(e.getMessage());
                return;
            }
            // Takes the section's lock, so this list edit cannot interleave with updateFrom
            // replacing the contributors.
            synchronized (this) {
                // Removal uses Contributor's equals; a null list leaves nothing to drop.
                if (contributors != null) contributors.remove(contributor);
            }
            // Success is reported only after the local list has been updated.
            observer.notifySuccess(result);
        });
    }

    public Section(String remoteId, String feedType, String title, List<FeedItem> items, List<SidebarGroup> sidebar) {
        this.remoteId = remoteId;
        this.feedType = feedType;
        this.title = title;
        // Copies the given items into the section's own list; a null list leaves it empty.
        if (items != null) this.items.addAll(items);
        this.sidebar = sidebar;
    }

    /** The page boxes the section was opened with (from a sidebar), or null. */
    public List<SidebarGroup> getSidebar() { return sidebar; }

    /** The page boxes the server sent with the section, or null. */
    public List<SidebarGroup> getSentSidebarGroups() { return sidebarGroups; }

    public Section(ContentDrawerListItemSection item) {
        // Takes only id, feed type, title and service; the other fields keep their defaults until
        // updateFrom.
        this(item.remoteid, item.feedType, item.title, null, null);
        this.service = item.service;
    }

    public Section(SearchResultItem item) {
        this(item.remoteid, item.feedType, item.title, null, null);
        this.service = item.service;
    }

    public Section(TocSection toc) {
        this(toc.remoteid, toc.feedType, toc.title, null, null);
        this.service = toc.service;
        this.boardId = toc.boardId;
        // Keeps board id, image address, version and privacy from the table-of-contents entry, so
        // getTocSection gives them back unchanged.
        this.imageURL = toc.imageURL;
        this.version = toc.version;
        this.isPrivate = toc.isPrivate;
    }

    // ---- restricted sections, links to sections, pinned items (the action bar and attribution) ----
    private boolean restricted;
    /**
     * Serialized, so pins and unpins from different threads emit one at a time. As a
     * PublishSubject it gives a subscriber only the changes made after it subscribes, not the
     * current pin.
     */
    private final transient Subject<String> pinChanges =
            PublishSubject.<String>create().toSerialized();

    /** A section whose like and share counts are not shown in public. */
    public boolean isRestricted() { return restricted; }

    /** Whether [link] points to this section. */
    public boolean matchesSectionLink(FeedSectionLink link) {
        // A null remote id matches no link.
        return link != null && remoteId != null && remoteId.equals(link.remoteid);
    }

    /** Whether the section id [remoteid] and [sectionId] name the same section. */
    public static boolean isSameSection(String remoteid, String sectionId) {
        return remoteid != null && remoteid.equals(sectionId);
    }

    /**
     * Whether the item [itemId] is this section's pinned item, told on the main thread each time the section pins
     * or unpins an item, until [view] is detached from its window.
     */
    public Observable<Boolean> observePinned(View view, String itemId) {
        // Emits when the view detaches, which makes takeUntil complete the stream; setCancellable
        // removes the listener when the stream is disposed.
        Observable<Object> detached = Observable.create(emitter -> {
            View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    emitter.onNext(v);
                }
            };
            view.addOnAttachStateChangeListener(listener);
            emitter.setCancellable(() -> view.removeOnAttachStateChangeListener(listener));
        });
        // Maps each pin change to whether it names this item; nothing is emitted before the first
        // change after subscription.
        return pinChanges
                .map(pinnedId -> itemId != null && itemId.equals(pinnedId))
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(detached);
    }

    public Section(String remoteId) {
        // Only the id is set; every other field keeps its default until updateFrom.
        this.remoteId = remoteId;
    }

    /** The section an item links to (a magazine or topic tile), or the item itself when it has no link. */
    public Section(FeedItem item) {
        // Prefers the item's section link for id, feed type and title; without a link, the item's
        // own id, type and title are used.
        this(item.getSection() != null ? item.getSection().remoteid : item.getId(),
                item.getSection() != null ? item.getSection().feedType : item.getType(),
                item.getSection() != null ? item.getSection().title : item.getTitle(), null, null);
        // The kind flags come from the feed type: "magazine" sets only isMagazine, and any other
        // type sets none of the three.
        this.isMagazine = "magazine".equals(feedType);
        this.isTopic = "topic".equals(feedType);
        this.isProfile = "profile".equals(feedType);
    }
}
