package flipboard.activities

import android.os.Bundle

/** A screen of the app that shows sections and items; the views on it reach it through their context. */
open class FlipboardActivity : BaseActivity() {
    /** False when another app, not one of this app's screens, opened this one. */
    var launchedByFlipboardActivity = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchedByFlipboardActivity = intent.getBooleanExtra("launched_by_flipboard_activity", true)
    }
}
