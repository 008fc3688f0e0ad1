/*
 * Sends follow and unfollow requests for a section. Once a request returns, it marks the section's
 * new state and posts a following-changed event. Each call returns a stream that sends nothing
 * until it is subscribed to, and sends again on each new subscription. The background variant
 * subscribes through the IO-and-main helper and shows a toast when the request fails.
 */
package flipboard.io

import android.content.Context
import feedback.Toasts
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionRepository
import io.reactivex.rxjava3.core.Observable
import rxhelpers.subscribeOnIoObserveOnMain
import rxsupport.EmptyObserver

/**
 * Follows and unfollows sections on the server. When the server took the change, the section says so and
 * [SectionRepository.followingEvents] tells the views that show it. The call is made when the stream is
 * subscribed to (pick its thread with `subscribeOn`); it emits the section once.
 */
object FollowHelper {
    @JvmStatic
    fun follow(section: Section, navFrom: String): Observable<Section> = setFollowing(section, true, navFrom)

    @JvmStatic
    fun unfollow(section: Section, navFrom: String): Observable<Section> = setFollowing(section, false, navFrom)

    /** Follows ([follow]) or unfollows [section] in the background; a toast in [context] says when it failed. */
    @JvmStatic
    fun setFollowingInBackground(context: Context, section: Section, follow: Boolean, navFrom: String) {
        setFollowing(section, follow, navFrom)
            .subscribeOnIoObserveOnMain()
            .doOnError { Toasts.show(context, R.string.please_try_again_later) }
            .subscribe(EmptyObserver())
    }

    private fun setFollowing(section: Section, follow: Boolean, navFrom: String): Observable<Section> =
        Observable.fromCallable {
            // The request body names the section by its remote id and says which screen the change
            // came from.
            val body = mapOf("remoteId" to section.getRemoteId(), "from" to navFrom)
            FlipboardManager.getInstance().getFlapClient()
                .post<Map<String, Any?>>(if (follow) "v1/social/follow" else "v1/social/unfollow", body, Map::class.java)
            // If the post throws, these steps are skipped: the section keeps its old state, no
            // event is posted, and the stream fails with that error.
            section.setFollowed(follow)
            SectionRepository.followingEvents.post(FollowingChangedEvent(section))
            section
        }
}
