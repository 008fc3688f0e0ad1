/*
 * Creates the app-wide manager when the process starts, before any screen runs, so every screen
 * can reach it.
 */
package flipboard.app

import android.app.Application
import flipboard.service.FlipboardManager

/** The app's process: creates the manager that the rest of the app reaches as FlipboardManager.instance. */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager.instance = FlipboardManager(this)
    }
}
