/*
 * Asks the server to hide a section. Then, only if the section was followed, it clears the
 * followed flag and posts a following-changed event. Nothing is sent until the stream is
 * subscribed to.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionRepository
import io.reactivex.rxjava3.core.Observable

/**
 * Hides a section for good: the server stops showing it to the user (and unfollows it). The call is made when
 * the stream is subscribed to; it emits the section once the server took it.
 */
object SectionHider {
    @JvmStatic
    fun hide(section: Section): Observable<Section> = Observable.fromCallable {
        FlipboardManager.getInstance().getFlapClient()
            .post<Map<String, Any?>>("v1/sections/hide", mapOf("remoteId" to section.getRemoteId()), Map::class.java)
        // A section that was not followed posts no event, since its state does not change.
        if (section.isFollowed()) {
            section.setFollowed(false)
            SectionRepository.followingEvents.post(FollowingChangedEvent(section))
        }
        section
    }
}
