package app.commentary

import mentions.AuthorMention

/** The item at the top of the comments: its picture, title and subtitle, and a note's text with its mentions. */
data class ContextItem(
    val imageUrl: String?,
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val mentions: List<AuthorMention>,
    val hideSubtitle: Boolean,
)
