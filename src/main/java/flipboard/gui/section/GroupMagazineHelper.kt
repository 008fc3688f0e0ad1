/*
 * Provides helpers for a shared magazine screen: leaving a magazine's contributors, showing a
 * one-time prompt, accepting contributor invites and attaching a magazine to a topic board. The
 * one-time prompt list is a JSON array of remote ids stored under "group_magazine_prompt_list".
 * loadPromptList reads it through defaultSharedPreferences() and savePromptList writes it through
 * FlipboardManager.instance.sharedPreferences. Invite acceptance runs from acceptInvite through
 * acceptContributorInvite, which ends in either onInviteAccepted followed by the caller's
 * callback, or an error alert. Board association fetches the user's boards, then reuses the board
 * whose root topic matches or creates one, then adds the magazine, and opens the magazine creation
 * screen when the stream ends.
 */
package flipboard.gui.section

import actions.MagazineActions
import alerts.AlertDialogFragment
import alerts.DialogListener
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import common.AccountStatus
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.PromptDialog
import flipboard.io.FollowHelper
import flipboard.json.JsonHelper
import flipboard.model.Invite
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionAddedEvent
import flipboard.service.SectionEvents
import flipboard.service.defaultSharedPreferences
import flipboard.service.updateSection
import flipboard.toolbox.usage.UsageEvent
import invites.InviteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.reactivex.rxjava3.core.Observable
import rxhelpers.subscribeOnIo
import rxhelpers.subscribeOnIoObserveOnMain
import rxsupport.EmptyObserver
import util.SharedPreferencesHelper
import util.Snackbars
import util.ToastHelper

/**
 * Asks the current user to confirm leaving a magazine's contributors. It returns without showing
 * anything when the magazine is not among the user's magazines, when it has no magazine target, or
 * when the user is not a listed contributor.
 */
fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val authorId = section.remoteId
    // the user's magazines are keyed by their "auth/"-prefixed id
    val magazineAuthorId = if (authorId.startsWith("auth/")) authorId else "auth/$authorId"
    val magazine = FlipboardManager.instance
        .user
        .findMagazine(magazineAuthorId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val currentUserId = FlipboardManager.instance.user.uid
    (section.contributors?.firstOrNull {
        it.userid == currentUserId
    })?.let {
        AlertDialogFragment()
            .apply {
                setTitleRes(R.string.action_sheet_remove_self_from_contributors)
                // The alert message format receives the section title as its argument.
                setMessage(
                    activity.getString(R.string.remove_self_from_contributors_alert_message_format).format(
                        section.title
                    )
                )
                setPositiveButtonRes(R.string.remove_button)
                setNegativeButtonRes(R.string.cancel_button)
                setListener(object : DialogListener {
                    override fun positivePressed(dialog: DialogFragment) {
                        section.removeContributor(
                            magazineTarget,
                            it,
                            object : Flap.ResultObserver<Map<String, Any?>> {
                                override fun notifySuccess(result: Map<String, Any?>) {
                                    // On success the user's magazine list is refreshed. If the
                                    // magazine is still visible the section is reloaded; otherwise
                                    // the activity is finished on the main thread, but only while
                                    // it is still running.
                                    FlipboardManager.instance.user.refreshMagazines()
                                    if (magazine.isMagazineVisible()) {
                                        updateSection(section, false, false)
                                    } else if (activity.isRunning()) {
                                        FlipboardManager.instance.runOnMainThread { activity.finish() }
                                    }
                                }

                                override fun notifyFailure(msg: String?) {
                                    // Launching in lifecycleScope puts the toast on the main
                                    // dispatcher even if the failure arrives on another thread,
                                    // and drops it once the activity is destroyed.
                                    activity.lifecycleScope.launch {
                                        ToastHelper.showError(activity, R.string.please_try_again_later)
                                    }
                                }
                            })
                    }
                })
            }.show(activity, "remove_self_from_contributors")
    }
}

/**
 * Shows the group-magazine snackbar at most once per magazine. When the section's remote id is in
 * the stored list, the snackbar appears with a View action, and the id is removed and saved at
 * once so later visits do not prompt again.
 */
fun promptForGroupMagazine(activity: FlipboardActivity, section: Section) {
    loadPromptList().let {
        it.forEach { id ->
            if (id == section.remoteId) {
                Snackbars.showWithAction(
                    activity.contentView,
                    activity,
                    R.string.group_magazine_prompt_message,
                    R.string.view,
                ) {
                    MagazineActions.openSection(activity, section)
                    MagazineActions.logSectionViewed(section)
                }
                // The return right after the removal matters: continuing the forEach over a list
                // that was just modified would make its iterator throw.
                it.remove(section.remoteId)
                savePromptList(it)
                return
            }
        }
    }
}

