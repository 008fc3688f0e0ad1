/*
 * Holds one thread of comments as a flat list in display order, where each reply's ancestors list
 * gives its depth. Alongside the list it keeps the next page key, the stored total count and a
 * per-parent count of loaded replies. Equality and hashing compare all five constructor properties
 * by value, and toString draws the thread as an indented tree.
 */
package app.commentary

import com.flipboard.data.models.Commentary

class CommentThread(
    val id: String,
    val pageKey: String?,
    val thread: List<Commentary>,
    val totalCommentsCount: Int,
    val loadedChildCommentsCounts: MutableMap<String, Int>,
) {
    /**
     * Computed once at construction, so it reflects the list passed in; CommentTree.appendResults
     * uses it to skip ids that are already present.
     */
    val commentIds: List<String> = thread.map { it.id }
    fun hasPageKey(): Boolean {
        return pageKey != null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentThread) return false

        if (id != other.id) return false
        if (pageKey != other.pageKey) return false
        if (thread != other.thread) return false
        if (totalCommentsCount != other.totalCommentsCount) return false
        if (loadedChildCommentsCounts != other.loadedChildCommentsCounts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (pageKey?.hashCode() ?: 0)
        result = 31 * result + thread.hashCode()
        result = 31 * result + totalCommentsCount
        result = 31 * result + loadedChildCommentsCounts.hashCode()
        return result
    }

    override fun toString(): String {
        return buildString {
            appendLine("THREAD (id = $id)")
            if (pageKey != null) appendLine("       (pageKey = $pageKey)")
            if (thread.isEmpty()) {
                appendLine("       ~ No comments ~")
            } else {
                val topLevelCount = thread.count { it.ancestors.isEmpty() }
                // Width of the largest item number: with 12 top-level comments this is 2, so
                // comment 3 prints as "[ 3]".
                val itemNumberPadding = topLevelCount.toString().count()
                var itemNumber = 1
                thread.forEach { comment ->
                    if (comment.ancestors.isEmpty()) {
                        append("       [${(" ".repeat(itemNumberPadding - itemNumber.toString().count()) + itemNumber)}] ")
                        itemNumber++
                    } else {
                        // Replies are indented past the bracket column, plus three spaces for each
                        // ancestor beyond the first, so a depth-2 reply gets one extra block.
                        append("        ${" ".repeat(itemNumberPadding)}  "
                            .plus("   ".repeat((comment.ancestors.size - 1).coerceAtLeast(0)))
                            .plus(" ↳ "))
                    }
                    appendLine(comment.text + "   <${comment.id}>")
                }
            }
        }
    }
}
