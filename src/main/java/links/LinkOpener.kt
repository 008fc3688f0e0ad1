/*
 * Opens the section a link points to through SectionLauncher, which is built from the link
 * together with the ad and section that led there. It then closes the calling activity unless told
 * to keep it.
 */
package links

import android.app.Activity
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.service.Section

/** Opens links to sections from text. */
object LinkOpener {
    /**
     * Opens the section [link] points to from [activity]; [navFrom] says from where, with the section and item
     * it was opened from, if known. [referringAd] and [referringSection] are what led there. Unless
     * [keepCurrentScreen], the current screen closes behind the new one. [source] names the kind of link.
     */
    @JvmStatic
    fun open(
        activity: Activity,
        link: ValidSectionLink,
        keepCurrentScreen: Boolean,
        navFrom: String,
        navFromSectionId: String?,
        navFromItemId: String?,
        referringAd: Ad?,
        referringSection: Section?,
        source: String
    ) {
        // When navFromSectionId is null, the referring section's remote id is reported as the
        // origin instead; if both are null, null is passed.
        SectionLauncher.fromSectionLink(link, referringAd, referringSection)
            .startSection(activity, navFrom, navFromSectionId ?: referringSection?.remoteId, navFromItemId)
        // finish comes after startSection, so the new screen is launched before this one closes.
        if (!keepCurrentScreen) activity.finish()
    }
}
