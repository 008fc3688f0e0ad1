/*
 * Shows a feed item's core actions (like, comment, share, repost) with their counts, plus an
 * attribution row, a caption and an overflow button. bind fills the action states from the item
 * and section, chooses the attribution and caption, and wires the click handlers.
 * onAttachedToWindow and onDetachedFromWindow add and remove a commentary observer, but only when
 * bind has set observeItem, so bind should run before the bar is attached. onMeasure shows the
 * caption only when there is enough height, and setInverted swaps the colours.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.flipboard.data.models.ValidSectionLink
import extensions.formatWithSectionLinks
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.ItemLikes
import flipboard.service.Section
import flipboard.service.actionServiceName
import ui.getColorCompat
import ui.getThemeColor
import util.findActivity
import views.applyInvertedTint

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val coreActionsBar: CoreActionsBar by bindView(R.id.item_action_bar_core_actions_bar)
    private val moreButton: FLChameleonImageView by bindView(R.id.item_action_bar_more_button)
    val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)
    private val captionView: FLTextView by bindView(R.id.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindView(R.id.item_action_bar_comment_box)

    /**
     * Read by updateCounts and setCaption; while it is null, counts are computed as for an
     * unrestricted section.
     */
    var section: Section? = null

    /**
     * Kept so setInverted can skip repeat calls, and so bind can reapply the current scheme to the
     * core bar.
     */
    private var inverted: Boolean = false

    var item: FeedItem? = null
    private var configService: ConfigService? = null
    /**
     * Set in bind and checked on attach and detach, so an observer is removed only if it could
     * have been added.
     */
    private var observeItem: Boolean = false
    /**
     * onMeasure rewrites this on every measure pass, so the value set by setCaption lasts only
     * until the next layout.
     */
    var showCommentBoxDecoration: Boolean = false
        set(value) {
            field = value
            commentBoxDecorationView.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * The same listener instance is added and removed, so removeObserver matches the earlier
     * addObserver.
     */
    private val itemObserver = CommentaryChangeListener(this)

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)

        orientation = VERTICAL
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    private fun updateCounts(item: FeedItem) {
        val actionStates = coreActionsBar.coreActionStates
        val commentary = item.commentary
        // A null section compares as not restricted, so likeCount and shareCount get false.
        actionStates.likeState.count = commentary.likeCount(section?.isRestricted() == true)
        actionStates.likeState.selected = item.isLiked
        actionStates.commentState.count = commentary.commentCount()
        actionStates.shareState.count = commentary.shareCount(section?.isRestricted() == true)
    }

    private fun applyInversion() {
        coreActionsBar.backgroundAlwaysDark = inverted

        moreButton.applyInvertedTint(inverted, false)
    }

    fun setCaption(originalItem: FeedItem?, text: CharSequence?) {
        // Retweet text clears the caption, and onMeasure then keeps the empty caption hidden.
        captionView.text = if (originalItem?.isRetweetText == true) null else text
        showCommentBoxDecoration = text != null

        val section = section
        // The caption opens comments only when the source item, section and text are all present;
        // otherwise the listener is cleared so a rebound bar keeps no stale target.
        if (originalItem != null && section != null && text != null) {
            captionView.setOnClickListener { view ->
                ActionHandlers.openComment(SectionNavArgs(findActivity(), section, "layout_item"), CommentInfo.ItemComment(originalItem, autoFocusComments = true))
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        // A bar bound again while attached stops observing its previous item.
        if (observeItem && isAttachedToWindow) this.item?.removeObserver(itemObserver)
        this.item = item
        this.section = section


        // Items without a social service name look up the config for "flipboard".
        val service = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.instance.getConfigService(service)

        // Configure options
        val actionStates = coreActionsBar.coreActionStates
        actionStates.mode = ServiceType.fromServiceId(actionServiceName(item) ?: "flipboard")

        // Like needs a likeable item and a user who has not disabled liking; in restricted
        // sections the button stays enabled but is not active.
        actionStates.likeState.enabled = item.isLikeable && !FlipboardManager.instance.currentUser().isLikingDisabled()
        actionStates.likeState.active = !section.isRestricted()

        actionStates.commentState.enabled = true

        actionStates.shareState.enabled = item.canShareLink
        actionStates.shareState.active = !section.isRestricted()

        actionStates.externalRepostState.enabled = item.canShareUrl()

        applyInversion()

        // Only items with a social activity id or from the flipboard service report counts. This
        // flag also gates adding and removing the observer, so attach, bind and detach stay paired.
        observeItem = item.socialActivityId != null || item.service == "flipboard"
        if (observeItem) {
            updateCounts(item)
            // A bar that is not yet attached gets its observer later, from onAttachedToWindow.
            if (isAttachedToWindow) item.addObserver(itemObserver)
        }

        var sourceItem: FeedItem? = null
        var text: CharSequence? = null
        // An item with bar attribution or a status item shows attribution; anything else hides it
        // with INVISIBLE, so its space is kept.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            sourceItem = attribution.bind(section, item)

            // An image whose title already equals the source text gets no caption, so the text is
            // not shown twice.
            if (item.isImage && item.title == sourceItem?.text) {
                sourceItem = null
            }
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            sourceItem = attribution.bindSingle(section, item)
            // A status whose attribution resolves to the item itself gets no caption.
            if (item == sourceItem) {
                sourceItem = null
            }
        } else {
            attribution.visibility = View.INVISIBLE
        }

        if (sourceItem != null) {
            // Only links that convert to valid section links are highlighted in link blue, and
            // tapping one opens that section.
            sourceItem.text?.let { content -> text = content.formatWithSectionLinks(sourceItem.sectionLinks?.mapNotNull { it.toValidSectionLink() }, getColorCompat(context, R.color.link_blue), sourceId = section.remoteId) { openSectionLink(it) } }
        }
        setCaption(sourceItem, text)

        // The targets are built inside lambdas, so each one is created at click time from the
        // current activity.
        coreActionsBar.onCoreActionClick = ActionHandlers.createDispatcher(
                { createNavArgs(section) },
                { createLikeTarget(item, itemView) },
                { createCommentTarget(item) },
                { createFlipTarget(item) },
                { createShareTarget(item) },
                { createExternalRepostTarget(item) },
                { createBoostTarget(item) })
        // The overflow menu offers share only when the bar mode is EXTERNAL or MASTODON.
        moreButton.setOnClickListener { view ->
            val navArgs = SectionNavArgs(findActivity(), section, "layout")
            // Mastodon items are treated like external ones: their bar has no share button, so the
            // menu offers share.
            val isExternal = coreActionsBar.coreActionStates.mode == ServiceType.EXTERNAL || coreActionsBar.coreActionStates.mode == ServiceType.MASTODON
            ActionHandlers.openOverflowMenu(navArgs, ShareBarConfig.FeedItemShareBar(item, view, showShare = isExternal))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observeItem) {
            val item = item
            if (item != null) {
                item.addObserver(itemObserver)
                // The like state lives on the server: it is fetched once and the observer shows it.
                ItemLikes.refresh(item)
                // Counts are reloaded on attach because the observer missed any changes made while
                // the bar was detached.
                updateCounts(item)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (observeItem) {
            item?.removeObserver(itemObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // If we're more than 300dp tall, hide/show caption accordingly
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // 300dp is converted to pixels; at density 2 that is 600px, so the caption shows only when
        // the measured height exceeds 600px and its text is not empty.
        val showCaption = height > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics) && captionView.text.isNotEmpty()
        captionView.visibility = if (showCaption) View.VISIBLE else View.GONE
        // The comment box decoration follows the caption's visibility.
        showCommentBoxDecoration = showCaption
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun openSectionLink(sectionLink: ValidSectionLink) {
        ActionHandlers.openSectionLink(context, sectionLink, "layout")
    }

    private fun createNavArgs(section: Section): SectionNavArgs {
        return SectionNavArgs(findActivity(), section, "layout")
    }

    private fun createLikeTarget(item: FeedItem, itemView: View): ItemViewHolder {
        return ItemViewHolder.FeedItemViewHolder(item, itemView = itemView)
    }

    private fun createCommentTarget(item: FeedItem): CommentInfo {
        // Comments auto-focus their input only for status items.
        return CommentInfo.ItemComment(item, autoFocusComments = item.isStatus)
    }


    private fun createFlipTarget(item: FeedItem): FlipTarget {
        return FlipTarget.FlipItemTarget(item, topicName = item.topicName)
    }

    private fun createShareTarget(item: FeedItem): ShareSheetTarget {
        return ShareSheetTarget.FeedItemTarget(item)
    }

    private fun createExternalRepostTarget(item: FeedItem): FlipTarget {
        // Same as the flip target, but tagged with the item's service as the external service id.
        return FlipTarget.FlipItemTarget(item, externalServiceId = item.service, topicName = item.topicName)
    }

    private fun createBoostTarget(item: FeedItem): FeedItemBox {
        return FeedItemBox(item)
    }

    fun setInverted(inverted: Boolean) {
        // Calling this with the current value changes nothing.
        if (inverted != this.inverted) {
            this.inverted = inverted
            applyInversion()

            // Inverted mode uses white text; otherwise the theme's textPrimary is used.
            val textColor = if (inverted) getColorCompat(context, R.color.white) else getThemeColor(context, R.attr.textPrimary)
            attribution.inverted = inverted
            captionView.setTextColor(textColor)
            captionView.applyInverted(inverted)
            commentBoxDecorationView.setInverted(inverted)
        }
    }

    companion object {
        @JvmStatic
        fun updateCommentary(itemActionBar: ItemActionBar, item: FeedItem) {
            itemActionBar.updateCounts(item)
        }
    }
}
