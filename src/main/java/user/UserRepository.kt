/*
 * Reads the signed-in user from FlipboardManager on every access instead of caching it. It also
 * keeps an in-memory list of muted author ids and can reload the user from the server.
 */
package user

import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/** The signed-in user as the comments screen needs it: who they are, and the authors they muted. */
class UserRepository(private val flipboardManager: FlipboardManager) {
    /**
     * A copy-on-write list lets threads add and read without locking. mutedAuthors hands out a
     * snapshot, so callers can't change this list through it.
     */
    private val mutedAuthorIds = CopyOnWriteArrayList<String>()

    val currentUserId: String?
        get() = flipboardManager.user.uid

    val isEmailVerified: Boolean
        get() = flipboardManager.user.isEmailVerified

    /** The ids of the authors whose comments the user doesn't want to see. */
    val mutedAuthors: List<String>
        get() = mutedAuthorIds.toList()

    fun addMutedAuthor(userId: String) {
        mutedAuthorIds.addIfAbsent(userId)
    }

    /** Loads the user from the server again (e.g. to learn that their email was verified since). */
    suspend fun refreshUser() {
        // The fetch runs on the IO dispatcher and setUser runs back on the caller's dispatcher. If
        // the fetch throws, the stored user stays as it was.
        val user = withContext(Dispatchers.IO) { flipboardManager.flapClient.fetchUser() }
        flipboardManager.setUser(user)
    }
}
