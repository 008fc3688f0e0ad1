/*
 * Builds SectionActivity with no extras in a 411x731dp window with native graphics, and waits
 * until its flip view holds more than one page. For pages 1 and 2 it then draws the window's decor
 * view into a bitmap, saves it as a PNG and prints the shown text views. The server is started
 * once for the class before the test and stopped after it. Each loop pass ends by flipping forward
 * and waiting for the new index, so the next capture sees the next page.
 */
package flipboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start in its host: runs the stand-in server, launches SectionActivity (the user's favourites, the home
 * section's cover first), and writes what the screen shows for the first pages, as PNGs in target/screen/ and as the
 * visible text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class AppStart {
    @Test
    fun start() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the wait begins.
        val activity = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        // More than one page guarantees that page 2 exists when the loop flips to it.
        waitUntil("the home section's pages") { activity.pageCount() > 1 }
        val out = File("target/screen").apply { mkdirs() }
        for (page in 1..2) {
            val root = activity.window.decorView
            // coerceAtLeast(1) stops createBitmap from getting a zero width or height while the
            // decor view is not yet laid out, since createBitmap rejects sizes below 1.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect, and use closes the stream even
            // if compress throws.
            File(out, "page-$page.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = visibleTexts(root)
            println("== page $page of ${activity.pageCount()} (target/screen/page-$page.png)")
            texts.forEach { println("   $it") }
            // A captured page with no shown text fails the run, for example a blank or
            // still-loading page.
            assertTrue("page $page shows text", texts.isNotEmpty())
            activity.flipView.flipNext()
            // currentIndex is zero-based and page is one-based, so after a flip from page 1 the
            // expected index is 1, equal to page.
            waitUntil("page ${page + 1}") { activity.flipView.currentIndex == page }
        }
    }

    private fun SectionActivity.pageCount() = flipView.pageCount

    /**
     * Walks the tree depth first: a view that is not shown cuts off its whole subtree, a TextView
     * gives its trimmed text when that is non-empty, a group joins its children's results in child
     * order, and any other view gives nothing.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = StubServer.stop()
    }
}
