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
        scrollTo(15, 20)
        assertEquals(0, loads)
        scrollTo(16, 20)
        scrollTo(19, 20)
        assertEquals(1, loads)
        scrollTo(36, 40)
        assertEquals(2, loads)
    }

    @Test
    fun `reset waits for new items before loading again`() {
        scrollTo(16, 20)
        listener.reset()
        scrollTo(0, 0)
        assertEquals(1, loads)
        scrollTo(4, 8)
        assertEquals(2, loads)
    }

    @Test
    fun `validator passes the input untrimmed to its check`() {
        val notBlank = InputValidator("required") { it.isNotEmpty() && it == it.trim() }
        assertTrue(notBlank.validate("name"))
        assertFalse(notBlank.validate(" name"))
    }
}
