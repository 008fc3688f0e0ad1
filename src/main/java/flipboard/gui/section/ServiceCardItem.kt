/*
 * Describes a card row for a service, with text, image sources, a placeholder and open callback,
 * reported as view type 1.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * The action icon and its tint default to 0, and doAction to null, unless given.
 */
class ServiceCardItem(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val placeholderResId: Int,
    val clipRound: Boolean,
    val openItem: () -> Unit,
    val actionIconResId: Int = 0,
    val actionIconTintColorResId: Int = 0,
    val doAction: (() -> Unit)? = null
) : SectionListItem(1) {
}
