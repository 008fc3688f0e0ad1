/*
 * Maps a feed item and its section onto the comments screen's model: a context card, an
 * attribution for items flipped into a magazine, and flags that restrict ads. Text and ids missing
 * on the item fall back to other fields or fixed defaults.
 */
package factory

import android.content.Context
import app.commentary.Attribution
import app.commentary.CommentItem
import app.commentary.ContextItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.service.Section
import mentions.AuthorMention

/** Builds the comments screen's item from a feed item and the section it was seen in. */
object CommentItemFactory {
    /** Null for an item without an id: it has no commentary. */
    fun create(
        context: Context,
        feedItem: FeedItem,
        section: Section,
        isMagazineComment: Boolean,
        navFrom: String,
    ): CommentItem? {
        val itemId = feedItem.id ?: return null
        val text = feedItem.plainText
        // Keeps only link ids that appear in the text after an @. Example: with text "thanks
        // @jane" and link ids jane and bob, only jane becomes a mention. A null text gives no
        // mentions.
        val mentions = feedItem.sectionLinks.orEmpty()
            .mapNotNull { it.remoteid }
            .filter { text?.contains("@$it") == true }
            .map { AuthorMention(it) }
        // Status posts show the author's avatar, name and @username. Other items show their image,
        // their title and their source domain, falling back to the author's name.
        val contextItem = ContextItem(
            imageUrl = if (feedItem.isStatus) feedItem.authorImage?.url else feedItem.availableImage?.url,
            title = if (feedItem.isStatus) feedItem.authorDisplayName else feedItem.title ?: feedItem.authorDisplayName,
            subtitle = if (feedItem.isStatus) feedItem.authorUsername?.let { "@$it" } else feedItem.sourceDomain ?: feedItem.authorDisplayName,
            text = text ?: feedItem.strippedExcerptText,
            mentions = mentions,
            hideSubtitle = false,
        )
        val caption = feedItem.captionText ?: text
        // An item seen in a magazine was flipped there by its author (a user with a section), with its text as caption.
        val flipAttribution = if (isMagazineComment && section.isMagazine && feedItem.authorUsername != null) {
            // Links to the author by username and to this magazine. A creation date of 0 or less
            // gives a null timestamp.
            Attribution(
                authorName = feedItem.authorDisplayName,
                service = feedItem.service,
                sectionLinks = listOf(ValidSectionLink(feedItem.authorUsername), ValidSectionLink(section.remoteId)),
                text = caption,
                isNote = feedItem.isStatus,
                isPrimary = feedItem.isStatus,
                caption = caption,
                mentions = mentions,
                authorImageUrl = feedItem.authorImage?.url,
                timestamp = feedItem.dateCreated.takeIf { it > 0 },
                magazineTitle = section.title,
            )
        } else {
            null
        }
        // A missing section id or URL becomes an empty string, the social id falls back to the
        // item id, and the service falls back to "flipboard". Native and video ads cannot be
        // commented on. Those, plus MRAID ads and section items, show only the original item.
        return CommentItem(
            sectionId = section.remoteId ?: "",
            itemId = itemId,
            navFrom = navFrom,
            socialId = feedItem.socialId ?: itemId,
            service = feedItem.service ?: "flipboard",
            itemUrl = feedItem.sourceURL ?: "",
            isCommentThread = false,
            allowCommenting = !feedItem.isNativeAd && !feedItem.isVideoAd,
            originalItem = feedItem,
            contextItem = contextItem,
            flipAttribution = flipAttribution,
            caption = caption?.let { CommentItem.Caption(it) },
            source = feedItem.sourceDomain,
            showOnlyOriginalItem = feedItem.isNativeAd || feedItem.isVideoAd || feedItem.isMraidAd || feedItem.isSection,
        )
    }
}
