/*
 * Outcome of a comment load: either a FlapResult payload or nothing to show.
 */
package app.commentary

import com.flipboard.networking.flap.data.FlapResult

sealed class CommentLoadState {

    class Loaded(
        val flapResult: FlapResult
    ) : CommentLoadState()

    object Empty : CommentLoadState()
}
