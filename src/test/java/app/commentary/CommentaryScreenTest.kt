package app.commentary

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.gson.JsonObject
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mentions.MentionState
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import stubs.FlapStubServer

/** The comments screen, driven through ComposeBridgeActivity over the stand-in server, and its view model's rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CommentaryScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun reset() {
        server.data().add("commentary", seed.deepCopy())
        server.data().getAsJsonObject("user").addProperty("emailVerified", true)
        MentionsCache.evict("h2")
    }

    private fun open(itemId: String = "h2", tab: CommentTab = CommentTab.COMMENTS, sectionId: String = "home"): ActivityScenario<ComposeBridgeActivity> {
        val fm = FlipboardManager.instance
        fm.user = fm.flapClient.fetchUser()
        val page = fm.flapClient.fetchSectionPage(sectionId, null)
        val section = fm.user.getSection(sectionId).apply { updateFrom(page.section); replaceItems(page.items, page.pageKey) }
        val intent = CommentaryScreen.buildIntent(app, page.items.first { it.id == itemId }, section, tab, false, true, "test")
        return ActivityScenario.launch<ComposeBridgeActivity>(intent).also { await("the list") { if (tab == CommentTab.COMMENTS) !vm(it).isInitialLoading else has("@mayal") } }
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); done() }

    private fun has(text: String, desc: Boolean = false) =
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** The [n]th button (0 = nearest) before the node showing [text]: for a comment, its overflow, reply, then like. */
    private fun buttonBefore(text: String, n: Int = 0) {
        val nodes = rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        val at = nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        val id = nodes.take(at).filter { SemanticsActions.OnClick in it.config }.reversed()[n].id
        rule.onNode(SemanticsMatcher("node $id") { it.id == id }).performClick()
    }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    private fun post() = tap("Post").also { rule.waitForIdle() }

    private fun data() = server.data().getAsJsonObject("commentary")

    private fun comments(social: String = "h2", thread: String = social) = data().getAsJsonObject("items").getAsJsonObject(social)
        .getAsJsonArray("threads").map { it.asJsonObject }.first { it["id"].asString == thread }["comments"].asJsonArray.map { it.asJsonObject }

    private fun JsonObject.find(id: String): JsonObject? =
        if (this["id"].asString == id) this else this["children"]?.asJsonArray?.firstNotNullOfOrNull { it.asJsonObject.find(id) }

    private fun serverComment(id: String) = data().getAsJsonObject("items").getAsJsonObject("h2").getAsJsonArray("threads")
        .flatMap { it.asJsonObject["comments"].asJsonArray }.firstNotNullOf { it.asJsonObject.find(id) }

    private fun list(key: String) = data().getAsJsonArray(key).map { it.asString }

    private fun started(scenario: ActivityScenario<*>): Intent {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun vm(scenario: ActivityScenario<ComposeBridgeActivity>): CommentaryViewModel {
        lateinit var vm: CommentaryViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[CommentaryViewModel::class.java] }
        return vm
    }

    @Test
    fun `the item's threads show under its header with their counts and replies`() {
        open()
        listOf("The Quiet Revival of City Gardens", "7 comments", "2 comments", "Replies from the open social web",
            "@leob tomatoes and herbs, mostly.", "The vacant lots near me are still fenced off.", "Shared this with our local gardening group.")
            .forEach { assertTrue(it, has(it)) }
        assertFalse(has("Community gardens need water access first."))
    }

    @Test
    fun `show more loads the thread's next page until it has none`() {
        open()
        tap("Show more")
        await("the next page") { has("Would love a follow-up on how these are funded.") }
        assertFalse(has("Show more"))
    }

    @Test
    fun `each thread with more to load gets its own show more`() {
        data().addProperty("pageSize", 1)
        open()
        assertEquals(2, rule.onAllNodesWithText("Show more").fetchSemanticsNodes().size)
    }

    @Test
    fun `a new comment is posted into the item's thread`() {
        open()
        rule.onNodeWithContentDescription("Write a comment").performClick()
        assertTrue(has("New comment"))
        type("Planting herbs this weekend.")
        post()
        await("the posted comment") { has("Planting herbs this weekend.") && has("8 comments") }
        assertEquals("Planting herbs this weekend.", comments().last()["text"].asString)
    }

    @Test
    fun `a reply to a comment names its author and goes under it`() {
        open()
        buttonBefore("The vacant lots near me are still fenced off.", 1)
        assertTrue(has("Replying to Sam Okafor"))
        type("they will open")
        post()
        await("the reply") { has("@samo they will open") }
        assertEquals("@samo they will open", serverComment("c5")["children"].asJsonArray[0].asJsonObject["text"].asString)
    }

    @Test
    fun `a reply to the flip attribution names the flipper and posts into the item's thread`() {
        open("m2", sectionId = "magazine/42")
        buttonBefore("1 comment", 1)
        assertTrue(has("Replying to Alex Reader"))
        type("more soon")
        post()
        await("the reply") { comments("s-3").size == 2 }
        assertEquals("more soon", comments("s-3")[1]["text"].asString)
    }

    @Test
    fun `a flipper whose name holds the magazine's title is named with the magazine`() {
        val m2 = server.data().getAsJsonArray("sections")[2].asJsonObject.getAsJsonArray("items")[1].asJsonObject
        m2.addProperty("authorDisplayName", "Weekend Reads Editor")
        try {
            open("m2", sectionId = "magazine/42")
            assertTrue(has("Weekend Reads Editor flipped into Weekend Reads"))
        } finally {
            m2.addProperty("authorDisplayName", "Alex Reader")
        }
    }

    @Test
    fun `a reply is cancelled by the close button and by Back`() {
        val scenario = open()
        buttonBefore("The vacant lots near me are still fenced off.", 1)
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick))[0].performClick()
        assertTrue(has("7 comments"))
        rule.onNodeWithContentDescription("Write a comment").performClick()
        assertFalse(has("Replying to Sam Okafor"))
        rule.onNode(hasSetTextAction()).assert(hasText(""))
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick))[0].performClick()
        buttonBefore("The vacant lots near me are still fenced off.", 1)
        assertTrue(has("Replying to Sam Okafor"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(has("7 comments"))
        scenario.onActivity { assertFalse(it.isFinishing) }
    }

    @Test
    fun `a draft survives leaving the screen`() {
        open().apply {
            rule.onNodeWithContentDescription("Write a comment").performClick()
            type("Half a thought")
        }.close()
        open()
        rule.onNodeWithContentDescription("Write a comment").performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("Half a thought"))
    }

    @Test
    fun `typing a mention suggests users and picking one inserts it`() {
        open()
        rule.onNodeWithContentDescription("Write a comment").performClick()
        type("Hi @ma")
        await("suggestions") { has("@mayal") }
        tap("@mayal")
        rule.onNode(hasSetTextAction()).assert(hasText("Hi @mayal "))
        post()
        await("the comment") { comments().size == 6 }
        assertEquals("mayal", comments().last()["mentions"].asJsonArray[0].asString)
    }

    @Test
    fun `an author and a mention in a comment open their sections`() {
        val scenario = open()
        tap("Sam Okafor")
        assertEquals("samo", started(scenario).getStringExtra("sid"))
        rule.onNodeWithText("@mayal which plants did well up there?").performTouchInput { click(Offset(6f, 6f)) }
        val intent = started(scenario)
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        assertEquals("mayal", intent.getStringExtra("sid"))
    }

    @Test
    fun `a hurtful comment is held back until edited or posted anyway`() {
        open()
        rule.onNodeWithContentDescription("Write a comment").performClick()
        type("What an idiot")
        post()
        await("the warning") { has("Keep it respectful") }
        tap("Edit")
        assertFalse(has("Keep it respectful"))
        post()
        await("the warning") { has("Keep it respectful") }
        tap("Post anyway")
        await("the comment") { has("What an idiot") && has("8 comments") }
    }

    @Test
    fun `an unverified user is asked to verify and other failures say so`() {
        server.data().getAsJsonObject("user").addProperty("emailVerified", false)
        open()
        rule.onNodeWithContentDescription("Write a comment").performClick()
        type("hello")
        post()
        await("the prompt") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Verify your email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        server.data().getAsJsonObject("user").addProperty("emailVerified", true)
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        post()
        await("the failure") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(flipboard.core.R.string.reply_to_error_generic), ShadowToast.getTextOfLatestToast())
        assertEquals(5, comments().size)
    }

    @Test
    fun `liking a comment tells the server`() {
        open()
        buttonBefore("The photos of the rooftop beds are lovely.", 2)
        await("the like") { serverComment("a2")["likedBy"].asJsonArray.any { it.asString == "1001" } }
    }

    @Test
    fun `the menu copies a comment and removes one's own after confirming`() {
        open()
        val own = "Great read, sharing it with my neighbours."
        buttonBefore(own)
        tap("Copy")
        assertEquals(own, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        buttonBefore(own)
        tap("Remove comment")
        assertTrue(has("Remove this comment?"))
        tap("Remove")
        await("the removal") { !has(own) && has("6 comments") }
        assertTrue(comments().none { it["id"].asString == "c4" })
    }

    @Test
    fun `the menu reports a comment, blocks and mutes its author`() {
        open()
        buttonBefore("The vacant lots near me are still fenced off.")
        tap("Report as inappropriate")
        assertTrue(has("Report this comment?"))
        tap("Report as inappropriate")
        await("the report") { !has("The vacant lots near me are still fenced off.") && has("@leob tomatoes and herbs, mostly.") }
        assertEquals("c5", data().getAsJsonArray("reports")[0].asJsonObject["commentId"].asString)
        buttonBefore("@leob tomatoes and herbs, mostly.")
        tap("Block user")
        assertTrue(has("Block this person?"))
        tap("Block user")
        await("the block") { !has("@leob tomatoes and herbs, mostly.") && has("Shared this with our local gardening group.") }
        assertTrue("2001" in list("blocked"))
        buttonBefore("Shared this with our local gardening group.")
        tap("Hide this person's comments")
        await("the mute") { !has("Shared this with our local gardening group.") && "3001" in list("muted") }
    }

    @Test
    fun `the likes and flips tabs list who liked and flipped the item`() {
        open(tab = CommentTab.LIKES).use { assertTrue(has("1 person liked this") && has("Maya Lindqvist")) }
        val flips = open(tab = CommentTab.FLIPS)
        assertTrue(has("2 people flipped this") && has("A hopeful one for the weekend."))
        tap("Sam Okafor")
        assertEquals("magazine/42", started(flips).getStringExtra("sid"))
    }

    @Test
    fun `the comment button of an item in a section opens this screen`() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        waitUntil("pages") { activity.flipView.pageCount > 1 }
        rule.onAllNodesWithContentDescription("Add a comment")[0].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component!!.className)
        ActivityScenario.launch<ComposeBridgeActivity>(intent).use { assertTrue(has("Write a comment", desc = true)) }
    }

    // ---- the view model's rules, with the real loader against the stand-in server ----

    private fun CommentaryViewModel.add(text: String, source: CommentaryAttribution? = null): Boolean {
        var done = false
        setReplyTarget(source)
        addComment(app, MentionState(text, emptyList()), false) { done = true }
        await("the post of $text") { !isPosting && (done || isShowToxicWarning || ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null) }
        return done
    }

    private fun CommentaryViewModel.tree() = runBlocking { commentsTree().first() }

    @Test
    fun `a post goes into the thread of the comment replied to and counts`() {
        val vm = vm(open())
        val a1 = vm.tree().threads[1].thread.first()
        assertTrue(vm.add("reply to a1", CommentaryAttribution.FromCommentary(a1, a1.authorDisplayName)))
        val activity = vm.tree().threads[1]
        assertEquals(listOf("a1", "c100", "a2"), activity.thread.map { it.id })
        assertEquals("a1", activity.thread[1].parentId)
        assertEquals("reply to a1", serverComment("c100")["text"].asString)
        assertEquals("c100", serverComment("a1")["children"].asJsonArray[0].asJsonObject["id"].asString)
        assertEquals(null, vm.replyTarget)
        assertTrue(vm.add("top level"))
        assertEquals("c101", vm.tree().threads[0].thread.last().id)
        assertEquals(11, vm.commentCountState.value)
    }

    @Test
    fun `refused posts leave the tree alone`() {
        val vm = vm(open())
        assertFalse(vm.add("shut up"))
        assertTrue(vm.isShowToxicWarning)
        server.data().getAsJsonObject("user").addProperty("emailVerified", false)
        assertFalse(vm.add("fine words"))
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(9, vm.commentCountState.value)
        assertEquals(5, comments().size)
    }

    @Test
    fun `delete and block take comments out of the tree and the count, refusals become an error`() {
        val vm = vm(open())
        val flat = vm.tree().threads[0].thread
        vm.requestDelete(flat.first { it.id == "c4" })
        vm.deleteSelectedComment()
        await("the delete") { vm.commentCountState.value == 8 }
        assertFalse(vm.isShowDeleteDialog)
        vm.requestDelete(flat.first { it.id == "c5" })
        vm.deleteSelectedComment()
        await("the refusal") { vm.errorState.value is CommentLoadState.Loaded }
        assertTrue(vm.isShowDeleteDialog)
        vm.resetErrorState()
        vm.blockComment(flat.first { it.id == "c1" })
        await("the block") { vm.commentCountState.value == 5 }
        assertEquals(listOf("c5"), vm.tree().threads[0].thread.map { it.id })
    }

    @Test
    fun `load more appends the thread's next page and drops its page key`() {
        val vm = vm(open())
        vm.loadMoreReplies("h2")
        await("the page") { vm.tree().threads[0].thread.size == 7 }
        assertEquals((1..7).map { "c$it" }, vm.tree().threads[0].thread.map { it.id })
        assertFalse(vm.tree().threads[0].hasPageKey())
        assertEquals(9, vm.commentCountState.value)
    }

    companion object {
        private lateinit var server: FlapStubServer
        private lateinit var seed: JsonObject

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start()
            seed = server.data().getAsJsonObject("commentary").deepCopy()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = StubServer.stop()
    }
}
