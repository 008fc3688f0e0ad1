/*
 * Displays the comments, likes or flips attached to one feed item, and a full-screen editor for
 * writing a new comment or a reply with mention suggestions. Construction seeds four
 * activity-scoped view models from a CommentItem and restores any cached mention text for its
 * thread. The lifecycle observer saves that text back on pause. Screen switches between the list
 * and the editor: a reply tap records the reply target before the editor opens, and closing, back
 * or a finished post clears it again. The companion writes and reads the intent extras that carry
 * the item, section and tab to this screen.
 */
package app.commentary

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import buttons.FlipboardButtonDefaults
import buttons.FlipboardIconButton
import buttons.FlipboardPillButton
import buttons.FlipboardTextButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgeContent
import com.flipboard.composeBridge.ComposeBridgeDestination
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import composeutils.isScrollingUp
import composeutils.rememberFlowWithLifecycle
import dialogs.FlipboardAlertDialog
import factory.CommentItemFactory
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import mentioninput.MentionTextField
import mentioninput.MentionViewModel
import mentions.AuthorMention
import mentions.MentionState
import navigation.IntentExtras
import theme.FlipboardTheme
import typography.FlipboardTextStyles
import util.toast
import com.flipboard.ui.core.R as UiCoreR

/**
 * Bridge content for one comment thread. The constructor arguments are used only to seed the view
 * models in init, and the screen reads everything else from those view models afterwards.
 */
