package app.commentary

import android.app.AlertDialog
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import user.UserRepository
import utils.ErrorReporter

/**
 * Builds the comments screen's view models over the app's client of its server: one loader and one like
 * repository shared by all of them.
 */
class CommentaryViewModelFactory(
    private val flipboardManager: FlipboardManager = FlipboardManager.instance,
) : ViewModelProvider.Factory {
    private val userRepository = UserRepository(flipboardManager)
    private val activityRepository = CommentaryFactory.createActivityRepository(flipboardManager.flapClient, flipboardManager)
    private val loader = CommentaryFactory.createCommentaryLoader(
        flipboardManager.flapClient,
        activityRepository,
        { userRepository.mutedAuthors },
        ::commonItemUsageEvent,
        ErrorReporter,
    )
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        CommentaryViewModel::class.java -> createCommentaryViewModel()
        mentioninput.MentionViewModel::class.java -> mentioninput.MentionViewModel(loader::searchUsers)
        LikesViewModel::class.java -> LikesViewModel(loader)
        FlipsViewModel::class.java -> FlipsViewModel(loader)
        else -> throw IllegalArgumentException("No view model $modelClass on the comments screen")
    } as T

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
        // Stand-in for the sign-in to other services: the app's user, once loaded, counts as signed in to them.
        isLoggedInToService = { flipboardManager.user.uid != null },
        loginService = { _, _, _, onResult -> onResult(flipboardManager.user.uid != null) },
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

    private fun commonItemUsageEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        sectionId: String,
        itemId: String,
    ): UsageEvent = UsageEvent.create(action, category)
        .set(UsageEvent.CommonEventData.section_id, sectionId)
        .set(UsageEvent.CommonEventData.item_id, itemId)

    /** Stand-in for the email verification flow: tells the user to verify their email first. */
    private fun showVerifyEmailPrompt(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.verify_email_title)
            .setMessage(R.string.verify_email_message)
            .setPositiveButton(R.string.ok_button, null)
            .show()
    }
}
