/*
 * Shows the tablet attribution header for one feed item: an avatar, an author or sharer title, an
 * optional "flipped by" line, a repost row, a service icon beside a subtitle, and topic and pinned
 * tags. bind sets each child's text and visibility from the item, its primaryItem and the original
 * that primaryItem leads to. onMeasure and onLayout then place the children by hand, with the
 * title, repost row and subtitle stacked in a column beside the avatar. While attached, the view
 * observes the original item and the section's pinned state. bind must run before the view is
 * attached or clicked, because those paths read lateinit fields that only bind sets.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.AppResources
import flipboard.core.AppResources.ResourceIds
import flipboard.gui.AlignedLinearLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.ItemDisplayHelper
import flipboard.gui.TopicTagView
import flipboard.gui.ViewProperties
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import text.StringHelpers
import text.TextFormat
import theme.ThemeUtils
import time.TimeFormatter
import ui.SectionLinkSpans
import util.findActivity

class AttributionTablet(context: Context, attrs: AttributeSet?) : AlignedLinearLayout(context, attrs), SectionItemBinder {
    /**
     * The bound item exactly as passed to bind; clicks, rebind and the subtitle's date and reason
     * all read this one.
     */
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem and is replaced by the original when that item was shared, so it
     * supplies the author, avatar, service icon and service name.
     */
    private lateinit var serviceItem: FeedItem
    private lateinit var section: Section
    /**
     * Set only through setInverted; bind also reads it to pick the link color, so spans built
     * before a toggle keep their old color until the next bind.
     */
    private var inverted: Boolean = false
    private val titleTextView: FLTextView by ViewProperties.bindView(this, ResourceIds.attribution_title)
    private val avatarImageView: ImageView by ViewProperties.bindView(this, ResourceIds.attribution_avatar)
    private val serviceIconView: FLMediaView by ViewProperties.bindView(this, ResourceIds.attribution_service_icon)
    private val subtitleTextView: FLTextView by ViewProperties.bindView(this, ResourceIds.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by ViewProperties.bindView(this, ResourceIds.flipped_attribution_title)
    private val pinnedTagView: PinnedItemTag by ViewProperties.bindView(this, ResourceIds.attribution_pinned_tag)
    private val relatedTopicTagView: TopicTagView by ViewProperties.bindView(this, ResourceIds.attribution_topic_tag)
    private val retweetIconView: ImageView by ViewProperties.bindView(this, ResourceIds.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by ViewProperties.bindView(this, ResourceIds.attribution_retweet_author)

    private var retweetViews: List<View> = emptyList()

    init {
        // Builds navigation arguments from the hosting activity with the origin "layout_button"
        // and opens comments on the bound item.
        setOnClickListener {
            val navArgs = SectionNavArgs(findActivity(), section, "layout_button")
            ActionHandlers.openComment(navArgs, CommentInfo.ItemComment(item))
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // original is looked up before serviceItem can change, so the identity test further down
        // compares against the primary item itself.
        serviceItem = item.primaryItem
        val original = serviceItem.findOriginal()
        // A recycled view starts from the default visibilities; the branches below hide or show.
        for (view in listOf(flippedTitleTextView, retweetIconView, retweetAuthorTextView, relatedTopicTagView)) view.visibility = View.GONE
        // Both start visible on every bind; each branch below only hides them, so a recycled view
        // never keeps an earlier hide.
        avatarImageView.visibility = View.VISIBLE
        serviceIconView.visibility = View.VISIBLE
        val authorSectionLink = item.authorSectionLink
        // Identity, not equality: only an item that is its own primary item and has an author
        // section link takes this branch. It shows the link's title and image and never a service
        // icon.
        if (item === serviceItem && authorSectionLink != null) {
            titleTextView.text = authorSectionLink.title
            if (authorSectionLink.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageLoader.from(context).circleCrop().loadImage(authorSectionLink.image).placeholder(AppResources.drawable.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE
        } else {
            // Color for the magazine links built below: white when inverted, otherwise the theme's
            // secondary text color.
            val color: Int = if (inverted) {
                ThemeUtils.getColor(context, AppResources.color.white)
            } else {
                ThemeUtils.getThemeColor(context, AppResources.attr.textSecondary)
            }
            // The shown item is a flip or repost: attribute the original and name who shared it
            if (original !== serviceItem) {
                val sharingItem = serviceItem
                serviceItem = original
                // For a flip, the magazine is named only when the current section is not that
                // magazine, since inside the magazine the shorter format says enough.
                if (sharingItem.service == "flipboard") {
                    flippedTitleTextView.visibility = View.VISIBLE
                    val authorName = sharingItem.authorDisplayName
                    val magazineSectionLink = sharingItem.magazineSectionLink
                    if (magazineSectionLink != null && !section.matchesSectionLink(magazineSectionLink)) {
                        val titleFormat = resources.getString(AppResources.string.flipped_by_user_in_magazine_tablet_format)
                        val title = TextFormat.format(titleFormat, authorName, magazineSectionLink.title)
                        flippedTitleTextView.text = SectionLinkSpans.buildLinkedText(
                            title, listOf(magazineSectionLink), section,
                            item.flintAd, "sectionLink", color,
                            false, null
                        )
                    } else {
                        flippedTitleTextView.text = TextFormat.format(resources.getString(AppResources.string.flipped_by_user_format), authorName)
                    }
                } else {
                    retweetAuthorTextView.visibility = View.VISIBLE
                    // For a status item the shown item's author is named; otherwise the sharer
                    // kept before serviceItem was replaced by the original.
                    retweetAuthorTextView.text = if (item.isStatus) item.authorDisplayName else sharingItem.authorDisplayName
                    retweetIconView.visibility = View.VISIBLE
                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }
            // serviceItem is the original at this point when the item was shared, so the avatar is
            // the original author's; with no image the avatar is hidden.
            val authorImage = serviceItem.authorImage?.image
            if (authorImage != null) {
                ImageLoader.from(context).circleCrop().loadUrl(authorImage).placeholder(AppResources.drawable.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            // Only flipboard items can show "flipped in magazine", and only when the link has a
            // non-blank title and is not the current section. Otherwise the author name is linked
            // to the author's section links in the secondary color, whatever inverted is.
            val magazineSectionLink = if (serviceItem.service == "flipboard") serviceItem.magazineSectionLink else null
            if (magazineSectionLink != null && !magazineSectionLink.title.isNullOrBlank() && !section.matchesSectionLink(magazineSectionLink)) {
                val titleFormat = resources.getString(AppResources.string.flipped_by_user_in_magazine_format)
                val title = TextFormat.format(titleFormat, serviceItem.authorDisplayName, magazineSectionLink.title)
                titleTextView.text = SectionLinkSpans.buildLinkedText(
                    title, listOf(magazineSectionLink), section,
                    item.flintAd, "sectionLink", color,
                    false, null
                )
            } else {
                titleTextView.text = SectionLinkSpans.buildLinkedText(
                    serviceItem.authorDisplayName, serviceItem.sectionLinks,
                    section, null, "layout", ThemeUtils.getThemeColor(context, AppResources.attr.textSecondary),
                    false, null
                )
            }
            // The service icon is hidden when serviceItem has no service, when the service is
            // "googlereader", or when its config service has no 32px icon URL.
            run {
                val flipboardManager = FlipboardManager.getInstance()
                val service = flipboardManager.getConfigService(serviceItem.service)
                if (serviceItem.service != null) {
                    if (serviceItem.service == "googlereader" || service.icon32URL == null) {
                        serviceIconView.visibility = View.GONE
                    } else {
                        ImageLoader.from(context).loadUrl(service.icon32URL).display(serviceIconView)
                    }
                } else {
                    serviceIconView.visibility = View.GONE
                }
            }
        }
        // Runs after serviceItem is settled, because the subtitle's service name is read from
        // serviceItem.
        updateSubtitle()
        val topicSectionLink = item.topicSectionLink
        // The topic tag was hidden at the start of bind and is shown only for a link with a
        // non-blank title.
        if (topicSectionLink != null && !topicSectionLink.title.isNullOrBlank()) {
            relatedTopicTagView.bindTopic(section, item, topicSectionLink)
            relatedTopicTagView.visibility = View.VISIBLE
        }

        pinnedTagView.setTabletColorScheme(true)
        // Sets the initial pinned state; while attached, the section's pinned stream keeps it
        // current.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
        if (item.hideAvatar) {
            // hideAvatar overrides whatever visibility the branches above chose for the avatar.
            avatarImageView.visibility = View.GONE
        }
        // A null badge clears any bolt left on a recycled title, so only "high" quality items
        // carry it.
        val badge = if (item.contentQuality == "high") {
            ThemeUtils.getDrawable(context, AppResources.drawable.ic_redbolt)
        } else {
            null
        }
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(badge, null, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observes the same original that bind attributes, and removes the observer from the same
        // lookup on detach; itemObserver is one instance, so removal matches addition.
        item.primaryItem.findOriginal().addObserver(itemObserver)
        // The subscription ends when this view is detached.
        section.observePinned(this, item.id).subscribe { pinned ->
            pinnedTagView.visibility = if (pinned) View.VISIBLE else View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    /**
     * Lays rows top to bottom. The flipped title spans the full width; below it, the avatar sits
     * at the start and the topic tag at the end, each centered in a row as tall as the taller of
     * the two. The title, repost row and subtitle share a column that starts after the avatar.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        val measurer = AlignedLinearLayout
        var top = paddingTop
        top += measurer.layoutHorizontally(flippedTitleTextView, top, contentLeft, contentRight, Gravity.START)
        val avatarHeight = measurer.heightOf(avatarImageView)
        val relatedTopicHeight = measurer.heightOf(relatedTopicTagView)
        val pinnedItemHeight = measurer.heightOf(pinnedTagView)
        // Example: a 40px avatar and a 24px topic tag give a 40px row, so the avatar is offset 0
        // and the tag (40-24)/2 = 8.
        val titleRowHeight = kotlin.math.max(avatarHeight, relatedTopicHeight)
        measurer.layoutHorizontally(avatarImageView, top + (titleRowHeight - avatarHeight) / 2, contentLeft, contentRight, Gravity.START)
        measurer.layoutHorizontally(relatedTopicTagView, top + (titleRowHeight - relatedTopicHeight) / 2, contentLeft, contentRight, Gravity.END)
        // The pinned tag ends where the topic tag begins, or at the content edge when the topic
        // tag is not visible.
        measurer.layoutHorizontally(pinnedTagView, top + (titleRowHeight - pinnedItemHeight) / 2, contentLeft, contentRight - (if (relatedTopicTagView.visibility == View.VISIBLE) relatedTopicTagView.measuredWidth else 0), Gravity.END)
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the column's start edge is measured from the right, and layoutVertically receives
        // rtl to place children from there.
        val titleLeft = when (rtl) {
            false -> contentLeft + measurer.widthOf(avatarImageView)
            true -> contentRight - measurer.widthOf(avatarImageView)
        }
        measurer.layoutVertically(titleTextView, titleLeft, top, contentBottom, Gravity.TOP, rtl)
        // top moves past the title only, not the avatar row, so the text column stays beside the
        // avatar rather than below it.
        top += measurer.heightOf(titleTextView)
        val retweetIconHeight = measurer.heightOf(retweetIconView)
        val retweetAuthorHeight = measurer.heightOf(retweetAuthorTextView)
        val retweetHeight = kotlin.math.max(retweetIconHeight, retweetAuthorHeight)
        // layoutVertically returns the width it used, so the repost author starts just after the
        // icon.
        val retweetIconWidth = measurer.layoutVertically(retweetIconView, titleLeft, top + (retweetHeight - retweetIconHeight) / 2, contentBottom, Gravity.TOP, rtl)
        measurer.layoutVertically(retweetAuthorTextView, titleLeft + retweetIconWidth, top + (retweetHeight - retweetAuthorHeight) / 2, contentBottom, Gravity.TOP, rtl)
        top += retweetHeight
        val serviceIconHeight = measurer.heightOf(serviceIconView)
        val subtitleTextHeight = measurer.heightOf(subtitleTextView)
        // coerceAtLeast(1) avoids dividing by zero when lineCount is 0; 60px over 3 lines gives
        // 20px per line.
        val lineHeight = subtitleTextHeight / subtitleTextView.lineCount.coerceAtLeast(1)
        // Center the service icon on the first line of the subtitle
        val subtitleHeight = kotlin.math.max(serviceIconHeight, lineHeight)
        // Example: a 16px icon and a 20px line give a 20px row, so the icon sits (20-16)/2 = 2px
        // down while the subtitle starts at top.
        val serviceIconWidth = measurer.layoutVertically(serviceIconView, titleLeft, top + (subtitleHeight - serviceIconHeight) / 2, contentBottom, Gravity.TOP, rtl)
        measurer.layoutVertically(subtitleTextView, titleLeft + serviceIconWidth, top, contentBottom, Gravity.TOP, rtl)
    }

    /**
     * Takes the spec's width as is. Height is the padding plus the flipped title plus the largest
     * of the avatar, the text column and the topic tag; the pinned tag's height is not counted.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val measurer = AlignedLinearLayout
        val width = View.MeasureSpec.getSize(widthSpec)
        var height = paddingTop + paddingBottom
        measureChildView(flippedTitleTextView, widthSpec, heightSpec)
        height += measurer.heightOf(flippedTitleTextView)
        measureChildView(avatarImageView, widthSpec, heightSpec)
        val avatarWidth = measurer.widthOf(avatarImageView)
        // spaceWidth is half the width left after padding and avatar. The topic tag may use that
        // half. Example: width 600, padding 20+20, avatar 60 gives spaceWidth 250, so the topic
        // tag gets up to 250px.
        val spaceWidth = (width - paddingLeft - paddingRight - avatarWidth) / 2
        measureChildWithMargins(relatedTopicTagView, widthSpec, avatarWidth + spaceWidth, heightSpec, 0)
        val tagsWidth = avatarWidth + measurer.widthOf(relatedTopicTagView)
        // The pinned tag gets what remains after avatar, topic tag and the other half; a 100px
        // topic tag in the example leaves 600-40-160-250 = 150px.
        measureChildWithMargins(pinnedTagView, widthSpec, tagsWidth + spaceWidth, heightSpec, 0)
        val descWidth = tagsWidth + measurer.widthOf(pinnedTagView)
        // Title, repost row and subtitle are all narrowed by the avatar and both tags, as if they
        // shared one line.
        measureChildWithMargins(titleTextView, widthSpec, descWidth, heightSpec, 0)
        var textHeight = measurer.heightOf(titleTextView)

        measureChildWithMargins(retweetIconView, widthSpec, descWidth, heightSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthSpec, descWidth + measurer.widthOf(retweetIconView), heightSpec, 0)
        textHeight += kotlin.math.max(measurer.heightOf(retweetIconView), measurer.heightOf(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthSpec, descWidth, heightSpec, 0)
        measureChildWithMargins(subtitleTextView, widthSpec, descWidth + measurer.widthOf(serviceIconView), heightSpec, 0)
        textHeight += kotlin.math.max(measurer.heightOf(serviceIconView), measurer.heightOf(subtitleTextView))
        height += kotlin.math.max(measurer.heightOf(avatarImageView), kotlin.math.max(textHeight, measurer.heightOf(relatedTopicTagView)))

        setMeasuredDimension(width, height)
    }

    /** Shows the bound item again, after it changed. */
    internal fun rebind() = bind(section, item)

    override fun setInverted(inverted: Boolean) {
        // Colors and inverted styling change only on a real toggle, but the background selector is
        // reset on every call.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTitleColor()
            flippedTitleTextView.applyInverted(inverted)
            titleTextView.applyInverted(inverted)
            subtitleTextView.applyInverted(inverted)
            subtitleTextView.setTextColor(if (inverted) ThemeUtils.getColor(context, AppResources.color.white_70) else ThemeUtils.getThemeColor(context, AppResources.attr.textTertiary))
        }
        setBackgroundResource(if (inverted) AppResources.drawable.rich_item_white_selector else AppResources.drawable.rich_item_grey_selector)
    }

    /**
     * Called at the end of each bind through updateSubtitle, so the title colors follow inverted
     * even after bind has set new text.
     */
    private fun updateTitleColor() {
        val color: Int = if (inverted) {
            ThemeUtils.getColor(context, AppResources.color.white)
        } else {
            ThemeUtils.getThemeColor(context, AppResources.attr.textPrimary)
        }
        titleTextView.setTextColor(color)
        flippedTitleTextView.setTextColor(color)
    }

    /**
     * Joins the date, service name and remixer, skipping null parts, with the dot separator. When
     * all three are null the string is empty, and it goes to setTextOrGone.
     */
    private fun updateSubtitle() {
        val hideTimelineDate = item.hideTimelineDate()
        // No date appears when the item hides its timeline date; the relative date uses the bound
        // item's creation time, not the original's.
        val date = if (!hideTimelineDate) TimeFormatter.formatRelative(item.dateCreated, context, false) else null
        val service = ItemDisplayHelper.getServiceName(context, serviceItem)
        val serviceName = StringHelpers.toDisplayText(service)
        val note = item.getReason()
        var remixer: String? = null
        // A reason names a remixer only when its first section link is not the current section;
        // the note text is used first, then the link's referringText.
        if (note != null) {
            val links = note.sectionLinks
            if (links != null) {
                val firstLink = links.firstOrNull()
                if (firstLink != null && !section.matchesSectionLink(firstLink)) {
                    remixer = note.text
                    if (remixer == null) {
                        remixer = firstLink.referringText
                    }
                }
            }
        }

        val subtitleComponents = listOfNotNull(date, serviceName, remixer)
        val separator = resources.getString(AppResources.string.dot_separator)
        val subtitle = subtitleComponents.joinToString(separator)
        ThemeUtils.setTextOrGone(subtitleTextView, subtitle)
        updateTitleColor()
    }

    private val itemObserver = ItemObserver(this)
}
