package common

import flipboard.service.FlipboardManager

/** Whether someone is signed in. */
object AccountStatus {
    /** No user is signed in (the server's user was not loaded). */
    @JvmStatic
    fun isLoggedOut(): Boolean = FlipboardManager.instance.user.uid == null
}
