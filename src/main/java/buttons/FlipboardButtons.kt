/*
 * Wraps Material 3 buttons in the app's look: an icon button, a filled pill button that can show a
 * loading spinner, and a text-only button. Their colours come from the app's colour resources
 * through FlipboardButtonDefaults, and they are resolved during composition, so they follow the
 * current resources.
 */
package buttons

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/** The colours of the app's buttons. */
object FlipboardButtonDefaults {
    /** Filled: light text on the dark primary colour. */
    @Composable
    fun primaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        containerColor = colorResource(R.color.text_primary),
        contentColor = colorResource(R.color.text_primary_reverse),
    )

    /** Text only, in the primary text colour. */
    @Composable
    fun secondaryColors(): ButtonColors = ButtonDefaults.textButtonColors(
        contentColor = colorResource(R.color.text_primary),
    )
}

/** An icon that acts as a button. */
@Composable
fun FlipboardIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // The Material icon button supplies the touch target; the tint defaults to the surrounding
    // content colour.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(imageVector = imageVector, contentDescription = contentDescription, tint = tint)
    }
}

/** A filled, round-ended button; while [isLoading] it shows a spinner instead of [text] and can't be pressed. */
@Composable
fun FlipboardPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
) {
    // Loading also disables the button, so presses during a load are ignored whatever enabled
    // says; a corner size of 50 percent gives fully rounded ends.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(50),
        colors = FlipboardButtonDefaults.primaryColors(),
    ) {
        // The spinner takes the button's content colour at a fixed 16 dp, so it matches the colour
        // the text would have.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
        } else {
            Text(text = text)
        }
    }
}

/** A button of text only. */
@Composable
fun FlipboardTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = FlipboardButtonDefaults.secondaryColors(),
) {
    // The colours default to the secondary scheme, and a caller can override them.
    TextButton(onClick = onClick, modifier = modifier, colors = colors) {
        Text(text = text)
    }
}
