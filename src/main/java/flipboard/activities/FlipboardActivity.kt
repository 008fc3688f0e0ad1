/*
 * A base screen that records whether one of the app's own screens opened it, and lets views put
 * handlers in front of the Back key. Listeners go into a list, and a single dispatcher callback
 * asks them, newest first. That callback is registered on the first add and is enabled only while
 * the list holds at least one listener. When no listener handles Back, the callback steps aside
 * and dispatches Back again, so the screen's usual Back behaviour still runs.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback

/** A screen of the app that shows sections and items; the views on it reach it through their context. */
open class FlipboardActivity : BaseActivity() {
    /** False when another app, not one of this app's screens, opened this one. */
    var launchedByFlipboardActivity = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra defaults to true, so an intent that lacks it counts as opened by one of the
        // app's screens.
        launchedByFlipboardActivity = intent.getBooleanExtra("launched_by_flipboard_activity", true)
    }

    /** The screen is still in use: neither finishing nor destroyed. */
    fun isRunning(): Boolean = !isFinishing && !isDestroyed

    /** The frame the screen's content is shown in. */
    val contentView: ViewGroup
        get() = findViewById(android.R.id.content)

    /** Gets Back before the screen does; returns true when it handled it. */
    fun interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    private val backPressedListeners = mutableListOf<OnBackPressedListener>()
    private var backCallbackAdded = false
    /**
     * The callback starts disabled, so Back is not intercepted before any listener is added.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // The latest listener first; when none handles it, Back does what it would have done.
            if (backPressedListeners.asReversed().none { it.onBackPressed() }) {
                // The callback is disabled before Back is dispatched again, so the dispatcher
                // passes over it instead of calling it in a loop. Afterwards it is enabled again
                // only if listeners remain.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = backPressedListeners.isNotEmpty()
            }
        }
    }

    /**
     * The callback is registered once, tied to this screen's lifecycle. A listener added twice is
     * kept twice and asked twice.
     */
    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        if (!backCallbackAdded) {
            onBackPressedDispatcher.addCallback(this, backCallback)
            backCallbackAdded = true
        }
        backPressedListeners.add(listener)
        backCallback.isEnabled = true
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners.remove(listener)
        // Once the last listener is gone, Back goes straight to the dispatcher's other handlers.
        // Removing a listener that was never added only re-reads the flag.
        backCallback.isEnabled = backPressedListeners.isNotEmpty()
    }
}
