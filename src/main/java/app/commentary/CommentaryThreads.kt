/*
 * Turns nested comments into one depth-first flat list, with parents before their replies. It tags
 * each comment in place with its threadId, parentId and ancestor chain before
 * Commentary.processThread handles the result.
 */
package app.commentary

import com.flipboard.data.models.Commentary

val emptyTree = CommentTree(emptyList())

private fun flattenComments(
    root: Commentary,
    threadId: String,
    flattenedList: MutableList<Commentary>,
) {
    root.threadId = threadId
    flattenedList.add(root)
    root.children?.forEach { child ->
        child.parentId = root.id
        child.ancestors.addAll(root.ancestors)
        child.ancestors.add(root)

        flattenComments(child, threadId, flattenedList)
    }
}

/**
 * Top-level comments with no parentId are skipped: parents [a, a, b] give {a=2, b=1}.
 */
fun List<Commentary>.countChildrenByParentId(): MutableMap<String, Int> =
    mapNotNull { it.parentId }.groupingBy { it }.eachCount().toMutableMap()

fun List<Commentary>.flattenThread(threadId: String): List<Commentary> {
    val flattenedList = mutableListOf<Commentary>()

    forEach { comment ->
        flattenComments(comment, threadId, flattenedList)
    }

    return Commentary.processThread(flattenedList.toList())
}
