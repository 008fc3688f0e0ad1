/*
 * Fixed set of tabs for browsing commentary on an item.
 */
package app.commentary

enum class CommentTab {
    COMMENTS,
    LIKES,
    FLIPS
}
