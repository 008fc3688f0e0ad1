/*
 * Applies edits to a list of comment threads and returns a new CommentTree each time, rebuilding
 * only the thread whose id matches and reusing the other CommentThread objects unchanged. Adding a
 * comment inserts it into the flat list and raises the counts. Appending a page merges new
 * comments without duplicates, and removals drop a comment together with every reply whose
 * ancestors include it. Per-parent reply counts are recomputed from the remaining list after
 * merges and removals. Equality is by the thread list.
 */
package app.commentary

import com.flipboard.data.models.Commentary

class CommentTree(internal val threads: List<CommentThread>) {

    internal fun addComment(targetThreadId: String, commentaryToAdd: Commentary): CommentTree {
        val adjustedList = buildList {
            threads.forEach { commentThread ->
                add(
                    if (commentThread.id == targetThreadId) {
                        // iterate over comments, inserting new comment after last occurrence of parent
                        var indexToInsert = commentThread.thread.size

                        // When the comment has a parentId, the reversed scan stops at the parent
                        // and places the new comment directly after it. With the parent at index 2
                        // and its replies at 3 and 5, indexToInsert becomes 6, then 4, then 3.
                        // Only when the parent is absent does the earliest matching sibling decide
                        // the spot, and with no parentId the comment goes at the end. The new
                        // comment's ancestors list is filled in place from the parent's.
                        commentaryToAdd.parentId?.let { parentCommentId ->
                            for ((index, comment) in commentThread.thread.withIndex().reversed()) {
                                var found = false
                                if (comment.id == parentCommentId) {
                                    found = true
                                    indexToInsert = index + 1

                                    commentaryToAdd.ancestors.addAll(comment.ancestors)
                                    commentaryToAdd.ancestors.add(comment)
                                } else if (comment.parentId == parentCommentId) {
                                    indexToInsert = index + 1
                                }

                                if (found) break
                            }

                            // Counts the new reply even when the parent wasn't found in the list.
                            // The map is changed in place, and that same map object is handed to
                            // the new thread, so the old thread sees the change too.
                            commentThread.loadedChildCommentsCounts[parentCommentId] =
                                commentThread.loadedChildCommentsCounts
                                    .getOrDefault(parentCommentId, 0) + 1
                        }


                        with(commentThread) {
                            CommentThread(
                                id = id,
                                pageKey = pageKey,
                                thread = thread.toMutableList().apply {
                                    add(indexToInsert, commentaryToAdd)
                                },
                                totalCommentsCount = totalCommentsCount + 1,
                                loadedChildCommentsCounts = loadedChildCommentsCounts
                            )
                        }
                    } else {
                        commentThread
                    }
                )
            }
        }

        return CommentTree(threads = adjustedList)
    }

    internal fun appendResults(targetThreadId: String, resultsToAppend: CommentThread): CommentTree {
        // An empty page returns this same tree, so its pageKey is not replaced by the empty page's
        // key.
        if (resultsToAppend.thread.isEmpty()) {
            // there aren't any new results to append. skip it
            return this
        }

        val adjustedList = buildList {
            threads.forEach { commentThread ->
                add(
                    if (commentThread.id == targetThreadId) {
                        // Keeps the existing order and appends only comments whose ids aren't
                        // already present. The total stays as stored, and the page key comes from
                        // the new results.
                        val updatedComments = commentThread.thread.plus(resultsToAppend.thread.filter { it.id !in commentThread.commentIds })
                        CommentThread(
                            id = commentThread.id,
                            pageKey = resultsToAppend.pageKey,
                            thread = updatedComments,
                            totalCommentsCount = commentThread.totalCommentsCount,
                            loadedChildCommentsCounts = updatedComments.countChildrenByParentId()
                        )
                    } else {
                        commentThread
                    }
                )
            }
        }

        return CommentTree(threads = adjustedList)
    }

    internal fun removeComment(threadId: String, commentIdToRemove: String): CommentTree {
        val adjustedList = buildList {
            threads.forEach { commentThread ->
                add(
                    if (commentThread.id != threadId) {
                        commentThread
                    } else {
                        // Drops the comment and its whole subtree: removing a comment with two
                        // replies makes thread.size 3 smaller, and totalCommentsCount is lowered
                        // by that same 3.
                        val updatedComments = commentThread.thread.filter { comment ->
                            comment.id != commentIdToRemove &&
                                comment.ancestors.find { it.id == commentIdToRemove } == null
                        }

                        CommentThread(
                            id = commentThread.id,
                            pageKey = commentThread.pageKey,
                            thread = updatedComments,
                            totalCommentsCount =
                                commentThread.totalCommentsCount -
                                    (commentThread.thread.size - updatedComments.size),
                            loadedChildCommentsCounts = updatedComments.countChildrenByParentId()
                        )
                    }
                )
            }
        }

        return CommentTree(threads = adjustedList)
    }

    internal fun removeCommentsFromBlockedUser(blockedUserId: String): CommentTree {
        val adjustedList = buildList {
            threads.forEach { commentThread ->
                add(
                    run {
                        // Runs over every thread and rebuilds each one even if nothing matches. It
                        // also removes replies beneath any comment by the blocked user.
                        val updatedComments = commentThread.thread.filter { comment ->
                            comment.userId != blockedUserId &&
                                comment.ancestors.find { it.userId == blockedUserId } == null
                        }

                        CommentThread(
                            id = commentThread.id,
                            pageKey = commentThread.pageKey,
                            thread = updatedComments,
                            totalCommentsCount =
                                commentThread.totalCommentsCount -
                                    (commentThread.thread.size - updatedComments.size),
                            loadedChildCommentsCounts = updatedComments.countChildrenByParentId()
                        )
                    }
                )
            }
        }

        return CommentTree(threads = adjustedList)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentTree) return false

        if (threads != other.threads) return false

        return true
    }

    override fun hashCode(): Int {
        return threads.hashCode()
    }

    override fun toString(): String {
        return "CommentaryTree(threads=$threads)"
    }
}
