/*
 * Renders the attribution row of a feed item's action bar: a face pile of avatars, a title naming
 * who acted, a subtitle describing the action, and a badge for the service or action kind. bind
 * and bindSingle store the item and section in fields, choose which attribution items to show,
 * then pass that list to buildTitle, buildSubtitle, buildFacePileItems and setBadge. Those
 * builders read the stored item, the stored section and the inverted flag, so a bind call must run
 * first. Clickable spans and the avatar click handler open an author's or a magazine's section
 * through SectionLauncher.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.ViewProperties
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.HashSet
import text.TextFormat
import theme.ThemeUtils
import ui.SectionLinkSpans
import ui.SectionLinkSpans.ColorClickableSpan
import ui.ThemeColorSpan

class ItemActionBarAttribution(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Resolved through ViewProperties.bindView from the layout that init inflates into this view.
     */
    private val avatarView: OverlappingFacePileView by ViewProperties.bindView(this, R.id.attribution_face_pile)
    private val titleView: FLTextView by ViewProperties.bindView(this, R.id.attribution_title)
    private val subtitleView: FLTextView by ViewProperties.bindView(this, R.id.attribution_subtitle)
    private val badgeView: AttributionBadgeView by ViewProperties.bindView(this, R.id.attribution_badge)

    /**
     * Set by bind or bindSingle and read by buildTitle, buildSubtitle and authorText, so using
     * those builders before a bind call throws, since the properties are lateinit.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    init {
        // Inflating with this as the root attaches the layout's children to this view, where the
        // bound child properties above look them up.
        LayoutInflater.from(getContext()).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        val size = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
        avatarView.setAvatarSize(size)
    }

    /**
     * Builds a subtitle from a string resource containing a single %s element like "Added to %s". The
     * resulting SpannableStringBuilder contains "Added to " in the default format followed by the given
     * argument in its own format.
     *
     * @param formatResource string resource containing a single %s element.
     * @param argument text to put in place of the %s element.
     * @return a newly constructed SpannableStringBuilder
     */
    private fun formatSubtitle(formatResource: Int, argument: CharSequence): SpannableStringBuilder {
        val formatString = context.resources.getString(formatResource)
        // The resource must contain %s. The text before and after it is copied as plain slices
        // around the argument, so spans already on the argument survive, which formatting through
        // a String would lose.
        val index = formatString.indexOf("%s")
        return SpannableStringBuilder().apply {
            append(formatString.subSequence(0, index))
            append(argument)
            // Skips the two placeholder characters: for "Added to %s" and argument "Tech", index
            // is 9, the prefix is "Added to ", and the suffix starts at 11, the string's length,
            // so nothing follows the argument.
            append(formatString.subSequence(index + "%s".length, formatString.length))
        }
    }

    /**
     * Formats displayTitle into formatString and marks only the inserted title as a clickable link
     * tinted with the theme color. The span range comes from the position of %s in the unformatted
     * string, so it is correct only while the text before %s passes through formatting unchanged.
     * Example: "Added to %s" with "Design" gives a span from 9 to 15.
     */
    private fun buildLinkSpan(formatString: String, displayTitle: String, link: ColorClickableSpan): SpannableStringBuilder {
        val index = formatString.indexOf("%s")
        val title = TextFormat.format(formatString, displayTitle)
        val titleEndIndex = index + displayTitle.length
        val spannableString = SpannableStringBuilder(title)
        spannableString.setSpan(link, index, titleEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ThemeColorSpan(FlipboardManager.instance.themeColor()), index, titleEndIndex, 0)
        return spannableString
    }

    /**
     * Formats the handle with the username format resource and colors the whole result with the
     * theme's tertiary text color, so it reads as secondary to the name it follows.
     */
    private fun buildHandleSpan(twitterHandle: String): SpannableString {
        val twHandle = TextFormat.format(context.getString(R.string.flipboard_username_format), twitterHandle)
        val handleSpan = SpannableString(twHandle)
        val tertiaryColor = ThemeUtils.getThemeColor(context, R.attr.textTertiary)
        handleSpan.setSpan(ForegroundColorSpan(tertiaryColor), 0, handleSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return handleSpan
    }

    /**
     * When true, the title and subtitle are drawn in white instead of the primary text color.
     * buildTitle, buildSubtitle and authorText also read this flag to choose white link colors, so
     * set it before binding if the links should match.
     */
    var inverted = false
        set(value) {
            val themeColor = if (value) {
                ThemeUtils.getColor(context, R.color.white)
            } else {
                ThemeUtils.getThemeColor(context, R.attr.textPrimary)
            }
            for (v in listOf(titleView, subtitleView)) {
                v.setTextColor(themeColor)
                v.applyInverted(value)
                field = value
            }

        }

    /**
     * Binds the coalesced attribution for item and returns the original of its first attribution
     * item, or null when there is none. The row is hidden when either the referring items or the
     * first attribution item is missing.
     */
    fun bind(section: Section, item: FeedItem): FeedItem? {
        this.item = item
        this.section = section

        val referredByItems = item.referredByItems
        val attributionItem = item.firstAttributionItem
        if (referredByItems != null && attributionItem != null) {
            val sectionLink = attributionItem.authorSectionLink
            val authorSummary: CharSequence? = sectionLink?.shortSummary
            // if there is a text body don't disambiguate by author
            // attribution.
            val likeItems: List<FeedItem> =
                if (!attributionItem.plainText.isNullOrEmpty() || !authorSummary.isNullOrEmpty()) {
                    listOf(attributionItem)
                } else {
                    // Keeps only referring items of the attribution item's type, then the first
                    // item per author username. HashSet.add returns false for a name it has
                    // already seen, so for authors a, b, a the filter keeps the first two. Null
                    // usernames share one slot.
                    val sameTypeList = referredByItems.filter { it.type == attributionItem.type }
                    val seenAuthors = HashSet<String?>()
                    sameTypeList.filter { it ->
                        seenAuthors.add(it.authorUsername)
                    }
                }
            titleView.text = buildTitle(likeItems)
            SectionLinkSpans.applyLinkMode(titleView, SectionLinkSpans.LINK_MODE_CLICKABLE)
            val subtitle = buildSubtitle(likeItems, section)
            // Link mode is applied to the subtitle only for a spanned result.
            if (subtitle is Spanned) {
                SectionLinkSpans.applyLinkMode(subtitleView, SectionLinkSpans.LINK_MODE_CLICKABLE)
            }
            subtitleView.text = subtitle
            avatarView.setFacePileList(buildFacePileItems(likeItems))
            // The handler captures likeItems; when more than one item was coalesced, a click does
            // nothing.
            avatarView.setOnClickListener { v -> Links.openAuthorSectionLink(likeItems, this, v) }
            // The badge reflects the first attribution item, not the coalesced list.
            setBadge(attributionItem)
        } else {
            visibility = GONE
        }
        return attributionItem?.findOriginal()
    }

    /**
     * Binds exactly one attribution item and returns it. A status whose primary item is an add,
     * and whose original differs from the item itself, is shown through that original; any other
     * item is shown as is. Unlike bind, it never hides the row and applies no link mode to the
     * title or subtitle.
     */
    fun bindSingle(section: Section, item: FeedItem): FeedItem {
        this.item = item
        this.section = section
        val displayAttributionItems: List<FeedItem>
        if (item.isStatus && item.primaryItem.isAttributionAdd && item.findOriginal() != item) {
            displayAttributionItems = listOf(item.findOriginal())
        } else {
            displayAttributionItems = listOf(item)
        }

        titleView.text = buildTitle(displayAttributionItems)
        subtitleView.text = buildSubtitle(displayAttributionItems, section)
        avatarView.setFacePileList(buildFacePileItems(displayAttributionItems))
        avatarView.setOnClickListener { v -> Links.openAttributedAuthorLink(displayAttributionItems, this, v) }
        setBadge(displayAttributionItems.first())
        return displayAttributionItems.first()
    }

    /**
     * A service badge URL takes precedence over the drawn add, like or fediverse badge, and the
     * badge is hidden when neither applies. The kinds are checked in order, so an item that is
     * both an add and a like gets ADD.
     */
    private fun setBadge(item: FeedItem) {
        val badgeToDraw: AttributionBadgeView.Attribution? = if (item.isAttributionAdd) {
            AttributionBadgeView.Attribution.ADD
        } else if (item.isAttributionLike) {
            AttributionBadgeView.Attribution.LIKE
        } else if (item.isFromActivityPub()) {
            AttributionBadgeView.Attribution.SERVICE_FEDIVERSE
        } else {
            null
        }

        val badgeUrl = FlipboardManager.instance.getServiceBadgeUrl(item.service)
        if (badgeUrl != null) {
            badgeView.setBadgeUrl(badgeUrl)
            badgeView.visibility = VISIBLE
        } else if (badgeToDraw != null) {
            badgeView.setAttribution(badgeToDraw)
            badgeView.visibility = VISIBLE
        } else {
            badgeView.visibility = GONE
        }
    }

    /**
     * Builds the title from the first of items and from the bound item; items must be non-empty,
     * since first() throws otherwise. The branch is chosen first by the bound item's primary item,
     * then by the bound item, and only then by the list size, so a retweet names the original
     * author even when several items were passed.
     */
    fun buildTitle(items: List<FeedItem>): CharSequence {
        val title = SpannableStringBuilder()
        val singleAttributionItem = items.first()
        val primaryItem = item.primaryItem
        if (primaryItem.isRetweetText) {
            val original = singleAttributionItem.findOriginal()
            title.append(authorText(original))
            val authorHandle = original.authorUsername
            if (authorHandle != null) {
                title.append(" ").append(buildHandleSpan(authorHandle))
            }
        } else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            // For an added status shown through its original, the original's name is appended only
            // when present, while its handle is appended independently of the name.
            item.findOriginal().let { retweet ->
                if (retweet.authorDisplayName != null) {
                    title.append(authorText(retweet))
                }
                val authorHandle = retweet.authorUsername
                if (authorHandle != null) {
                    title.append(" ").append(buildHandleSpan(authorHandle))
                }
            }
        } else if (singleAttributionItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            // For a quoted post, the name is only tinted, not linked, when the bound item's author
            // belongs to the current section, so no link points back to the section being viewed.
            if (isAuthorInSection(item, section)) {
                item.authorDisplayName.let { text ->
                    val authorSpan = SpannableStringBuilder(text ?: "")
                    authorSpan.setSpan(ThemeColorSpan(FlipboardManager.instance.themeColor()), 0, authorSpan.length, 0)
                    title.append(authorSpan)
                }
            } else {
                if (item.authorDisplayName != null) {
                    title.append(authorText(item))
                }
            }

            // The handle appended here belongs to the bound item, not to the quoted original.
            val attributionAuthorHandle = item.authorUsername
            if (attributionAuthorHandle != null) {
                title.append(" ").append(buildHandleSpan(attributionAuthorHandle))
            }
        } else if (items.size == 1) {
            // Use the author's (possibly linked) name as the title.
            val authorDescription = authorText(singleAttributionItem)
            if (authorDescription != null) {
                title.append(authorDescription)
                if (singleAttributionItem.isAttributionTweet) {
                    // Append the username of the author at the end of the title
                    val authorHandle = singleAttributionItem.authorUsername
                    if (authorHandle != null) {
                        title.append(" ").append(buildHandleSpan(authorHandle))
                    }
                }
            }
        } else if (items.size > 1) {
            // When we're doing coalescing multiple attribution items,
            // (currently for like) select the first author in the
            // list to build the compact representation of who is
            // performing this activity.
            val firstAuthorDisplayName = singleAttributionItem.authorDisplayName
            if (firstAuthorDisplayName != null && firstAuthorDisplayName.isNotEmpty()) {
                // More than two items select the plural format and exactly two select the
                // singular. The count passed is items.size minus one: 3 items pass 2 others, 2
                // items pass 1.
                val titleString = if (items.size > 2) {
                    R.string.multiple_person_like_plural_format
                } else {
                    R.string.multiple_person_like_singular_format
                }

                title.append(TextFormat.format(context.resources.getString(titleString), firstAuthorDisplayName, items.size - 1))
                // The name's position is found by searching the formatted text, so the spans land
                // on its first occurrence wherever the format places it.
                val startIndex = title.indexOf(firstAuthorDisplayName)
                val authorLinkColor = if (inverted) ThemeUtils.getColor(context, R.color.white) else ThemeUtils.getThemeColor(context, R.attr.textSecondary)
                // The author span makes the name clickable toward the first item's author section,
                // and the theme color span tints the same range.
                title.setSpan(AuthorLinkSpan(authorLinkColor, singleAttributionItem, this), startIndex, startIndex + firstAuthorDisplayName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                title.setSpan(ThemeColorSpan(FlipboardManager.instance.themeColor()), startIndex, startIndex + firstAuthorDisplayName.length, 0)
            }
        }

        return title
    }

    /**
     * Describes the action in this order: repost or boost, quote, reply, add to magazine, like,
     * post on Bluesky or ActivityPub, tweet. The repost, quote and reply checks look at the bound
     * item's primary item; the rest look at the first displayed item. Returns a plain String,
     * spanned text, or null when no case produces text.
     */
    private fun buildSubtitle(displayAttributionItems: List<FeedItem>, section: Section): CharSequence? {
        val singleAttributionItem = displayAttributionItems.first()
        item.primaryItem.let {
            if (it.isRetweetText) {
                it.authorDisplayName.let { authorName ->
                    if (authorName?.isNotEmpty() == true) {
                        // The wording follows the reposting service: bluesky and pixelfed get the
                        // repost string, mastodon and activity the boost string, and twitter the
                        // retweet string.
                        val subtitleFormat = when (it.service) {
                            "bluesky" -> R.string.attribution_repost_subtitle
                            "pixelfed" -> R.string.attribution_repost_subtitle
                            "mastodon" -> R.string.attribution_boost_subtitle
                            "twitter" -> R.string.attribution_retweet_subtitle
                            "activity" -> R.string.attribution_boost_subtitle
                            else -> null
                        }
                        // No subtitle for services without a known format.
                        if (subtitleFormat == null) {
                            return null
                        }

                        // When the reposter belongs to this section, the name is tinted and
                        // followed by its handle instead of being linked. Otherwise authorText may
                        // link it, and if authorText yields null the function falls through to
                        // return null.
                        if (isAuthorInSection(it, section)) {
                            val usernameSpan = SpannableStringBuilder(authorName)
                            usernameSpan.setSpan(ThemeColorSpan(FlipboardManager.instance.themeColor()), 0, usernameSpan.length, 0)
                            val authorUsername = it.authorUsername
                            if (authorUsername != null) {
                                usernameSpan.append(" ").append(buildHandleSpan(authorUsername))
                            }
                            return formatSubtitle(subtitleFormat, usernameSpan)
                        } else {
                            // The author is not this section: show the attribution.
                            val twitterAttribution = authorText(it)
                            if (twitterAttribution != null) {
                                return formatSubtitle(subtitleFormat, twitterAttribution)
                            }
                        }
                    }
                }
            } else if (it.isAttributionTweet && it.findOriginal() != it) {
                // For a quote, the subtitle names the original's author, using an empty name when
                // none is set, followed by the author's handle.
                val original = it.findOriginal()
                original.authorDisplayName.orEmpty().let { authorName ->
                    val usernameSpan = SpannableStringBuilder(authorName)
                    usernameSpan.setSpan(ThemeColorSpan(FlipboardManager.instance.themeColor()), 0, usernameSpan.length, 0)
                    val authorUsername = original.authorUsername
                    if (authorUsername != null) {
                        usernameSpan.append(" ").append(buildHandleSpan(authorUsername))
                    }
                    return formatSubtitle(R.string.attribution_quote_tweet_subtitle, usernameSpan)
                }
            } else if (it.isFromThirdPartyService && it.inReplyToID != null) {
                // The inner it is the section link flagged as the reply target, and its title
                // fills the quote subtitle format. Without such a link or title, the result is
                // null.
                it.sectionLinks.orEmpty().find { it.inReplyToAuthor }?.let {
                    it.title?.let { replyAuthor ->
                        return formatSubtitle(R.string.attribution_quote_tweet_subtitle, replyAuthor)
                    }
                }
            } else if (singleAttributionItem.isAttributionAdd) {
                // Linkify and insert the magazine section's title in the subtitle
                val magazineSectionLink = singleAttributionItem.magazineSectionLink
                magazineSectionLink?.let {
                    val title = it.title
                    // The magazine is linked only when it has a non-blank title and is not the
                    // section being viewed; otherwise the generic flipped text below is returned.
                    if (!title.isNullOrBlank() && section.remoteId != it.remoteid) {
                        val linkColor = if (inverted) ThemeUtils.getColor(context, R.color.white) else ThemeUtils.getThemeColor(context, R.attr.textSecondary)
                        val linkSpan = MagazineLinkSpan(linkColor, it, this)
                        val format = context.resources.getString(R.string.added_to_magazine_format)
                        return buildLinkSpan(format, title, linkSpan)
                    }
                }
                return context.resources.getString(R.string.flipped_this_story)
            } else if (singleAttributionItem.isAttributionLike) {
                return context.resources.getString(R.string.liked_this_story)
            } else if (singleAttributionItem.isFromBluesky || singleAttributionItem.isFromActivityPub) {
                return context.getString(R.string.posted_this_story)
            } else if (singleAttributionItem.isAttributionTweet) {
                // The author's short summary, when present, replaces the generic tweeted text.
                val displayValue = singleAttributionItem.authorSectionLink?.shortSummary
                if (!displayValue.isNullOrEmpty()) {
                    return displayValue
                } else {
                    return context.resources.getString(R.string.tweeted_this_story)
                }

            }
        }
        return null
    }

    /**
     * If any displayed item is a retweet whose original has an author name, the pile holds just
     * that one face. Otherwise items without a display name are dropped, so the returned list can
     * be empty.
     */
    private fun buildFacePileItems(displayAttributionItems: List<FeedItem>): List<OverlappingFacePileView.FaceItem> {
        val firstRetweet = displayAttributionItems.find { it.isRetweetText }
        val originalItem = if (firstRetweet != null && firstRetweet.isRetweetText) firstRetweet.findOriginal() else null
        val originalAuthorName = originalItem?.authorDisplayName
        if (originalAuthorName != null) {
            // For a retweet show only the original author.
            return listOf(OverlappingFacePileView.FaceItem(originalAuthorName, originalItem.authorImage?.smallestAvailableUrl))
        } else {
            // Otherwise show every author that has a display name.
            return displayAttributionItems.mapNotNull {
                it.authorDisplayName?.let { authorDisplayName ->
                    OverlappingFacePileView.FaceItem(authorDisplayName, it.authorImage?.smallestAvailableUrl)
                }
            }
        }
    }

    /**
     * Returns the author's name as linked text when the item has an author section link that is
     * not the current section; otherwise returns the plain display name, which can be null. The
     * link color follows inverted.
     */
    private fun authorText(feedItem: FeedItem): CharSequence? {
        feedItem.authorSectionLink?.let {
            if (!Section.isSameSection(it.remoteid, section.sectionId)) {
                val authorLinkColor = if (inverted) ThemeUtils.getColor(context, R.color.white) else ThemeUtils.getThemeColor(context, R.attr.textSecondary)
                val authorDisplayName = feedItem.authorDisplayName
                val sectionLinks = listOf(it)
                return SectionLinkSpans.buildLinkedText(authorDisplayName, sectionLinks, section, null, "layout", authorLinkColor, false, null)
            }
        }
        return feedItem.authorDisplayName
    }

    /**
     * True when the section id contains the remote id of the author's section link, and false when
     * the item has no author section link or remote id. This check uses contains, while authorText
     * uses Section.isSameSection.
     */
    private fun isAuthorInSection(feedItem: FeedItem, section: Section): Boolean {
        return feedItem.authorSectionLink?.remoteid?.let {
            section.sectionId.contains(it)
        } ?: false
    }

    private companion object Links {
        // Only a single attribution item opens its author's section;
        // with multiple items a click does nothing.
        private fun openAuthorSectionLink(displayAttributionItems: List<FeedItem>, attribution: ItemActionBarAttribution, view: View) {
            if (displayAttributionItems.size == 1) {
                val authorSectionLink = displayAttributionItems.firstOrNull()?.primaryItem?.findOriginal()?.authorSectionLink
                if (authorSectionLink != null) {
                    SectionLauncher.fromFeedSectionLinkWithReferrer(authorSectionLink).startSection(attribution.getContext(), "layout")
                }
            }
        }

        /**
         * Used by bindSingle. Like openAuthorSectionLink, it opens the author section of the
         * primary item's original and does nothing for any list size other than one.
         */
        private fun openAttributedAuthorLink(displayAttributionItems: List<FeedItem>, attribution: ItemActionBarAttribution, view: View) {
            if (displayAttributionItems.size == 1) {
                val authorSectionLink = displayAttributionItems.firstOrNull()?.primaryItem?.findOriginal()?.authorSectionLink
                if (authorSectionLink != null) {
                    SectionLauncher.fromFeedSectionLinkWithReferrer(authorSectionLink).startSection(attribution.getContext(), "layout")
                }
            }
        }
    }

    /**
     * Clicking opens the linked magazine section. updateDrawState only sets the color, so the
     * default ClickableSpan underline is not drawn.
     */
    private class MagazineLinkSpan(color: Int, private val link: FeedSectionLink, private val attribution: ItemActionBarAttribution) : ColorClickableSpan(color) {
        override fun onClick(widget: View) {
            SectionLauncher.fromFeedSectionLinkWithReferrer(link).startSection(attribution.getContext(), "layout")
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.setColor(color)
        }
    }

    /**
     * Opens the author section of the item given at construction, and a click does nothing when
     * that item has no author section link. As in MagazineLinkSpan, it is drawn in its color
     * without an underline.
     */
    private class AuthorLinkSpan(color: Int, private val item: FeedItem, private val attribution: ItemActionBarAttribution) : ColorClickableSpan(color) {
        override fun onClick(widget: View) {
            val sectionLink = item.authorSectionLink
            if (sectionLink != null) {
                SectionLauncher.fromFeedSectionLinkWithReferrer(sectionLink).startSection(attribution.getContext(), "layout")
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.setColor(color)
        }
    }
}
