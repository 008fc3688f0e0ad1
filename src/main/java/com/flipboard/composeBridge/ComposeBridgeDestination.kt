/*
 * Each entry's position is what the bridge intent carries as the destination.
 */
package com.flipboard.composeBridge

/** The Compose screens [ComposeBridgeActivity] can show. */
enum class ComposeBridgeDestination {
    Commentary,
}
