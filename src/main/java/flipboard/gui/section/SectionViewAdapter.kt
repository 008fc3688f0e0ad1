/*
 * Builds the pages of a flipping section feed: each page is made from one Group of feed items and
 * becomes a view that the FlipView shows. The host hands in the page list through setGroups. The
 * pager then calls instantiateItem, which asks PageFactory.createPage for a SectionPageView, wraps
 * or decorates it, and gives it a header or not. createPage picks a page kind from the group's
 * load state, ad or item types. For each item it asks createItemView for a holder and tunes
 * page-level full-bleed, background and margin settings. Item ids hidden by the user build up in a
 * shared set, and header toolbars go back to a pool when pages are destroyed.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import com.flipboard.data.models.ValidSectionLink
import cover.SectionCoverItemView
import diagnostics.Tracer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.CarouselPostItemView
import flipboard.gui.section.item.CustomizerVideoItemView
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.DiscoModStyle
import flipboard.gui.section.item.FlaggedItemViewHolder
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.InlineVideoItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.MraidAdxItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.NoteItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PageboxPromptView
import flipboard.gui.section.item.PhonePostItemView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemHost
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RecommendedMagazinesView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardSectionItemView
import flipboard.gui.section.item.StoryboardTileItemView
import flipboard.gui.section.item.TabletPostItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoTileItemView
import flipboard.json.JsonSerialization
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardService
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.SubsectionsBarModel
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.FLLog
import invites.InviteRepository
import lifecycle.bindTo
import recommendations.RecommendedTopicsView
import ui.ColorHelper
import ui.ScreenMetrics
import ui.ToolbarPool
import utils.ErrorReporter

/**
 * Adapter that takes a section and returns the view for a page at a given index or when `destroyItem()` is called is able to return any views to the toolbar pool.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: SubsectionsBarModel.State?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: View.OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: View.OnClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val hasToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    private val inHomeCarousel: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit
) : PagerAdapter() {

    /**
     * Current page list; each index is a pager position, and only setGroups replaces it so the
     * pager is told of every change.
     */
    private var groups: List<Group> = emptyList()
    /**
     * Ids of items the user hid during this adapter's life; the same set is passed to createPage
     * so later-built pages show those items as hidden placeholders.
     */
    private val hiddenItemIds: MutableSet<String> = mutableSetOf()
    /**
     * Toolbar pool shared by every page header: setupHeader draws toolbars from it and destroyItem
     * returns them.
     */
    private val toolbarPool = ToolbarPool(6)

    /**
     * Listens to the user's event stream for as long as the activity binding allows and keeps only
     * ItemHiddenEvent ids.
     */
    init {
        FlipboardManager.instance.user.eventBus.events().bindTo(activity)
                .subscribe { userEvent ->
                    if (userEvent is User.ItemHiddenEvent) {
                        // Items without an id can't be matched later by hiddenItemSet.contains, so
                        // they are skipped.
                        val id = userEvent.item.id
                        if (id != null) {
                            hiddenItemIds.add(id)
                        }
                    }
                }
    }

    /**
     * Removes a page from the pager and, for section pages, takes the toolbar out of the header so
     * it can be reused by the next page set up.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is cast to ViewGroup before any type check, so every object this adapter
        // returns from instantiateItem must be a ViewGroup.
        container.removeView(obj as ViewGroup)
        if (obj is SectionPageView) {
            // Pages built without a header (such as the magazine loading page) have no header
            // view, so nothing is recycled.
            obj.getHeaderView()?.let { headerView ->
                headerView.toolbar?.run {
                    headerView.removeView(this)
                    // A toolbar goes back to the pool only once it is fully detached; one that
                    // still has a parent is reported and dropped instead of pooled.
                    if (parent == null) {
                        toolbarPool.recycle(this)
                    } else {
                        ErrorReporter.report(IllegalStateException("Toolbar still had a parent"), "Parent was a ${parent?.javaClass}")
                    }
                }
            }

            // The page-destroyed callback is posted to the container, so it runs after destroyItem
            // and the current pager pass have returned.
            container.post { sectionPageDestroyed(obj.getGroup()) }
        }
    }

    override fun getCount() = groups.size

    /**
     * Lets notifyDataSetChanged keep pages whose group is still in the list and drop the rest: the
     * answer is the group's new index, or POSITION_NONE.
     */
    override fun getItemPosition(`object`: Any): Int {
        // A page can come back as the SectionPageView itself or as a wrapper whose first child is
        // one; any other object is not recognised.
        val sectionPageView = when (`object`) {
            is SectionPageView -> `object`
            is ViewGroup -> `object`.getChildAt(0) as? SectionPageView
            else -> null
        }
        return when {
            sectionPageView != null -> {
                // indexOf gives -1 when the group has left the new list; takeIf turns that into
                // POSITION_NONE so the pager destroys and rebuilds that slot.
                with(groups.indexOf(sectionPageView.getGroup())) {
                    this.takeIf { it >= 0 } ?: POSITION_NONE
                }
            }
            else -> POSITION_NONE
        }
    }

    /**
     * Builds the view for one pager position: page content first, then first-page modes, then the
     * wrapper or header, then item refresh and FlipView setup.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        // Headers are hidden with no toolbar, on all-mraid groups or when any item is a full-bleed
        // mraid; an empty item list also counts as all-mraid, because all() is true on empty.
        group.hideHeader = !hasToolbar || group.items.all { it.type == "mraid" } || group.items.any { it.isMraidFullBleed }

        // This adapter only works inside a FlipView; any other container fails this cast.
        val flipView = (container as FlipView)

        // Passed to createPage as isHomeCarouselCover, where it drives carousel cover variants of
        // storyboard and post item views.
        val isFavoriteCover = group.pageType == Group.LoadState.FAVORITE_COVER
        val newPage: SectionPageView = PageFactory.createPage(
                activity,
                section,
                parentSection,
                group,
                isFavoriteCover,
                hiddenItemIds,
                onClickListener,
                onHorizontalPageChange,
                sectionViewUsageTracker,
                navFrom
        )

        (parentSection ?: section).run {
            // First-page modes come from the parent section when there is one, so a subsection
            // page is styled by its parent; the checks run in order, so a preview magazine only
            // gets the preview layout.
            when {
                position == 0 -> when {
                    isPreview -> newPage.setPreviewLayout()
                    isMagazine -> newPage.setMagazineCoverPage(true)
                    isTitleSection -> newPage.setTitleMode()
                    isTopic -> newPage.setCompactMode()
                }
            }
        }

        // Set for every page, so a reused view can't keep a stale first-page flag.
        newPage.setFirstPageInFeed(position == 0)

        // Records whether the home carousel wrapper was built; it becomes the second setupPage
        // argument, inverted.
        var isCarousel = false
        val view: ViewGroup = when {
            // First page of the home carousel: the page sits in a vertical stack below a
            // subsection bar, padded down by the carousel title bar height, with an overlay view
            // stacked on top.
            inHomeCarousel && position == 0 -> {
                isCarousel = true
                val subsectionBar = TopicSpaceSubsectionsBar(activity).apply {
                    // The bar is visible only when the subsection list is non-null and has at
                    // least one entry.
                    setSubsectionBarVisible(subsections?.isNotEmpty() ?: false)
                }
                FrameLayout(activity).apply {
                    val linearLayout = LinearLayout(activity)
                    linearLayout.setPadding(0, linearLayout.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    // With a null list the bar is added but left unset and hidden.
                    if (subsections != null) {
                        subsectionBar.setShowUnderline(false)
                        subsectionBar.setSubsections(subsections, section.remoteId, subsectionsBarState) { onSubsectionSelected?.invoke(it) }
                    }
                    // The bar takes its natural height and the page gets weight 1 with zero
                    // height, so the page fills whatever height remains below the bar.
                    linearLayout.addView(subsectionBar, LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                    linearLayout.addView(newPage, LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                    addView(linearLayout)
                    // Added after the linear layout, so the FrameLayout draws the overlay above
                    // the page content.
                    val coverOverlayView = SectionCoverOverlayView(activity)
                    coverOverlayView.bindSection(section, group.template.allowOverlayLogo)
                    addView(coverOverlayView)
                }
            }
            (parentSection ?: section).isMagazine && position == 0 && group.pageType == Group.LoadState.LOADING -> {
                // No toolbar on the loading page of a magazine
                newPage
            }
            else -> {
                // Every other page, including the first page of a non-carousel section, gets a
                // header with a toolbar drawn from the shared pool, which destroyItem later
                // returns.
                newPage.setupHeader(mastheadClickListener,
                        onMenuItemClickListener,
                        onUpClickListener,
                        launchedFromOtherApp,
                        followButtonEnabled,
                        toolbarPool,
                        subsections,
                        subsectionsBarState,
                        onSubsectionSelected)
                newPage
            }
        }
        // Runs after header setup, so items are refreshed with the page's final header and mode
        // settings.
        newPage.refreshItems()
        flipView.setupPage(view, !isCarousel)
        // The returned view is the pager key: isViewFromObject compares it by identity and
        // destroyItem later removes this same object from the container.
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * Exposes the live list; callers should replace it through setGroups, not mutate it, so the
     * pager is notified.
     */
    fun getGroups() = groups

    /**
     * Replacing the list makes the pager re-query getItemPosition for each live page, so pages
     * whose group is gone are rebuilt.
     */
    fun setGroups(value: List<Group>) {
        groups = value
        notifyDataSetChanged()
    }

    /**
     * Page and item factory with no adapter state; every input, including the hidden-id set, is
     * passed in as an argument.
     */
    companion object PageFactory {
        /**
         * Picks the page kind in priority order: no-content or invite page, loading page, ad page,
         * then a normal page built item by item from the group's template areas.
         */
        fun createPage(
            activity: FlipboardActivity,
            section: Section,
            parentSection: Section?,
            group: Group,
            isHomeCarouselCover: Boolean,
            hiddenItemSet: Set<String>,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit,
            sectionViewUsageTracker: SectionViewUsageTracker?,
            navFrom: String
        ): SectionPageView {
            Tracer.trace("SectionViewAdapter.getPageForGroup")
            if (group.pageType == Group.LoadState.NO_CONTENT) {
                // An invite page is used when the section is invite-only and an invite is stored,
                // or when the stored invite equals invalidInvite; otherwise an empty-content page
                // is shown.
                val invite = InviteRepository.instance.getInvite(section.remoteId)
                return if (section.isInviteOnly && invite != null || invite == invalidInvite) {
                    InviteSectionView(activity, invite, section, parentSection, navFrom)
                } else NoContentSectionView(activity, section, parentSection, navFrom).apply {
                    // Unlike the LOADING branch below, the empty page here gets stopLoading called
                    // on it.
                    stopLoading()
                }
            } else if (group.pageType == Group.LoadState.LOADING) {
                return NoContentSectionView(activity, section, parentSection, navFrom)
            } else if (group.ad != null) {
                // Ad groups become a single full-bleed page holding one inflated AdItemView bound
                // to the group's ad.
                val pageAd = group.ad.ad
                val adPage = AdSectionPage(activity, group, section, parentSection, navFrom, pageAd)
                val adItem = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                adItem.bindAd(section, group.ad)
                // Video info is read from the ad page's own ad, which was built from the same
                // group ad.
                adItem.setVideoInfo(adPage.ad)
                adPage.addItemViewHolder(adItem)
                adPage.setFullBleed(true)
                return adPage
            } else {
                // Normal page: page-wide modes are set first, then each item gets a holder and may
                // change full-bleed, margins or background.
                val pageView = SectionPageView(activity, group, section, parentSection, sectionViewUsageTracker, navFrom)
                var isInverted: Boolean
                // An empty group or one with only images is an image page; all() is true on an
                // empty list, so empty groups land here too.
                if (group.items.isEmpty() || group.items.all { it.type == "image" }) { // image page
                    pageView.setImagePage(true)
                    // Image pages ask for an inverted background on tablets only.
                    isInverted = FlipboardManager.instance.isTablet
                } else {
                    isInverted = false
                    when {
                        // Page modes need every item to share one type; mixed groups get none of
                        // these.
                        group.items.all { it.type == "video" } -> pageView.setVideoPage(true)
                        group.items.all { it.type == "section" } -> pageView.setSectionTilePage(true)
                        group.items.all { it.type == "audio" } -> pageView.setAudioPage(true)
                    }
                }
                // The page returns the inverted value it actually applied, and that value is what
                // every item's flags carry.
                isInverted = pageView.setInvertedBackground(isInverted)

                // Orientation comes from the app-wide resources configuration and picks the
                // template areas and their sizes below.
                val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                // Only the first item that can auto-play inline H.264 video gets to; e.g. two
                // video items with h264URL give the first true and the second false.
                var autoPlayAvailable = true
                for (i in 0 until group.items.size) {
                    var item = group.items[i]
                    // Items with no type are reported and logged, then built as status items,
                    // using the first item that referred to them when there is one.
                    val type = item.type ?: run {
                        ErrorReporter.report(IllegalStateException("Unknown item in group"), JsonSerialization.toJsonString(item))
                        if (FLLog.main.isEnabled) {
                            Log.i(FLLog.tag, "Not sure what kind of item $item is!")
                        }
                        item = item.referredByItems?.firstOrNull() ?: item
                        "status"
                    }

                    // Precondition: the template must have at least as many areas for this
                    // orientation as the group has items, since areas are indexed by item
                    // position.
                    val area = group.template.getAreas(portrait)[i]
                    // Full-bleed is read from the area's portrait or landscape flag, matching the
                    // current orientation.
                    val itemFullBleed = (portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape)

                    // Groups with franchise metadata never let items go full-bleed and are treated
                    // as having an opaque header.
                    val isFranchiseCover = group.franchiseMeta != null

                    val fullBleed = itemFullBleed && !isFranchiseCover
                    // positionInSection counts across pages: with firstItemDisplayNumber 5, the
                    // third item (i = 2) gets 7; itemsOnPage is the template's item count, not the
                    // group's.
                    val flags = ItemViewFlags(area, isInverted, isFranchiseCover || group.hideHeader, group.firstItemDisplayNumber + i, group.template.numberOfItems, i)

                    // Finds the video that could play inline: the item itself, a post's inline
                    // H.264 video, or the video of the item a native ad refers to.
                    val videoItem = when {
                        item.isVideo -> item
                        item.isPost -> item.inlineH264VideoItem
                        item.isNativeAd -> item.refersTo?.inlineH264VideoItem
                        else -> null
                    }
                    val allowH264AutoPlay = videoItem?.h264URL != null && autoPlayAvailable
                    // Cached before the branches, which use it for pagebox and section full-bleed
                    // choices.
                    val isPhone = FlipboardManager.instance.isPhone
                    val itemHolder: PostItemHost?
                    if (type == "pagebox") {
                        // A pagebox-typed item needs the group's pagebox; without one page
                        // building throws.
                        val pagebox = group.pagebox
                                ?: throw IllegalStateException("Missing pagebox in pagebox group")
                        val pageboxHints = pagebox.pageboxHints
                        itemHolder = when {
                            // Pagebox variants are chosen by the hint type; an unknown type yields
                            // no holder, so nothing is added for that item.
                            pageboxHints.type == "pageboxList" -> {
                                val view = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                                // List pageboxes go full-bleed on phones only.
                                pageView.setFullBleed(isPhone)
                                view
                            }
                            pageboxHints.type == "pageboxGrid" -> {
                                View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                            }
                            pageboxHints.type in listOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile") -> {
                                PageboxPromptView(activity)
                            }
                            pageboxHints.type == "pageboxCarousel" -> {
                                val view = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                                // Carousel pageboxes always go full-bleed and, unlike the other
                                // pagebox views, are bound right here.
                                pageView.setFullBleed(true)
                                view.bind(parentSection, section, null)
                                view
                            }
                            else -> {
                                null
                            }
                        }
                    } else {
                        // The auto-play slot is used up only by non-pagebox items that could
                        // auto-play, so a pagebox never takes it.
                        if (allowH264AutoPlay) {
                            autoPlayAvailable = false
                        }
                        // isChildViewHolder is false because this is a top-level item; nested
                        // holders built inside createItemView pass true.
                        itemHolder = createItemView(
                                LayoutInflater.from(activity),
                                pageView,
                                section,
                                group,
                                item,
                                isHomeCarouselCover,
                                flags,
                                allowH264AutoPlay,
                                hiddenItemSet.contains(item.id),
                                onClickListener,
                                onHorizontalPageChange,
                                isChildViewHolder = false,
                                sectionViewUsageTracker = sectionViewUsageTracker
                        )

                        val hasCaption = item.captionItem != null
                        val hasOtherItemCover = item.isStoryboardSection

                        // Page-level tweaks run only for items with no caption that are not
                        // storyboard sections; those items turn full-bleed off instead. The first
                        // matching branch wins, and a later item can override an earlier item's
                        // setting.
                        when {
                            !hasCaption && !hasOtherItemCover -> when {
                                // Reads as image, or a post that has an image but neither excerpt
                                // nor title; such posts are handled like images.
                                type == "image" || type == "post" &&
                                        item.strippedExcerptText.isNullOrEmpty() &&
                                        item.title.isNullOrEmpty() &&
                                        item.availableImage != null -> {
                                    // Images go full-bleed only on phones, when the image fits its
                                    // area and the area allows full-bleed.
                                    if (!FlipboardManager.instance.isTablet
                                            && ImageItemViewPhone.canShowFullBleed(item, area.getWidth(portrait), area.getHeight(portrait))
                                            && fullBleed
                                    ) {
                                        pageView.setFullBleed(true)
                                    }
                                }
                                type == "post" ||
                                        type == "promotedAction" -> {
                                    // Numbered sections never go full-bleed here.
                                    if (!section.meta.numbered) {
                                        val imageCount = item.imageCount
                                        // A post with 12 or more images on a single-area template
                                        // counts as a gallery and stays framed; e.g. 15 images on
                                        // a one-area page means no full-bleed.
                                        val isGallery = imageCount >= 12 && group.template.areas.size == 1
                                        if (!isGallery && fullBleed && item.canShowFullBleedImage(area.getWidth(portrait), area.getHeight(portrait)) && !hasCaption) {
                                            pageView.setFullBleed(true)
                                        }
                                    }
                                }
                                item.isAlbum -> {
                                    if (item.items?.isNotEmpty() == true) {
                                        // Full margins only when the album is the page's sole
                                        // item.
                                        if (i == 0 && group.items.size == 1) {
                                            pageView.setFullMargin(true)
                                        }
                                    }
                                }
                                type == "audio" -> {
                                    if (!FlipboardManager.instance.isTablet && fullBleed) {
                                        pageView.setFullBleed(true)
                                    }
                                }
                                type == "section" -> {
                                    // Sets false as well as true, so a section item can clear
                                    // full-bleed set by an earlier item on the same page.
                                    pageView.setFullBleed(isPhone && fullBleed)
                                }
                                item.isSectionCover -> {
                                    // Section covers hide the page title.
                                    pageView.hideTitle()
                                }
                                item.isMraidFullBleed -> {
                                    // Full-bleed mraid items force an inverted background and
                                    // hidden title and set full-bleed to the area's value.
                                    pageView.setInvertedBackground(true)
                                    pageView.setFullBleed(fullBleed)
                                    pageView.hideTitle()
                                }
                                item.isVideoAd -> {
                                    // A one-item template takes its header colour from the video
                                    // ad's background colour.
                                    if (group.template.numberOfItems == 1) {
                                        pageView.setHeaderBackground(ColorHelper.parseColor(item.backgroundColor))
                                    }
                                }
                                item.isStoryBoard -> {
                                    pageView.setAlwaysHideSeparator(true)
                                }
                                item.isMraidAd -> {
                                    // A sole mraid ad takes the whole page inverted; when sharing
                                    // the page, its holder gets a light background instead, if it
                                    // is an MraidAdItemView.
                                    if (flags.itemsOnPage == 1) {
                                        pageView.setFullBleed(true)
                                        pageView.setInvertedBackground(true)
                                    } else {
                                        (itemHolder as? MraidAdItemView)?.setLightBackground(true)
                                    }
                                }
                            }
                            else -> {
                                // Captioned items and storyboard-section items turn page
                                // full-bleed off.
                                pageView.setFullBleed(false)
                            }
                        }
                    }
                    // Pagebox items with an unknown hint produce no holder and are skipped here.
                    itemHolder?.run {
                        // Flagged items are shown as a placeholder wrapper and the holder just
                        // built is discarded.
                        if (section.isItemFlagged(item)) {
                            val wrapper = FlaggedItemViewHolder(activity, pageView, R.layout.flagged_item)
                            wrapper.view.setOnClickListener(onClickListener)
                            pageView.addItemViewHolder(wrapper)
                        } else {
                            // Every added holder, placeholder or real, sends clicks to the same
                            // listener.
                            view.setOnClickListener(onClickListener)
                            pageView.addItemViewHolder(this)
                        }
                    }
                }
                return pageView
            }
        }

        /**
         * Returns a holder for one feed item and never null: the first matching branch, checked
         * top to bottom, picks the view, and any branch that yields null falls back to a flagged
         * placeholder.
         */
        fun createItemView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            section: Section,
            group: Group?,
            item: FeedItem,
            isHomeCarouselCover: Boolean,
            itemViewFlags: ItemViewFlags,
            allowH264VideoItemAutoPlay: Boolean,
            needToHide: Boolean,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit = {},
            isChildViewHolder: Boolean,
            sectionViewUsageTracker: SectionViewUsageTracker?
        ): PostItemHost {
            val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // An item can bleed into the header only if its area is full-bleed for this
            // orientation and the header is not opaque.
            val fullBleedIntoHeader = (portrait && itemViewFlags.area.fullBleedPortrait || !portrait && itemViewFlags.area.fullBleedLandscape) &&
                    !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen aspect ratio with 1.25; e.g. a 1080 by 1920 screen
            // with a full-width, half-height area gives 1080 / 960 = 1.125, so not wide.
            val wide = ScreenMetrics.screenWidth() * itemViewFlags.area.getWidth(portrait) / (ScreenMetrics.screenHeight() * itemViewFlags.area.getHeight(portrait)) > 1.25

            return when {
                // Hidden items beat every other rule and become a placeholder showing the
                // hidden-item text.
                needToHide -> {
                    FlaggedItemViewHolder(inflater.context, parent, R.layout.flagged_item).apply {
                        val deletedLabel = view.findViewById<View>(R.id.removed_text) as FLTextIntf
                        deletedLabel.setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
                    }
                }

                item.groupType == "recommendedTopics" -> RecommendedTopicsView(inflater.context, parent).apply {
                    bindUsageTracker(sectionViewUsageTracker)
                }

                item.groupType == "recommendedMagazines" -> RecommendedMagazinesView(inflater.context).apply {
                    setSectionViewUsageTracker(sectionViewUsageTracker)
                }

                item.isDiscoMod -> {
                    // Grid style needs a one-item template and at least four sub-items; the grid
                    // feature flag must also be on, else a carousel is used.
                    val fitsGrid = group?.template?.numberOfItems == 1 && (item.items?.size ?: 0) >= 4

                    // The chosen style is stored on the item and read back when the view is built.
                    item.setDiscoModStyle(if (FlipboardManager.instance.isDiscoModGridEnabled && fitsGrid) DiscoModStyle.GRID else DiscoModStyle.CAROUSEL)

                    DiscoModItemView(inflater.context, parent, sectionViewUsageTracker, group?.template, item.getDiscoModStyle())
                }

                item.isStoryBoard -> StoryboardItemView(inflater.context).apply {
                    setSectionViewUsageTracker(sectionViewUsageTracker)
                    setViewFlags(itemViewFlags)
                    setClickListeners(
                            onClickListener,
                            onHorizontalPageChange
                    )
                }

                // Round-ups get a wrapper only on phones, as the sole top-level item of a group,
                // outside the home carousel cover; the inner call passes isChildViewHolder true,
                // so it can't wrap itself again.
                FlipboardManager.instance.isPhone && group != null && group.items.size == 1 && !isChildViewHolder && item.isRoundUp && !isHomeCarouselCover -> {
                    RoundUpItemView(inflater.context).apply {
                        setSectionViewUsageTracker(sectionViewUsageTracker)
                        tag = item
                        // The child is built for the same item with auto-play off and no hiding,
                        // then bound right away.
                        val child = createItemView(
                                inflater, this, section, group, item, isHomeCarouselCover, itemViewFlags,
                                allowH264VideoItemAutoPlay = false,
                                needToHide = false,
                                onClickListener = onClickListener,
                                onHorizontalPageChange = onHorizontalPageChange,
                                isChildViewHolder = true,
                                sectionViewUsageTracker = sectionViewUsageTracker
                        )
                        setChildView(child)
                        child.bind(null, section, item)
                    }
                }

                item.isStatus -> {
                    // Notes need the config flag and a first-party item; otherwise the status
                    // layout is inflated.
                    if (FlipboardService.getConfig().enableVenetiaNotes && !item.isFromThirdPartyService) {
                        NoteItemView(inflater.context)
                    } else {
                        inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                    }
                }

                // Branch order matters for videos: video-template tiles first, then non-YouTube
                // customizer videos, then inline H.264 with a poster, else the post rules further
                // down.
                item.isVideo && group?.template == GroupType.VIDEO -> {
                    VideoTileItemView(inflater.context).apply {
                        view.tag = item
                    }
                }

                item.isVideo && item.videoService != "youtube" && item.customizerVideoUrl != null -> CustomizerVideoItemView(inflater.context)

                item.isVideo && item.h264URL != null && item.posterImage != null -> {
                    InlineVideoItemView(inflater.context).apply {
                        setSectionViewUsageTracker(sectionViewUsageTracker)
                        // Auto-play is only allowed when the caller passed the page's single
                        // auto-play slot.
                        setAllowAutoPlay(allowH264VideoItemAutoPlay)
                        tag = item
                    }
                }

                item.isImage -> {
                    // Tablets inflate the tablet image layout and tag its attribution; phones set
                    // inversion and full-bleed instead.
                    if (FlipboardManager.instance.isTablet) {
                        (inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet).apply {
                            findViewById<View>(R.id.attribution).tag = item
                        }
                    } else {
                        (inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone).apply {
                            setInverted(itemViewFlags.inverted)
                            // Phone images go full-bleed only if the image fits the area and may
                            // bleed into the header.
                            setIsFullBleed(ImageItemViewPhone.canShowFullBleed(item, itemViewFlags.area.getWidth(portrait), itemViewFlags.area.getHeight(portrait)) &&
                                    fullBleedIntoHeader)
                        }
                    }
                }

                item.isPromoted && item.refersTo?.isStoryboardSection == true -> {
                    // Promoted storyboard sections only get a view on phones with the
                    // promoted-storyboard template; elsewhere null leads to the flagged
                    // placeholder.
                    if (FlipboardManager.instance.isPhone && group?.template == GroupType.PROMOTED_STORYBOARD) {
                        StoryboardSectionItemView(inflater.context).apply {
                            // Clicks resolve through the promoted target when there is one.
                            view.tag = item.refersTo ?: item
                        }
                    } else {
                        null
                    }
                }

                item.isStoryboardSection -> {
                    when {
                        // In the home carousel on phones, the group's first position shows a cover
                        // and later positions show tiles.
                        FlipboardManager.instance.isPhone && (isHomeCarouselCover || group?.template == GroupType.HOME_CAROUSEL) -> {
                            if (itemViewFlags.positionInGroup == 0) {
                                StoryboardCoverItemView(inflater.context).apply {
                                    // Cover styling applies only when the group is the favourite
                                    // cover page.
                                    setHomeCarouselCover(group?.pageType == Group.LoadState.FAVORITE_COVER)
                                    view.tag = item
                                }
                            } else {
                                StoryboardTileItemView(inflater.context).apply {
                                    view.tag = item
                                }
                            }
                        }
                        else -> {
                            StoryboardSectionItemView(inflater.context).apply {
                                view.tag = item
                            }
                        }
                    }
                }

                item.isPost || item.isVideo || item.isPromotedAction -> {
                    when {
                        // Posts, videos and promoted actions: carousel post views on phones for
                        // the carousel template or cover, numbered views in numbered sections,
                        // then phone or tablet post views.
                        FlipboardManager.instance.isPhone && group?.template == GroupType.HOME_CAROUSEL -> {
                            CarouselPostItemView(inflater.context).apply {
                                setAllowAutoPlay(allowH264VideoItemAutoPlay)
                                setHomeCarouselCover(group.pageType == Group.LoadState.FAVORITE_COVER)
                                view.tag = item
                            }
                        }
                        FlipboardManager.instance.isPhone && group != null && isHomeCarouselCover -> {
                            CarouselPostItemView(inflater.context).apply {
                                setAllowAutoPlay(allowH264VideoItemAutoPlay)
                                setHomeCarouselCover(group.pageType == Group.LoadState.FAVORITE_COVER)
                                view.tag = item
                            }
                        }
                        section.meta.numbered -> {
                            (inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView).apply {
                                // The shown number is positionInSection, so numbering continues
                                // across pages; with firstItemDisplayNumber 5, the second item
                                // shows 6.
                                setNumber(itemViewFlags.positionInSection)
                                view.tag = item
                            }
                        }
                        else -> {
                            // The first item of a topic section never goes full-bleed.
                            val isTopAndTopicPage = section.isTopic && itemViewFlags.positionInSection == 1
                            // Must-bleed needs a header-bleed area and an image that fits it,
                            // except for a topic section's first item.
                            val previewFullBleedForTablet = fullBleedIntoHeader && item.canShowFullBleedImage(itemViewFlags.area.getWidth(portrait), itemViewFlags.area.getHeight(portrait)) &&
                                    !isTopAndTopicPage

                            (if (FlipboardManager.instance.isPhone) {
                                PhonePostItemView(inflater.context).apply {
                                    setAllowAutoPlay(allowH264VideoItemAutoPlay)
                                    // On phones a gallery is 12 or more images on a page with one
                                    // item.
                                    val isGallery = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                                    // Can bleed only for an area at the top with full width, and
                                    // on pages of one item or three or more; e.g. a top full-width
                                    // area on a two-item page can't.
                                    setCanFullBleed(
                                            itemViewFlags.area.getY(portrait) == 0f &&
                                                    itemViewFlags.area.getWidth(portrait) == 1f &&
                                                    !isTopAndTopicPage &&
                                                    (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3)
                                    )
                                    // Galleries never get forced full-bleed.
                                    if (!isGallery && previewFullBleedForTablet) {
                                        setMustFullBleed(true)
                                    }
                                    setIsGalleryPost(isGallery)
                                    // Topic tags show only when the item is alone on the page.
                                    setCanShowTopicTag(itemViewFlags.itemsOnPage <= 1)
                                }
                            } else {
                                TabletPostItemView(inflater.context).apply {
                                    mustFullBleed = previewFullBleedForTablet
                                    // Tablet one-up mode is set from the template's item count.
                                    setOneUp(itemViewFlags.itemsOnPage == 1)
                                }
                            }).apply {
                                view.tag = item
                            }
                        }
                    }
                }

                item.isAlbum -> {
                    // Albums with no sub-items yield null and so the flagged placeholder.
                    if (item.items?.isNotEmpty() == true) {
                        (inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView).apply {
                            findViewById<View>(R.id.attribution).tag = item
                        }
                    } else {
                        null
                    }
                }

                item.isAudio -> {
                    val view = when {
                        // Wide areas get the landscape audio layout, others the core one.
                        wide -> {
                            inflater.inflate(R.layout.audio_item_land, parent, false)
                        }
                        else -> {
                            inflater.inflate(R.layout.audio_item_core, parent, false)
                        }
                    } as AudioView

                    // Audio views get the header-bleed result computed above.
                    view.setFullBleedIntoHeader(fullBleedIntoHeader)
                    view.tag = item
                    view
                }

                item.isType("list") -> {
                    inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
                }

                item.isSection -> {
                    val view = when {
                        // Section links use the same wide test to choose landscape or core
                        // layouts.
                        wide -> inflater.inflate(R.layout.section_link_item_land, parent, false)
                        else -> inflater.inflate(R.layout.section_link_item_core, parent, false)
                    } as SectionLinkItemView

                    view.setIsFullBleed(fullBleedIntoHeader)
                    view.view.tag = item
                    view
                }

                item.isSectionCover -> SectionCoverItemView(inflater.context).apply {
                    view.tag = item
                }

                item.isActivityItem -> {
                    val view = (inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView).apply {
                        // This sets the flag on the caller's own flags object, so the child built
                        // next cannot bleed into the header and the caller sees it changed.
                        itemViewFlags.hasOpaqueHeader = true
                        // The referred item must be non-null; it is built as a nested child holder
                        // with auto-play off.
                        val child = createItemView(
                                inflater, this, section, group, item.refersTo!!, isHomeCarouselCover, itemViewFlags,
                                allowH264VideoItemAutoPlay = false,
                                needToHide = false,
                                onClickListener = onClickListener,
                                onHorizontalPageChange = onHorizontalPageChange,
                                isChildViewHolder = true,
                                sectionViewUsageTracker = sectionViewUsageTracker
                        )
                        setChildView(child)
                        // Both wrapper and child are tagged with the referred item, so clicks act
                        // on that item.
                        view.tag = item.refersTo
                        child.view.tag = item.refersTo
                    }
                    view
                }

                // Native ads whose flint sub-type is "magazine" skip this branch and fall to later
                // rules; the view is told whether a unified native ad is present.
                item.isNativeAd && item.flintAd?.sub_type != "magazine" -> {
                    NativeAdItemView(inflater.context, item.dfpUnifiedNativeAd != null)
                }

                // The view already held by the ad holder is reused and first detached from any old
                // parent, since an Android view can have only one parent.
                item.isMraidAd -> {
                    (item.adHolder?.adView!! as MraidAdItemView).apply {
                        (view.parent as? ViewGroup)?.run {
                            removeView(view)
                        }
                    }
                }

                item.isMraidAdx -> {
                    (item.adHolder?.adView!! as MraidAdxItemView).apply {
                        // The Adx view is switched into flipping mode before it is detached and
                        // reused.
                        setFlipping(true)
                        (view.parent as? ViewGroup)?.run {
                            removeView(view)
                        }
                    }
                }

                item.isRateMe -> {
                    inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                }

                item.isVideoAd -> {
                    (inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView).apply {
                        // Video ads blend when they share the page with other items.
                        if (itemViewFlags.itemsOnPage > 1) {
                            setBlend(true)
                        }
                    }
                }

                else -> null
            }?.apply {
                // Background selectors follow the page's inverted flag; the flagged fallback after
                // this block gets neither.
                if (itemViewFlags.inverted) {
                    view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
            } ?: FlaggedItemViewHolder(inflater.context, parent, R.layout.flagged_item)
        }
    }

    /**
     * Per-item layout inputs from createPage; hasOpaqueHeader is mutable because activity items
     * set it before building their child.
     */
    data class ItemViewFlags(
        val area: SectionPageTemplate.Area,
        val inverted: Boolean,
        var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int
    )
}
