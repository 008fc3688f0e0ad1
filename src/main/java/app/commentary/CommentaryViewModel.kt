/*
 * Loads the comment tree for one item and keeps it in a StateFlow. Add, delete, block, mute and
 * report actions either edit that tree in place or reload it, and the comment count is summed
 * again after each change. Login, section navigation, muting, email checks and usage events all
 * come in as constructor function parameters. initCommentItem must run before anything else,
 * because it sets the lateinit item and tab and starts the first load. Dialog and posting flags
 * are Compose state, and each dialog keeps its pending comment in a private field between the menu
 * tap and the confirm call.
 */
package app.commentary

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.FlapResult
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.ItemType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import theme.ThemeUtils
import user.UserRepository
import mentions.MentionState

class CommentaryViewModel(
    private val repository: CommentaryLoader,
    private val userRepository: UserRepository,
    private val activityRepository: ActivityRepository,
    private val notifyItemChanged: (String, String) -> Unit,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
    val isLoggedInToService: (String) -> Boolean,
    val loginService: (Context, String, String, (Boolean) -> Unit) -> Unit,
    val isCurrentUserEmailVerified: () -> Boolean,
    val showVerifyEmailPrompt: (Context, String?, String, String, String) -> Unit,
    private val muteAuthorFunction: (String, String, String?) -> Unit,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent?,
    val communityGuidelinesUrl: () -> String
) : ViewModel() {

    /**
     * Only a FromCommentary target supplies a thread and parent id to addCommentWithResult; any
     * other value posts at the top level. The target is cleared only after a post succeeds.
     */
    private val _replyTarget = mutableStateOf<CommentaryAttribution?>(null)
    val replyTarget: CommentaryAttribution?
        get() = _replyTarget.value


    /**
     * Empty means no error. Failures arrive either as Loaded wrapping the repository result or as
     * the load state the repository returned.
     */
    private val _errorState = MutableStateFlow<CommentLoadState>(CommentLoadState.Empty)
    val errorState get() = _errorState

    /**
     * The count is never incremented or decremented directly. recalculateCommentCount always
     * derives it from the current tree.
     */
    private val _commentCount = MutableStateFlow(0)
    val commentCountState get() = _commentCount

    /**
     * After a successful post this holds whatever the repository returned, which addComment treats
     * as success when it is Loading. onTextChanged puts it back to Idle.
     */
    private val _addCommentResult = MutableStateFlow<FetchResult>(FetchResult.Idle)

    /**
     * Every refreshCommentary call resets the tree to emptyTree, so collectors see an empty tree
     * while a reload runs.
     */
    private val _commentsState = MutableStateFlow(emptyTree)

    /**
     * This value is passed as the source to login, the verify-email prompt and section navigation.
     */
    private val sourceName = "social_card"

    private val _isPosting = mutableStateOf(false)
    val isPosting: Boolean
        get() = _isPosting.value
    private val _isShowBlockDialog = mutableStateOf(false)
    val isShowBlockDialog: Boolean
        get() = _isShowBlockDialog.value
    private val _isShowDeleteDialog = mutableStateOf(false)
    val isShowDeleteDialog: Boolean
        get() = _isShowDeleteDialog.value
    private val _isShowReportDialog = mutableStateOf(false)
    val isShowReportDialog: Boolean
        get() = _isShowReportDialog.value
    /**
     * These three fields carry the comment a menu option was tapped on until the matching dialog
     * confirms. On success each confirm path clears its field.
     */
    private var commentToBlock: Commentary? = null
    private var commentToDelete: Commentary? = null
    private var commentToReport: Commentary? = null
    private val _isShowToxicWarning = mutableStateOf(false)
    val isShowToxicWarning: Boolean
        get() = _isShowToxicWarning.value
    /**
     * Reading this before initCommentItem throws UninitializedPropertyAccessException, and nearly
     * every action below reads it.
     */
    lateinit var commentItem: CommentItem
        private set
    var isShowFullCaption: Boolean = false
        private set
    private val _hasText = mutableStateOf(false)
    private val _isInitialLoading = mutableStateOf(true)
    val isInitialLoading: Boolean
        get() = _isInitialLoading.value
    lateinit var displayType: CommentTab
        private set

    /**
     * The fields are assigned before the launch, so the coroutine's refresh always sees this item.
     */
    fun initCommentItem(commentItem: CommentItem, showFullCaption: Boolean, displayType: CommentTab) {
        this.commentItem = commentItem
        this.isShowFullCaption = showFullCaption
        this.displayType = displayType
        viewModelScope.launch {
            refreshCommentary(initialLoad = true)
        }
    }

    fun logCommentaryView(commentaryDisplayType: CommentTab) {
        // The when covers all three CommentTab values, so a new tab will not compile until it is
        // mapped here.
        val eventAction = when (commentaryDisplayType) {
            CommentTab.COMMENTS -> EventAction.social_card_view
            CommentTab.LIKES -> EventAction.social_likes
            CommentTab.FLIPS -> EventAction.social_flips
        }
        // If the injected factory returns null, the ?. skips both setting the field and
        // submitting, and no event is sent.
        getCommonItemUsageEvent(
            EventCategory.item, eventAction,
            commentItem.sectionId, commentItem.itemId
        )?.apply {
            set(CommonEventData.nav_from, commentItem.navFrom)
            submit(true)
        }
    }

    fun logShowHiddenComment() {
        getCommonItemUsageEvent(
            EventCategory.social, EventAction.show_hidden_comment,
            commentItem.sectionId, commentItem.itemId
        )?.submit()
    }

    fun setShowToxicWarning(isShowToxicWarning: Boolean) {
        _isShowToxicWarning.value = isShowToxicWarning
    }

    private fun sendToxicWarningEvent() {
        UsageEvent.create(
            EventAction.enter,
            EventCategory.user_comm
        ).apply {
            set(CommonEventData.item_type, ItemType.toxic_warning_dialog)
            set(CommonEventData.type, EventDataType.dialog)
        }.submit()
    }

    fun logToxicWarningExit(acceptedToxicWarning: Boolean) {
        UsageEvent.create(
            EventAction.exit,
            EventCategory.user_comm
        ).apply {
            set(CommonEventData.item_type, ItemType.toxic_warning_dialog)
            set(CommonEventData.type, EventDataType.dialog)
            // The accept target is attached only when the warning was accepted. A dismissal logs
            // the exit with no target.
            if (acceptedToxicWarning)
                set(CommonEventData.target_id, CommonEventData.accept)
        }.submit()
    }

    fun setShowBlockDialog(isShowBlockDialog: Boolean) {
        _isShowBlockDialog.value = isShowBlockDialog
    }

    fun setShowDeleteDialog(isShowDeleteDialog: Boolean) {
        _isShowDeleteDialog.value = isShowDeleteDialog
    }

    fun setShowReportDialog(isShowReportDialog: Boolean) {
        _isShowReportDialog.value = isShowReportDialog
    }

    fun setPosting(isPosting: Boolean) {
        _isPosting.value = isPosting
    }

    fun isLiked(socialId: String) = activityRepository.isLiked(socialId)

    /**
     * The update runs fire-and-forget in viewModelScope, so an isLiked call made straight after
     * may not reflect it yet.
     */
    fun setLiked(socialId: String, isLiked: Boolean) {
        viewModelScope.launch {
            activityRepository.setLiked(socialId, isLiked)
        }
    }

    fun isOwnComment(comment: Commentary?) = comment?.userId == userRepository.currentUserId

    fun setHasText(hasText: Boolean) {
        _hasText.value = hasText
    }

    fun setReplyTarget(replyTarget: CommentaryAttribution?) {
        _replyTarget.value = replyTarget
    }

    fun onTextChanged(updatedText: String) {
        // Text made only of whitespace counts as no text.
        setHasText(!updatedText.isBlank())

        //clear the toast if any and the user just resumed typing
        if (_addCommentResult.value == FetchResult.Loading)
            _addCommentResult.value = FetchResult.Idle
    }

    fun resetErrorState() {
        // The check skips writing Empty again. tryEmit on a MutableStateFlow does not suspend and
        // sets the value.
        if (_errorState.value != CommentLoadState.Empty)
            _errorState.tryEmit(CommentLoadState.Empty)
    }

    fun setInitialLoading(isLoading: Boolean) {
        _isInitialLoading.value = isLoading
    }

    /**
     * StateFlow conflates, so a collector gets the current tree first and then each later distinct
     * tree, not every intermediate one.
     */
    fun commentsTree(): Flow<CommentTree> = channelFlow {
        _commentsState.collect { send(it) }
    }

    fun requestDelete(comment: Commentary) {
        commentToDelete = comment
        setShowDeleteDialog(true)
    }

    /**
     * If either id is missing, nothing happens and the delete dialog stays open. On failure the
     * dialog also stays open and the error is emitted.
     */
    fun deleteSelectedComment() {
        val threadId = commentToDelete?.threadId
        val commentId = commentToDelete?.id
        if (threadId != null && commentId != null) {
            viewModelScope.launch {
                val result = repository.deleteComment(threadId, commentId)
                if (result.success) {
                    commentToDelete = null
                    setShowDeleteDialog(false)
                    _commentsState.value = _commentsState.value.removeComment(threadId, commentId)
                    recalculateCommentCount()//will need to re-count to remove the deleted comment from the total count
                } else {
                    _errorState.emit(CommentLoadState.Loaded(result))
                }
            }
        }
    }

    private fun recalculateCommentCount() {
        // For example, threads with totals of 3 and 2 give a count of 5.
        _commentCount.value = _commentsState.value.threads.sumOf { it.totalCommentsCount }
    }

    fun getCommentMenuItems(
        context: Context,
        isCaption: Boolean,
        commentary: Commentary?
    ): List<OverflowMenuOption> {
        // The options come in this order: REMOVE (only for a deletable non-caption comment that
        // has a thread id), COPY (always), then BLOCK, MUTE and REPORT (only for someone else's
        // comment). Each lambda receives the commentary the menu acted on, which may be null.
        return buildList {
            if (!isCaption && commentary != null) {
                if (commentary.canDelete == true && commentary.threadId != null) {
                    add(OverflowMenuOption(OverflowMenuOptionType.REMOVE) {
                        if (it != null)
                            requestDelete(it)
                    })
                }
            }
            add(OverflowMenuOption(OverflowMenuOptionType.COPY) {
                // When the lambda gets no commentary, as for a caption, the item's caption text is
                // copied instead.
                val copyText = it?.text ?: commentItem.caption?.text
                if (copyText != null)
                    ThemeUtils.copyToClipboard(context, copyText);
            })
            if (!isCaption && commentary != null && !isOwnComment(commentary)) {
                add(OverflowMenuOption(OverflowMenuOptionType.BLOCK) {
                    commentToBlock = it
                    setShowBlockDialog(true)
                })
                add(OverflowMenuOption(OverflowMenuOptionType.MUTE) {
                    if (it != null)
                        muteComment(it)
                })
                add(OverflowMenuOption(OverflowMenuOptionType.REPORT) {
                    commentToReport = it
                    setShowReportDialog(true)
                })
            }
        }
    }

    fun reportSelectedComment() {
        // The pending comment is read inside the coroutine, so a null field simply ends the call.
        // A successful report then mutes and blocks the author; each of those launches its own
        // coroutine and runs independently of the other.
        viewModelScope.launch {
            val comment = commentToReport ?: return@launch
            val result = repository.reportComment(commentItem, comment)
            if (result.success) {
                muteComment(comment)
                blockComment(comment)
                commentToReport = null
                setShowReportDialog(false)
            } else {
                _errorState.emit(CommentLoadState.Loaded(result))
            }
        }
    }

    /**
     * The default reads commentToBlock when the call is made, so the block dialog can call this
     * with no argument after BLOCK stored the comment.
     */
    fun blockComment(comment: Commentary? = commentToBlock) {
        // A missing user id is reported as an error built from a default FlapResult. Whatever the
        // outcome, the pending comment is cleared and the dialog closes afterwards.
        viewModelScope.launch {
            val userId = comment?.userId
            if (userId == null) {
                _errorState.emit(CommentLoadState.Loaded(FlapResult()))
            } else {
                val result =
                    repository.blockUser(userId, commentItem.socialId)
                if (result.success) {
                    // Every comment by the blocked user is removed from the local tree, not only
                    // the selected one.
                    _commentsState.value = _commentsState.value.removeCommentsFromBlockedUser(userId)
                    recalculateCommentCount()
                } else {
                    _errorState.emit(CommentLoadState.Loaded(result))
                }
            }
            //clear the comment to block
            commentToBlock = null
            setShowBlockDialog(false)
        }
    }

    private fun muteComment(comment: Commentary) {
        viewModelScope.launch {
            // Muting goes through the injected function first. The whole tree is then reloaded so
            // the muted author's comments drop out.
            muteAuthorFunction(comment.service, comment.userId, comment.authorDisplayName)
            refreshCommentary()
        }
    }

    fun addComment(
        context: Context,
        mentionsString: MentionState,
        forceCommentUpload: Boolean,
        onAddCommentComplete: () -> Unit
    ) {
        // When the service needs a login the user lacks, the login runs first. On success
        // addComment calls itself again with forceCommentUpload true; a failed login ends quietly
        // with no toast.
        viewModelScope.launch {

            val needsServiceLogin: Boolean = FlipboardManager.instance.isServiceLoginRequired(commentItem.service)
            if (needsServiceLogin && !isLoggedInToService(commentItem.service)) {
                //if service isn't logged in, log in and add comment upon return
                loginService(
                    context,
                    commentItem.service, sourceName
                ) { success ->
                    if (success)
                        addComment(
                            context = context,
                            mentionsString,
                            forceCommentUpload = true,
                            onAddCommentComplete = onAddCommentComplete
                        )
                }
            } else {
                val addCommentResult =
                    addCommentWithResult(mentionsString, forceCommentUpload)
                // Loading is handled as the success value here. It fires the completion callback
                // and notifies the host that the item changed.
                if (addCommentResult is FetchResult.Loading) {
                    onAddCommentComplete()
                    notifyItemChanged(commentItem.sectionId, commentItem.itemId)
                } else if (addCommentResult is FetchResult.Failure && addCommentResult.failureReason == FailureReason.UNVERIFIED_USER) {
                    showVerifyEmailPrompt(
                        context, commentItem.sectionId, commentItem.itemUrl,
                        "comment", sourceName
                    )
                } else if (addCommentResult !is FetchResult.Failure || addCommentResult.failureReason != FailureReason.TOXIC_COMMENT_WARNING) {
                    // The toxic warning has its own dialog; other failures get the generic message.
                    ThemeUtils.showToast(context, R.string.reply_to_error_generic)
                }
            }
        }
    }

    /**
     * With no target, or a target that is not FromCommentary, the comment goes to thread
     * commentItem.socialId with a null parent. Replying to a comment with id c1 in thread t1 posts
     * to thread t1 with parent c1.
     */
    private suspend fun addCommentWithResult(
        mentionState: MentionState,
        forceCommentUpload: Boolean
    ): FetchResult {
        setPosting(true)
        val commentFromAttribution =
            (_replyTarget.value as? CommentaryAttribution.FromCommentary)?.commentary
        // If replying to a reply, pass through the parent comment thread id
        val threadId = commentFromAttribution?.threadId ?: commentItem.socialId
        //add the comment id only for replies
        val parentId =
            commentFromAttribution?.id
        val result = repository.addComment(
            mentionState.text,
            mentionState.mentions,
            threadId,
            parentId,
            item = commentItem,
            forceCommentUpload = forceCommentUpload
        )
        val addedComment = result.first
        val fetchResult = result.second
        // The posting flag is cleared before the result is inspected, so it also clears on
        // failure, as long as the repository call returns.
        setPosting(false)
        // Any non-Loading result returns here before the tree update, so the reply target survives
        // for a retry.
        if (fetchResult != FetchResult.Loading) {
            //This is a failure case, we will show a toast/snackbar
            if (fetchResult is FetchResult.Failure) {
                when (fetchResult.failureReason) {
                    FailureReason.UNVERIFIED_USER, FailureReason.OTHER -> {
                        //not retryable so return this result to show toast/snackbar
                        return fetchResult
                    }

                    FailureReason.TOXIC_COMMENT_WARNING -> {
                        // send event for the bottom-sheet dialog
                        setShowToxicWarning(true)
                        sendToxicWarningEvent()
                        return fetchResult
                    }
                }
            }
            return fetchResult
        }

        // When the repository returns no comment object, the whole tree is reloaded. Otherwise the
        // new comment is inserted locally under its thread id.
        if (addedComment == null) {
            refreshCommentary()
        } else {
            //update the list with the new comment so we don't need another API call
            _commentsState.value = _commentsState.value.addComment(threadId, addedComment)
        }

        //need to recalculate the comment count so the caption is up to date
        recalculateCommentCount()
        // Clearing the reply target makes the next comment top-level unless one is set again.
        setReplyTarget(null)
        //emit the result
        _addCommentResult.value = fetchResult
        return fetchResult
    }

    fun syncCurrentUser() {
        viewModelScope.launch {
            if (!isCurrentUserEmailVerified()) {
                userRepository.refreshUser()
            }
        }
    }

    /**
     * The tree is emptied first. On the initial load, the spinner is shown 250 ms in and hidden
     * 250 ms after the result arrives, so the first load takes at least 500 ms.
     */
    private suspend fun refreshCommentary(initialLoad: Boolean = false) {
        _commentsState.value = emptyTree
        if (initialLoad) {
            // setting a short delay before the spinner, so it doesn't flicker if data is in-memory
            delay(250L)
            setInitialLoading(true) /*This is only for initial load*/
        }
        val result =
            if (!commentItem.isCommentThread)
                repository.loadComments(commentItem.socialId)
            else
                repository.loadReplies(commentItem.socialId, null, commentItem.socialId)
        val commentTreeList = result.first
        val loadState = result.second
        // The tree is replaced only by a non-empty list with no error. An error state goes to
        // errorState and the tree stays empty; an empty list with no error leaves errorState at
        // Empty.
        if (commentTreeList.isNotEmpty() && loadState == CommentLoadState.Empty) {
            _commentsState.value = CommentTree(commentTreeList)
        } else {
            _errorState.emit(loadState)
        }
        //now calculate the total comment count
        recalculateCommentCount()
        if (initialLoad) {
            delay(250L)
            setInitialLoading(false)
        }
    }

    fun loadMoreReplies(threadId: String) {
        viewModelScope.launch {
            // Nothing happens for an unknown thread id or a thread with no further page.
            val thread = _commentsState.value.threads.find { it.id == threadId }
                ?: return@launch
            if (!thread.hasPageKey())
                return@launch

            val result = repository.loadReplies(
                thread.id,
                thread.pageKey,
                commentItem.socialId
            )
            val commentTreeList = result.first
            val loadState = result.second
            // Only the result entry with the same thread id is used; it is appended to the
            // existing thread, and the count is summed again.
            val updatedThread = commentTreeList.find { it.id == thread.id }
            if (updatedThread != null && loadState == CommentLoadState.Empty) {
                _commentsState.value = _commentsState.value.appendResults(threadId, updatedThread)
                recalculateCommentCount()
            } else {
                _errorState.emit(loadState)
            }
        }
    }

    /**
     * Section links always open with this model's source name.
     */
    fun openSection(context: Context, validSectionLink: ValidSectionLink) =
        openSectionLink(context, validSectionLink, sourceName)
}
