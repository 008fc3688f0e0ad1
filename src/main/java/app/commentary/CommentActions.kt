/*
 * Composables for the action row and header of a comment, all drawn through ActionIcon or Text
 * with the caller's modifier and tint. Buttons hold no state and only forward taps to the caller's
 * lambda. The overflow menu is the one stateful piece: it keeps its own open flag, shows one item
 * per supplied option with a label from labelResFor, and hands the commentary to the chosen
 * option's handler.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R
import components.ActionIcon
import theme.Typography

/**
 * Shows a count string the caller has already formatted; the bottom padding is half the other
 * sides so the header sits closer to the content below.
 */
@Composable
fun ComponentCountDisplay(countDisplay: String) {
    Text(
        text = countDisplay,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        color = colorResource(R.color.text_tertiary),
        style = Typography.Style.h3
    )
}

@Composable
fun likeButton(
    modifier: Modifier,
    liked: Boolean,
    tint: Color,
    onClick: () -> Unit
) {
    // Liked state overrides both icon and colour, so the caller's tint only shows while the item
    // is unliked.
    ActionIcon(
        if (liked) flipboard.core.R.drawable.ic_blnc_heart_filled else flipboard.core.R.drawable.ic_blnc_heart,
        onClick,
        modifier,
        Modifier.padding(6.dp),
        tint = if (liked) Color.Red else tint
    )
}

@Composable
fun overflowMenu(
    modifier: Modifier,
    tint: Color,
    commentary: Commentary?,
    overflowOptions: List<OverflowMenuOption>
) {
    // Remembered per call site, so each menu opens and closes on its own and the flag survives
    // recomposition but resets to closed if the menu leaves composition.
    var expanded by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
    ) {
        ActionIcon(
            flipboard.core.R.drawable.ic_overflow,
            { expanded = true },
            tint = tint,
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Items appear in list order; an empty list gives a menu that opens with no entries.
            overflowOptions.forEach { option ->
                DropdownMenuItem(
                    onClick = {
                        option.onAction(commentary)
                        expanded = false
                    }
                ) {
                    val labelRes = labelResFor(option.optionType)
                    Text(
                        text = stringResource(labelRes),
                        style = Typography.Style.body
                    )
                }
            }
        }
    }
}

@Composable
fun commentButton(
    modifier: Modifier,
    tint: Color = Color.Black,
    onSelect: () -> Unit
) {
    ActionIcon(
        flipboard.core.R.drawable.ic_blnc_comment,
        onSelect,
        modifier,
        tint = tint
    )
}

@Composable
fun replyButton(
    modifier: Modifier,
    tint: Color,
    onSelect: () -> Unit
) {
    ActionIcon(
        flipboard.core.R.drawable.ic_reply_action,
        onSelect,
        modifier,
        tint = tint
    )
}

/**
 * As a when expression with no else branch, this must cover every option type, so a new type does
 * not compile until it gets a label here.
 */
fun labelResFor(type: OverflowMenuOptionType): Int {
    return when (type) {
        OverflowMenuOptionType.COPY -> flipboard.core.R.string.copy_button
        OverflowMenuOptionType.BLOCK -> flipboard.core.R.string.block_user_confirm_button
        OverflowMenuOptionType.REPORT -> flipboard.core.R.string.flag_inappropriate
        OverflowMenuOptionType.MUTE -> flipboard.core.R.string.hide_confirm_button
        OverflowMenuOptionType.REMOVE -> flipboard.core.R.string.action_sheet_remove_comment
    }
}
