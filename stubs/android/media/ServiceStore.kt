// Stand-in for the app's audio player service: it keeps which item plays and tells listeners; no sound is made.
package media

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/** The state of audio playback (the item playing, and whether it plays or is paused), shared by the whole app. */
class ServiceStore private constructor() {
    private val listeners = CopyOnWriteArrayList<(String, Boolean) -> Unit>()

    /** The id of the item loaded in the player, or null when none is. */
    var currentItemId: String? = null
        private set
    var isPlaying: Boolean = false
        private set

    /** [listener] gets (item id, playing) now, if an item is loaded, and at every change. */
    fun addListener(listener: (String, Boolean) -> Unit) {
        listeners.add(listener)
        currentItemId?.let { listener(it, isPlaying) }
    }

    fun removeListener(listener: (String, Boolean) -> Unit) {
        listeners.remove(listener)
    }

    /** Plays the item [itemId] (from [audioUrl]); the item already playing is paused instead. */
    fun toggle(itemId: String, audioUrl: String?) {
        if (currentItemId == itemId) {
            isPlaying = !isPlaying
        } else {
            currentItemId = itemId
            isPlaying = true
        }
        listeners.forEach { it(itemId, isPlaying) }
    }

    companion object {
        private val store = ServiceStore()

        /** The app's one player state. */
        @JvmStatic
        fun get(context: Context): ServiceStore = store
    }
}
