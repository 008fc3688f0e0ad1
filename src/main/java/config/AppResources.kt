/*
 * Reports whether the system allows this app's notifications. It gives false when the app manager
 * or its context is not available yet.
 */
package config

import androidx.core.app.NotificationManagerCompat
import flipboard.service.FlipboardManager

/** What the app can offer on this device, as its settings allow. */
object AppResources {
    /** The user lets the app post notifications (so per-magazine notification settings mean something). */
    @JvmStatic
    fun notificationsEnabled(): Boolean {
        val context = FlipboardManager.instance?.getAppContext() ?: return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
