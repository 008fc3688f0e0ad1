/*
 * Shows an ad as a section page. It passes null for one argument of the base constructor, hides
 * the header, marks itself an image page and draws no score.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

internal class AdSectionPage(context: Context, group: Group, section: Section, parentSection: Section?, navFrom: String, val ad: Ad) : SectionPageView(context, group, section, parentSection, null, navFrom) {

    init {
        // The ?. skips this step when there is no header view.
        getHeaderView()?.visibility = View.GONE
        setImagePage(true)
    }

    override fun drawScore(canvas: Canvas, textPaint: Paint) {
        // Intentionally override base drawScore - no score display for ad
    }
}
