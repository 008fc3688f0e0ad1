package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/** The link as one that can be opened: null when it names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? =
    remoteid?.takeIf { it.isNotEmpty() }?.let { ValidSectionLink(it, title, feedType, null, imageURL) }
