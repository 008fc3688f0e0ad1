package app.commentary

import com.flipboard.data.models.ValidSectionLink
import mentions.AuthorMention

/**
 * Who put the item where it is seen: the author of a note ([isNote]) or the person who flipped it into
 * [magazineTitle], with their caption. [isPrimary]: the attribution is the item itself (a note), whose text the
 * header already shows. [sectionLinks]: the author's section first, then the magazine's.
 */
data class Attribution(
    val authorName: String?,
    val service: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val text: String?,
    val isNote: Boolean,
    val isPrimary: Boolean,
    val caption: String?,
    val mentions: List<AuthorMention>,
    val authorImageUrl: String?,
    /** Seconds since 1970. */
    val timestamp: Long?,
    val magazineTitle: String?,
)
