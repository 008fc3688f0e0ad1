/*
 * Compose building blocks of a magazine's info screen: the top bar, the header with title, avatar
 * and counts, the description, the owner's buttons, the notification switch, the contributors
 * heading and the contributor rows. Each function keeps no state of its own. It draws only from
 * the values passed in and reports taps through its lambdas, so the caller holds all the state and
 * recomposes these views when it changes. The ActionState and InviteState values of
 * MagazineInfoViewModel decide which buttons appear. ContributorRow turns a Commentary into the
 * plain fields that ContributorItem takes, and every avatar is drawn by the private Avatar.
 */
package flipboard.gui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import flipboard.core.R
import flipboard.model.CommentaryResult
import flipboard.service.FlipboardManager

/** The bar at the top of a magazine's info: back, and the user's action (follow, unfollow, leave). */
@Composable
fun MagazineInfoTopBar(
    actionState: MagazineInfoViewModel.ActionState,
    onBack: () -> Unit,
    onAction: () -> Unit,
) {
    // Back sits at the start, and the weighted spacer pushes the action button to the far end of
    // the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back_button))
        }
        Spacer(Modifier.weight(1f))
        // Any other action state, such as Owner, maps to null, so no action button is drawn in the
        // bar.
        val label = when (actionState) {
            MagazineInfoViewModel.ActionState.Follow -> R.string.follow_button
            MagazineInfoViewModel.ActionState.Unfollow -> R.string.following_button
            MagazineInfoViewModel.ActionState.Contributor -> R.string.leave_magazine_button
            else -> null
        }
        if (label != null) {
            OutlinedButton(onClick = onAction, modifier = Modifier.padding(end = 12.dp)) {
                Text(stringResource(label))
            }
        }
    }
}

