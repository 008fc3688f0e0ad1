/*
 * Lets a view handle activity changes as onActiveChanged; setActive forwards to it and returns its
 * answer unchanged.
 */
package paging

import pages.ActivityRepository

/** A view on a page that reacts when its page comes into view or leaves it; the pager reaches it as an [ActivityRepository]. */
interface ActivatablePage : ActivityRepository {
    fun onActiveChanged(active: Boolean): Boolean

    override fun setActive(active: Boolean): Boolean = onActiveChanged(active)
}
