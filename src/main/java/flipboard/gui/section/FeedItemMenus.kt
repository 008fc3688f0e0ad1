/*
 * Builds and drives the overflow action sheet for a feed item. showOverflowMenu adds the action
 * rows and, on a board section, starts a fetch whose BoardsVersionHandler records the board id and
 * version and calls showTopicOptions. That method fetches boards again and hands the result to
 * BoardsSubsectionHandler, which adds a removal toggle for each item topic already on the board
 * and add-rows for the rest. The handlers and the dismiss callback share state only through Ref
 * holders and a set of marked links, and pending removals are sent only when the sheet is
 * dismissed. Feedback actions post User.FeedbackEvents, which MuteEventHandler turns into a
 * snackbar or an undo banner.
 */
package flipboard.gui.section

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackBanner
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.service.User
import feedback.Toasts
import flipboard.service.FlipboardManager
import flipboard.util.FLLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import text.TextFormat
import util.ActionSheet
import util.Snackbars
import util.TextStyles

/** Fills the sheet with the subsection options once the user's boards are loaded. */
internal class BoardsSubsectionHandler<T : Any>(
    private val sheet: ActionSheet,
    private val versionRef: Ref.IntRef,
    private val boardIdRef: Ref.ObjectRef<String?>,
    private val feedSectionLinks: List<FeedSectionLink>,
    private val link: FeedSectionLink,
    private val activity: FlipboardActivity,
    private val sections: Set<Section>,
    private val selectedSubsections: MutableSet<FeedSectionLink>
) : Consumer<T> {
    /**
     * Adds or drops [feedSectionLink] in the shared set that the dismiss callback of
     * showTopicOptions reads. Adding a link already present or removing one that is absent leaves
     * the set unchanged, so repeated toggles cannot build up duplicates.
     */
    private fun toggleSubsection(
        selectedSubsections: MutableSet<FeedSectionLink>,
        feedSectionLink: FeedSectionLink,
        selected: Boolean
    ) {
        if (selected) {
            selectedSubsections.add(feedSectionLink)
        } else {
            selectedSubsections.remove(feedSectionLink)
        }
    }

    /**
     * The cast is unchecked, so a value that is not a BoardsResponse fails here with
     * ClassCastException.
     */
    override fun accept(t: T) {
        handleBoards(t as BoardsResponse)
    }

    private fun handleBoards(boardsResponse: BoardsResponse) {
        // Clears the spinner that showTopicOptions turned on before fetching, whether or not a
        // matching board is found.
        sheet.setLoading(false)
        val boards = ArrayList<TocSection>()
        for (tocSection in boardsResponse.results) {
            // Keeps only entries with a non-empty board id and a non-empty remoteid. For example,
            // an entry with a null boardId is dropped even when its remoteid matches the board.
            if (!(tocSection.boardId == null || tocSection.boardId!!.isEmpty()) && tocSection.remoteid.isNotEmpty()) {
                boards.add(tocSection)
            }
        }
        // The board is picked by comparing remoteid with the link that showTopicOptions builds
        // from the section's remoteId. If none matches, no rows are added and boardIdRef stays
        // null, so nothing is removed on dismiss.
        val matchingBoard: TocSection? =
            boards.firstOrNull { tocSection -> tocSection.remoteid == link.remoteid }
        if (matchingBoard != null) {
            // The version and board id written here are what the dismiss callback of
            // showTopicOptions sends with its removal request.
            versionRef.element = matchingBoard.version
            boardIdRef.element = matchingBoard.boardId
            for (feedSectionLink in feedSectionLinks) {
                // Each item topic is looked up among the board's subsections by remoteid. Topics
                // that are found get a remove/undo toggle, and the rest get add-to-board rows.
                val subsection = matchingBoard.subsections!!.firstOrNull { topicInfo ->
                    topicInfo.remoteid == feedSectionLink.remoteid
                }
                if (subsection != null) {
                    // The returned row is added to the sheet, and its toggle keeps
                    // selectedSubsections in step with what the user marked.
                    sheet.addItem(
                        FeedItemMenus.addTopicOptions(
                            activity,
                            sheet,
                            TextStyles.styled(feedSectionLink.title!!),
                            R.string.remove_button,
                            R.string.undo_button,
                            onCheckedChange = { isChecked: Boolean ->
                                toggleSubsection(
                                    selectedSubsections,
                                    feedSectionLink,
                                    isChecked
                                )
                            })
                    )
                } else {
                    // This call adds its own rows to the sheet, one per board in sections that has
                    // a board id.
                    FeedItemMenus.addTopicSubsectionOption(
                        activity,
                        sheet,
                        sections,
                        feedSectionLink
                    )
                }
            }
        }
    }
}

