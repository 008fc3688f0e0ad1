/*
 * Holds a magazine info screen's state as flows for the UI to collect, all filled by one path:
 * every call answering with a MagazineInfoResponse goes through load, and only the newest answer
 * reaches show, which sets every field from it at once. setSection must come first; it records the
 * section and loads the info. refresh, leave, removeContributor and the notifications switch each
 * send a call whose answer repaints the screen, while follow and unfollow go through FollowHelper
 * and reload afterwards whether they worked or not. All subscriptions share one
 * CompositeDisposable, disposed when the ViewModel is cleared.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity
import flipboard.activities.MagazineEditorActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.io.FollowHelper
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.MagazineInfoResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import magazines.MagazineHelper
import rxhelpers.subscribeOnIoObserveOnMain

/**
 * The state of a magazine's info screen, loaded from the server: its title and description, owner and
 * contributors, counts, and what the user may do (follow, unfollow, edit as its owner, leave as a contributor,
 * invite others, notifications). The actions go to the server and the state is loaded again after each.
 */
class MagazineInfoViewModel : ViewModel() {
    /** What the screen's action button offers the user. */
    enum class ActionState { None, Follow, Unfollow, Owner, Contributor }

    /** Whether the user may invite contributors. */
    enum class InviteState { None, CanInvite }

    private val _title = MutableStateFlow("")
    private val _subtitle = MutableStateFlow("")
    private val _description = MutableStateFlow("")
    private val _contributors = MutableStateFlow<List<Commentary>>(emptyList())
    private val _actionState = MutableStateFlow(ActionState.None)
    private val _inviteState = MutableStateFlow(InviteState.None)
    private val _owner = MutableStateFlow<Commentary?>(null)
    /**
     * False until the first answer arrives or any call fails, so the screen stops waiting even
     * with no data.
     */
    private val _loaded = MutableStateFlow(false)
    private val _commentary = MutableStateFlow<CommentaryResult?>(null)

    val title: StateFlow<String> = _title
    val subtitle: StateFlow<String> = _subtitle
    val description: StateFlow<String> = _description
    val contributors: StateFlow<List<Commentary>> = _contributors
    val actionState: StateFlow<ActionState> = _actionState
    val inviteState: StateFlow<InviteState> = _inviteState
    val owner: StateFlow<Commentary?> = _owner
    val loaded: StateFlow<Boolean> = _loaded
    /** The magazine's counts (followers...). */
    val commentary: StateFlow<CommentaryResult?> = _commentary

    /** The user's notifications about the magazine; setting it tells the server. */
    val notificationsChecked: MutableState<Boolean> = NotificationsState()

    /** The contributor the owner is about to remove. */
    val selectedContributor: MutableState<Commentary?> = mutableStateOf(null)
    /**
     * Whether the confirm dialogs for removing a contributor and for leaving are open;
     * removeContributor and leave close them.
     */
    var showRemove by mutableStateOf(false)
    var showLeave by mutableStateOf(false)

    val linkHandler = LinkHandler()

    /**
     * Null until setSection; calls that need its remote id do nothing before then.
     */
    private var section: Section? = null
    /**
     * Taken from the latest answer; while null the shared text is the title alone.
     */
    private var shareUrl: String? = null
    private val disposables = CompositeDisposable()
    /** Counts the info calls: only the newest one's answer shows, so an older answer never shows over a newer one. */
    private var loads = 0

    /** Opens the section a link points to. */
    class LinkHandler {
        fun open(context: Context, link: ValidSectionLink, navFrom: String) {
            SectionLauncher.fromSectionLink(link).startSection(context, navFrom)
        }
    }

    private inner class NotificationsState : MutableState<Boolean> {
        private val state = mutableStateOf(false)

        override var value: Boolean
            get() = state.value
            set(enabled) {
                // Setting the current value again sends nothing.
                if (state.value == enabled) return
                // Changed before the call, so the switch moves at once; the answer then sets the
                // server's value through show.
                state.value = enabled
                // Without a section the switch still moves but nothing is sent.
                val remoteId = section?.getRemoteId() ?: return
                load(api().setMagazineNotifications(remoteId, enabled))
            }

        override fun component1(): Boolean = value
        /**
         * The destructured setter goes through the same value setter, so it reaches the server
         * too.
         */
        override fun component2(): (Boolean) -> Unit = { value = it }

        fun show(enabled: Boolean) {
            // Bypasses the setter, so showing the server's value never sends a request back.
            state.value = enabled
        }
    }

    fun setSection(section: Section) {
        this.section = section
        // The section's own title shows until the server answers, unless a title is already shown.
        if (_title.value.isEmpty()) _title.value = section.getTitle().orEmpty()
        refresh()
    }

