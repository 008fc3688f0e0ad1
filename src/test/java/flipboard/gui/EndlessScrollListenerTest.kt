/*
 * Checks small list helpers under Robolectric. The endless-scroll listener is driven by a layout
 * manager whose last visible position and item count the test sets directly. The spacing
 * decoration is laid out in a real horizontal list, and the input validator is checked on its own.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndlessScrollListenerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private var last = 0
    private var count = 0
    /**
     * Overrides only the two values the listener is given, so each scroll sees exactly what
     * scrollTo set.
     */
    private val layoutManager = object : LinearLayoutManager(context) {
        override fun findLastVisibleItemPosition() = last
        override fun getItemCount() = count
    }
    private var loads = 0
    private val listener = EndlessScrollListener(layoutManager) { loads++ }
    private val list = RecyclerView(context)

    private fun scrollTo(position: Int, total: Int) {
        last = position
        count = total
        listener.onScrolled(list, 0, 1)
    }

    @Test
    fun `loads once within five of the end until the list grows`() {
        // At 15 of 20, five items remain after the last visible one and nothing loads; at 16 of
        // 20, four remain and one load happens.
        scrollTo(15, 20)
        assertEquals(0, loads)
        scrollTo(16, 20)
        // The list has not grown, so reaching its end does not load again.
        scrollTo(19, 20)
        assertEquals(1, loads)
        // With 40 items, position 36 leaves four behind it, which gives a second load.
        scrollTo(36, 40)
        assertEquals(2, loads)
    }

    @Test
    fun `reset waits for new items before loading again`() {
        scrollTo(16, 20)
        listener.reset()
        // An empty list after reset must not load.
        scrollTo(0, 0)
        assertEquals(1, loads)
        scrollTo(4, 8)
        assertEquals(2, loads)
    }

    @Test
    fun `spacing puts the edge space outside the row and half the space between items`() {
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(android.view.View(context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            override fun getItemCount() = 3
        }
        list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        list.addItemDecoration(SpacingItemDecoration(16, edgeSpace = 4))
        list.measure(600, 100)
        list.layout(0, 0, 600, 100)
        val offsets = (0 until list.childCount).map { list.getChildAt(it).left }
        // The bare items measure zero wide, so each left is the sum of the offsets before it: 4 at
        // the edge, then 8 after an item and 8 before the next, giving 20 and then 36.
        assertEquals(listOf(4, 4 + 8 + 8, 4 + 8 + 8 + 8 + 8), offsets)
    }

    @Test
    fun `validator passes the input untrimmed to its check`() {
        val notBlank = InputValidator("required") { it.isNotEmpty() && it == it.trim() }
        // A leading space fails the check, which shows the string reached it untrimmed.
        assertTrue(notBlank.validate("name"))
        assertFalse(notBlank.validate(" name"))
    }
}
