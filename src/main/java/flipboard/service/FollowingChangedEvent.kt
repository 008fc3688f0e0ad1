/*
 * An event that carries the single section whose follow state changed.
 */
package flipboard.service

/** The user followed or unfollowed a section. */
class FollowingChangedEvent(private val section: Section) {
    fun getSection() = section
}
