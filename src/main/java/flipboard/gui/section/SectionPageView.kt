/*
 * Lays out one page of a section feed as a ViewGroup, with an optional header on top and item
 * views placed by the fractional areas of a page template. A full-size items container and an
 * optional scrubber are also part of the page. Callers add item view holders until the template
 * count is reached, then call refreshItems to bind and pad them, and call setupHeader to build the
 * header and toolbar. onMeasure and onLayout share the portrait flag and rely on index i meaning
 * the same thing in itemViewHolders, items and the template's areas. The page lifecycle callbacks
 * drive usage, ad and open-measurement tracking. Repository events bound in onAttachedToWindow
 * swap hidden items for placeholders and keep the toolbar current.
 */
package flipboard.gui.section

import config.FeatureToggle

import pages.ActivityRepository

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import utils.ErrorReporter
import utils.LayoutUtils
import utils.NavContextUtils
import utils.TitleDecorator
import utils.ViewLifecycle

import com.flipboard.data.models.ValidSectionLink

import ext.ColorFilters
import rxhelpers.observeOnMain
import rxhelpers.subscribeOnIo
import ext.ToolbarReuse

import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FlaggedItemViewHolder
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.TrackableItemView
import flipboard.gui.section.item.PostItemHost
import flipboard.json.JsonSerialization
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionRepository
import flipboard.service.AdTrackingHelper
import flipboard.space.SubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLLog
import flipboard.util.ImageLoader

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.atomic.AtomicInteger

import openmeasurement.OpenMeasurementSession

import rxsupport.EmptyObserver
import rx.ViewBindings

import theme.ThemeUtils

/**
 * Index i of itemViewHolders, of items and of template.getAreas(portrait) all describe the same
 * slot. Every measuring, layout, padding and debug loop indexes the three lists in parallel, so
 * they must stay the same length and order.
 */