/** Reads the board version of the section and then shows the topic options. */
internal class BoardsVersionHandler<T : Any>(
    private val sheet: ActionSheet,
    private val boardIdRef: Ref.ObjectRef<String?>,
    private val section: Section,
    private val versionRef: Ref.IntRef,
    private val feedSectionLinks: List<FeedSectionLink>,
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val selectedSubsections: Set<FeedSectionLink>,
    private val selectedLinks: Set<FeedSectionLink>,
    private val sections: Set<Section>,
    private val subsectionsChangedRef: Ref.BooleanRef,
    private val linksChangedRef: Ref.BooleanRef
) : Consumer<T> {
    /**
     * As in BoardsSubsectionHandler, the value is cast unchecked to BoardsResponse.
     */
    override fun accept(t: T) {
        handleBoardsResponse(t as BoardsResponse)
    }

    private fun handleBoardsResponse(boardsResponse: BoardsResponse) {
        sheet.setLoading(false)
        // Only the first result is read, and with no results the version falls back to 0.
        val firstBoard = boardsResponse.results.firstOrNull()
        // The board id comes from the section itself, not from the response.
        boardIdRef.element = section.boardId()
        versionRef.element = firstBoard?.version ?: 0
        FeedItemMenus.showTopicOptions(
            feedSectionLinks,
            activity,
            sheet,
            item,
            selectedSubsections,
            selectedLinks,
            sections,
            subsectionsChangedRef,
            linksChangedRef,
            versionRef.element != -1 && boardIdRef.element != null
        )
    }
}

/** Flips the pinned state of the item once the server accepted the change. */
class PinToggleCallback internal constructor(
    private val item: FeedItem,
    private val section: Section,
    private val activity: FlipboardActivity
) : User.RequestCallback {
    /**
     * The flag is toggled only after the server accepted a request that was sent with the negated
     * pinned state, so the flipped flag matches the state that was requested.
     */
    override fun onSuccess() {
        item.pinned = !item.pinned
        if (item.pinned) {
            // Pinning records the item id on the section, while unpinning is called without an id.
            section.pinItem(item.id)
        } else {
            section.unpinItem()
        }
        Toasts.show(
            activity,
            if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success
        )
    }

    /**
     * The pinned flag is left as it was, so the next time the menu opens its label follows the
     * last state the server accepted.
     */
    override fun onFailure() {
        Toasts.show(activity, R.string.something_wrong_error_message)
    }
}

/** Shows the feedback for an item the user reported, flagged or muted. */
internal class MuteEventHandler internal constructor(
    private val view: View,
    private val activity: FlipboardActivity,
    private val user: User
) : Consumer<User.FeedbackEvent> {

    /**
     * Runs for each event posted to user.feedbackEvents while the subscription made in
     * showOverflowMenu is live.
     */
    override fun accept(t: User.FeedbackEvent) {
        handleMuteEvent(t)
    }

    private fun handleMuteEvent(event: User.FeedbackEvent) {
        // Types not listed here, including the UNMUTED_SOURCE that the banner's undo posts, fall
        // to the empty branch.
        when (event.type()) {
            User.FeedbackType.DISINTEREST,
            User.FeedbackType.OFF_TOPIC,
            User.FeedbackType.REPORT_PAYWALL -> Snackbars.show(view, activity, R.string.thank_you_feedback, null)
            User.FeedbackType.FLAGGED_ITEM -> Snackbars.show(
                view,
                activity,
                R.string.hidden_item_text_marked_inappropriate,
                null
            )
            User.FeedbackType.MUTED_ITEM -> {
                val banner =
                    FeedbackBanner.create(
                        activity,
                        TextFormat.format(activity.getString(R.string.source_muted_title_format),
                            event.item.sourceDomain),
                        TextFormat.format(activity.getString(R.string.source_muted_subtitle_format),
                            event.item.sourceDomain)
                    )
                banner.addDismissAction(R.string.hint_flip_directions_dismiss)
                // Undo unmutes through user.unmuteSources with the single domain, then posts
                // UNMUTED_SOURCE, which this handler ignores.
                banner.addAction(R.string.undo_button) {
                    user.unmuteSources(
                        listOf(
                            (event.item.sourceDomain)
                        )
                    )
                    user.feedbackEvents.post(User.FeedbackEvent(User.FeedbackType.UNMUTED_SOURCE, event.item))
                }
                banner.show()
            }
            else -> {}
        }
    }
}

