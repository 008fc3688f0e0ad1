/*
 * Creates the comments screen's view models by class. All of them share one CommentaryLoader and
 * one ActivityRepository built with the factory, so likes learnt in one view model are seen by the
 * others. CommentaryViewModel receives the app's side effects as lambdas: notifying the section,
 * navigation, service sign-in, email verification, muting and usage events. A mute is applied
 * locally at once and posted to the server in a background scope the factory owns.
 */
package app.commentary

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mentioninput.MentionViewModel
import user.UserRepository
import utils.ErrorReporter

/**
 * Builds the comments screen's view models over the app's client of its server: one loader and one like
 * repository shared by all of them.
 */
class CommentaryViewModelFactory(
    private val flipboardManager: FlipboardManager = FlipboardManager.instance,
) : ViewModelProvider.Factory {
    /**
     * The loader reads the muted authors from this repository on every load, so a mute added below
     * hides that author's comments on the next fetch.
     */
    private val userRepository = UserRepository(flipboardManager)
    private val activityRepository = CommentaryFactory.createActivityRepository(flipboardManager.flapClient, flipboardManager)
    private val loader = CommentaryFactory.createCommentaryLoader(
        flipboardManager.flapClient,
        activityRepository,
        { userRepository.mutedAuthors },
        ::commonItemUsageEvent,
        ErrorReporter,
    )
    /**
     * With SupervisorJob, one failed mute post does not cancel later ones; nothing here cancels
     * the scope.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        CommentaryViewModel::class.java -> createCommentaryViewModel()
        // The mention view model gets only the user search function.
        MentionViewModel::class.java -> MentionViewModel(loader::searchUsers)
        LikesViewModel::class.java -> LikesViewModel(loader)
        FlipsViewModel::class.java -> FlipsViewModel(loader)
        else -> throw IllegalArgumentException("No view model $modelClass on the comments screen")
    } as T

    /**
     * showVerifyEmailPrompt uses only its context, and muteAuthorFunction ignores its third
     * argument. The guidelines address joins the base URL, stripped of all trailing slashes, to
     * the path with exactly one slash.
     */
    private fun createCommentaryViewModel() = CommentaryViewModel(
        repository = loader,
        userRepository = userRepository,
        activityRepository = activityRepository,
        notifyItemChanged = { sectionId, itemId ->
            // The item as the section holds it, so that the section's views learn of the new comment.
            flipboardManager.user.findSection(sectionId)?.items?.firstOrNull { it.id == itemId }?.notifyCommentaryChanged()
        },
        openSectionLink = { context, link, navFrom ->
            context.startActivity(SectionActivity.createIntent(context, link.id, navFrom))
        },
        isLoggedInToService = { service -> flipboardManager.user.isLoggedInToService(service) },
        loginService = ::loginService,
        isCurrentUserEmailVerified = { userRepository.isEmailVerified },
        showVerifyEmailPrompt = { context, _, _, _, _ -> showVerifyEmailPrompt(context) },
        muteAuthorFunction = { service, userId, _ ->
            userRepository.addMutedAuthor(userId)
            backgroundScope.launch { loader.muteAuthor(service, userId) }
        },
        getCommonItemUsageEvent = ::commonItemUsageEvent,
        communityGuidelinesUrl = {
            flipboardManager.appContext.getString(R.string.flap_base_url).trimEnd('/') + "/" +
                flipboardManager.appContext.getString(R.string.community_guidelines_path)
        },
    )

    /**
     * The event is built but not submitted; callers add their fields and submit it, as
     * reportComment does.
     */
    private fun commonItemUsageEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        sectionId: String,
        itemId: String,
    ): UsageEvent = UsageEvent.create(action, category)
        .set(UsageEvent.CommonEventData.section_id, sectionId)
        .set(UsageEvent.CommonEventData.item_id, itemId)

    /** The sign-in to [service] (as SectionLauncher opens it); [onResult] learns whether the user signed in. */
    private fun loginService(context: Context, service: String, navFrom: String, onResult: (Boolean) -> Unit) {
        val intent = Intent(context, ServiceLoginActivity::class.java)
            .putExtra("service", service)
            .putExtra("extra_usage_login_opened_from", navFrom)
        // lateinit lets the result callback unregister its own launcher, so the "service_login"
        // key is registered once per sign-in and freed after the result.
        lateinit var login: ActivityResultLauncher<Intent>
        // The context must be a ComponentActivity, or this cast throws.
        login = (context as ComponentActivity).activityResultRegistry.register("service_login", ActivityResultContracts.StartActivityForResult()) { result ->
            login.unregister()
            // Only RESULT_OK counts as signed in; a cancel or any other code reports false.
            onResult(result.resultCode == Activity.RESULT_OK)
        }
        login.launch(intent)
    }

    /** Tells the user to verify their email first, and sends the confirmation again on request (as the confirm-email header does). */
    private fun showVerifyEmailPrompt(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.verify_email_title)
            .setMessage(R.string.verify_email_message)
            .setNegativeButton(R.string.not_now_button, null)
            .setPositiveButton(R.string.verify_email_send_button) { _, _ -> sendConfirmation(context) }
            .show()
    }

    private fun sendConfirmation(context: Context) {
        // When the user has no email, nothing is sent and no message is shown.
        val email = flipboardManager.user.email ?: return
        flipboardManager.flapService.getUserService().confirmEmail(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val message = if (result.success) context.getString(R.string.confirm_email_follow_up_prompt_alert_message, email) else result.displaymessage
                // On success the message names the email. On a failed result it shows the server's
                // display message, or the generic error text when that is null. An error in the
                // call also shows the generic text.
                Toast.makeText(context, message ?: context.getString(R.string.something_wrong_error_message), Toast.LENGTH_LONG).show()
            }, { Toast.makeText(context, R.string.something_wrong_error_message, Toast.LENGTH_LONG).show() })
    }
}
