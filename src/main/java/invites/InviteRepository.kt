/*
 * Keeps one process-wide map of invites, reached through instance, with every read and write
 * locked on the map so threads can share it. accept makes the network call on the IO dispatcher
 * and turns the server's answer into an AcceptResult; it leaves the map untouched.
 */
package invites

import android.content.Context
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The invitations the user has opened and not yet acted on, by invite id (a section's invite is kept under the section's id). */
class InviteRepository {
    private val invites = mutableMapOf<String, Invite>()

    fun getInvite(id: String): Invite? = synchronized(invites) { invites[id] }

    fun putInvite(id: String, invite: Invite) = synchronized(invites) { invites[id] = invite }

    fun removeInvite(id: String) = synchronized(invites) { invites.remove(id) }

    /** How accepting an invite ended: whether it took, and the server's reason when not. */
    class AcceptResult(val isSuccessful: Boolean, val errorMessage: String?)

    /** Accepts the invite to contribute to [magazineTarget] with its [inviteToken] (the call runs on the IO threads). */
    suspend fun accept(context: Context, magazineTarget: String, inviteToken: String): AcceptResult? =
        withContext(Dispatchers.IO) {
            val result = FlipboardManager.instance.flapClient.api.acceptInvite(magazineTarget, inviteToken)
            AcceptResult(result.success, result.message)
        }

    companion object {
        @JvmField
        val instance = InviteRepository()
    }
}
