package mentions

/** The text of a comment being written, with the users mentioned in it. */
data class MentionState(val text: String = "", val mentions: List<AuthorMention> = emptyList())
