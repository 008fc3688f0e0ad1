/*
 * Process-wide LRU store of up to ten MentionState values by id; a miss returns a new default
 * MentionState without storing it.
 */
package app.commentary

import androidx.collection.LruCache
import mentions.MentionState

object MentionsCache {
    private val cache = LruCache<String, MentionState>(10)

    fun getMentions(id: String) = cache[id] ?: MentionState()

    fun putMentions(id: String, mentionsString: MentionState) {
        cache.put(id, mentionsString)
    }

    fun evict(id: String) {
        cache.remove(id)
    }
}
