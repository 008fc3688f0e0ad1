package app.commentary

import com.flipboard.data.models.Commentary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CommentTreeTest {

    private fun comment(id: String, userId: String = "u-$id", children: List<Commentary>? = null) =
        Commentary(id, "text $id", userId, "flipboard", null, null, null, null, null, true, null, children)

    private fun thread(id: String, comments: List<Commentary>, total: Int = comments.size, pageKey: String? = null) =
        CommentThread(id, pageKey, comments, total, comments.countChildrenByParentId())

    /** a > (b, c > d), flattened the way the loader does it. */
    private fun tree() = CommentTree(
        listOf(
            thread("t1", listOf(comment("a", children = listOf(comment("b"), comment("c", userId = "blocked", children = listOf(comment("d")))))).flattenThread("t1")),
            thread("t2", listOf(comment("e", userId = "blocked"), comment("f")).flattenThread("t2")),
        )
    )

    @Test
    fun `flattening a thread puts each parent before its replies`() {
        val flat = tree().threads[0].thread
        assertEquals(listOf("a", "b", "c", "d"), flat.map { it.id })
        assertEquals(listOf(null, "a", "a", "c"), flat.map { it.parentId })
        assertEquals(listOf("a", "c"), flat[3].ancestors.map { it.id })
        assertEquals(setOf("t1"), flat.map { it.threadId }.toSet())
    }

    @Test
    fun `a reply lands after its parent and a comment without parent at the end`() {
        val reply = comment("r").apply { parentId = "a" }
        val afterReply = tree().addComment("t1", reply)
        val t1 = afterReply.threads[0]
        assertEquals(listOf("a", "r", "b", "c", "d"), t1.thread.map { it.id })
        assertEquals(listOf("a"), reply.ancestors.map { it.id })
        assertEquals(5, t1.totalCommentsCount)
        assertEquals(3, t1.loadedChildCommentsCounts["a"])

        val top = afterReply.addComment("t2", comment("n"))
        assertEquals(listOf("e", "f", "n"), top.threads[1].thread.map { it.id })
        assertEquals(3, top.threads[1].totalCommentsCount)
        assertSame(afterReply.threads[0], top.threads[0])
    }

    @Test
    fun `appending a page skips loaded comments and moves the page key`() {
        val start = CommentTree(listOf(thread("t1", listOf(comment("a"), comment("b")), total = 9, pageKey = "p1")))
        val next = start.appendResults("t1", thread("t1", listOf(comment("b"), comment("c")), pageKey = "p2"))
        val t1 = next.threads[0]
        assertEquals(listOf("a", "b", "c"), t1.thread.map { it.id })
        assertEquals("p2", t1.pageKey)
        assertEquals(9, t1.totalCommentsCount)

        assertSame(start, start.appendResults("t1", thread("t1", emptyList(), pageKey = null)))
    }

    @Test
    fun `removing a comment takes its replies and lowers the count`() {
        val t1 = tree().removeComment("t1", "c").threads[0]
        assertEquals(listOf("a", "b"), t1.thread.map { it.id })
        assertEquals(2, t1.totalCommentsCount)
        assertEquals(mapOf("a" to 1), t1.loadedChildCommentsCounts)
    }

    @Test
    fun `blocking a user removes their comments and the replies under them in every thread`() {
        val blocked = tree().removeCommentsFromBlockedUser("blocked")
        assertEquals(listOf("a", "b"), blocked.threads[0].thread.map { it.id })
        assertEquals(listOf("f"), blocked.threads[1].thread.map { it.id })
        assertEquals(listOf(2, 1), blocked.threads.map { it.totalCommentsCount })
    }
}
