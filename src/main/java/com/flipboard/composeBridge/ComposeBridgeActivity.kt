/*
 * Reads a destination index from its intent and picks the matching view model factory and Compose
 * content. It finishes at once when the destination is unknown or its content is missing or
 * disabled. Otherwise it registers the content's lifecycle observer before setting the screen.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import app.commentary.CommentaryScreen
import app.commentary.CommentaryViewModelFactory

/**
 * Shows one Compose screen (the [ComposeBridgeDestination] in its intent) and gives its view models their
 * dependencies through the activity's default view model factory.
 */
class ComposeBridgeActivity : ComponentActivity() {
    /**
     * A missing extra reads as -1, and getOrNull turns -1 or any other out-of-range index into
     * null.
     */
    private val destination: ComposeBridgeDestination? by lazy {
        ComposeBridgeDestination.entries.getOrNull(intent.getIntExtra(EXTRA_DESTINATION, -1))
    }

    /**
     * Lazy, so the intent is read only when a view model is first requested; with no known
     * destination the activity keeps the platform's default factory.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory by lazy {
        when (destination) {
            ComposeBridgeDestination.Commentary -> CommentaryViewModelFactory()
            null -> super.defaultViewModelProviderFactory
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content: ComposeBridgeContent? = when (destination) {
            ComposeBridgeDestination.Commentary -> CommentaryScreen.createFromIntent(this, intent)
            null -> null
        }
        // Returning right after finish means setContent is never reached, so nothing is drawn.
        if (content == null || !content.isEnabled()) {
            finish()
            return
        }
        lifecycle.addObserver(content.lifecycleObserver())
        setContent { content.Screen() }
    }

    companion object {
        private const val EXTRA_DESTINATION = "extra_compose_bridge_destination"

        /**
         * The extra holds the enum's ordinal, which the destination property maps back to an entry
         * by index.
         */
        fun newIntent(context: Context, destination: ComposeBridgeDestination): Intent =
            Intent(context, ComposeBridgeActivity::class.java).putExtra(EXTRA_DESTINATION, destination.ordinal)
    }
}
