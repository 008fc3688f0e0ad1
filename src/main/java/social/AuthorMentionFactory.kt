/*
 * Turns a section link or a comment into an author mention. It yields null when the name it would
 * use is blank or absent, so callers can skip it.
 */
package social

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import mentions.AuthorMention

/** The mention of a user, made from the link to their section or from a comment they wrote. */
object AuthorMentionFactory {
    /** A user's section link has their name as its id. */
    fun fromSectionLink(sectionLink: ValidSectionLink): AuthorMention? =
        sectionLink.id.takeIf { it.isNotBlank() }?.let { AuthorMention(it) }

    /**
     * A missing author name and one made only of whitespace both yield no mention.
     */
    fun fromCommentary(commentary: Commentary): AuthorMention? =
        commentary.authorUsername?.takeIf { it.isNotBlank() }?.let { AuthorMention(it) }
}
