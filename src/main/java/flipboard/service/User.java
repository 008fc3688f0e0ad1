/*
 * Extends the section repository with the signed-in account's fields, its magazines, hidden item
 * ids and feedback bus. isAnonymous treats a missing, empty or "0" uid as signed out, and
 * getAccount builds nothing for such a user. Magazines sit in a copy-on-write list that
 * refreshMagazines reloads from the server; findMagazine, getMagazine and isMagazineContributor
 * read whatever was last loaded. Network work (magazine refresh, section sync, unmute requests)
 * runs on the RxJava io scheduler and only logs failures. Hiding an item records its id and posts
 * on both eventBus and hideEvents.
 */
package flipboard.service;

import android.os.Looper;
import android.util.Log;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.TocSection;
import flipboard.toolbox.EventBus;
import flipboard.util.FLLog;

/** The signed-in user: the account the server describes, with the user's sections and events. */
public class User extends SectionRepository {
    /**
     * General bus for user events; hideItem posts ItemHiddenEvent here.
     */
    public final transient EventBus<Object> eventBus = new EventBus<>();

    private String uid;
    private String name;
    private String username;
    private String email;
    private boolean emailVerified;
    private String avatarUrl;
    private String homeSectionId;
    private boolean likingDisabled;
    private List<String> services;
    private final transient List<Magazine> magazines = new CopyOnWriteArrayList<>();
    /**
     * A synchronized set, so single adds and contains calls are atomic without the object's lock.
     */
    private final transient Set<String> hiddenItemIds = Collections.synchronizedSet(new HashSet<>());
    /** What the user told of items (not interested, flagged, muted...), for the views to answer. */
    public final transient EventBus<FeedbackEvent> feedbackEvents = new EventBus<>();

