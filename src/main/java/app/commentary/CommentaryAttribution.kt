/*
 * Turns either an Attribution or a Commentary into one shape: a display name, an optional author
 * mention and text. Each subclass works out all three values in its call to the superclass
 * constructor, so they are fixed once the object is built.
 */
package app.commentary

import com.flipboard.data.models.Commentary
import mentions.AuthorMention
import social.AuthorMentionFactory
import social.SectionLinkPicker

sealed class CommentaryAttribution(
    val name: String?,
    val authorMention: AuthorMention?,
    val text: String?
) {
    /**
     * The mention chain stops at the first null step, leaving authorMention null while name and
     * text still come from the attribution.
     */
    class FromAttribution(private val attribution: Attribution) : CommentaryAttribution(
        attribution.authorName,
        // Only attributions from the "flipboard" service get an author mention
        attribution.takeIf { it.service == "flipboard" }
            ?.sectionLinks
            ?.let { SectionLinkPicker.pick(it) }
            ?.let { AuthorMentionFactory.fromSectionLink(it) },
        attribution.text
    )

    /**
     * A null commentary gives a null mention and null text, but the given name is kept.
     */
    class FromCommentary(val commentary: Commentary?, name: String?) : CommentaryAttribution(
        name,
        commentary?.let(AuthorMentionFactory::fromCommentary),
        commentary?.text
    )
}