/** The magazine's title, its owner's avatar and byline, and its counts once loaded. */
@Composable
fun MagazineInfoHeader(
    title: String,
    owner: Commentary?,
    loaded: Boolean,
    contributors: List<Commentary>,
    commentary: CommentaryResult?,
    subtitle: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null owner, image or URL still draws a circle, because Avatar shows its default
        // picture in that case.
        Avatar(owner?.authorImage?.largestAvailableUrl, 64)
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
        if (subtitle.isNotEmpty()) {
            Text(subtitle, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        // Until loading ends, no counts line is drawn at all, not even the contributors count.
        if (loaded) {
            // Each profile metric becomes "value name", using the raw number when there is no
            // formatted value, and a metric without a display name is dropped. For example, a
            // metric with no value, raw 12 and name "flips" gives "12 flips". A null commentary
            // gives an empty list.
            val counts = commentary?.getProfileMetrics().orEmpty().mapNotNull { metric ->
                val value = metric.getValue() ?: metric.getRaw().toString()
                metric.getDisplayName()?.let { "$value $it" }
            }.toMutableList()
            // The contributors count always comes last; three contributors add the
            // contributors_count_format string filled with 3.
            if (contributors.isNotEmpty()) {
                counts.add(stringResource(R.string.contributors_count_format, contributors.size))
            }
            // When there are neither metrics nor contributors, the line is left out instead of
            // being drawn empty.
            if (counts.isNotEmpty()) {
                Text(counts.joinToString(" \u2022 "), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * A plain full-width paragraph with vertical spacing; no line limit is set, so long text wraps in
 * full.
 */
@Composable
fun DescriptionText(text: String) {
    Text(text, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
}

/** The owner's buttons: edit the magazine, share it. */
@Composable
fun OwnerActions(onEdit: () -> Unit, onShare: () -> Unit) {
    // Both buttons have weight 1, so they split the row's width evenly, with a 12dp gap between
    // them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedButton(onClick = onEdit, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.edit_button)) }
        OutlinedButton(onClick = onShare, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.share_button)) }
    }
}

/** The switch of the user's notifications about the magazine. */
@Composable
fun NotificationSection(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The label's weight takes the spare width, which keeps the switch at the end. The switch
    // moves only when the caller updates checked in response to onCheckedChange.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.magazine_notifications_title), fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * "Contributors" with their number; the owner's "Edit"/"Done" (which shows or hides the remove buttons) and,
 * for whoever may invite, "Invite".
 */
@Composable
fun ContributorHeader(
    actionState: MagazineInfoViewModel.ActionState,
    inviteState: MagazineInfoViewModel.InviteState,
    contributors: List<Commentary>,
    editingContributors: Boolean,
    onEditContributors: () -> Unit = {},
    onInvite: () -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Divider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is appended only for a non-empty list; four contributors give the header
            // followed by " (4)", and none give the header alone.
            Text(
                stringResource(R.string.contributors_header) + if (contributors.isNotEmpty()) " (${contributors.size})" else "",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Invite depends only on inviteState, so it can show for someone who is not the owner.
            if (inviteState == MagazineInfoViewModel.InviteState.CanInvite) {
                TextButton(onClick = onInvite) { Text(stringResource(R.string.invite_button)) }
            }
            // The toggle appears only for the owner and only when there is someone to remove; its
            // label reads Done while editingContributors is true.
            if (actionState == MagazineInfoViewModel.ActionState.Owner && contributors.isNotEmpty()) {
                TextButton(onClick = onEditContributors) {
                    Text(stringResource(if (editingContributors) R.string.done_button else R.string.edit_button))
                }
            }
        }
    }
}

/**
 * One person of the magazine: avatar, [name] and [description], "Owner" for the owner, and a remove button when
 * [showRemove]. A tap (when [enabled]) runs [onClick]; the remove button runs [onRemove].
 */
@Composable
fun ContributorItem(
    name: String?,
    description: String?,
    imageUrl: String?,
    showRemove: Boolean,
    isOwner: Boolean,
    isLast: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the whole padded row is the tap target; when enabled
        // is false, taps are ignored.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(imageUrl, 40)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name.orEmpty(), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // For the owner, the owner label takes the description's place; a null or empty
                // line draws nothing, leaving just the name.
                val line = if (isOwner) stringResource(R.string.magazine_owner_label) else description
                if (!line.isNullOrEmpty()) Text(line, fontSize = 13.sp)
            }
            if (showRemove) {
                IconButton(onClick = onRemove) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.remove_button))
                }
            }
        }
        // The last item has no divider beneath it, so the list does not end with a line.
        if (!isLast) Divider()
    }
}

/** A contributor of the magazine; its owner, while editing, gets a remove button on it. */
@Composable
fun ContributorRow(
    contributor: Commentary,
    owner: Commentary?,
    isEditing: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // The current user counts as the owner only when the owner has a non-null userId equal to the
    // signed-in user's uid; two null ids never match.
    val userIsOwner = owner != null && owner.userId != null &&
        owner.userId == FlipboardManager.getInstance().getUser().getUid()
    // The description falls back to the username when it is absent. The remove button shows only
    // while editing and only to the owner. The positional isOwner, isLast and enabled values are
    // fixed at false, false and true, so every such row is tappable and ends with a divider.
    ContributorItem(
        contributor.authorDisplayName,
        contributor.authorDescription ?: contributor.authorUsername,
        contributor.authorImage?.largestAvailableUrl,
        isEditing && userIsOwner,
        false,
        false,
        true,
        onClick,
        onRemove,
    )
}

/**
 * A circle of sizeDp by sizeDp: clip after size crops the image to that diameter. The default
 * picture serves as placeholder while loading, as error image on failure and as fallback for a
 * null URL. A null contentDescription marks it as decorative.
 */
@Composable
private fun Avatar(url: String?, sizeDp: Int) {
    AsyncImage(
        model = url,
        contentDescription = null,
        placeholder = painterResource(R.drawable.avatar_default),
        error = painterResource(R.drawable.avatar_default),
        fallback = painterResource(R.drawable.avatar_default),
        modifier = Modifier.size(sizeDp.dp).clip(CircleShape),
    )
}
