package flipboard.gui.section

import android.icu.text.CompactDecimalFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.core.R
import java.util.Locale

// ActionBar like button state
private val likeState: ActionConfig = ActionConfig(
    type = ActionType.LIKE,
    contentDescriptionResId = R.string.like_button,
    iconResId = R.drawable.ic_blnc_heart,
    isSelectable = true,
    selectedIconResId = R.drawable.ic_blnc_heart_filled,
    tintSelectedIcon = false,
    isLongPressable = true
)

/**
 * The star reuses ActionType.LIKE, so onToggle reports a Mastodon star as a like.
 */
private val starState: ActionConfig = ActionConfig(
    type = ActionType.LIKE,
    contentDescriptionResId = R.string.social_action_star,
    iconResId = R.drawable.ic_blnc_star,
    isSelectable = true,
    selectedIconResId = R.drawable.ic_blnc_star_filled,
    tintSelectedIcon = false,
    isLongPressable = true
)

private val commentState: ActionConfig = ActionConfig(
    type = ActionType.COMMENT,
    contentDescriptionResId = R.string.write_a_caption_placeholder,
    iconResId = R.drawable.ic_blnc_comment
)

private val flipState: ActionConfig = ActionConfig(
    type = ActionType.FLIP,
    contentDescriptionResId = R.string.action_sheet_flip_item_into_magazine,
    iconResId = R.drawable.ic_blnc_flip,
    isLongPressable = true
)

/**
 * Share, repost and boost use ALWAYS_GONE, so these buttons never reserve space for a count.
 */
private val shareState: ActionConfig = ActionConfig(
    type = ActionType.SHARE,
    contentDescriptionResId = R.string.share_button,
    iconResId = R.drawable.ic_blnc_share,
    countDisplay = ActionConfig.CountDisplay.ALWAYS_GONE
)

private val repostState: ActionConfig = ActionConfig(
    type = ActionType.EXTERNAL_REPOST,
    contentDescriptionResId = R.string.social_action_repost,
    iconResId = R.drawable.ic_boost,
    countDisplay = ActionConfig.CountDisplay.ALWAYS_GONE
)

private val mastodonBoostState: ActionConfig = ActionConfig(
    type = ActionType.MASTODON_BOOST,
    contentDescriptionResId = R.string.social_action_boost_on_mastodon,
    iconResId = R.drawable.ic_boost,
    countDisplay = ActionConfig.CountDisplay.ALWAYS_GONE
)

/**
 * @return The configuration for the comment action.
 */
fun getCommentState(): ActionConfig {
    // These getters return the shared instances, so every call yields the same object.
    return commentState
}

/**
 * @return The configuration for the (External) repost action.
 */
fun getRepostState(): ActionConfig {
    return repostState
}

/**
 * @return The configuration for the flip (save to magazine) action.
 */
fun getFlipState(): ActionConfig {
    return flipState
}

/**
 * @return The configuration for the like action.
 */
fun getLikeState(): ActionConfig {
    return likeState
}

/**
 * @return The configuration for the (Mastodon) boost action.
 */
fun getMastodonBoostState(): ActionConfig {
    return mastodonBoostState
}

/**
 * @return The configuration for the share action.
 */
fun getShareState(): ActionConfig {
    return shareState
}

/**
 * @return The configuration for the star button.
 */
fun getStarState(): ActionConfig {
    return starState
}

