/*
 * Returns the first section link with a non-blank id, or null when the list is empty or every id
 * is blank.
 */
package social

import com.flipboard.data.models.ValidSectionLink

/** Chooses the link to open for a comment, a like or a flip: the server sends the main one first. */
object SectionLinkPicker {
    fun pick(sectionLinks: List<ValidSectionLink>): ValidSectionLink? = sectionLinks.firstOrNull { it.id.isNotBlank() }
}