    /** The user hid an item. */
    public static class ItemHiddenEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item) {
            this.item = item;
        }
    }

    /** The kinds of feedback on an item. */
    public enum FeedbackType { DISINTEREST, OFF_TOPIC, REPORT_PAYWALL, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    /** The user gave feedback of a kind on an item. */
    public static class FeedbackEvent {
        private final FeedbackType type;
        public final FeedItem item;

        public FeedbackEvent(FeedbackType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }

        public FeedbackType type() { return type; }
    }

    /** Told how a request for the user ended. */
    public interface RequestCallback {
        void onSuccess();

        void onFailure();
    }

    /** An account that may not like items. */
    public boolean isLikingDisabled() { return likingDisabled; }

    public boolean isLoggedInToService(String service) {
        return services != null && services.contains(service);
    }

    /** The user signed in to [service]. */
    public synchronized void addLoggedInService(String service) {
        // The list is created on the first sign-in, and a service already listed is not added
        // twice.
        if (services == null) services = new ArrayList<>();
        if (!services.contains(service)) services.add(service);
    }

    /** Unmutes the sources of these domains, here and on the server. */
    public void unmuteSources(List<String> domains) {
        for (String domain : domains) {
            // The item is unmuted locally only when mutedItemOf knows it, but the server request
            // is sent for every domain either way.
            FeedItem item = mutedItemOf(domain);
            if (item != null) setSourceMuted(item, false);
            // Fire-and-forget: success does nothing and a failure is only logged, so the local
            // state is not rolled back.
            FlipboardManager.instance.getFlapClient().getApi().muteSource(domain, false)
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> { }, e -> Log.w(FLLog.tag, "unmute of " + domain + " not sent", e));
        }
    }

    public boolean isHidden(FeedItem item) {
        // Items without an id are never reported hidden.
        return item.getId() != null && hiddenItemIds.contains(item.getId());
    }

    /** The section of that id, made with the given description and kept unless [temporary] when not known yet. */
    public synchronized Section getSectionById(String id, String feedType, String title, String service, String imageUrl, boolean temporary) {
        Section section = findSection(id);
        if (section != null) return section;
        TocSection toc = new TocSection();
        toc.remoteid = id;
        toc.feedType = feedType;
        toc.title = title;
        toc.service = service;
        toc.imageURL = imageUrl;
        // A temporary section is not added, so later lookups miss it and each call makes a fresh
        // one; addSection re-enters this object's lock.
        section = new Section(toc);
        if (!temporary) addSection(section);
        return section;
    }

    /** One of the user's magazines by its id, as last loaded by {@link #refreshMagazines()}. */
    public Magazine findMagazine(String remoteId) {
        // Iterates the copy-on-write list's snapshot without a lock; a magazine without a remote
        // id never matches.
        for (Magazine magazine : magazines) {
            if (magazine.remoteid != null && magazine.remoteid.equals(remoteId)) return magazine;
        }
        return null;
    }

    public List<Magazine> getMagazines() { return new ArrayList<>(magazines); }

    /** Takes the user's magazines as the server lists them. */
    public void setMagazines(List<Magazine> list) {
        // Locking on the list keeps the clear and addAll of two setMagazines calls from
        // interleaving.
        synchronized (magazines) {
            magazines.clear();
            magazines.addAll(list);
        }
    }

    /**
     * Loads the user's magazines from the server: right away off the main thread, so the caller sees the new list;
     * in the background when called on the main thread.
     */
    public void refreshMagazines() {
        Runnable load = () -> {
            try {
                // blockingFirst waits for the server's first list; if a RuntimeException is thrown
                // it is logged and the old magazines stay.
                setMagazines(FlipboardManager.instance.getFlapClient().getApi().fetchMagazines().blockingFirst());
            } catch (RuntimeException e) {
                Log.w(FLLog.tag, "magazines refresh failed", e);
            }
        };
        // Waiting on the main thread would block it, so there the load goes to the io scheduler
        // and the caller returns before the list changes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Schedulers.io().scheduleDirect(load);
        } else {
            load.run();
        }
    }

    /** Takes the server's current description of each of the user's sections, off the main thread. */
    public void syncSections() {
        Schedulers.io().scheduleDirect(() -> {
            // Iterates a copy, so the repository's lock is not held during network calls; one
            // section failing does not stop the others, and items are left as they are.
            for (Section section : getSections()) {
                try {
                    section.updateFrom(FlipboardManager.instance.getFlapClient().fetchSectionPage(section.getRemoteId(), null).getSection());
                } catch (Exception e) {
                    Log.w(FLLog.tag, "sync of " + section.getRemoteId() + " failed", e);
                }
            }
        });
    }

    /** One of the user's magazines by its magazine target, or null when the user has none such. */
    public Magazine getMagazine(String magazineTarget) {
        if (magazineTarget == null) return null;
        for (Magazine magazine : magazines) {
            if (magazineTarget.equals(magazine.magazineTarget)) return magazine;
        }
        return null;
    }

    /** The user contributes to the magazine of that target (it is listed for the user, and someone else owns it). */
    public boolean isMagazineContributor(String magazineTarget) {
        Magazine magazine = getMagazine(magazineTarget);
        if (magazine == null) return false;
        // Example: with uid "42", a magazine whose contributors include "42" counts; one owned by
        // "7" counts too; one owned by "42" that does not list it as contributor does not.
        if (magazine.contributors != null && uid != null && magazine.contributors.contains(uid)) return true;
        return magazine.owner != null && uid != null && !uid.equals(magazine.owner);
    }

    /** The user's account at {@code service} (the app's own is "flipboard"), or null when signed out or none there. */
    public Account getAccount(String service) {
        // The app's own account carries the email; accounts at other services carry none.
        if (isAnonymous()) return null;
        if ("flipboard".equals(service)) return new Account(service, name, avatarUrl, email);
        return isLoggedInToService(service) ? new Account(service, name, avatarUrl, null) : null;
    }

    /** Sets the email address of the user's account (null until the server tells it again). */
    public void setEmail(String email) { this.email = email; }

    public Section findSectionById(String feedId) { return findSection(feedId); }

    /** Whether the user follows the section (as the user's own copy of it says, when the user has one). */
    public boolean isFollowing(Section section) {
        Section known = findSection(section.getRemoteId());
        // The user's copy, when found, decides over the passed-in section's own flag.
        return (known != null ? known : section).isFollowed();
    }

    public String getUid() { return uid; }
    /** No account is signed in. */
    public boolean isAnonymous() { return uid == null || uid.isEmpty() || "0".equals(uid); }
    public String getName() { return name; }
    public String getUsername() { return username; }
    public String getEmail() { return email; }
    public boolean isEmailVerified() { return emailVerified; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getHomeSectionId() { return homeSectionId; }

    /** Hides the item from the user's pages. */
    public void hideItem(FeedItem item, int messageId) {
        // The id is recorded only when present, yet both events are posted regardless, so pages
        // hide even an item that isHidden will not report.
        if (item.getId() != null) hiddenItemIds.add(item.getId());
        eventBus.post(new ItemHiddenEvent(item));
        // Listeners of hideEvents get the message id to show in the item's place.
        hideEvents.post(new HideItem(item, messageId));
    }
}
