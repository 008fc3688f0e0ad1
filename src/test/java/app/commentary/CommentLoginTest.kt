package app.commentary

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.section.PICKS
import flipboard.gui.section.all
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.itemView
import flipboard.gui.section.open
import flipboard.gui.section.started
import flipboard.gui.section.text
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.FlapStubServer

/** Commenting on an item whose service needs a sign-in: the sign-in first, then the verify-email prompt's resend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class CommentLoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The button [desc] in [bar]'s Compose row. */
    private fun ComposeTestRule.button(bar: View, desc: String): SemanticsNodeInteraction {
        val (x, y) = IntArray(2).also { bar.getLocationInWindow(it) }
        val nodes = onAllNodesWithContentDescription(desc)
        return nodes[nodes.fetchSemanticsNodes().indexOfFirst {
            val c = it.boundsInWindow.center
            !it.boundsInWindow.isEmpty && c.x.toInt() in x until x + bar.width && c.y.toInt() in y until y + bar.height
        }]
    }

    @Test
    fun `a comment on a Mastodon status asks for the sign-in, then the verify prompt sends the confirmation`() {
        val a = open(PICKS)
        compose.button(a.itemView("p1").all().filterIsInstance<ItemActionBar>().single(), "Add a comment").performClick()
        server.data().getAsJsonObject("user").addProperty("emailVerified", false)
        ActivityScenario.launch<ComposeBridgeActivity>(a.started()).use { screen ->
            compose.onNodeWithContentDescription("Write a comment").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Lovely tides")
            compose.onNodeWithText("Post").performClick()
            var login: Intent? = null
            waitUntil("the sign-in") { screen.onActivity { login = shadowOf(it).peekNextStartedActivityForResult()?.intent }; login != null }
            assertEquals(ServiceLoginActivity::class.java.name to "mastodon", login!!.component?.className to login!!.getStringExtra("service"))
            Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get().window.decorView.text("Sign in").performClick()
            screen.onActivity { shadowOf(it).receiveResult(login, Activity.RESULT_OK, null) }
            // Signed in, the comment goes to the server, which refuses it until the address is confirmed.
            waitUntil("the verify prompt") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("the confirmation sent") { server.data().getAsJsonObject("sectionSwitcher").getAsJsonArray("confirmationsSent")?.size() == 1 }
        }
    }

    companion object {
        private lateinit var server: FlapStubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }
}