    /** Loads the magazine's info again. */
    fun refresh() {
        val remoteId = section?.getRemoteId() ?: return
        load(api().magazineInfo(remoteId))
    }

    fun follow(section: Section) {
        // Both outcomes reload, so the action button shows the server's state either way.
        disposables.add(FollowHelper.follow(section, NAV_FROM).subscribeOnIoObserveOnMain().subscribe({ refresh() }, { refresh() }))
    }

    fun unfollow(section: Section) {
        disposables.add(FollowHelper.unfollow(section, NAV_FROM).subscribeOnIoObserveOnMain().subscribe({ refresh() }, { refresh() }))
    }

    /** Opens the editor of the magazine's title and description; [launcher] hears when it saved. */
    fun openEditor(activity: BaseActivity, section: Section, launcher: ActivityResultLauncher<Intent>) {
        // The editor opens with the title and description shown right now.
        launcher.launch(MagazineEditorActivity.createIntent(activity, section.getRemoteId(), _title.value, _description.value))
    }

    /** Lets the user send the magazine's address through the share sheet. */
    fun shareMagazine(activity: BaseActivity, section: Section) {
        // Falls back to the section's title before the info has loaded.
        val title = _title.value.ifEmpty { section.getTitle().orEmpty() }
        // Title and share URL joined by a space; without a URL only the title is sent.
        val text = listOfNotNull(title, shareUrl).joinToString(" ")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
    }

    /** The user stops contributing to the magazine. */
    fun leave(section: Section) {
        // Closes the confirm dialog before the call; the answer then reloads the state.
        showLeave = false
        load(api().leaveMagazine(section.getRemoteId()))
    }

    /** Takes [contributor] off the magazine (nothing when none was picked). */
    fun removeContributor(section: Section, contributor: Commentary?) {
        showRemove = false
        // The pick is cleared even when no call is made.
        selectedContributor.value = null
        if (contributor == null) return
        load(api().removeMagazineContributor(section.getRemoteId(), contributor.id))
    }

    private fun load(call: Observable<MagazineInfoResponse>) {
        // Each call takes the next number: if calls 3 and 4 are running and 3 answers last, its
        // answer is dropped because loads is already 4.
        val load = ++loads
        // Errors are not checked against the counter; they only mark the screen loaded and keep
        // the previous state.
        disposables.add(call.subscribeOnIoObserveOnMain().subscribe({ if (load == loads) show(it) }, { _loaded.value = true }))
    }

    private fun show(info: MagazineInfoResponse) {
        val user = FlipboardManager.getInstance().getUser()
        val uid = user.getUid()
        val owner = info.owner
        // Ownership needs a known user id equal to the owner's.
        val isOwner = owner != null && uid != null && uid == owner.userId
        // An owner who is also listed among the contributors counts only as owner.
        val isContributor = !isOwner && uid != null && info.contributors.any { it.userId == uid }
        // A missing title falls back to the section's title, else empty.
        _title.value = info.title ?: section?.getTitle().orEmpty()
        _description.value = info.description.orEmpty()
        _owner.value = owner
        _contributors.value = info.contributors.toList()
        // Empty when there is no owner or no owner name.
        _subtitle.value = owner?.authorDisplayName?.let { name ->
            FlipboardManager.getInstance().getAppContext().getString(R.string.magazine_by_format, name)
        }.orEmpty()
        _commentary.value = CommentaryResult().apply { profileMetrics = info.metrics.toMutableList() }
        // Owner beats contributor beats follow state: an owner gets Owner even when info.followed
        // is false.
        _actionState.value = when {
            isOwner -> ActionState.Owner
            isContributor -> ActionState.Contributor
            info.followed -> ActionState.Unfollow
            else -> ActionState.Follow
        }
        // Owners may always invite; contributors only when the magazine lets contributors invite
        // others.
        _inviteState.value = if (isOwner || (isContributor && info.contributorsCanInviteOthers)) InviteState.CanInvite else InviteState.None
        shareUrl = info.shareUrl
        // Keeps the section's followed flag in step with the server's answer.
        section?.setFollowed(info.followed)
        (notificationsChecked as NotificationsState).show(info.notificationsEnabled)
        // Set last, once every field holds the new answer.
        _loaded.value = true
    }

    /** Lets the user send an invitation to contribute. */
    fun invite(activity: BaseActivity, section: Section) {
        MagazineHelper.inviteContributors(activity, section, null, NAV_FROM)
    }

    override fun onCleared() {
        // Disposing drops pending calls, so no answer is shown after the screen is gone.
        disposables.dispose()
    }

    private fun api() = FlipboardManager.getInstance().getNetworkService()

    private companion object {
        const val NAV_FROM = "magazine_view"
    }
}
