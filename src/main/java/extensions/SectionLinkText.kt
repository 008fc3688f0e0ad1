/*
 * Makes a text's section link titles into coloured clickable spans through SectionLinkSpans,
 * leaving out links back to the current section.
 */
package extensions

import android.view.View
import com.flipboard.data.models.ValidSectionLink
import ui.SectionLinkSpans

/**
 * This text with each link's title made a link in [color] that calls [onClick] with the link. Links to the
 * section [sourceId] (the one the text is shown in) stay plain text.
 */
fun CharSequence.formatWithSectionLinks(
    links: List<ValidSectionLink>?,
    color: Int,
    sourceId: String? = null,
    onClick: (ValidSectionLink) -> Unit
): CharSequence {
    // A null list counts as empty. When sourceId is null, links whose id is null are dropped as
    // well.
    val targets = links.orEmpty().filter { it.id != sourceId }
    return SectionLinkSpans.linkTitles(this, targets.map { link -> link.title to { _: View -> onClick(link) } }, color, false)
}
