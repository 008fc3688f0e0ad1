/*
 * Shows a magazine's details in a Compose dialog: a top bar with a follow, unfollow or leave
 * action, a header, then a list with the description, the owner's edit and share actions, a
 * notifications switch and the owner and contributors. The section is looked up by the remote id
 * stored in the arguments and handed to the view model in onCreate. The content then collects the
 * view model's state flows, and each user action calls back into the view model with that section.
 * Leaving and removing a contributor go through confirmation dialogs that are driven by the view
 * model's showLeave and showRemove flags.
 */
package flipboard.gui

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import config.AppResources
import dialogs.ConfirmationDialog
import flipboard.activities.BaseActivity
import flipboard.core.R as CoreR
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineInfoDialogFragment : ComposeDialogFragment() {
    // Kept by id in the arguments, so the dialog can be re-created with the activity.
    private val section: Section by lazy {
        // The id comes from create(), which also adds the section to the user first, so this
        // lookup can find it. The !! throws if the fragment was built without that argument. Being
        // lazy, the first read happens in onCreate.
        FlipboardManager.getInstance().getUser().getSection(requireArguments().getString(ARG_SECTION_ID)!!)
    }
    /**
     * Scoped to this fragment, so the loaded state and the dialog flags outlive a configuration
     * change.
     */
    private val viewModel by viewModels<MagazineInfoViewModel>()

    override val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each collectAsState subscribes to its flow and recomposes this column whenever that
            // flow emits.
            val title = viewModel.title.collectAsState().value
            val subtitle = viewModel.subtitle.collectAsState().value
            val magazineDescription = viewModel.description.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val magazineActionState = viewModel.actionState.collectAsState().value
            val magazineInviteState = viewModel.inviteState.collectAsState().value
            val owner = viewModel.owner.collectAsState().value
            val loaded = viewModel.loaded.collectAsState().value
            val commentary = viewModel.commentary.collectAsState().value
            // Delegates to a Compose state held by the view model, so assigning it below writes
            // straight back into the view model.
            var notificationsChecked by viewModel.notificationsChecked
            // Local UI state held with remember. It starts false each time the content enters
            // composition and is not kept by the view model.
            var isEditingContributors by remember { mutableStateOf(value = false) }

            MagazineInfoTopBar(
                magazineActionState,
                onBack = { dialog?.onBackPressed() },
                onAction = {
                    when (magazineActionState) {
                        MagazineInfoViewModel.ActionState.Follow -> {
                            viewModel.follow(section)
                        }

                        MagazineInfoViewModel.ActionState.Unfollow -> {
                            viewModel.unfollow(section)
                        }

                        MagazineInfoViewModel.ActionState.Contributor -> {
                            viewModel.showLeave = true
                        }

                        else -> Unit
                    }
                },
            )
            MagazineInfoHeader(title, owner, loaded, contributors, commentary, subtitle)
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.surface_secondary))
                    .fillMaxSize()
                    .weight(1f),
            ) {
                // Built once the info is in, so the rows that come with it (the owner's actions) are not scrolled away.
                if (loaded) LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    // The description row is left out when the text is empty, rather than
                    // rendering a blank item.
                    if (magazineDescription.isNotEmpty()) {
                        item(key = "description") {
                            DescriptionText(magazineDescription)
                        }
                    }
                    // The edit and share row appears only when the view model reports that the
                    // current user owns the magazine.
                    if (magazineActionState == MagazineInfoViewModel.ActionState.Owner) {
                        item("ownerActions") {
                            OwnerActions(
                                onEdit = {
                                    activity?.let {
                                        // The launcher registered below is passed along so that a
                                        // successful return from the editor triggers refresh().
                                        viewModel.openEditor(
                                            it as BaseActivity,
                                            section,
                                            activityResultLauncher,
                                        )
                                    }
                                },
                                onShare = {
                                    activity?.let {
                                        viewModel.shareMagazine(
                                            it as BaseActivity,
                                            section,
                                        )
                                    }
                                },
                            )
                        }
                    }
                    // The notifications row depends on an app-wide setting, not on the magazine.
                    if (AppResources.notificationsEnabled()) {
                        item("notificationSection") {
                            NotificationSection(notificationsChecked) {
                                notificationsChecked = it
                            }
                        }
                    }
                    // The header is always shown. Its edit toggle flips isEditingContributors,
                    // which every ContributorRow reads to decide how it shows itself.
                    item("contributorHeader") {
                        ContributorHeader(
                            actionState = magazineActionState,
                            inviteState = magazineInviteState,
                            contributors = contributors,
                            editingContributors = isEditingContributors,
                            onEditContributors = { isEditingContributors = !isEditingContributors },
                            onInvite = { activity?.let { viewModel.invite(it as BaseActivity, section) } },
                        )
                    }

                    if (owner != null) {
                        // The owner is rendered ahead of the contributor rows, using the same item
                        // composable.
                        item("ownerItem") {
                            ContributorItem(
                                owner.authorDisplayName,
                                null,
                                owner.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                contributors.isEmpty(),
                                true,
                                {
                                    // The link comes from the section's metadata, not from the
                                    // owner object. A missing or unconvertible link ends as null,
                                    // which openMagazineLink ignores.
                                    openMagazineLink(section.meta.profileSectionLink?.toValidSectionLink())
                                },
                                {},
                            )
                        }
                    }
                    // Each contributor is keyed by id so rows keep their identity as the list
                    // changes. A null id falls back to the empty string.
                    itemsIndexed(
                        items = contributors,
                        key = { _, item ->
                            item.id ?: ""
                        },
                    ) { _, contributor ->
                        ContributorRow(
                            contributor,
                            owner,
                            isEditingContributors,
                            // Opens the first profile link of the contributor, if any
                            onClick = {
                                openMagazineLink(contributor.sectionLinks?.firstOrNull { it.isProfileLink })
                            },
                            onRemove = {
                                viewModel.selectedContributor.value = contributor
                                viewModel.showRemove = true
                            },
                        )
                    }
                    // Gives the last row space at the bottom of the list.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.padding(bottom = 16.dp))
                    }
                }
            }
            // Both dialogs are composed on every pass but stay hidden until their view model flag
            // is true.
            showRemoveConfirmation()
            showLeaveConfirmation(section.title ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading section here resolves it from the arguments before the content first composes,
        // so the view model has its section before any flows are collected.
        viewModel.setSection(section)
    }

    private fun openMagazineLink(link: ValidSectionLink?) {
        // Returns quietly when the fragment is detached. A null link also does nothing.
        val context = context ?: return
        if (link != null) {
            // "magazine_view" is passed along to the link handler as a tag for where the link was
            // opened.
            viewModel.linkHandler.open(context, link, "magazine_view")
        }
    }

    // Reloads the magazine data once the editor returns successfully
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Any other result code, such as a cancelled edit, leaves the shown data as it is.
            viewModel.refresh()
        }
    }

    @Composable
    private fun showLeaveConfirmation(
        sectionTitle: String,
    ) {
        // Visibility follows the view model's flag, so the dialog survives recreation while the
        // flag stays set. Dismissing it clears the flag.
        AnimatedVisibility(visible = viewModel.showLeave) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.showLeave = false },
                confirmText = stringResource(CoreR.string.community_group_confirm_leave),
                onConfirm = { viewModel.leave(section) },
                dismissText = stringResource(CoreR.string.cancel_button),
                title = {
                    Text(stringResource(CoreR.string.community_group_confirm_leave))
                },
                text = {
                    Text(stringResource(CoreR.string.community_group_leave_dialog_message, sectionTitle))
                },
            )
        }
    }

    @Composable
    private fun showRemoveConfirmation() {
        AnimatedVisibility(visible = viewModel.showRemove) {
            // Confirming removes whatever selectedContributor holds at that moment. Dismissing
            // clears both the flag and the selection.
            ConfirmationDialog(
                onDismissRequest = { viewModel.showRemove = false },
                confirmText = stringResource(CoreR.string.remove_button),
                onConfirm = {
                    viewModel.removeContributor(section, viewModel.selectedContributor.value)
                },
                dismissText = stringResource(CoreR.string.cancel_button),
                onDismiss = { viewModel.selectedContributor.value = null },
                title = {
                    Text(stringResource(CoreR.string.remove_button))
                },
                text = {
                    val contributorName = viewModel.selectedContributor.value?.authorDisplayName ?: ""
                    Text(
                        stringResource(
                            CoreR.string.magazine_info_remove_contributor_confirmation_message,
                            contributorName,
                        ),
                    )
                },
            )
        }
    }

    companion object {
        /**
         * Argument key for the section's remote id, read back by the section property.
         */
        private const val ARG_SECTION_ID = "section_id"

        /**
         * The only way the arguments get filled. A fragment built with the plain constructor fails
         * on the !! in the section lookup.
         */
        fun create(section: Section): MagazineInfoDialogFragment = MagazineInfoDialogFragment().apply {
            // Registers the section with the user so that getSection can find it by remote id when
            // the fragment is created or re-created.
            FlipboardManager.getInstance().getUser().addSection(section)
            arguments = bundleOf(ARG_SECTION_ID to section.getRemoteId())
        }
    }
}