open class SectionPageView(
    context: Context,
    private val group: Group,
    private val section: Section,
    private val parentSection: Section?,
    private val usageTracker: SectionViewUsageTracker?,
    private val navFrom: String
) : ViewGroup(context), ActivityRepository, FlippingPage, ViewLifecycle.Listener {
    /**
     * Ordered like the template's areas, and capped at template.getNumberOfItems() by
     * addItemViewHolder. hideItem and restoreUnmutedItems swap entries in place, so the size never
     * changes after the page is filled.
     */
    private val itemViewHolders = mutableListOf<PostItemHost>()
    private val items: List<FeedItem> = group.items
    private val template: SectionPageTemplate = group.template
    /**
     * Maps each original holder to the flagged placeholder currently standing in its slot. Entries
     * are added by hideItem and removed again when restoreUnmutedItems puts the original back.
     */
    private val replacedHolders = HashMap<PostItemHost, FlaggedItemViewHolder>()

    /**
     * Read by setupHeader to turn the toolbar divider off. hideTitle and the preview and title
     * mode setters switch it on.
     */
    private var alwaysHideSeparator: Boolean = false

    private var audioPage: Boolean = false

    private var compactHeaderPage = false

    private var firstPageInFeed: Boolean = false

    private var fullBleed: Boolean = false

    private var fullMargin: Boolean = false

    private var headerView: SectionHeaderView? = null

    private var imagePage: Boolean = false

    /**
     * Set by setInvertedBackground and setHeaderBackground. setupHeader uses it to pick the
     * inverted toolbar layout, the light logo and white tints.
     */
    private var inverted = false
    /**
     * Recomputed in every onMeasure. onLayout and drawScore read the value left by the last
     * measure pass, so layout must follow measure.
     */
    private var portrait = false
    /**
     * Debug log that gates the score overlay drawn in dispatchDraw. setLayouts can replace it.
     */
    private var layouts = FLLog.create("layouts")
    private var magazineCoverPage = false

    private var previewPage: Boolean = false

    private var scrubber: SectionScrubber? = null

    /**
     * Set in setupHeader when the group's first item is a section cover. It is also read by the
     * share handler to pick the navigation source, so a share before setupHeader reports
     * "layout_nav_bar".
     */
    private var sectionCoverFlag: Boolean = false

    private val sectionPagePaint: Paint? = null
    private var sectionTilePage = false
    private var titleHidden = false
    private var fullHeaderPage = false
    private val mgr = FlipboardManager.getInstance()
    /**
     * Receives the active state from setActive.
     */
    private val viewLifecycle = ViewLifecycle(this)
    /**
     * Reset to 0 in onPageAppear, incremented for each matching ad bus event, and read in
     * onPageClosed for the viewed-ad report.
     */
    private val adImpressionCount = AtomicInteger(0)

    private var videoPage: Boolean = false
    /**
     * Computed in setupHeader just before updateFollowButton, which uses it to choose between the
     * follow button and the personalize button.
     */
    private var followVisible = false
    /**
     * Handles only the share item and returns false for any other id, so other menu listeners
     * still get the click.
     */
    private val menuItemListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.section_share_button) {
            val navArgs = SectionNavArgs(NavContextUtils.getActivity(this), section, if (sectionCoverFlag) "magazine_header" else "layout_nav_bar")
            ActionHandlers.performShare(navArgs, ShareSheetTarget.SectionTarget(section))
            true
        } else {
            false
        }
    }
    /**
     * Added first in init, so it starts as child 0. getChildDrawingOrder draws it above the items
     * and below the header.
     */
    private val itemsContainer: ItemsContainerView
    /**
     * Filled on each activation in setActive. Entries of type "list" are replaced by the items
     * they refer to.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Replaced in refreshItems and onPageClosed, started in onPageAppear and finished in
     * onPageClosed.
     */
    private var openMeasurementSession: OpenMeasurementSession? = null
    private var overlayHeader = false
    /**
     * Created in onPageAppear to count ad events, and disposed and cleared in onPageClosed.
     */
    private var sectionSubscription: Disposable? = null
    /**
     * Cleared once the page background is set explicitly. While it stays true, an inverted
     * non-overlay header gets a gradient background in setupHeader.
     */
    private var useDefaultBackground = true

    init {
        // A ViewGroup skips its own drawing by default. Clearing the flag lets draw run for this
        // page so drawPage can render it.
        setWillNotDraw(false)
        itemsContainer = ItemsContainerView(getContext())
        addView(itemsContainer)
        // The header exists only when the group does not hide it. Every later use of headerView is
        // null-guarded for that reason.
        if (!group.getHideHeader()) {
            headerView = inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            addView(headerView)
        }
        // Makes the view call getChildDrawingOrder, which keeps the header drawn above the
        // container and the items whatever the child order.
        setChildrenDrawingOrderEnabled(true)
    }

    // Full-width image-right phone items on multi-item pages share a common image width
    private fun isCommonWidthImageItem(item: FeedItem?, area: SectionPageTemplate.Area, subView: View): Boolean {
        // The items.size check counts the whole group, not the items on this area. Example: a
        // two-item page, area width 1.0, an unnumbered section and a PostItemPhone in IMAGE_RIGHT
        // layout gives true, while a single-item page gives false.
        return item != null && subView is PostItemPhone && area.getWidth(portrait) == 1.0f && items.size > 1 && !section.getMeta().getNumbered() && subView.getLayout() == PostItemPhone.Layout.IMAGE_RIGHT
    }

    /**
     * Sends one pagebox_display event, and only when the group has a pagebox with hints.
     * number_items is added only when the pagebox has items, and it counts only those that
     * LayoutUtils.filterValidItems keeps.
     */
    private fun trackPageboxDisplay() {
        val pagebox = group.pagebox ?: return
        pagebox.pageboxHints?.let { hints ->
            val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(UsageEvent.CommonEventData.display_style, hints.type)
                .set(UsageEvent.CommonEventData.page_num, hints.pageIndex)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
            pagebox.items?.let { pageboxItems ->
                event.set(UsageEvent.CommonEventData.number_items, LayoutUtils.filterValidItems(pageboxItems).size)
            }
            event.submit()
        }
    }

    // Puts back the original views of items from a source that was unmuted
    private fun restoreUnmutedItems(sourceDomain: String) {
        // filter builds a new list of matching keys, so removing entries from replacedHolders
        // inside the loop does not change the collection being iterated.
        for (holder in replacedHolders.keys.filter { it.getItem().sourceDomain == sourceDomain }) {
            replacedHolders[holder]?.let { replacementHolder ->
                itemViewHolders.add(itemViewHolders.indexOf(replacementHolder), holder)
                itemViewHolders.remove(replacementHolder)
                // The child index is read before removal so the original view goes back into the
                // exact child slot the placeholder held.
                val index = indexOfChild(replacementHolder.getView())
                removeView(replacementHolder.getView())
                addView(holder.getView(), index)
                replacedHolders.remove(holder)
            }
        }
    }

    /**
     * Two outcomes. When the follow button is wanted and the repository is read-only, or the
     * section is not a followed community group, the toolbar shows follow state, hides the
     * personalize button and the unfollow item, and returns. Otherwise the follow button is hidden
     * and the stored copy of the section decides the rest. Example: followVisible with a followed
     * community group in a writable repository falls through, showing personalize and unfollow.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        if (followVisible) {
            if (mgr.getSectionRepository().isReadOnly() || !section.isCommunityGroup() || !section.isFollowed()) {
                toolbar?.setFollowState(mgr.getSectionRepository().findSection(section.getRemoteId()) ?: section, navFrom)
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(R.id.section_unfollow, false)
                return
            }
        }
        toolbar?.setFollowButtonVisibility(View.GONE)
        val storedSection = FlipboardManager.getInstance().getSectionRepository().findSection(section.getRemoteId()) ?: section
        // Community groups and personalizable sections get the personalize button. Topics get it
        // only while the feature toggle is enabled.
        if (storedSection.isCommunityGroup() || (storedSection.isPersonalizable() && (!storedSection.isTopic() || FeatureToggle.instance.isEnabled()))) {
            toolbar?.setupPersonalizeButton(storedSection)
        } else {
            toolbar?.hidePersonalizeButton()
        }
        toolbar?.setMenuItemVisible(R.id.section_unfollow, storedSection.isCommunityGroup() && storedSection.isFollowed())
    }

    /**
     * subHeight is the exact height measureItems is about to give the placeholder. The margins are
     * taken off before the two-line check below.
     */
    private fun adjustRemovedTextSize(removedTextView: TextView, subHeight: Int) {
        val params = removedTextView.layoutParams as MarginLayoutParams
        val availableHeight = subHeight - params.topMargin - params.bottomMargin
        val defaultTextSize = NavContextUtils.getActivity(this).getResources().getDimensionPixelSize(R.dimen.default_flagged_text_size)
        // The smaller size is used only for the hidden-story label, and only when two lines at the
        // default size do not fit. Example: default 40 px with 70 px available gives 80 > 70, so
        // the text shrinks.
        if (removedTextView.text == resources.getText(R.string.story_hidden_label_title) && defaultTextSize * 2 > availableHeight) {
            removedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NavContextUtils.getActivity(this).getResources().getDimensionPixelSize(R.dimen.small_flagged_text_size).toFloat())
        }
    }

    /**
     * Re-evaluated when an AuthorLoaded event arrives, because the author may not be known when
     * the toolbar is first built.
     */
    private fun getReportUserVisibility(): Boolean {
        return section.isReportable() && section.getAuthor() != null
    }

    /**
     * Without verification data the old session reference is left as it is. onPageClosed finishes
     * the previous session before it calls this.
     */
    fun setupOpenMeasurement() {
        val verification = group.openMeasurementVerification ?: return
        openMeasurementSession = OpenMeasurementSession.create(this, getContext(), verification)
    }

    /**
     * The preview, title and compact setters only ever set flags and never clear them. setupHeader
     * checks compactHeaderPage first, then fullHeaderPage, then previewPage, so if several are set
     * the earlier one wins.
     */
    fun setPreviewLayout() {
        hideTitle()
        overlayHeader = true
        previewPage = true
        alwaysHideSeparator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Returns its argument. The background is pure black when inverted and the theme's default
     * background otherwise.
     */
    fun setInvertedBackground(isInverted: Boolean): Boolean {
        inverted = isInverted
        useDefaultBackground = false
        setBackgroundColor(if (isInverted) ThemeUtils.getColor(getContext(), R.color.true_black) else ThemeUtils.getAttrColor(getContext(), R.attr.backgroundDefault))
        return isInverted
    }

    fun setTitleMode() {
        hideTitle()
        overlayHeader = true
        fullHeaderPage = true
        alwaysHideSeparator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    fun setCompactMode() {
        hideTitle()
        overlayHeader = true
        compactHeaderPage = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Holders beyond the template's item count are dropped with an optional warning. Adding the
     * last allowed holder triggers the one-time container bind, or hides the container on section
     * tile pages.
     */
    fun addItemViewHolder(viewHolder: PostItemHost) {
        if (itemViewHolders.size >= template.getNumberOfItems()) {
            if (FLLog.mainLog.isEnabled()) {
                Log.w(FLLog.getTag(), "Too many items added to page, max allowed: " + template.getNumberOfItems())
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.getView())
        if (itemViewHolders.size == template.getNumberOfItems()) {
            if (!sectionTilePage) {
                itemsContainer.bind(template, items, itemViewHolders, fullBleed)
            } else {
                itemsContainer.visibility = View.GONE
            }
            // bringChildToFront moves the header to the end of the child list after all item views
            // have been added.
            headerView?.let { bringChildToFront(it) }
        }
    }

    /**
     * Two schemes are used. With edge-to-edge images, only multi-item pages whose first item is an
     * image or video, or full-bleed pages, get item_space on the inner edges. Otherwise each item
     * gets outside padding on the edges that touch the page bounds and between padding elsewhere,
     * except image, section and audio items in full-bleed areas. Both branches index items and
     * areas by holder index.
     */
    fun applyItemPadding(betweenPadding: Int, outsidePadding: Int) {
        val isPortraitOrientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
        val viewCount = itemViewHolders.size
        val imagesEdgeToEdge = FlipboardManager.getInstance().isImagesEdgeToEdge()
        if (imagesEdgeToEdge) {
            if (items.size > 1) {
                for (i in 0 until viewCount) {
                    val firstFeedItem = items[0]
                    if (fullBleed || firstFeedItem.isImage() || firstFeedItem.isVideo()) {
                        val area = template.getAreas(isPortraitOrientation)[i]
                        val postItemHost = itemViewHolders[i]
                        val v = postItemHost.getView()
                        var leftPadding = v.paddingLeft
                        val topPadding = v.paddingTop
                        var rightPadding = v.paddingRight
                        val bottomPadding = v.paddingBottom
                        val edgePadding = resources.getDimensionPixelSize(R.dimen.item_space)
                        // Worked example for an area at x 0.5 with width 0.5. The left edge is
                        // inside the page, so it gets edgePadding. The right edge sums to 1.0,
                        // which is not below 0.99, so the view keeps its existing right padding.
                        if (area.getX(isPortraitOrientation) > 0.0f) {
                            leftPadding = edgePadding
                        }
                        if (area.getX(isPortraitOrientation) + area.getWidth(isPortraitOrientation) < 0.99) {
                            rightPadding = edgePadding
                        }
                        v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
                    }
                }
            }
        } else {
            for (i in 0 until viewCount) {
                val postItemHost = itemViewHolders[i]
                val v = postItemHost.getView()
                val area = template.getAreas(isPortraitOrientation)[i]
                val feedItem = items[i]
                if (FlipboardManager.getInstance().isImagesEdgeToEdge() && (feedItem.getType() == null || feedItem.isImage())) {
                    v.setPadding(0, 0, 0, 0)
                } else if (area.getFullBleedLandscape()) {
                    if (feedItem.getType() == null || feedItem.isImage()) {
                        v.setPadding(0, 0, 0, 0)
                    }
                } else if (area.getFullBleedPortrait()) {
                    if (feedItem.getType() == null || feedItem.isImage()) {
                        v.setPadding(0, 0, 0, 0)
                    }
                } else if (feedItem.isVideo() && imagesEdgeToEdge || feedItem.isSection() || feedItem.isAudio()) {
                    v.setPadding(0, 0, 0, 0)
                } else {
                    // Example: an area at x 0 with width 0.5 gets outsidePadding on the left and
                    // betweenPadding on the right. The comparisons are exact float equality, so an
                    // area ending at 0.999 counts as inner.
                    val leftPadding = if (area.getX(isPortraitOrientation) == 0.0f) outsidePadding else betweenPadding
                    val topPadding = betweenPadding
                    val rightPadding = if (area.getX(isPortraitOrientation) + area.getWidth(isPortraitOrientation) == 1.0f) outsidePadding else betweenPadding
                    val bottomPadding = betweenPadding
                    v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
                }
            }
            // Runs after the loop so it overrides whatever the loop set for the first view. It
            // applies when that item has a type and is not a post.
            if (fullBleed && !items.isEmpty()) {
                val first = items[0]
                if (first.getType() != null && !first.isPost()) {
                    val v = itemViewHolders[0].getView()
                    v.setPadding(0, 0, 0, 0)
                }
            }

            // Keeps only the top padding of the first view. This expects at least one holder to be
            // present.
            if (fullMargin) {
                val first = itemViewHolders[0].getView()
                val topPadding = first.paddingTop
                first.setPadding(0, topPadding, 0, 0)
            }
        }
    }

    /**
     * Subclasses can return false to skip the item and display tracking in setActive.
     */
    open fun shouldTrackItems(): Boolean {
        return true
    }

    /**
     * The parent must be a FlippingContainer for the cast to succeed. The scrubber is drawn over
     * the page on the same canvas, using the container's current view index.
     */
    override fun drawPage(canvas: Canvas, pageNumber: Int) {
        draw(canvas)
        val flippingContainer = getParent() as FlippingContainer
        scrubber?.drawScrubber(canvas, flippingContainer.currentViewIndex)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The debug score overlay is drawn only when a paint exists and the layouts log is
        // enabled.
        if (sectionPagePaint != null && layouts.isEnabled()) {
            drawScore(canvas, sectionPagePaint)
        }
    }

    override fun setActive(active: Boolean): Boolean {
        viewLifecycle.setActive(active)
        if (active && shouldTrackItems()) {
            // Rebuilt on every activation so onPageClosed reports the item count of the latest
            // showing.
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    item.referredByItems?.let { itemsOnPage.addAll(it) }
                    continue
                }
                itemsOnPage.add(item)
            }
            // zip yields only as many pairs as the shorter of holders and itemsOnPage. The usage
            // tracking then runs on the IO scheduler.
            Observable.just(itemViewHolders.zip(itemsOnPage)).subscribeOnIo().doOnNext { allPairs: List<Pair<PostItemHost, FeedItem>> -> trackItemsShown(allPairs) }.subscribe(EmptyObserver())
            // Each item reports its own display metric, or falls back to the metric of the item it
            // refers to. Items with neither are skipped. This runs on the calling thread.
            itemsOnPage.mapNotNull { post -> post.metricValues?.display ?: post.refersTo?.metricValues?.display }.forEach { display -> AdTrackingHelper.trackDisplay(display, null, false, false) }
        }
        // Pagebox display is tracked on every activation, independently of shouldTrackItems.
        if (active && group.isPageboxUsed()) {
            trackPageboxDisplay()
        }
        return active
    }

    /**
     * Reports viewed time for the franchise ad unless the page itself is an ad page. It then tears
     * down the ad counter, the open-measurement session and the native ad. It recreates the
     * session last, so the next onPageAppear has a fresh one to start.
     */
    override fun onPageClosed(timeSpentMillis: Long) {
        if (group.pageType != Group.LoadState.AD) {
            group.franchiseMeta?.item?.flintAd?.metricValues?.viewed?.let { viewed -> AdTrackingHelper.trackViewed(viewed, timeSpentMillis, itemsOnPage.size, adImpressionCount.get(), false) }
        }
        sectionSubscription?.dispose()
        sectionSubscription = null
        openMeasurementSession?.finish()
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()
        setupOpenMeasurement()
    }

    fun getAlwaysHideSeparator(): Boolean {
        return alwaysHideSeparator
    }

    /**
     * The header takes the last slot so it is always drawn above the items. When a header
     * exists, the items container takes the slot just below it; otherwise it takes the last slot.
     * The items take the slots before, in child order. Returns the child drawn in slot [index].
     */
    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        val headerIndex = headerView?.let { indexOfChild(it) } ?: -1
        val containerIndex = indexOfChild(itemsContainer)
        // Example with children [container 0, header 1, item 2, item 3] and count 4: slot 3 gives
        // 1, slot 2 gives 0, slot 0 gives 2 and slot 1 gives 3.
        return when {
            index == childCount - 1 && headerIndex >= 0 -> headerIndex
            index == childCount - (if (headerIndex >= 0) 2 else 1) -> containerIndex
            else -> (0 until childCount).filter { it != headerIndex && it != containerIndex }[index]
        }
    }

    /**
     * A section page is a single flip page, so its index and its page count are both 0.
     */
    override fun getCurrentPage(): Int {
        return 0
    }

    fun getFullBleed(): Boolean {
        return fullBleed
    }

    fun getFullMargin(): Boolean {
        return fullMargin
    }

    fun getGroup(): Group {
        return group
    }

    fun getHeaderView(): SectionHeaderView? {
        return headerView
    }

    fun getItems(): List<FeedItem> {
        return items
    }

    fun getLayouts(): FLLog {
        return layouts
    }

    fun getMgr(): FlipboardManager {
        return mgr
    }

    open fun getPageCount(): Int {
        return 0
    }

    fun getScrubber(): SectionScrubber? {
        return scrubber
    }

    fun getSection(): Section {
        return section
    }

    fun getTemplate(): SectionPageTemplate {
        return template
    }

    /**
     * Satisfies the page interface by handing back this view itself.
     */
    override fun getView(): SectionPageView {
        return this
    }

    /**
     * Every stream is passed through ViewBindings.bindTo with this view. Hide events swap items
     * for placeholders, unmute events restore them, and following, meta and author events refresh
     * the toolbar.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val repository = FlipboardManager.getInstance().getSectionRepository()
        // HideMatching re-checks every item in the group against the section's hide rule and hides
        // each match with the event's message.
        ViewBindings.bindTo(repository.hideEvents.events(), this).subscribe { event: SectionRepository.HideEvent ->
            when (event) {
                is SectionRepository.HideItem -> hideItem(event.item, event.messageId)
                is SectionRepository.HideMatching -> group.getItems().filter { section.shouldHideItem(it) }.forEach { hideItem(it, event.messageId) }
            }
        }
        ViewBindings.bindTo(repository.muteEvents.events(), this).subscribe { muteEvent: SectionRepository.MuteEvent ->
            if (muteEvent.type == SectionRepository.MuteEventType.UNMUTED_SOURCE) {
                muteEvent.item.sourceDomain?.let { restoreUnmutedItems(it) }
            }
        }
        val followingChanges = SectionRepository.followingEvents.events().filter { event -> event is FollowingChangedEvent }.map { event -> event as FollowingChangedEvent }
        ViewBindings.bindTo(followingChanges, this).observeOnMain().doOnNext { followingChanged: FollowingChangedEvent ->
            if (section.getRemoteId() == followingChanged.getSection().getRemoteId()) {
                updateFollowButton(headerView?.toolbar, section)
            }
        }.subscribe(EmptyObserver())
        val sectionChanges = ViewBindings.bindTo(section.getChangeBus().events(), this).filter { update: Section.ChangeEvent -> update is Section.ChangeEvent.MetaChanged }
        sectionChanges.observeOnMain().subscribe {
            // The title text is replaced only while it is visible and differs from the section's
            // current title.
            headerView?.toolbar?.titleView?.findViewById<TextView>(R.id.header_title)?.takeIf { title -> title.visibility == View.VISIBLE && title.text != section.getTitle() }?.apply {
                text = section.getTitle()
            }
            updateFollowButton(headerView?.toolbar, section)
        }
        val reportUserChanges = ViewBindings.bindTo(Section.globalEventBus().events(), this).filter { event: Section.GlobalEvent -> event.getSection() == section && event is Section.GlobalEvent.AuthorLoaded }
        reportUserChanges.observeOnMain().subscribe { headerView?.toolbar?.setMenuItemVisible(R.id.section_report_user, getReportUserVisibility()) }
    }

    /**
     * Uses the sizes from the last onMeasure. Heights are fractions of the space left after the
     * scrubber and the header. Example: 1000 px left, a 100 px header and an area at y 0.5 gives a
     * top of 600.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        var h: Int = bottom - top
        scrubber?.let { h -= it.getMeasuredChildHeight() }

        val headerHeight = headerView.takeIf { it?.visibility != View.GONE }?.measuredHeight ?: 0
        h -= headerHeight

        val itemCount = itemViewHolders.size
        for (i in 0 until itemCount) {
            val viewHolder = itemViewHolders[i]
            val v = viewHolder.getView()
            val area = template.getAreas(portrait)[i]

            val x = (area.getX(portrait) * w).toInt()
            // A full-bleed area at the very top starts at 0 so it runs under the header.
            // measureItems made it taller by the header's height to match.
            val y = if (!fullBleed || area.getY(portrait) != 0.0f) {
                headerHeight + (area.getY(portrait) * h).toInt()
            } else {
                0
            }
            v.layout(x, y, x + v.measuredWidth, y + v.measuredHeight)
        }

        val headerView = headerView
        if (headerView != null && headerView.visibility != View.GONE) {
            headerView.layout(0, 0, w, headerView.getMeasuredHeight())
        }

        // The container covers the whole page, at the full height it was measured with.
        itemsContainer.layout(0, 0, itemsContainer.measuredWidth, itemsContainer.measuredHeight)
    }

    /**
     * Two passes over the items. The first measures every item in its area. The second runs when
     * more than one full-width image-right item exists, and remeasures only those items with the
     * average of their image widths. Example: widths 300 and 340 give 320.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val fullHeight = MeasureSpec.getSize(heightMeasureSpec)
        var h = fullHeight
        scrubber?.let {
            // The scrubber is measured only while its measured height is 0. After that its stored
            // height is reused.
            if (it.getMeasuredHeight() == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            h -= it.getMeasuredChildHeight()
        }
        val headerHeight = headerView.takeIf { it?.visibility != View.GONE }?.let {
            // The header gets the exact page width and an unspecified height, so it can take the
            // height it needs.
            it.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.UNSPECIFIED))
            it.measuredHeight
        } ?: 0
        h -= headerHeight
        // Orientation comes from the space left for items, not from the whole view. Example: 1000
        // wide by 1100 tall with a 150 px header leaves 950, so the page counts as landscape.
        portrait = w < h
        measureItems(w, h, itemViewHolders, 0)
        var count = 0
        var totalImageWidth = 0
        itemViewHolders.indices.forEach { i ->
            val v = itemViewHolders[i].getView()
            val areas = template.getAreas(portrait)
            val area = areas[i]
            val itemToCheck = items[i]
            if (isCommonWidthImageItem(itemToCheck, area, v)) {
                totalImageWidth += (v as PostItemPhone).getCommonImageWidth()
                count++
            }
        }
        if (count > 1) {
            measureItems(w, h, itemViewHolders, totalImageWidth / count)
        }
        itemsContainer.setSubViewsOrientation(portrait)
        itemsContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(w, fullHeight)
    }

    /**
     * Returns at once when there is no header. Magazine covers, compact pages and community
     * subsection titles get no toolbar. Otherwise a toolbar is reused from the pool or inflated,
     * then set up for this page and section and handed to the header last.
     */
    fun setupHeader(mastheadClickListener: View.OnClickListener, menuItemClickListener: Toolbar.OnMenuItemClickListener?, onUpClickListener: View.OnClickListener, isOpenedFromThirdParty: Boolean, followButtonEnabled: Boolean, reuse: ToolbarReuse?, subsections: List<ValidSectionLink>?, subsectionsBarState: SubsectionsBar.SubsectionsBarState?, onSubsectionSelected: ((ValidSectionLink) -> Unit)?) {
        val header = headerView ?: return
        // hideDivider turns the toolbar divider off. A franchise header forces it on, further
        // down.
        var hideDivider = alwaysHideSeparator || (!fullBleed && imagePage)
        // Full-bleed pages with a non-overlay header start inverted, because the header sits over
        // the page's image.
        var isInverted = inverted || (fullBleed && !overlayHeader)
        var setupToolbar = true
        if (!magazineCoverPage) {
            if (compactHeaderPage) {
                header.bindCompactHeader(section, parentSection, navFrom, subsections, subsectionsBarState, onSubsectionSelected)
                setupToolbar = false
            } else when {
                fullHeaderPage -> {
                    header.bindTitleHeader(section)
                }

                previewPage -> {
                    header.bindPreviewHeader(section)
                    isInverted = true
                }

                else -> {
                    // A non-blank franchise title takes over the header and forces a non-inverted
                    // toolbar with the divider hidden.
                    group.franchiseMeta?.title?.takeIf { !it.isBlank() }?.let {
                        header.bindFranchiseHeader(section, group.franchiseMeta)
                        isInverted = false
                        hideDivider = true
                    } ?: run {
                        if (isInverted && !overlayHeader && useDefaultBackground) {
                            header.setBackgroundResource(R.drawable.top_text_gradient)
                        }
                        subsections?.let { links ->
                            parentSection?.takeIf { parentSection -> parentSection.isCommunityGroup() }?.let { parentSection ->
                                val parentTitle = parentSection.getTitle()
                                val subsectionTitle = links.firstOrNull { it.remoteId == section.getRemoteId() }?.title
                                // Example: parent "Cooking" with subsection "Baking" gives
                                // "Cooking:\nBaking". A missing subsection title, or one equal to
                                // the parent's, gives just "Cooking".
                                var title: CharSequence? = if (subsectionTitle != null && subsectionTitle != parentTitle) {
                                    "$parentTitle:\n$subsectionTitle"
                                } else {
                                    parentTitle
                                }
                                if (parentSection.isCommunityGroup()) {
                                    title = title?.let { TitleDecorator.decorate(it) }
                                }
                                val defaultTint = if (isInverted) ThemeUtils.getColor(getContext(), R.color.white) else ThemeUtils.getAttrColor(getContext(), R.attr.textPrimary)
                                header.bindSubsectionTitle(title, defaultTint, onUpClickListener) {
                                    FastSectionSwitcher(NavContextUtils.getActivity(this), section, parentSection, links, onSubsectionSelected).show()
                                }
                                setupToolbar = false
                            }
                        }
                    }
                }
            }
        } else {
            setupToolbar = false
        }

        if (setupToolbar) {
            val repository = FlipboardManager.getInstance().getSectionRepository()
            // Takes the first pooled toolbar whose inversion matches and removes it from the pool,
            // so the same toolbar is never handed to two pages.
            val previousToolbar = reuse?.getViews()?.let { views ->
                val index = views.indexOfFirst { view -> view is FLToolbar && view.isInverted() == isInverted }
                if (index >= 0) views.removeAt(index) as FLToolbar else null
            }
            // A pooled toolbar that is still attached is reported and then skipped by the takeIf
            // below, which leads to a fresh inflate.
            if (previousToolbar != null && previousToolbar.parent != null) {
                ErrorReporter.report(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : " + previousToolbar.parent::class)
            }
            // The block that follows configures only newly inflated toolbars. Menus, title view,
            // section binding and navigation carry over on a reused one.
            val toolbar = previousToolbar?.takeIf { it.parent == null } ?: (LayoutInflater.from(getContext()).inflate(if (isInverted) R.layout.toolbar_inverted else R.layout.toolbar_regular, this, false) as FLToolbar).also {
                menuItemClickListener?.let(it::addMenuItemClickListener)
                it.addMenu(R.menu.section_screen)
                it.setMenuItemVisible(R.id.section_flip_into, !section.isFlipIntoDisabled())
                it.setMenuItemVisible(R.id.section_open_search, FlipboardManager.getInstance().isSearchEnabled())
                it.setCustomTitleView(R.layout.section_title_view)
                it.bindSection(section)
                it.setupNavigation(true, isOpenedFromThirdParty, null)
                if (isOpenedFromThirdParty || FlipboardManager.getInstance().isProminenceOverrideHidden()) {
                    it.setMenuItemVisible(R.id.section_item_prominence_override, false)
                } else {
                    // Shows the section's density override as a display name after the localized
                    // label.
                    val override = SettingsDensityActivity.getDensityDisplayName(section.getDensityOverride(), true)
                    it.setMenuItemTitle(R.id.section_item_prominence_override, mgr.getAppContext().getString(R.string.prominence_override_density_display) + ": " + override)
                }
            }
            // Everything below runs for reused and new toolbars alike, because it depends on this
            // page, or on the section's person, whom the loading page's toolbar did not know yet.
            toolbar.setMenuItemVisible(R.id.section_to_top, !firstPageInFeed)
            toolbar.setMenuItemVisible(R.id.section_report_user, getReportUserVisibility())
            toolbar.setMenuItemVisible(R.id.section_block_user_toggle, section.isProfile() && section.getAuthor() != null && !section.isOwnProfile())
            toolbar.setMenuItemTitle(R.id.section_block_user_toggle, getContext().getString(if (section.isBlocked()) R.string.unblock_user_with_name else R.string.block_user_with_name, section.getTitle()))
            if (previewPage) {
                toolbar.showPreviewActions(section, navFrom)
            } else {
                toolbar.hidePreviewActions()
            }
            val firstItem = group.getItems().firstOrNull()
            // Must be set before the share listener runs and before the contributor item and
            // followVisible below read it.
            sectionCoverFlag = firstItem != null && firstItem.isSectionCover()
            toolbar.showMenuItem(R.id.section_share_button, section.isShareable() || previewPage || section.isProfile() || section.isCommunityGroup(), MenuItem.SHOW_AS_ACTION_NEVER)
            val shareItem = toolbar.menu.findItem(R.id.section_share_button)
            // Share items rendered as an action view would otherwise bypass the menu callback, so
            // their click is routed to the same listener.
            shareItem.actionView?.setOnClickListener { menuItemListener.onMenuItemClick(shareItem) }
            val isOwner = section.isMagazine() && section.isOwnedBy(mgr.getSectionRepository())
            toolbar.setPageMenuItemClickListener(menuItemListener)
            // The contributor lookup happens only for non-owners, so an owner never sees the
            // remove-self item.
            val isContributor = !isOwner && mgr.getSectionRepository().isContributor(section)
            toolbar.setMenuItemVisible(R.id.section_remove_self_as_contributor, sectionCoverFlag && isContributor)
            toolbar.showMenuItem(R.id.section_create_flip, section.canCreateFlip(repository), MenuItem.SHOW_AS_ACTION_ALWAYS)
            toolbar.setMenuItemVisible(R.id.section_mute_user, fullHeaderPage && section.getMeta().profileSectionLink != null)
            toolbar.setMenuItemVisible(R.id.section_view_on_web, section.getMeta().authorUrl != null && "flipboard" != section.getService())
            toolbar.titleView?.let { titleView ->
                titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!isOpenedFromThirdParty) {
                    titleView.setOnClickListener(mastheadClickListener)
                    val titleText = titleView.findViewById<View>(R.id.header_title) as FLTextIntf
                    val meta = section.getMeta()
                    // Inverted toolbars use the light logo and the others the dark one. A valid
                    // logo replaces the text title entirely.
                    val mastheadLogo = if (isInverted) meta.mastheadLogoLight else meta.mastheadLogoDark
                    if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                        titleView.findViewById<FLMediaView>(R.id.header_title_image).also {
                            it.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            ImageLoader.with(titleView.getContext()).load(mastheadLogo).fit().into(it)
                            it.visibility = View.VISIBLE
                        }
                        titleText.setVisibility(View.GONE)
                    } else {
                        titleText.setText(section.getTitle())
                        titleText.setTextColor(if (isInverted) ThemeUtils.getColor(titleView.getContext(), R.color.text_white) else ThemeUtils.getAttrColor(titleView.getContext(), R.attr.textPrimary))
                    }
                    val view = titleView.findViewById<ImageView>(R.id.header_drop_arrow)
                    if (section.isDropdownHidden()) {
                        view.visibility = View.GONE
                    } else {
                        val tintColor = if (isInverted) Color.WHITE else ThemeUtils.getAttrColor(titleView.getContext(), R.attr.buttonDefault)
                        view.setColorFilter(ColorFilters.tint(tintColor))
                        // Tapping the arrow performs the title's click, so both open the same
                        // masthead action.
                        view.setOnClickListener { titleView.performClick() }
                    }
                }
            }
            toolbar.setDividerEnabled(!hideDivider)
            // A page opened from a third party shows follow only on full header pages. Section
            // covers never show it.
            val canShowFollow = !isOpenedFromThirdParty || fullHeaderPage
            followVisible = followButtonEnabled && canShowFollow && section.canFollow(repository) && !sectionCoverFlag
            updateFollowButton(toolbar, section)
            // The toolbar is handed to the header only after it is fully configured.
            header.setToolbar(toolbar)
        }
    }

    /**
     * Single-page views ignore page index changes. Subclasses with several pages can override
     * these hooks.
     */
    open fun setCurrentPage(index: Int) {
    }

    open fun setNextViewIndex(index: Int) {
    }

    /**
     * Counts ad bus events whose ad is the same instance as the first item's ad. The franchise
     * impression fires only when that ad carries a native custom template ad. The open-measurement
     * session is started and records one impression.
     */
    override fun onPageAppear() {
        adImpressionCount.set(0)
        sectionSubscription = AdTrackingHelper.adEventBus.events().doOnNext { ad: Ad ->
            val isSectionAsPageAd = ad === getGroup().getItems().firstOrNull()?.flintAd
            if (isSectionAsPageAd) {
                adImpressionCount.incrementAndGet()
            }
        }.subscribe()
        group.franchiseMeta?.item?.flintAd?.takeIf { null != it.item.dfpNativeCustomTemplateAd }?.let {
            AdTrackingHelper.trackImpression(it.impressionValue, AdTrackingHelper.MetricType.IMPRESSION, it.impression_tracking_urls, it, this)
        }
        openMeasurementSession?.apply {
            start()
            recordImpression()
        }
    }

    /**
     * Binds item i to holder i. Each item without a holder is reported separately, with the items
     * serialized as JSON. After binding, padding is reapplied and a new open-measurement session
     * is created.
     */
    fun refreshItems() {
        val itemsCount = items.size
        val viewHoldersCount = itemViewHolders.size
        for (i in 0 until itemsCount) {
            val item = items[i]
            if (i < viewHoldersCount) {
                val holder = itemViewHolders[i]
                holder.bind(parentSection, section, item)
                if (holder is PageboxItemView) {
                    holder.setPagebox(group.pagebox)
                }
            } else {
                ErrorReporter.report(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"), JsonSerialization.toJsonString(items) + "\n\nnumber of items = " + itemsCount + "\nnumber of itemViewHolders = " + viewHoldersCount)
            }
        }

        // Image, video and audio pages use the same margin for the inner and the outer edges.
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin), resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin))
        } else {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.section_item_between), resources.getDimensionPixelSize(R.dimen.section_item_outside))
        }

        setupOpenMeasurement()
    }


    /**
     * Debug overlay only. The height excludes the action bar, and scores are computed per area
     * using the current orientation. Text is drawn 50 px right of each view's x, at its vertical
     * center.
     */
    protected open fun drawScore(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }
        val w = canvas.width
        val h = canvas.height - resources.getDimensionPixelSize(R.dimen.action_bar_height)
        for (i in template.getAreas(portrait).indices) {
            if (i >= itemViewHolders.size) {
                break
            }
            val view = itemViewHolders[i].getView()
            val reason = StringBuilder()
            val score = Group.computeItemScore(w, h, template.getAreas(portrait)[i], section, items[i], portrait, reason)
            canvas.drawText("Score: $score why: $reason", (view.x + 50), (view.y + view.height / 2), textPaint)
        }
    }

    // Replaces the view of a hidden item with a flagged placeholder
    private fun hideItem(itemToHide: FeedItem, messageId: Int) {
        val size = itemViewHolders.size
        for (i in 0 until size) {
            val viewHolder = itemViewHolders[i]
            val item = viewHolder.getItem()
            if (item != null && item == itemToHide) {
                val flaggedItemViewHolder = FlaggedItemViewHolder(getContext(), this, R.layout.flagged_item)
                val removedText = flaggedItemViewHolder.getView().findViewById<View>(R.id.removed_text) as FLTextIntf
                removedText.setText(getResources().getString(messageId))
                itemViewHolders.remove(viewHolder)
                itemViewHolders.add(i, flaggedItemViewHolder)
                val index = indexOfChild(viewHolder.getView())
                removeView(viewHolder.getView())
                addView(flaggedItemViewHolder.getView(), index)
                replacedHolders.put(viewHolder, flaggedItemViewHolder)
            }
        }
    }

    /**
     * Can run before the toolbar exists. titleHidden is applied again when setupHeader builds the
     * title view.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeparator = true
    }

    /**
     * Promoted items are reported as the item they refer to, when there is one. Only pairs whose
     * holder is a TrackableItemView count as viewed.
     */
    private fun trackItemsShown(allPairs: List<Pair<PostItemHost, FeedItem>>) {
        usageTracker?.also {
            it.trackItems(allPairs.map { (_, itemOnPage) -> if (!itemOnPage.isPromoted()) itemOnPage else itemOnPage.refersTo ?: itemOnPage }, section, "layout")
        }
        usageTracker?.also {
            it.trackViewedItems(allPairs.filter { (holder, _) -> holder is TrackableItemView }.map { (_, item) -> item })
        }
    }

    /**
     * A commonWidthForImage of 0 means measure every holder. Any other value remeasures only the
     * qualifying image items with that width. Sizes are the area fractions, clipped to the space
     * left from the area's origin. Example: width 1080, x 0.5 and width 0.6 gives 648, clipped to
     * 540.
     */
    private fun measureItems(width: Int, height: Int, viewHolders: List<PostItemHost>, commonWidthForImage: Int) {
        val onlyMatchingImageItems = commonWidthForImage != 0
        val itemsCount = viewHolders.size
        for (i in 0 until itemsCount) {
            val viewHolder = viewHolders[i]
            val area = template.getAreas(portrait)[i]
            val item = items[i]
            if (onlyMatchingImageItems && !isCommonWidthImageItem(item, area, viewHolder.getView())) {
                continue
            }
            val areaWidth = (area.getWidth(portrait) * width).toInt()
            var areaHeight = (area.getHeight(portrait) * height).toInt()
            var availableHeight = height
            // Top full-bleed areas grow by the header height so they reach the page top. The
            // holder also learns the header's measured height as its top offset, or 0 without a
            // header.
            if (fullBleed && area.getY(portrait) == 0.0f) {
                val header = headerView
                if (header != null && header.visibility != View.GONE) {
                    areaHeight += header.measuredHeight
                    availableHeight = header.measuredHeight + height
                }
                viewHolder.setTopOffset(headerView?.measuredHeight ?: 0)
            }
            val areaX = (area.getX(portrait) * width).toInt()
            val areaY = (area.getY(portrait) * height).toInt()
            val w = Math.min(width - areaX, areaWidth)
            val h = Math.min(availableHeight - areaY, areaHeight)
            if (viewHolder is FlaggedItemViewHolder) {
                val removedText = viewHolder.getView().findViewById<View?>(R.id.removed_text)
                if (removedText != null) {
                    adjustRemovedTextSize(removedText as TextView, h)
                }
            }
            // This cast holds because the filter above lets only PostItemPhone views through in
            // this pass.
            if (onlyMatchingImageItems) {
                (viewHolder as PostItemPhone).setCommonImageWidth(commonWidthForImage)
            }
            viewHolder.getView().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    fun setAlwaysHideSeparator(alwaysHide: Boolean) {
        alwaysHideSeparator = alwaysHide
    }

    fun setAudioPage(audioPage: Boolean) {
        this.audioPage = audioPage
    }

    fun setFirstPageInFeed(firstInFeed: Boolean) {
        firstPageInFeed = firstInFeed
    }

    /**
     * Read during measure, layout, padding and header setup, so set it before refreshItems and
     * before the first layout.
     */
    fun setFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }

    fun setFullMargin(fullMargin: Boolean) {
        this.fullMargin = fullMargin
    }

    fun setHeaderBackground(backgroundColor: Int) {
        inverted = true
        useDefaultBackground = false
        setBackgroundColor(backgroundColor)
    }

    /**
     * Replaces the reference only and does not add or remove a child view, so drawing order and
     * layout still see the old child.
     */
    fun setHeaderView(headerView: SectionHeaderView?) {
        this.headerView = headerView
    }

    fun setImagePage(imagePage: Boolean) {
        this.imagePage = imagePage
    }

    fun setLayouts(layouts: FLLog) {
        this.layouts = layouts
    }

    /**
     * A magazine cover page gets no toolbar from setupHeader.
     */
    fun setMagazineCoverPage(magazineCoverPage: Boolean) {
        this.magazineCoverPage = magazineCoverPage
    }

    /**
     * The scrubber's height is taken off the item space in both onMeasure and onLayout.
     */
    fun setScrubber(scrubber: SectionScrubber?) {
        this.scrubber = scrubber
    }

    /**
     * Read when the last holder is added, so it must be set before then to hide the container.
     */
    fun setSectionTilePage(sectionTilePage: Boolean) {
        this.sectionTilePage = sectionTilePage
    }

    fun setVideoPage(videoPage: Boolean) {
        this.videoPage = videoPage
    }
}