/**
 * The overflow menu of an item: like, flip, share, pin, the item's topics on a board, "less like this", mute the
 * source and report; and the handlers above that fill it and answer what the user did.
 */
object FeedItemMenus {
    /**
     * The nav-from value that every action of this menu reports through SectionNavArgs.
     */
    private const val NAV_FROM = "overflow_menu"

    /**
     * Rows appear in the order they are added: like, flip, share, pin, less like this, mute and
     * report, then any topic rows once the board fetch returns. Each optional row has its own
     * guard; for example, an item without a sourceDomain gets no mute row.
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        showLike: Boolean,
        showFlip: Boolean,
        showShare: Boolean,
        isScrolling: Boolean,
        isNavFromItemPromoted: Boolean
    ) {
        val sheet = ActionSheet(activity)
        val user = FlipboardManager.instance.user
        val navArgs = SectionNavArgs(activity, section, NAV_FROM, isNavFromItemPromoted, isScrolling)
        // The label reflects the liked state when the menu opens; tapping the row does not relabel
        // it.
        if (showLike && item.isLikeable) {
            sheet.addAction(activity.getString(if (item.isLiked) R.string.unlike_button else R.string.like_button)) {
                ActionHandlers.likeItem(navArgs, ItemViewHolder.FeedItemViewHolder(item, itemView = anchor))
            }
        }
        if (showFlip) {
            sheet.addAction(activity.getString(R.string.action_sheet_flip_item_into_magazine)) {
                ActionHandlers.performFlip(navArgs, FlipTarget.FlipItemTarget(item))
            }
        }
        if (showShare) {
            sheet.addAction(activity.getString(R.string.share_button)) {
                ActionHandlers.performShare(navArgs, ShareSheetTarget.FeedItemTarget(item))
            }
        }
        // Pinning needs flip rights in the section and a non-null item id, which is then passed to
        // pinItem.
        if (section.canCreateFlip(user) && item.id != null) {
            sheet.addAction(activity.getString(if (item.pinned) R.string.unpin_item_button else R.string.pin_item_button)) {
                val callback = PinToggleCallback(item, section, activity)
                // The request asks for the opposite of the current flag, and PinToggleCallback
                // flips the flag only on success.
                FlipboardManager.instance.flapClient.api.pinItem(section.remoteId, item.id, !item.pinned)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ callback.onSuccess() }, { callback.onFailure() })
            }
        }
        sheet.addAction(activity.getString(R.string.less_like_this_button)) {
            sendFeedback(user, item, section, User.FeedbackType.DISINTEREST)
        }
        // The mute action posts MUTED_ITEM itself after setSourceMuted, and MuteEventHandler then
        // shows the banner with undo.
        item.sourceDomain?.let { domain ->
            sheet.addAction(TextFormat.format(activity.getString(R.string.mute_source_format), domain)) {
                setSourceMuted(user, item, true)
                user.feedbackEvents.post(User.FeedbackEvent(User.FeedbackType.MUTED_ITEM, item))
            }
        }
        sheet.addAction(activity.getString(R.string.report_inappropriate_button)) {
            sendFeedback(user, item, section, User.FeedbackType.FLAGGED_ITEM)
        }

        // On a board, the item's topics can be taken off or added to the board.
        val topicLinks = item.sectionLinks.orEmpty().filter { it.feedType == "topic" && it.remoteid != null && it.title != null }
        val boardId = section.boardId()
        // Topic rows are offered only when the section has a board id and the item has at least
        // one topic link with both a remoteid and a title.
        if (boardId != null && topicLinks.isNotEmpty()) {
            // The spinner is cleared by BoardsVersionHandler on success or by the error lambda
            // below on failure.
            sheet.setLoading(true)
            // The handler gets fresh Ref holders, empty selection sets and setOf(section), so
            // showTopicOptions treats this section as the board. Because selectedLinks is empty,
            // linksChangedRef ends up true whenever there is any topic link.
            val boardsRequest = FlipboardManager.instance.flapClient.api.fetchBoards(boardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    BoardsVersionHandler(
                        sheet, Ref.ObjectRef<String?>(), section, Ref.IntRef().apply { element = -1 }, topicLinks, activity, item,
                        mutableSetOf(), mutableSetOf(), setOf(section), Ref.BooleanRef(), Ref.BooleanRef()
                    )
                ) { sheet.setLoading(false) }
            // Disposing on dismiss keeps a late response from filling a sheet that is already
            // closed.
            sheet.addOnDismiss { boardsRequest.dispose() }
        }

        // The feedback the menu's actions post is answered (a snackbar, a banner with undo) while the menu shows.
        val feedback: Disposable = user.feedbackEvents.events().subscribe(MuteEventHandler(anchor, activity, user))
        // Disposing ends the subscription, so later events no longer reach a MuteEventHandler
        // holding this anchor view.
        sheet.addOnDismiss { feedback.dispose() }
        sheet.show()
    }

    /**
     * A row of the sheet for a topic of the board: [title] with a button that marks it for removal ([removeRes])
     * and, once marked, takes that back ([undoRes]). [onCheckedChange] is told whether it is marked.
     */
    @JvmStatic
    fun addTopicOptions(
        activity: FlipboardActivity,
        sheet: ActionSheet,
        title: CharSequence,
        removeRes: Int,
        undoRes: Int,
        onCheckedChange: (Boolean) -> Unit
    ): View {
        // The title gets width 0 and weight 1, so it takes the space left over after the button.
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(sheet.row(title), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val button = Button(activity).apply { setText(removeRes) }
        // marked lives in the click closure, one per row, and starts unmarked. Two taps set it
        // true and then false, relabel the button from remove to undo and back, and call
        // onCheckedChange(true) and then onCheckedChange(false).
        var marked = false
        button.setOnClickListener {
            marked = !marked
            button.setText(if (marked) undoRes else removeRes)
            onCheckedChange(marked)
        }
        row.addView(button)
        return row
    }

    /** Rows that add the topic [link] to each board of [sections]. */
    @JvmStatic
    fun addTopicSubsectionOption(activity: FlipboardActivity, sheet: ActionSheet, sections: Set<Section>, link: FeedSectionLink) {
        // One add row is made per board in sections. Boards without a board id are skipped, and a
        // link without a remoteid adds no rows at all. For example, two boards with ids and one
        // without give two rows.
        for (board in sections) {
            val boardId = board.boardId() ?: continue
            val remoteid = link.remoteid ?: continue
            sheet.addAction(TextFormat.format(activity.getString(R.string.add_topic_to_board_format), link.title, board.title)) {
                // The version is read from the board's tocSection when the row is tapped. On
                // success, the first result's version is written back with setBoardVersion, so a
                // later tap sends the updated version.
                FlipboardManager.instance.flapClient.api.updateBoardSubsections(boardId, listOf(remoteid), emptyList(), board.tocSection.version)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        response.results.firstOrNull()?.let { board.setBoardVersion(it.version) }
                        Toasts.show(activity, TextFormat.format(activity.getString(R.string.topic_added_to_board_format), link.title))
                    }, { Toasts.show(activity, R.string.something_wrong_error_message) })
            }
        }
    }

    /**
     * Shows the item's topic [links]: on a board ([hasBoard]) the board's topics are loaded, and the item's topics
     * that are on it can be marked for removal, the others added; the marked ones are taken off when the sheet
     * closes. Without a board, each topic can be added to the boards of [sections].
     */
    @JvmStatic
    fun showTopicOptions(
        links: List<FeedSectionLink>,
        activity: FlipboardActivity,
        sheet: ActionSheet,
        item: FeedItem,
        selectedSubsections: Set<FeedSectionLink>,
        selectedLinks: Set<FeedSectionLink>,
        sections: Set<Section>,
        subsectionsChangedRef: Ref.BooleanRef,
        linksChangedRef: Ref.BooleanRef,
        hasBoard: Boolean
    ) {
        // Only the first section is treated as the board. With an empty set the method falls back
        // to add-rows, which then add nothing.
        val board = sections.firstOrNull()
        if (!hasBoard || board == null) {
            links.forEach { addTopicSubsectionOption(activity, sheet, sections, it) }
            return
        }
        // When the caller's set is mutable it is used as is, so marks land in the caller's set;
        // otherwise a copy is marked.
        val marked = selectedSubsections as? MutableSet<FeedSectionLink> ?: selectedSubsections.toMutableSet()
        val versionRef = Ref.IntRef()
        val boardIdRef = Ref.ObjectRef<String?>()
        // This link carries the board's remoteId so that BoardsSubsectionHandler can find this
        // board among the fetched results.
        val boardLink = FeedSectionLink().apply { remoteid = board.remoteId; title = board.title; feedType = "board" }
        sheet.setLoading(true)
        // Unlike the fetch in showOverflowMenu, this one takes no board id, and the handler
        // filters the results itself.
        val boardsRequest = FlipboardManager.instance.flapClient.api.fetchBoards()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BoardsSubsectionHandler(sheet, versionRef, boardIdRef, links, boardLink, activity, sections, marked)) {
                sheet.setLoading(false)
            }
        // Every side effect waits for dismissal: the fetch is cancelled, both flags are set, and
        // one request covers all marked topics.
        sheet.addOnDismiss {
            boardsRequest.dispose()
            // For example, marking two topics and then undoing one leaves one link in marked, so
            // the flag is true and one remoteid is sent for removal.
            subsectionsChangedRef.element = marked.isNotEmpty()
            linksChangedRef.element = links.any { it !in selectedLinks }
            val boardId = boardIdRef.element
            // No request goes out when nothing is marked or when the board was not found among the
            // fetched results.
            if (subsectionsChangedRef.element && boardId != null) {
                // The removal carries no additions and uses the version that
                // BoardsSubsectionHandler recorded. The first result's version is then stored on
                // the board before the toast.
                FlipboardManager.instance.flapClient.api
                    .updateBoardSubsections(boardId, emptyList(), marked.mapNotNull { it.remoteid }, versionRef.element)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        response.results.firstOrNull()?.let { board.setBoardVersion(it.version) }
                        Toasts.show(activity, R.string.board_topics_removed_message)
                    }, { Toasts.show(activity, R.string.something_wrong_error_message) })
            }
        }
    }

    /** Mutes (or unmutes) the item's source for the user, here and on the server. */
    @JvmStatic
    fun setSourceMuted(user: User, item: FeedItem, muted: Boolean) {
        // The local state changes first, so the mute takes effect at once. A failed request sets
        // it back to !muted, and success needs no further work.
        user.setSourceMuted(item, muted)
        FlipboardManager.instance.flapClient.api.muteSource(item.sourceDomain, muted)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { user.setSourceMuted(item, !muted) })
    }

    /** Tells the server what the user thinks of the item, hides it where that calls for it, and posts the feedback. */
    private fun sendFeedback(user: User, item: FeedItem, section: Section, type: User.FeedbackType) {
        // The request's outcome does not gate the rest: a failure is only logged, and the hiding
        // and event posting below happen right away.
        FlipboardManager.instance.flapClient.api.feedback(item.id, section.remoteId, type.name)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { e -> Log.w(FLLog.tag, "feedback not sent", e) })
        // Only flagging and disinterest hide the item, each with its own message resource.
        when (type) {
            User.FeedbackType.FLAGGED_ITEM -> user.hideItem(item, R.string.hidden_item_text_marked_inappropriate)
            User.FeedbackType.DISINTEREST -> user.hideItem(item, R.string.thank_you_feedback)
            else -> {}
        }
        // MuteEventHandler turns this event into the thank-you or flagged snackbar.
        user.feedbackEvents.post(User.FeedbackEvent(type, item))
    }
}
