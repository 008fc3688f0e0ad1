package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackBanner
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.service.User
import kotlin.jvm.internal.L_2
import kotlin.jvm.internal.N_2
import kotlin.jvm.internal.P_2
import messages.Toasts
import text.StringFormats
import util.ActionSheet
import util.Snackbars
import util.TextStyles

/** Fills the sheet with the subsection options once the user's boards are loaded. */
internal class BoardsSubsectionHandler<T>(
    private val activityDialog: ActionSheet,
    private val versionRef: N_2,
    private val boardIdRef: P_2<String?>,
    private val feedSectionLinks: List<FeedSectionLink>,
    private val link: FeedSectionLink,
    private val activity: FlipboardActivity,
    private val sections: Set<Section>,
    private val selectedSubsections: MutableSet<FeedSectionLink>
) : sb.e_2<T> {
    /**
     * Set semantics make repeated checks or unchecks of the same link harmless, so the set always
     * holds exactly the currently checked links.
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

    override fun accept(t: T) {
        // Any T other than BoardsResponse fails this cast with a ClassCastException.
        handleBoards(t as BoardsResponse)
    }

    private fun handleBoards(boardsResponse: BoardsResponse) {
        // The spinner is cleared first so it stops even when no board matches and nothing is
        // added.
        activityDialog.setLoading(false)
        val list = ArrayList<TocSection>()
        for (tocSection in boardsResponse.results) {
            // Only boards with both a non-empty board id and a non-empty remote id can be matched
            // against the link.
            if (!(tocSection.boardId == null || tocSection.boardId!!.isEmpty()) && tocSection.remoteid.isNotEmpty()) {
                list.add(tocSection)
            }
        }
        // If no board matches the link, the sheet gets no items and both refs keep their earlier
        // values.
        val first: TocSection? =
            list.firstOrNull { tocSection -> tocSection.remoteid == link.remoteid }
        if (first != null) {
            // Later steps read the version and board id from these shared refs, not from the
            // response.
            versionRef.a = first.version
            boardIdRef.a = first.boardId
            for (feedSectionLink in feedSectionLinks) {
                // Throws if the matched board has null subsections.
                val subsection = first.subsections!!.firstOrNull { topicInfo ->
                    topicInfo.remoteid == feedSectionLink.remoteid
                }
                // Links already in the board get a remove/undo toggle that edits
                // selectedSubsections. All other links get the add option.
                if (subsection != null) {
                    activityDialog.addItem(
                        FeedItemMenus.addTopicOptions(
                            activity,
                            activityDialog,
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
                    FeedItemMenus.addTopicSubsectionOption(
                        activity,
                        activityDialog,
                        sections,
                        feedSectionLink
                    )
                }
            }
        }
    }
}

/** Reads the board version of the section and then shows the topic options. */
internal class BoardsVersionHandler<T>(
    private val activityDialog: ActionSheet,
    private val boardIdRef: P_2<String?>,
    private val section: Section,
    private val versionRef: N_2,
    private val feedSectionLinks: List<FeedSectionLink>,
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val selectedSubsections: Set<FeedSectionLink>,
    private val selectedLinks: Set<FeedSectionLink>,
    private val sections: Set<Section>,
    private val subsectionsChangedRef: L_2,
    private val linksChangedRef: L_2
) : sb.e_2<T> {
    override fun accept(t: T) {
        // Any T other than BoardsResponse fails this cast with a ClassCastException.
        handleBoardsResponse(t as BoardsResponse)
    }

    private fun handleBoardsResponse(boardsResponse: BoardsResponse) {
        activityDialog.setLoading(false)
        // Only the first result is read. With no results the version becomes 0.
        val firstOrNull = boardsResponse.results.firstOrNull()
        // The board id comes from the section, not from the response.
        boardIdRef.a = section.boardId()
        versionRef.a = firstOrNull?.version ?: 0
        // The last argument is true only if the version is not -1 and a board id exists. With an
        // empty response the version is 0, so the board id alone decides.
        FeedItemMenus.showTopicOptions(
            feedSectionLinks,
            activity,
            activityDialog,
            item,
            selectedSubsections,
            selectedLinks,
            sections,
            subsectionsChangedRef,
            linksChangedRef,
            versionRef.a != -1 && boardIdRef.a != null
        )
    }
}

/** Flips the pinned state of the item once the server accepted the change. */
class PinToggleCallback internal constructor(
    private val item: FeedItem,
    private val section: Section,
    private val activity: FlipboardActivity
) : User.RequestCallback {
    override fun onSuccess() {
        // The pinned state flips only after the server succeeds. onFailure leaves it as it was.
        // The toast reads the already-flipped value.
        item.pinned = !item.pinned
        if (item.pinned) {
            section.pinItem(item.id)
        } else {
            section.unpinItem()
        }
        Toasts.show(
            activity,
            if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success
        )
    }

    override fun onFailure() {
        Toasts.show(activity, R.string.something_wrong_error_message)
    }
}

/** Shows the feedback for an item the user reported, flagged or muted. */
internal class MuteEventHandler internal constructor(
    private val view: View,
    private val activity: FlipboardActivity,
    private val user: User
) : sb.e_2<User.FeedbackEvent> {

    override fun accept(t: User.FeedbackEvent) {
        handleMuteEvent(t)
    }

    private fun handleMuteEvent(event: User.FeedbackEvent) {
        // Types not listed here, including the UNMUTED_SOURCE event posted by the undo below, show
        // nothing. So undoing does not trigger a second banner.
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
                        StringFormats.format(activity.getString(R.string.source_muted_title_format),
                            event.item.sourceDomain),
                        StringFormats.format(activity.getString(R.string.source_muted_subtitle_format),
                            event.item.sourceDomain)
                    )
                banner.addDismissAction(R.string.hint_flip_directions_dismiss)
                banner.addAction(R.string.undo_button) {
                    // Undo unmutes only this item's source domain, then posts UNMUTED_SOURCE so
                    // other listeners can react.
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