/**
 * A custom made action button.
 *
 * @param action The action configuration to apply to this button.
 * @param state The [ActionBar] element's state.
 * @param onToggle The callback to invoke when the button controlled by this [ActionConfig] is clicked
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ActionButton(
    action: ActionConfig,
    state: ToggleState,
    whiteIcon: Boolean,
    onToggle: ((ActionType, Boolean) -> Unit)? = null
) {
    val count = state.count
    // The count is hidden only when the config asks for INVISIBLE_IF_ZERO and the count is exactly
    // 0. A count of 1 stays visible.
    val hideCount = action.countDisplay == ActionConfig.CountDisplay.INVISIBLE_IF_ZERO && count == 0
    val clipped = Modifier.clip(RoundedCornerShape(4.dp))
    // Long press is offered only when the action allows it, the state is active and the count is
    // showing. Otherwise only a plain tap works, reported with false.
    val clickModifier = if (action.isLongPressable && state.active && !hideCount) {
        clipped.combinedClickable(
            enabled = state.enabled && state.visible,
            onLongClick = { onToggle?.invoke(action.type, true) },
            onClick = { onToggle?.invoke(action.type, false) }
        )
    } else {
        // When the state is not visible or not enabled, the button still draws but ignores taps.
        clipped.clickable(enabled = state.enabled && state.visible) { onToggle?.invoke(action.type, false) }
    }
    // The filled icon is used only for selectable actions whose state is selected. Comment, flip
    // and share always show the outline icon.
    val selected = action.isSelectable && state.selected
    val iconColorResId = when {
        whiteIcon -> R.color.white
        else -> com.flipboard.ui.core.R.color.icon_primary
    }
    // A state that is not visible or not enabled is drawn at half opacity instead of being
    // removed, so the bar keeps its layout.
    val contentAlpha = when {
        state.visible && state.enabled -> 1f
        else -> 0.5f
    }
    Row(
        modifier = clickModifier
            .alpha(contentAlpha)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(if (selected) action.selectedIconResId else action.iconResId),
            contentDescription = stringResource(action.contentDescriptionResId),
            tint = when {
                // Color.Unspecified draws the selected drawable in its own colors. With no tint,
                // the filled heart or star keeps its artwork rather than taking the icon color.
                selected && !action.tintSelectedIcon -> Color.Unspecified
                else -> colorResource(iconColorResId)
            },
        )
        // ALWAYS_GONE leaves out the Text and its 48dp slot. INVISIBLE_IF_ZERO keeps the slot and
        // only fades it, so nearby buttons do not shift when a count reaches zero.
        if (action.countDisplay != ActionConfig.CountDisplay.ALWAYS_GONE) {
            Text(
                text = CompactDecimalFormat.getInstance(Locale.getDefault(), CompactDecimalFormat.CompactStyle.SHORT).format(count),
                modifier = Modifier
                    .width(48.dp)
                    .padding(start = 8.dp)
                    .alpha(
                        when {
                            // An alpha of 0 keeps the 48dp width while showing nothing.
                            hideCount -> 0f
                            state.visible -> 1f
                            else -> 0.5f
                        }
                    ),
                color = colorResource(iconColorResId),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Assembles the actions for the given item in the context of the current section.
 *
 * @param coreActionStates Describes the state and context of the actions.
 * @param compact Whether to leave out the spacers between the action buttons.
 * @param whiteIcons Whether to use white icons regardless of the active theme.
 * @param onToggle The callback to invoke when a button controlled by this [ActionBar] is clicked
 *                 (Give it to [ActionButton]'s onToggle)
 */
@Composable
fun ActionBar(
    coreActionStates: ActionStates,
    compact: Boolean = false,
    whiteIcons: Boolean = false,
    onToggle: ((ActionType, Boolean) -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mastodon shows a star in the first slot, and every other mode shows the heart.
        val likeOrStar = when (coreActionStates.mode) {
            ServiceType.MASTODON -> starState
            else -> likeState
        }
        ActionButton(
            action = likeOrStar,
            state = coreActionStates.likeState,
            whiteIcon = whiteIcons,
            onToggle = onToggle
        )
        // The weighted spacers take up all free width and split it equally, so SpaceBetween only
        // spreads the buttons when compact is true.
        if (!compact){
            Spacer(modifier = Modifier.weight(1f))
        }
        ActionButton(
            action = commentState,
            state = coreActionStates.commentState,
            whiteIcon = whiteIcons,
            onToggle = onToggle
        )
        if (!compact){
            Spacer(modifier = Modifier.weight(1f))
        }
        ActionButton(
            action = flipState,
            state = coreActionStates.flipState,
            whiteIcon = whiteIcons,
            onToggle = onToggle
        )
        if (!compact){
            Spacer(modifier = Modifier.weight(1f))
        }
        // The fourth slot depends on the mode. This when must cover every ServiceType, so a new
        // value needs a branch here.
        when (coreActionStates.mode){
            ServiceType.EXTERNAL -> {
                ActionButton(
                    action = repostState,
                    state = coreActionStates.externalRepostState,
                    whiteIcon = whiteIcons,
                    onToggle = onToggle
                )
            }
            ServiceType.MASTODON -> {
                ActionButton(
                    action = mastodonBoostState,
                    state = coreActionStates.mastodonBoostState,
                    whiteIcon = whiteIcons,
                    onToggle = onToggle
                )
            }
            ServiceType.FLIPBOARD -> {
                ActionButton(
                    action = shareState,
                    state = coreActionStates.shareState,
                    whiteIcon = whiteIcons,
                    onToggle = onToggle
                )
            }
        }
    }
}