/**
 * Replaces the stored value with the whole list serialized as JSON; apply() writes asynchronously.
 */
private fun savePromptList(eligibleMagazines: MutableList<String>) {
    val json = JsonHelper.toJson(eligibleMagazines)
    FlipboardManager.instance.sharedPreferences.apply {
        edit().putString("group_magazine_prompt_list", json).apply()
    }
}

/**
 * A missing, null or blank stored value yields a new empty list; otherwise the stored JSON array
 * is parsed into a mutable list.
 */
private fun loadPromptList(): MutableList<String> {
    val json = SharedPreferencesHelper.getString(defaultSharedPreferences(), "group_magazine_prompt_list")
    return if (json.isNullOrBlank())
        mutableListOf()
    else JsonHelper.fromJson<MutableList<String>>(json, object : TypeToken<List<String>>() {})!!
}

/**
 * Removing an id that is not in the list leaves the list unchanged, but the value is still written
 * back.
 */
fun removeGroupMagazinePrompt(remoteId: String) {
    val promptList = loadPromptList()
    promptList.remove(remoteId)
    savePromptList(promptList)
}

/**
 * Looks the invite up by id, and an unknown id does nothing. Logged-out users first get a login
 * prompt, and the accept runs only after a successful login. After a successful accept,
 * onInviteAccepted runs before the caller's onSuccess.
 */
fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    val onAcceptContributorInvite = {
        onInviteAccepted(activity, inviteId, section)
        onSuccess.invoke()
    }
    InviteRepository.instance.getInvite(inviteId)?.let { invite ->
        if (AccountStatus.isLoggedOut()) {
            showLoggedOutInviteDialog(activity, invite) {
                acceptContributorInvite(activity, section, invite, onAcceptContributorInvite)
            }
        } else {
            acceptContributorInvite(activity, section, invite, onAcceptContributorInvite)
        }
    }
}

private fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, onAccept: () -> Unit) {
    // The usage event is submitted before the request, so it is recorded whatever the outcome.
    UsageEvent.Companion.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // Invites missing a magazine target or token are dropped silently, with no alert.
        invite.magazineTarget?.let { magazineTarget ->
            invite.inviteToken?.let { inviteToken ->
                withContext(Dispatchers.Main) {
                    // The accept call runs on the main dispatcher. A null result and an
                    // unsuccessful result both lead to the alert, which shows the server's error
                    // message when there is one.
                    val flapResult = InviteRepository.instance.accept(activity, magazineTarget, inviteToken)
                    if (flapResult != null && flapResult.isSuccessful) {
                        onAccept.invoke()
                    } else {
                        showAcceptInviteAlert(activity, flapResult?.errorMessage)
                    }
                }
            }
        }
    }
}

/**
 * Adds one magazine to a board, sending the board's toc version with the request. The stream emits
 * 1 on success and 0 on any error, so request errors never reach subscribers. Each outcome is
 * logged as an associate_board event whose success value is that number.
 */
private fun addMagazineToBoard(
    targetBoard: Section,
    sourceMagazine: Section,
    updatedTopic: String
): Observable<Int> {
    return FlipboardManager.instance.flapClient.api.updateBoardAddMagazines(
        targetBoard.boardId,
        listOf(sourceMagazine.remoteId),
        targetBoard.tocSection.version
    ).subscribeOnIoObserveOnMain().map<Int> {
        1
    }.onErrorReturn {
        0
    }.doOnNext { success ->
        UsageEvent.Companion.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
            .set(
                UsageEvent.CommonEventData.type, if (sourceMagazine.isPrivate) {
                    UsageEvent.EventDataType.private_mag
                } else {
                    UsageEvent.EventDataType.public_mag
                }
            )
            .set(UsageEvent.CommonEventData.magazine_id, sourceMagazine.remoteId)
            .set(UsageEvent.CommonEventData.target_id, updatedTopic)
            .set(UsageEvent.CommonEventData.section_id, targetBoard.remoteId)
            .set(UsageEvent.CommonEventData.success, success).submit()
    }
}

/**
 * Refreshes the user and syncs sections only when a refresh is needed. It then refreshes magazines
 * and removes the stored invite so it is not offered again. Finally it reloads the section and
 * shows the success dialog.
 */
