package flipboard.activities

import android.content.Context
import android.content.Intent

/** The app's start: shows a section (the user's home section when none is given) as flippable pages. */
class SectionActivity : FlipboardActivity() {
    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String? = null,
            navFromItemId: String? = null,
            itemIdToOpen: String? = null,
            closeOtherSections: Boolean = false,
        ): Intent = Intent(context, SectionActivity::class.java)
            .putExtra("sid", sectionId)
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_nav_from_section_id", navFromSectionId)
            .putExtra("extra_nav_from_item_id", navFromItemId)
            .putExtra("extra_item_id_to_open", itemIdToOpen)
            .apply { if (closeOtherSections) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
    }
}
