/*
 * Keeps the user's sections and muted sources in memory, guarded by the object's lock. Sections
 * are looked up by remote id, and both getSection and addSection keep each id at most once. Muting
 * or unmuting a source updates the state first. It then posts on muteEvents and, when muting, a
 * HideMatching on hideEvents. Hide events come in two kinds: one item, or everything its section
 * now hides.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.toolbox.EventBus;

/** The user's sections, and the hide, mute and follow changes that the pages showing them follow. */
public class SectionRepository {
    /**
     * Static, so every repository and listener shares this one untyped bus.
     */
    public static final EventBus<Object> followingEvents = new EventBus<>();

    /**
     * Transient fields are left out when the object is serialized.
     */
    public final transient EventBus<HideEvent> hideEvents = new EventBus<>();
    public final transient EventBus<MuteEvent> muteEvents = new EventBus<>();
    private final transient List<Section> sections = new ArrayList<>();
    private final transient List<String> mutedSourceDomains = new ArrayList<>();
    /** The item each muted source was muted from, for telling the pages when it is unmuted. */
    private final transient Map<String, FeedItem> mutedItems = new HashMap<>();

    public abstract static class HideEvent {
    }

    /** One item to hide, with the text to show in its place. */
    public static class HideItem extends HideEvent {
        public final FeedItem item;
        public final int messageId;

        public HideItem(FeedItem item, int messageId) {
            this.item = item;
            this.messageId = messageId;
        }
    }

    /** Hide every item that its section now says to hide. */
    public static class HideMatching extends HideEvent {
        public final int messageId;

        public HideMatching(int messageId) {
            this.messageId = messageId;
        }
    }

    public enum MuteEventType { MUTED_SOURCE, UNMUTED_SOURCE }

    public static class MuteEvent {
        public final MuteEventType type;
        public final FeedItem item;

        public MuteEvent(MuteEventType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }
    }

    public boolean isReadOnly() {
        return false;
    }

    public synchronized Section findSection(String remoteId) {
        for (Section section : sections) {
            if (section.getRemoteId().equals(remoteId)) return section;
        }
        return null;
    }

    /** Keeps a section made elsewhere (from a link, a search result...) unless one of its id is known. */
    public synchronized void addSection(Section section) {
        if (findSection(section.getRemoteId()) == null) sections.add(section);
    }

    /** The sections the user has (followed or opened). */
    public synchronized List<Section> getSections() {
        // A copy, so callers can iterate it without holding the lock while sections are added.
        return new ArrayList<>(sections);
    }

    /** The section of that id: the one already known, else a new one that is kept from now on. */
    public synchronized Section getSection(String remoteId) {
        // Lookup and insert happen under one lock, so two threads asking for a new id get the same
        // section.
        Section section = findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId);
            sections.add(section);
        }
        return section;
    }

    /** The signed-in user contributes to the magazine [section] shows. */
    public boolean isContributor(Section section) {
        String magazineTarget = section.getMeta().getMagazineTarget();
        // The check goes to the signed-in user from FlipboardManager, not to this instance; a
        // section with no magazine target never counts.
        return magazineTarget != null && FlipboardManager.getInstance().getUser().isMagazineContributor(magazineTarget);
    }

    public synchronized boolean isMuted(FeedItem item) {
        // An item with no source domain is never muted.
        return item.getSourceDomain() != null && mutedSourceDomains.contains(item.getSourceDomain());
    }

    /** The item the source of that domain was muted from, or null when it is not muted. */
    public synchronized FeedItem mutedItemOf(String domain) {
        return mutedItems.get(domain);
    }

    /** Mutes or unmutes the item's source, and tells the pages. */
    public void setSourceMuted(FeedItem item, boolean muted) {
        synchronized (this) {
            if (muted) mutedSourceDomains.add(item.getSourceDomain());
            else mutedSourceDomains.remove(item.getSourceDomain());
            // Keeps the last item muted for each domain, replacing any earlier one; mutedItemOf
            // hands it back so User.unmuteSources can unmute with it.
            if (muted) mutedItems.put(item.getSourceDomain(), item);
            else mutedItems.remove(item.getSourceDomain());
        }
        // Events go out after the state is updated, so a listener calling isMuted sees the new
        // state. Example: muting an item posts MUTED_SOURCE with that item, then a HideMatching
        // carrying source_muted_text; unmuting posts only UNMUTED_SOURCE.
        muteEvents.post(new MuteEvent(muted ? MuteEventType.MUTED_SOURCE : MuteEventType.UNMUTED_SOURCE, item));
        // The pages showing the source's items put a placeholder in their place.
        if (muted) hideEvents.post(new HideMatching(R.string.source_muted_text));
    }
}
