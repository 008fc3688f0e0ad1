/*
 * Maps a density setting to the name the app shows for it, read from the app's resources through
 * the manager.
 */
package flipboard.activities

import flipboard.core.R
import flipboard.service.FlipboardManager

/** The item density settings (how many items a page holds): their names as the app shows them. */
object SettingsDensityActivity {
    const val DENSITY_LOW = "low"
    const val DENSITY_NORMAL = "normal"
    const val DENSITY_HIGH = "high"

    /**
     * The name of [density] ("low", "normal" or "high"). With [isOverride] (a section's own setting), no density
     * means the section follows the app's setting; otherwise no density is the normal one.
     */
    @JvmStatic
    fun getDensityDisplayName(density: String?, isOverride: Boolean): String {
        val resources = FlipboardManager.getInstance().getResources()
        return resources.getString(
            when (density) {
                DENSITY_LOW -> R.string.density_low
                DENSITY_HIGH -> R.string.density_high
                DENSITY_NORMAL -> R.string.density_normal
                else -> if (isOverride) R.string.density_default else R.string.density_normal
            }
        )
    }
}
