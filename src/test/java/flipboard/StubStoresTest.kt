/*
 * Two Robolectric tests run against the server that is started once for the class. The first
 * accepts two contributor invites, flips an item into a magazine, and checks that the flip appears
 * in the Compose commentary screen's flips tab. The second opens a magazine's info dialog, clicks
 * a contributor, and replays the started intent as a profile section. The compose rule is created
 * empty, so it attaches to whatever Compose content the test itself launches, and shown() searches
 * its semantics tree for a text. State changed through API calls is read back through fresh
 * fetches from the server client.
 */
package flipboard

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import app.commentary.CommentTab
import app.commentary.CommentaryScreen
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.SectionActivity
import flipboard.gui.MagazineInfoDialogFragment
import flipboard.gui.section.open
import flipboard.gui.section.started
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import invites.InviteRepository
import kotlinx.coroutines.runBlocking
import magazines.MagazineHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What one screen does on the stand-in server shows on the others, and the sections the app links to open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StubStoresTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches instead of failing, which
     * lets waitUntil poll this check repeatedly.
     */
    private fun shown(text: String, clickable: Boolean = false) =
        compose.onAllNodes(if (clickable) hasText(text) and hasClickAction() else hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `a flip shows in the item's flips tab, and invites issued or held are accepted once`() {
        val fm = FlipboardManager.instance
        // The owner's magazine opens before anything was flipped into it; its Invite issues a link the accept takes.
        val saved = open("magazine/1001-saved") { it.flipView.pageCount > 0 && it.section.isEof }
        MagazineHelper.inviteContributors(saved, saved.section, null, "test")
        // The invite is shared by starting an activity; peekNextStartedActivity leaves that intent
        // queued, so started() can still read it below.
        waitUntil("the invite link") { shadowOf(saved).peekNextStartedActivity() != null }
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. Its
        // EXTRA_TEXT is the link, and the token passed to accept is the part after the last slash.
        val link = saved.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // runBlocking runs the suspend accept call on the test thread, and the !! requires that it
        // returned a response.
        assertTrue(runBlocking { InviteRepository.instance.accept(saved, "mt-1001-saved", link.substringAfterLast('/')) }!!.isSuccessful)
        // The invite a section holds is taken off it once accepted.
        assertTrue(runBlocking { InviteRepository.instance.accept(saved, "mt-2002-jazz", "tok-jazz-1") }!!.isSuccessful)
        // The section is fetched straight from the server client, so the check sees the server's
        // state after the accept and not a cached section.
        assertNull(fm.flapClient.fetchSectionPage("magazine/2002-jazz", null).section.invite)

        // blockingAwait returns only after the flip call completes, or throws its error, so the
        // user and home fetches below already include the flip.
        fm.flapClient.api.flip("mt-1001-saved", "h2", null, null, "Worth the weekend").blockingAwait()
        // The user is fetched again and set on the manager, so the home section taken from it
        // below belongs to the refreshed user.
        fm.user = fm.flapClient.fetchUser()
        val page = fm.flapClient.fetchSectionPage("home", null)
        // The fetched page's section data and items are copied into the user's home section, so
        // the commentary intent points at a section that holds item h2.
        val home = fm.user.getSection("home").apply { updateFrom(page.section); replaceItems(page.items, page.pageKey) }
        // first throws if the home page has no item h2; the intent opens the commentary on its
        // FLIPS tab.
        val intent = CommentaryScreen.buildIntent(getApplicationContext(), page.items.first { it.id == "h2" }, home, CommentTab.FLIPS, false, true, "test")
        ActivityScenario.launch<ComposeBridgeActivity>(intent).use {
            // use closes the scenario when the block ends, also when the wait fails.
            waitUntil("the flip in the flips tab") { shown("3 people flipped this") && shown("Worth the weekend") && shown("Alex Reader") }
        }
    }

    @Test
    fun `a contributor's profile opens from the magazine info dialog`() {
        val magazine = open("magazine/42")
        // The dialog is given a new Section for the same id, not the section the open activity
        // holds.
        MagazineInfoDialogFragment.create(Section("magazine/42")).show(magazine.supportFragmentManager, "info")
        waitUntil("the contributors") { shown("Alex Reader", clickable = true) }
        // onFirst picks the first of possibly several clickable nodes that carry the name.
        compose.onAllNodes(hasText("Alex Reader") and hasClickAction()).onFirst().performClick()
        // The intent that the click started is fed to a new SectionActivity, which replays the
        // navigation to the profile.
        val profile = Robolectric.buildActivity(SectionActivity::class.java, magazine.started()).setup().get()
        // Pages alone are not enough: the section must also hold item m2, so the check waits for
        // the profile's own items.
        waitUntil("the profile with its items") { profile.flipView.pageCount > 0 && profile.section.findItem("m2") != null }
        assertEquals("Alex Reader", profile.section.title)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { StubServer.start() }
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }
}