class CommentaryScreen(
    private val activity: ComponentActivity,
    commentItem: CommentItem,
    commentaryDisplayType: CommentTab,
    expandCaptionOnOpen: Boolean,
) : ComposeBridgeContent {
    /**
     * Assigned only when Content composes; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope
    /**
     * All four view models are scoped to the activity, not to this object, so state such as the
     * reply target can outlast a screen instance. Because init touches them, the activity must
     * already be attached to its application when this class is constructed.
     */
    internal val commentaryViewModel: CommentaryViewModel by activity.viewModels()
    private val mentionViewModel: MentionViewModel by activity.viewModels()
    private val likesViewModel: LikesViewModel by activity.viewModels()
    private val flipsViewModel: FlipsViewModel by activity.viewModels()

    /**
     * Order matters: the comment item reaches all three content view models before the mention
     * input is restored and the reply target is reset.
     */
    init {
        commentaryViewModel.initCommentItem(commentItem, expandCaptionOnOpen, commentaryDisplayType)
        likesViewModel.setCommentItem(commentItem)
        flipsViewModel.setCommentItem(commentItem)
        // Mention text typed earlier for the same thread id is put back into the input, so an
        // unsent draft survives leaving and reopening the screen.
        val mentions = MentionsCache.getMentions(commentItem.threadId)
        mentionViewModel.setMentions(commentItem.threadId, mentions)
        // Clears any reply target the shared view model may still hold from an earlier screen on
        // the same activity.
        commentaryViewModel.setReplyTarget(null)
    }

    /**
     * Resume and pause bracket the visible time: resume refreshes the user and logs a view of the
     * current tab, and pause stores the draft that init restores next time.
     */
    override fun lifecycleObserver(): DefaultLifecycleObserver =
        object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                commentaryViewModel.syncCurrentUser()
                commentaryViewModel.logCommentaryView(commentaryViewModel.displayType)
            }

            override fun onPause(owner: LifecycleOwner) {
                // The draft is keyed by the thread id of the view model's current item, which is
                // the same key init reads from.
                MentionsCache.putMentions(
                    commentaryViewModel.commentItem.threadId,
                    mentionViewModel.mentionString.value,
                )
                super.onPause(owner)
            }
        }

    /**
     * The bridge content is always enabled; there is no condition that turns it off.
     */
    override fun isEnabled(): Boolean = true

    @Composable
    override fun Screen() {
        FlipboardTheme {
            // Local UI state chooses between the list and the editor. Both branches read the same
            // activity-scoped view models, so switching modes loses nothing but the composition.
            var contentMode by remember { mutableStateOf(ContentMode.CommentList) }
            Crossfade(targetState = contentMode) { mode ->
                when (mode) {
                    // A reply tap first sets up the reply target and its author mention, and only
                    // then flips to the editor, so the editor's first frame already shows the
                    // "replying to" header.
                    ContentMode.CommentList -> Content(
                        onReplyClicked = { replyTarget ->
                            startReply(replyTarget)
                            contentMode = ContentMode.NewComment
                        },
                    )
                    ContentMode.NewComment -> {
                        val commentFieldValue by mentionViewModel.textFieldValue.collectAsState()
                        val mentionsString by mentionViewModel.mentionString.collectAsState()
                        val mentionSuggestions by mentionViewModel.mentionSuggestions.collectAsState()
                        // The three mention flows are collected only while the editor is on
                        // screen; the list mode never subscribes to them.
                        commentInput(
                            commentFieldValue = commentFieldValue,
                            mentionsString = mentionsString,
                            mentionSuggestions = mentionSuggestions,
                            isPosting = commentaryViewModel.isPosting,
                            replyTarget = commentaryViewModel.replyTarget,
                            onTextFieldValueChange = { mentionViewModel.onTextFieldValueChange(it) },
                            onDismissClicked = {
                                stopReply()
                                contentMode = ContentMode.CommentList
                            },
                            onSubmitCommentClick = {
                                commentaryViewModel.addComment(activity, mentionsString, false) {
                                    // Runs only when addComment invokes this callback. Until then
                                    // the typed text and reply target stay in place and the input
                                    // screen stays open.
                                    mentionViewModel.clearInput()
                                    stopReply()
                                    contentMode = ContentMode.CommentList
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    @Composable
    fun Content(onReplyClicked: (CommentaryAttribution) -> Unit) {
        // A new scope is remembered per composition of Content and stored in the field, replacing
        // any earlier one.
        coroutineScope = rememberCoroutineScope()
        val showOnlyOriginalItem = commentaryViewModel.commentItem.showOnlyOriginalItem

        // Until the tree flow emits, emptyTree is shown, so the first frame can render with no
        // threads.
        val commentTree by rememberFlowWithLifecycle(commentaryViewModel.commentsTree())
            .collectAsState(initial = emptyTree)
        val commentCount = commentaryViewModel.commentCountState.collectAsState().value

        val commentsErrorState = commentaryViewModel.errorState.collectAsState().value

        // When only the original item should be shown, tabs, comments and dialogs are all skipped:
        // the list holds the header (with attribution and its reply action) and an end spacer.
        if (showOnlyOriginalItem) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(UiCoreR.color.surface_primary)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                addOriginalItemHeader(
                    commentItem = commentaryViewModel.commentItem,
                    showFullCaption = commentaryViewModel.isShowFullCaption,
                    showAttribution = true,
                    onOriginalItemReplyClicked = onReplyClicked,
                )
                // Unkeyed item, so it is identified by its position after the header items.
                item {
                    CommentaryContentDefaults.listEndSpacer()
                }
            }
        } else {
            // In the normal path the comment tree, count and error state are passed in. The likes
            // and flips tabs ignore them and collect from their own view models.
            CommentaryTabContent(
                modifier = Modifier.fillMaxSize(),
                commentTree = commentTree,
                commentCount = commentCount,
                genericErrorState = commentsErrorState,
                onReplyToCommentClicked = onReplyClicked,
            )
        }
    }

    @Composable
    fun CommentaryTabContent(
        modifier: Modifier = Modifier,
        commentTree: CommentTree,
        commentCount: Int,
        genericErrorState: CommentLoadState,
        onReplyToCommentClicked: (CommentaryAttribution) -> Unit,
    ) {
        // The tab comes from the view model, not from the constructor argument, so it reflects
        // whatever the view model currently holds.
        when (commentaryViewModel.displayType) {
            CommentTab.COMMENTS -> commentsList(
                modifier = modifier,
                commentTree = commentTree,
                commentCount = commentCount,
                commentaryErrorState = genericErrorState,
                onReplyToCommentClicked = onReplyToCommentClicked,
            )
            CommentTab.LIKES -> LikesList()
            CommentTab.FLIPS -> FlipsList()
        }
    }

    @Composable
    fun commentsList(
        modifier: Modifier = Modifier,
        commentTree: CommentTree,
        commentCount: Int,
        commentaryErrorState: CommentLoadState,
        onReplyToCommentClicked: (CommentaryAttribution) -> Unit,
    ) {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.isShowFullCaption
        val listState = rememberLazyListState()
        val isScrollingUp = listState.isScrollingUp()
        Box(
            modifier = modifier.background(colorResource(UiCoreR.color.surface_primary)),
        ) {
            LazyColumn(state = listState) {
                addOriginalItemHeader(commentItem, showFullCaption, true, onReplyToCommentClicked)
                // Threads are drawn only when the count is positive; with a count of 0 the empty
                // placeholder is shown even if the tree holds threads.
                if (commentCount > 0) {
                    // Keys embed the thread index so the fixed labels stay unique per thread; for
                    // example, three threads give divider_1 and divider_2, with no divider above
                    // thread 0.
                    commentTree.threads.forEachIndexed { index, thread ->
                        if (index > 0) {
                            item("divider_$index") {
                                CommentaryContentDefaults.divider()
                            }
                        }
                        // Only threads whose id begins with "activity" get the extra header row.
                        if (thread.id.startsWith("activity")) {
                            item("comment_header_$index") {
                                CommentaryContentDefaults.header()
                            }
                        }
                        // Each thread shows its own total, not the screen-wide commentCount.
                        item("comment_count_$index") {
                            commentCountLabel(thread.totalCommentsCount)
                        }
                        addCommentItems(
                            allowCommenting = commentItem.allowCommenting,
                            comments = thread.thread,
                            onReplyToCommentClicked = onReplyToCommentClicked,
                        )
                        // A load-more button appears only for threads that still have a page key;
                        // tapping it asks the view model for more replies to that thread id.
                        if (thread.hasPageKey()) {
                            addLoadMoreButton(thread.id)
                        }
                    }
                    // Trailing space after the last thread, placed so the floating new-comment
                    // button does not cover the final row.
                    item("fab_spacer") {
                        CommentaryContentDefaults.spacer()
                    }
                } else {
                    // The footer is added only when commenting is allowed, so an item that forbids
                    // comments shows just the empty placeholder.
                    item("comment_count_empty") {
                        CommentaryContentDefaults.empty()
                    }
                    if (commentItem.allowCommenting) {
                        item {
                            CommentaryContentDefaults.footer()
                        }
                    }
                }
            }
            val density = LocalDensity.current
            // The new comment button is only offered while the list scrolls up.
            AnimatedVisibility(
                visible = commentItem.allowCommenting && isScrollingUp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
                enter = slideInVertically(initialOffsetY = { with(density) { 40.dp.roundToPx() } }) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 120 }),
            ) {
                NewCommentButton(
                    commentItem = commentItem,
                    onReplyClicked = onReplyToCommentClicked,
                )
            }
        }
        // The three dialogs sit outside the Box and each appears only while its view-model flag is
        // set. The error handler shows the comments error, if any, once as a toast.
        BlockUserDialog()
        RemoveCommentDialog()
        FlagCommentDialog()
        HandleErrorState(commentaryErrorState)
    }

    @Composable
    fun FlipsList() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.isShowFullCaption
        // Flips come from their own view model and are not tied to the comment tree or to
        // commentCount.
        val commentaryFlips by rememberFlowWithLifecycle(flipsViewModel.flips)
            .collectAsState(initial = emptyList())
        val flipsErrorState by flipsViewModel.errorState.collectAsState()
        // An Empty state means no error, so the handler runs only for a real error.
        if (flipsErrorState != CommentLoadState.Empty) {
            HandleErrorState(flipsErrorState)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                addOriginalItemHeader(commentItem, showFullCaption, false)
                item("flipsCount") {
                    FlipsCountHeader(count = commentaryFlips.size)
                }
                // The rows have no key, so they are tracked by position.
                items(commentaryFlips.size) { index ->
                    CommentaryPreviewItem(commentaryFlips, this@CommentaryScreen)(this, index)
                }
            }
        }
    }

    @Composable
    fun LikesList() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.isShowFullCaption
        val commentaryLikes by rememberFlowWithLifecycle(likesViewModel.likes)
            .collectAsState(initial = emptyList())
        val likesErrorState by likesViewModel.errorState.collectAsState()
        if (likesErrorState != CommentLoadState.Empty) {
            HandleErrorState(likesErrorState)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                addOriginalItemHeader(commentItem, showFullCaption, false)
                item("likesCount") {
                    // The count row gets the likes list wrapped in updated state, so it reads the
                    // latest list without the item being rebuilt.
                    CommentaryCountItem(rememberUpdatedState(commentaryLikes))(this)
                }
                // Each like is keyed by its user id: a null id throws, and two likes from one user
                // would break the uniqueness LazyColumn requires.
                items(commentaryLikes.size, key = { commentaryLikes[it].userId!! }) { index ->
                    CommentaryCardItem(commentaryLikes, commentItem, this@CommentaryScreen)(this, index)
                }
            }
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    private fun LazyListScope.addOriginalItemHeader(
        commentItem: CommentItem,
        showFullCaption: Boolean,
        showAttribution: Boolean,
        onOriginalItemReplyClicked: ((CommentaryAttribution) -> Unit)? = null,
    ) {
        // Status items scroll away with the list. Any other item gets a sticky header that stays
        // pinned at the top, and that is what needs the experimental-API opt-in.
        if (commentItem.originalItem.isStatus) {
            item("contextStatusHeader") {
                ContextStatusHeader(
                    commentItem = commentItem,
                    showFullCaption = showFullCaption,
                    onSectionLinkClicked = { openSectionLink(it) },
                )
            }
        } else {
            // The header keys are fixed strings, so this function may be added only once per list.
            stickyHeader("contextItemHeader") {
                ContextItemHeader(commentItem = commentItem)
            }
        }
        // Attribution appears only when the caller asks for it and the item has a flip
        // attribution. The likes and flips tabs pass false, so their headers never offer a reply.
        if (showAttribution) {
            val flipAttribution = commentItem.flipAttribution
            if (flipAttribution != null) {
                item("flipAttribution") {
                    FlipAttributionHeader(
                        attribution = flipAttribution,
                        commentItem = commentItem,
                        showFullCaption = showFullCaption,
                        onReplyClicked = onOriginalItemReplyClicked,
                        onSectionLinkClicked = { openSectionLink(it) },
                    )
                }
            }
        }
    }

    private fun LazyListScope.addCommentItems(
        allowCommenting: Boolean,
        comments: List<Commentary>,
        onReplyToCommentClicked: (CommentaryAttribution) -> Unit,
    ) {
        // Every comment needs a non-null id, or the key lambda throws; LazyColumn also requires
        // the ids to be unique across the whole list, including comments from other threads.
        // Mentions in a row open their links through openMentionedSectionLink (MentionClickHandler).
        val rowItem = CommentaryRowItem(comments, allowCommenting, this@CommentaryScreen) { comment ->
            onReplyToCommentClicked(CommentaryAttribution.FromCommentary(comment, comment.authorDisplayName))
        }
        // A single row renderer is built for the whole thread and then invoked for each index.
        items(comments.size, key = { comments[it].id!! }) { index -> rowItem(this, index) }
    }

    private fun LazyListScope.addLoadMoreButton(threadId: String) {
        // The key carries the thread id, so several threads can each have their own button in the
        // same list.
        item("loadMoreCommentsButton_$threadId") {
            FlipboardTextButton(
                text = stringResource(R.string.show_more_overflow_title),
                onClick = {
                    commentaryViewModel.loadMoreReplies(threadId)
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                colors = FlipboardButtonDefaults.secondaryColors(),
            )
        }
    }

    @Composable
    private fun BlockUserDialog() {
        // Dismissing only clears the flag; confirming hands the block to the view model, which
        // decides when the dialog closes.
        AnimatedVisibility(visible = commentaryViewModel.isShowBlockDialog) {
            FlipboardAlertDialog(
                onDismissRequest = { commentaryViewModel.setShowBlockDialog(false) },
                confirmButtonText = stringResource(R.string.block_user_confirm_button),
                onConfirm = { commentaryViewModel.blockComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { CommentaryContentDefaults.blockUserTitle() },
                text = { CommentaryContentDefaults.blockUserText() },
            )
        }
    }

    @Composable
    private fun RemoveCommentDialog() {
        // Same pattern as the block dialog: the view-model flag controls visibility, and confirm
        // removes the selected comment.
        AnimatedVisibility(visible = commentaryViewModel.isShowDeleteDialog) {
            FlipboardAlertDialog(
                onDismissRequest = { commentaryViewModel.setShowDeleteDialog(false) },
                confirmButtonText = stringResource(R.string.remove_button),
                onConfirm = { commentaryViewModel.deleteSelectedComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { CommentaryContentDefaults.removeCommentTitle() },
                text = { CommentaryContentDefaults.removeCommentText() },
            )
        }
    }

    @Composable
    private fun FlagCommentDialog() {
        // Same pattern again; confirm reports the selected comment held by the view model.
        AnimatedVisibility(visible = commentaryViewModel.isShowReportDialog) {
            FlipboardAlertDialog(
                onDismissRequest = { commentaryViewModel.setShowReportDialog(false) },
                confirmButtonText = stringResource(R.string.flag_inappropriate),
                onConfirm = { commentaryViewModel.reportSelectedComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { CommentaryContentDefaults.flagTitle() },
                text = { CommentaryContentDefaults.flagText() },
            )
        }
    }

    @Composable
    private fun ToxicConfirmationDialog(onPosted: () -> Unit) {
        val focusManager = LocalFocusManager.current
        AnimatedVisibility(visible = commentaryViewModel.isShowToxicWarning) {
            // Starts true. Only the post-anyway button sets it to false, before posting, and the
            // dismiss request logs whichever value it holds at that moment.
            var acceptedToxicWarning = remember { true }
            FlipboardAlertDialog(
                onDismissRequest = {
                    commentaryViewModel.logToxicWarningExit(acceptedToxicWarning)
                    commentaryViewModel.setShowToxicWarning(false)
                },
                confirmButtonText = stringResource(R.string.edit_button),
                dismissButtonText = stringResource(R.string.toxic_comment_confirmation_post_anyway_button),
                onDismiss = {
                    acceptedToxicWarning = false
                    commentaryViewModel.addComment(activity, mentionViewModel.mentionString.value, true) {
                        // Runs only once addComment calls back after the forced post, which passes
                        // true where the normal Post button passes false. Focus and input are
                        // cleared, and onPosted then takes the same path as closing the editor.
                        focusManager.clearFocus()
                        mentionViewModel.clearInput()
                        onPosted()
                    }
                },
                title = { CommentaryContentDefaults.toxicWarningTitle() },
                text = { ToxicWarningText(commentItem = commentaryViewModel.commentItem) },
            )
        }
    }

    // Shows the error as a toast, falling back to a generic message: once for each state, as an
    // effect, not again on every recomposition.
    @Composable
    private fun HandleErrorState(errorState: CommentLoadState) {
        // The effect is keyed on the state, so an equal state arriving again does not repeat the
        // toast. A null or blank message, such as "   ", is replaced with the generic error
        // string.
        when (errorState) {
            is CommentLoadState.Loaded -> LaunchedEffect(errorState) {
                val message = if (!errorState.flapResult.message.isNullOrBlank()) {
                    errorState.flapResult.message
                } else {
                    activity.getString(R.string.something_wrong_error_message)
                }
                if (message != null) {
                    toast(activity, message)
                }
                // The state goes back to Empty once shown, whether the message came from the result
                // or from the fallback, so the next composition does not show it again.
                commentaryViewModel.resetErrorState()
            }
            CommentLoadState.Empty -> {}
        }
    }

    private fun startReply(replyTarget: CommentaryAttribution) {
        // Any previous reply is torn down first, so its author mention leaves the input before the
        // new one is added.
        stopReply()
        val authorMention = replyTarget.authorMention
        // A target without an author mention still becomes the reply target; it just adds nothing
        // to the text field.
        if (authorMention != null) {
            mentionViewModel.setReplyTarget(authorMention, true)
        }
        commentaryViewModel.setReplyTarget(replyTarget)
    }

    private fun stopReply() {
        // The reply target is read before it is reset to null, because its author mention is
        // needed to remove it from the input.
        val target = commentaryViewModel.replyTarget
        if (target != null) {
            val authorMention = target.authorMention
            if (authorMention != null) {
                mentionViewModel.clearReplyTarget(authorMention)
            }
        }
        commentaryViewModel.setReplyTarget(null)
    }

    private fun LazyListScope.addMentionSuggestions(mentionSuggestions: List<AuthorMention>) {
        items(mentionSuggestions, key = { it.name }) { mention ->
            MentionItem(
                mention = mention,
                onClick = { mentionViewModel.selectMention(mention) },
            )
        }
    }

    @Composable
    fun commentInput(
        commentFieldValue: TextFieldValue,
        mentionsString: MentionState,
        mentionSuggestions: List<AuthorMention>,
        isPosting: Boolean,
        replyTarget: CommentaryAttribution?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // Post starts disabled and is enabled only by an edit in the field. Text already present
        // from a restored draft or a reply mention therefore does not enable it until the user
        // types or deletes something.
        var isPostEnabled by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 0.dp,
                        vertical = 4.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlipboardIconButton(
                    imageVector = Icons.Filled.Close,
                    onClick = { onDismissClicked() },
                    tint = colorResource(UiCoreR.color.text_primary),
                )
                Text(
                    text = stringResource(R.string.new_comment),
                    modifier = Modifier.weight(1f),
                    color = colorResource(UiCoreR.color.text_primary),
                    textAlign = TextAlign.Center,
                    style = FlipboardTextStyles.Title.regular,
                )
                // Focus is cleared before submitting so the keyboard closes while the post is in
                // flight; isPosting shows the loading state.
                FlipboardPillButton(
                    text = stringResource(R.string.post_button),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    isLoading = isPosting,
                    enabled = isPostEnabled,
                )
            }
            // A reply target with no name still shows the header, with an empty name.
            if (replyTarget != null) {
                replyingToHeader(replyingToName = replyTarget.name ?: "", replyingToSubtitle = replyTarget.text)
            }
            // With no suggestions the field takes the whole remaining space. Otherwise it shrinks
            // to 30% of the height and the suggestion list below fills the rest.
            MentionTextField(
                modifier = (
                    if (mentionSuggestions.isEmpty()) {
                        Modifier.fillMaxSize()
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.3f)
                    }
                    ).focusRequester(focusRequester),
                mentionsString = mentionsString,
                value = commentFieldValue,
                onValueChange = {
                    isPostEnabled = it.text.isNotEmpty()
                    onTextFieldValueChange(it)
                },
                maxLength = 100,
                enabled = !isPosting,
                placeholder = stringResource(R.string.type_your_reply),
                singleLine = false,
            )
            // Tapping a suggestion hands the chosen mention to the mention view model; suggestions
            // are keyed by name, so names must be unique.
            if (mentionSuggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(UiCoreR.color.surface_secondary)),
                ) {
                    addMentionSuggestions(mentionSuggestions)
                }
            }
        }

        // A successful post-anyway closes the editor through onDismissClicked, which stops the
        // reply and returns to the list.
        ToxicConfirmationDialog(onPosted = onDismissClicked)

        // Keyed on Unit, so focus is requested once each time the editor enters composition, not
        // on recompositions.
        LaunchedEffect(key1 = Unit) {
            focusRequester.requestFocus()
        }
        // System back behaves exactly like the close button while the editor is shown.
        BackHandler { onDismissClicked() }
    }

    internal fun openMentionedSectionLink(mention: AuthorMention, sectionLinks: List<ValidSectionLink>?) {
        // A mention opens the first link whose id equals the mention name; a null list or no match
        // does nothing.
        val sectionLink = sectionLinks?.firstOrNull { it.id == mention.name }
        if (sectionLink != null) {
            openSectionLink(sectionLink)
        }
    }

    internal fun openSectionLink(sectionLink: ValidSectionLink) {
        commentaryViewModel.openSection(activity, sectionLink)
    }

    /**
     * Only these two modes exist; the list is the initial one.
     */
    private enum class ContentMode {
        CommentList,
        NewComment,
    }

    companion object {

        /**
         * Returns null when the intent lacks a feed item or section, or when the factory cannot
         * build a CommentItem. A missing nav source falls back to "unknown". The tab is looked up
         * by ordinal, with 0 as the default, so an out-of-range int throws.
         */
        fun createFromIntent(activity: ComponentActivity, intent: Intent): CommentaryScreen? {
            return CommentaryScreen(
                activity = activity,
                commentItem = CommentItemFactory.create(
                    context = activity,
                    feedItem = IntentExtras.getFeedItem(intent) ?: return null,
                    section = IntentExtras.getSection(intent) ?: return null,
                    isMagazineComment = intent.getBooleanExtra(
                        "extra_is_magazine_comment", false
                    ),
                    navFrom = IntentExtras.getNavFrom(intent) ?: "unknown",
                ) ?: return null,
                commentaryDisplayType = CommentTab.entries[intent.getIntExtra(
                    "extra_commentary_display_type",
                    0
                )],
                expandCaptionOnOpen = intent.getBooleanExtra(
                    "extra_expand_comment_on_open", false
                ),
            )
        }

        fun buildIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            commentaryDisplayType: CommentTab,
            expandCaptionOnOpen: Boolean,
            isMagazineComment: Boolean,
            navFrom: String,
        ): Intent = ComposeBridgeActivity.newIntent(context, ComposeBridgeDestination.Commentary)
            .apply {
                // These literal keys must match the ones read in createFromIntent. The tab travels
                // as its ordinal, so CommentTab's entry order must be the same when the intent is
                // written and when it is read.
                putExtra("extra_commentary_display_type", commentaryDisplayType.ordinal)
                putExtra("extra_expand_comment_on_open", expandCaptionOnOpen)
                putExtra("extra_is_magazine_comment", isMagazineComment)
                IntentExtras.putSection(this, section)
                IntentExtras.putFeedItem(this, item)
                IntentExtras.putNavFrom(this, navFrom)
            }
    }
}
