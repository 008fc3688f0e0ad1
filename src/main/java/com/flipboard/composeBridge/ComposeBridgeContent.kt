/*
 * What the bridge activity needs from a screen: a lifecycle observer, an enabled check made before
 * showing, and the composable content.
 */
package com.flipboard.composeBridge

import androidx.compose.runtime.Composable
import androidx.lifecycle.DefaultLifecycleObserver

/** A Compose screen shown by [ComposeBridgeActivity]. */
interface ComposeBridgeContent {
    /** Told of the activity's lifecycle (resume, pause...). */
    fun lifecycleObserver(): DefaultLifecycleObserver

    /** A screen that is not enabled is not shown: the activity closes. */
    fun isEnabled(): Boolean

    /**
     * Drawn as the activity's entire content.
     */
    @Composable
    fun Screen()
}