private fun onInviteAccepted(activity: FlipboardActivity, inviteId: String, section: Section) {
    val services = FlipboardManager.instance
    if (services.needsUserRefresh()) {
        services.refreshUser()
        services.user.syncSections()
    }
    services.user.refreshMagazines()
    InviteRepository.instance.removeInvite(inviteId)
    updateSection(section, true, false)
    val dialog = AlertDialogFragment()
    dialog.apply {
        setTitleRes(R.string.accept_invite_success_title)
        setMessageRes(R.string.accept_invite_success_subtitle)
        setPositiveButtonRes(R.string.accept_invite_success_positive_button)
    }.show(activity.supportFragmentManager, "invite_accepted_cta")
}

/**
 * Asks a logged-out user to log in; [onUserLoginSuccess] runs once the login succeeds.
 */
private fun showLoggedOutInviteDialog(activity: FlipboardActivity, invite: Invite, onUserLoginSuccess: () -> Unit) {
    val dialog = PromptDialog.create(
        activity,
        activity.getString(R.string.accept_invite_logged_out_title),
        activity.getString(
            R.string.accept_invite_logged_out_description,
            invite.title ?: "",
        ),
        isFullscreenOnPhone = false,
    )
    // A cancelled or failed login never calls onUserLoginSuccess, so the invite stays unaccepted.
    dialog.setPositiveButton(R.string.continue_button) {
        AccountLoginActivity.startLogin(
            activity,
            "invite",
            skipProfileSetup = false,
            isLogoutMigration = true,
            requestCode = 10026,
            onLoginCompleted = {
                if (it.isSuccess) {
                    onUserLoginSuccess.invoke()
                }
            })
    }
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.show()
}

/**
 * Shows the invite's own failure message in an alert that has a single OK button.
 */
fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    AlertDialogFragment().apply {
        setTitleRes(R.string.accept_invite_alert_title)
        setMessage(invalidInvite.inviteFailureMessage)
        setPositiveButtonRes(R.string.ok_button)
    }.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

private fun showAcceptInviteAlert(activity: FlipboardActivity, message: String?) {
    // runOnUiThread runs the block immediately when already on the UI thread and posts it
    // otherwise. A null or empty message falls back to the generic string resource.
    activity.runOnUiThread {
        AlertDialogFragment().apply {
            setTitleRes(R.string.accept_invite_alert_title)
            if (message.isNullOrEmpty()) {
                setMessageRes(R.string.accept_invite_alert_message)
            } else {
                setMessage(message)
            }
            setPositiveButtonRes(R.string.ok_button)
        }.show(activity.supportFragmentManager, "accept_invite")
    }
}

/**
 * Attaches the magazine to the board for rootTopicId. An existing board with that root topic is
 * reused. Otherwise a board is created, announced on the event bus, logged and followed, and then
 * the magazine is added to it.
 */
fun createMagazineForTopic(
    activity: FlipboardActivity,
    magazineSection: Section,
    rootTopicId: String,
    flipboardUrl: String?
) {
    FlipboardManager.instance.flapClient.fetchBoards().subscribeOnIoObserveOnMain().flatMap { boardsResponse ->
        val creatorBoard = boardsResponse.results.firstOrNull {
            val board = it.rootTopic
            board != null && board.remoteid == rootTopicId
        }
        if (creatorBoard != null) {
            val targetBoard = Section(creatorBoard)
            addMagazineToBoard(targetBoard, magazineSection, rootTopicId)
        } else {
            val service = FlipboardManager.instance
            val api = service.flapClient.api
            api.createBoard(flipboardUrl, rootTopicId, listOf(rootTopicId))
                .map<Section> {
                    // Only the first result becomes the new board. An empty results list makes
                    // first() throw inside map, which turns into an error on the stream.
                    Section(it.results.first())
                }
                .subscribeOnIo()
                .flatMap { boardSection ->
                    SectionEvents.eventBus.post(
                        SectionAddedEvent(FlipboardManager.instance.user, boardSection.remoteId)
                    )
                    MagazineActions.logBoardCreation("topical_board", 1, "home_carousel", boardSection.tocSection)
                    // Following the new board is fire-and-forget; its result neither delays nor
                    // affects adding the magazine.
                    FollowHelper.follow(boardSection, "board_creation").subscribe(EmptyObserver())
                    addMagazineToBoard(boardSection, magazineSection, rootTopicId)
                }
                .doOnError {
                    // Board creation is logged with 1 on the success path and 0 here. Errors from
                    // createBoard or the mapping happen before addMagazineToBoard, so they are not
                    // turned into 0.
                    MagazineActions.logBoardCreation("topical_board", 0, "home_carousel")
                }
        }
    }.doFinally {
        // doFinally runs on completion, on error and on disposal, so the creation screen opens
        // even when associating the board failed.
        MagazineActions.openMagazineCreation(activity, magazineSection, rootTopicId, "magazine_create")
    }.subscribe(EmptyObserver())
}
