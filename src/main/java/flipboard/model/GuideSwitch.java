/*
 * Keeps the offered editions and the current edition in static fields guarded by the GuideSwitch
 * class lock, so every instance sees the same state. update replaces that state from each loaded
 * guide and posts nothing, while select changes only the current id and then posts the chosen
 * edition on the static bus returned by changes(). Instances hold no fields of their own; they
 * serve as handles for reading titles and making a choice.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.toolbox.EventBus;

/**
 * The content guide's edition switcher: the editions the server offers and the one chosen. The state is shared
 * app-wide (the last guide loaded sets it); choosing another edition tells {@link #changes()}, whose listener
 * reloads the guide in that edition.
 */
public class GuideSwitch {
    /** An edition of the content guide, e.g. one per country and language. */
    public static class Edition {
        public String id;
        public String title;
    }

    private static final EventBus<Edition> CHANGES = new EventBus<>();
    /**
     * Only touched while holding the GuideSwitch class lock, either through static synchronized
     * methods or through explicit blocks on the class.
     */
    private static final List<Edition> editions = new ArrayList<>();
    private static String currentId;

    /** Called with each guide the server sends: its editions and the one it is in. */
    public static synchronized void update(List<Edition> offered, String current) {
        editions.clear();
        if (offered != null) editions.addAll(offered);
        currentId = current;
    }

    public static synchronized String getCurrentId() {
        return currentId;
    }

    public static EventBus<Edition> changes() {
        return CHANGES;
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while update runs on another
     * thread.
     */
    public List<Edition> getEditions() {
        synchronized (GuideSwitch.class) {
            return new ArrayList<>(editions);
        }
    }

    /**
     * Locks the class object, which is the same lock the static synchronized methods take, so this
     * read cannot see a half-done update.
     */
    public String getCurrentTitle() {
        synchronized (GuideSwitch.class) {
            for (Edition edition : editions) {
                if (edition.id != null && edition.id.equals(currentId)) return edition.title;
            }
            // When no offered edition has the current id, the raw id (possibly null) is shown
            // instead.
            return currentId;
        }
    }

    /** Chooses {@code edition}; a change (not a re-pick of the current one) is told to the listeners. */
    public void select(Edition edition) {
        synchronized (GuideSwitch.class) {
            // A null id or a re-pick of the current edition returns without posting, so listeners
            // are not asked to reload for nothing.
            if (edition.id == null || edition.id.equals(currentId)) return;
            currentId = edition.id;
        }
        // Posted after the lock is released, so the lock is not held while the bus delivers the
        // edition.
        CHANGES.post(edition);
    }
}
