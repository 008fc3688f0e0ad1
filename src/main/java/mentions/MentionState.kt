/*
 * Pairs a comment's text with the users it mentions, built either from loose parts or from a
 * Commentary.
 */
package mentions

import com.flipboard.data.models.Commentary

/** The text of a comment being written, with the users mentioned in it. */
data class MentionState(val text: String = "", val mentions: List<AuthorMention> = emptyList()) {
    companion object {
        /**
         * A null mention list becomes empty.
         */
        fun from(text: String, mentions: List<AuthorMention>?): MentionState = MentionState(text, mentions.orEmpty())

        /** A comment's text with the users it mentions: those of its section links written as "@id" in the text. */
        fun from(commentary: Commentary): MentionState {
            // A missing text counts as empty, so no link matches and the mention list comes out
            // empty.
            val text = commentary.text.orEmpty()
            // Each section link whose "@id" is in the text becomes one mention, and distinct keeps
            // one mention per id.
            val mentions = commentary.sectionLinks.orEmpty()
                .filter { text.contains("@" + it.id) }
                .map { AuthorMention(it.id) }
                .distinct()
            return MentionState(text, mentions)
        }
    }
}
