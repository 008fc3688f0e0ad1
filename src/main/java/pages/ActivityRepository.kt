/*
 * The pager's single call into a page; the implementer answers with the state it ended up in.
 */
package pages

/**
 * A page, or a view on a page, that follows whether its page is the one shown: the pager calls [setActive] with
 * true when the page comes into view and with false when it leaves. Returns whether it is now active.
 */
interface ActivityRepository {
    fun setActive(active: Boolean): Boolean
}
