/*
 * onCreate builds a flip view with a pull-to-refresh overlay on top. On an io thread it then makes
 * sure the user, the page templates and the config services are loaded, and it works out which
 * sections to show: the intent's sid, or else the home section followed by the favourites.
 * showSection sets up an adapter, loads the section's ads and then its items. loadMore fetches
 * pages of items, and layOut turns them into Groups (pages) that are added to groups and handed to
 * the adapter along with ad pages. The loading flag keeps to one fetch at a time, and all
 * background work goes into disposables, which onDestroy ends.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import flipboard.core.R
import flipboard.flip.FlipView
import com.google.gson.reflect.TypeToken
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.TopicPicker
import flipboard.gui.board.BoardEditor
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FlipTarget
import flipboard.gui.section.Group
import flipboard.gui.section.PullToRefreshPage
import flipboard.gui.section.ActionHandlers
import flipboard.gui.section.SectionGroupBuilder
import flipboard.gui.section.SectionItemLauncher
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarStoryInserter
import flipboard.gui.section.groupGalleryItems
import flipboard.gui.section.tryRemoveSelfFromContributors
import flipboard.io.FollowHelper
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SidebarGroup
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionRepository
import flipboard.toolbox.usage.UsageEvent
import invites.InviteRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import ui.ScreenMetrics

/**
 * The app's start: shows a section as flippable pages; when the intent names none (the launcher), the user's favourites
 * one at a time, the home section first, each from its cover (a sideways fling moves between them). The
 * section's items come from the server a page at a time; the pages are laid out from them as they arrive, and the
 * next page of items is fetched when the user nears the last page.
 */
class SectionActivity : FlipboardActivity() {
    /**
     * showSection sets this once loading completes; reading it before the first section is shown
     * throws.
     */
    lateinit var section: Section
        private set
    lateinit var flipView: FlipView
        private set
    private lateinit var contentRoot: LinearLayout
    private lateinit var adapter: SectionViewAdapter
    private lateinit var adManager: AdManager
    private lateinit var similarStories: SimilarStoryInserter

    /** The items shown and viewed on this screen's pages. */
    val usageTracker = SectionViewUsageTracker()
    /**
     * These are the current section's pages built so far, in order. They are cleared when another
     * favourite is shown or when a reload starts from the first page. Each layOut adds to them and
     * hands the whole list to the adapter.
     */
    private val groups = mutableListOf<Group>()
    /**
     * These are handed to every layoutPage call, and takePageboxes replaces them.
     */
    private val pageboxes = mutableListOf<SidebarGroup>()
    private val disposables = CompositeDisposable()
    /**
     * This is true while a page request is pending. It makes loadMore and refresh return early,
     * and it makes sideways flings do nothing.
     */
    private var loading = false
    private var navFrom = "home"
    private var favorites: List<Section> = emptyList()
    /**
     * This is the position in favorites of the favourite that is shown.
     */
    private var favoriteIndex = 0
    /** Names the favourite shown, in the room its cover leaves at the top. */
    private var titleBar: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flipView = FlipView(this)
        // The view is inflated without a parent; it gets its layout params when it is added to the
        // frame below.
        val pullToRefresh = layoutInflater.inflate(R.layout.pull_to_refresh_page, null) as PullToRefreshPage
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            contentRoot = this
            addView(FrameLayout(this@SectionActivity).apply {
                addView(flipView)
                // The overlay sits above the flip view, across its top, in the same frame.
                addView(pullToRefresh, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The overlay stays hidden until the user pulls past the first page.
        pullToRefresh.visibility = View.GONE
        // Pulling down on the first page shows whether letting go reloads the section.
        flipView.onPullBeforeFirst = { pulled ->
            pullToRefresh.visibility = if (pulled > 0f) View.VISIBLE else View.GONE
            pullToRefresh.willRefresh = pulled >= flipView.pullToFlipBack
        }
        // Without the extra, navFrom stays "home".
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        val manager = FlipboardManager.instance
        val sectionId = intent.getStringExtra("sid")
        // The signed-in user and the page templates come first: the home section's id and the layouts depend on them.
        disposables.add(
            Single.fromCallable {
                // The user is fetched only when there is no uid, and the templates, services and
                // magazines only when there are no templates yet, so later screens in the same
                // process skip these requests.
                if (manager.user.uid == null) manager.setUser(manager.flapClient.fetchUser())
                if (manager.sectionTemplates.isEmpty()) {
                    manager.setSectionTemplates(manager.flapClient.fetchTemplates())
                    manager.setConfigServices(manager.flapClient.get("v1/config/services", object : TypeToken<List<ConfigService>>() {}.type))
                    manager.user.refreshMagazines()
                }
                // Each favourite is kept with its title and feed type, so that lists name it before it is shown.
                sectionId?.let { listOf(it) } ?: (listOf(manager.user.homeSectionId) +
                    manager.flapClient.get<List<FeedSectionLink>>("v1/users/favorites", object : TypeToken<List<FeedSectionLink>>() {}.type)
                        .map { manager.sectionRepository.addSection(Section(it.remoteid, it.feedType, it.title, null, null)); it.remoteid })
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { ids ->
                    // A user whose email is not confirmed yet gets the confirm-email header above the pages.
                    if (!manager.user.isEmailVerified) contentRoot.addView(layoutInflater.inflate(R.layout.confirm_email_header, contentRoot, false), 0)
                    // The ids are looked up on the main thread. With a sid there is only one id,
                    // so sections[0] is that section; without one, the home section comes first.
                    val sections = ids.map { manager.sectionRepository.getSection(it) }
                    if (sectionId == null) showFavorites(sections) else showSection(sections[0])
                },
                { error -> showFailure(error) }
            )
        )
    }

    /** The launcher's carousel of [sections]: each under a title bar that names it, its pages starting with its cover. */
    private fun showFavorites(sections: List<Section>) {
        favorites = sections
        // The title bar is added over the flip view in the same frame, at a fixed height.
        titleBar = TextView(this).apply { gravity = Gravity.CENTER }
        (flipView.parent as FrameLayout).addView(titleBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)))
        // step is the direction of the fling. For example, with favoriteIndex 2, a step of -1
        // shows favourite 1. Past either end, getOrNull gives null and nothing happens. Flings are
        // ignored while loading, because a pending page is laid out into whichever section is
        // current when it arrives.
        flipView.onFlingSideways = { step -> if (!loading) favorites.getOrNull(favoriteIndex + step)?.let { showFavorite(favoriteIndex + step, it) } }
        // A feed hidden for good (which unfollows it) leaves the favourites; the one before it shows in its place.
        disposables.add(SectionRepository.followingEvents.events().ofType(FollowingChangedEvent::class.java).map { it.getSection() }
            .filter { it.meta.dynamicFeed && !it.isFollowed && it in favorites }.observeOn(AndroidSchedulers.mainThread())
            .subscribe { hidden ->
                val shown = favorites[favoriteIndex]
                favorites = favorites - hidden
                // If the hidden feed was showing, the one before it is shown: favourites [home, A,
                // B] showing B at index 2 become [home, A], with A shown at index 1. Otherwise
                // only the index is found again, since the list has shifted: showing B and hiding
                // A gives index 1.
                if (shown == hidden) showFavorite(favoriteIndex - 1, favorites[favoriteIndex - 1]) else favoriteIndex = favorites.indexOf(shown)
            })
        // The first section is the home section, shown from its cover.
        showFavorite(0, sections[0])
    }

    private fun showFavorite(index: Int, favorite: Section) {
        favoriteIndex = index
        flipView.onPageChanged = null
        // Pages are cleared so that the new favourite starts from a cover, because layOut builds a
        // cover only when groups is empty.
        groups.clear()
        showSection(favorite)
    }

    private fun showSection(section: Section) {
        // The section is set first, because makeAdapter and the listeners below read it.
        this.section = section
        adapter = makeAdapter()
        // A loading page shows until the ads and items arrive.
        adapter.setGroups(listOf(SectionGroupBuilder.loadingGroup))
        flipView.setAdapter(adapter)
        // The title bar shows only on the cover page (index 0). The next fetch starts two pages
        // before the end: with 10 pages, reaching index 8 calls loadMore. Repeated calls while the
        // fetch is pending are dropped by its loading guard, and nothing is fetched once the
        // section reports isEof.
        flipView.onPageChanged = { index ->
            titleBar?.run { text = section.title; visibility = if (index == 0) View.VISIBLE else View.GONE }
            if (index >= groups.size - 2 && !section.isEof) loadMore()
        }
        // Flipping back past the first page reloads the section.
        flipView.onFlipBeforeFirst = { refresh() }
        // A related story arrives as a single item and is laid out as pages after the existing
        // ones.
        similarStories = SimilarStoryInserter(section) { related -> layOut(listOf(related)) }
        // The ad manager can ask for the section to be reloaded.
        adManager = AdManager(this, section).apply { onRefreshFeed = { refresh() } }
        // The section's ads come first, so that the first pages already hold theirs.
        disposables.add(adManager.loadAds().onErrorReturnItem(emptyList()).subscribe { _ ->
            val loaded = section.items
            // A failed ad load counts as no ads, so the items still load. Items the section
            // already holds are laid out at once, along with their pageboxes; with none held, the
            // first page is fetched.
            if (loaded.isEmpty()) loadMore() else layOut(loaded.also { takePageboxes(section.sentSidebarGroups) })
        })
    }

    /**
     * The pager's adapter. A community group's sections show under the group: their title opens the switcher of
     * the group's sections, and picking one opens it under the group.
     */
    private fun makeAdapter(): SectionViewAdapter {
        // The group comes from the intent's extra when it names a known section. Otherwise the
        // section itself is the group if it is a community group; if not, the group is null, and
        // there are no subsections.
        val group = intent.getStringExtra(EXTRA_PARENT_SECTION_ID)?.let { FlipboardManager.instance.sectionRepository.findSection(it) }
            ?: section.takeIf { it.isCommunityGroup }
        // A tap opens an item only when the view's tag is a FeedItem. A picked subsection opens in
        // a new SectionActivity that carries the group's id, so it also shows under the group.
        return SectionViewAdapter(
            activity = this,
            section = section,
            parentSection = group,
            subsections = group?.subsections,
            subsectionsBarState = null,
            onSubsectionSelected = { link -> startActivity(createIntent(this, link.remoteId, navFrom).putExtra(EXTRA_PARENT_SECTION_ID, group?.remoteId)) },
            onClickListener = View.OnClickListener { view -> (view.tag as? FeedItem)?.let { openItem(it, view) } },
            onMenuItemClickListener = Toolbar.OnMenuItemClickListener { onSectionMenuItem(it) },
            onUpClickListener = View.OnClickListener { finish() },
            mastheadClickListener = View.OnClickListener {
                // The masthead opens the section switcher, unless the section hides its dropdown;
                // in that case it returns to the first page.
                if (!section.isDropdownHidden) FastSectionSwitcher(this, section).show() else flipView.flipTo(0)
            },
            onHorizontalPageChange = {},
            navFrom = navFrom,
            hasToolbar = true,
            followButtonEnabled = true,
            launchedFromOtherApp = !launchedByFlipboardActivity,
            sectionViewUsageTracker = usageTracker,
            inHomeCarousel = favorites.isNotEmpty(),
            sectionPageDestroyed = {}
        )
    }

    /** Loads the section again from its first page. */
    fun refresh() {
        // A reload asked for while a request is pending is ignored; the pending request is not
        // interrupted.
        if (loading) return
        // The built pages are replaced by a loading page until the first page arrives again.
        adapter.setGroups(listOf(SectionGroupBuilder.loadingGroup))
        similarStories.clearInsertedItems()
        loadMore(fromStart = true)
    }

    /** Fetches the section's next page of items (or its first, [fromStart]) and lays them out after the pages built. */
    fun loadMore(fromStart: Boolean = false) {
        // Only one page request runs at a time; loading is cleared on both success and failure.
        if (loading) return
        loading = true
        val client = FlipboardManager.instance.flapClient
        // A null key asks for the first page; otherwise the section's stored key continues after
        // the last page fetched.
        val pageKey = if (fromStart) null else section.pageKey
        disposables.add(
            Single.fromCallable { client.fetchSectionPage(section.remoteId, pageKey) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page ->
                    loading = false
                    // An invite the server holds for the user lets the invite-only section's page offer to accept it.
                    page.section.invite?.let { InviteRepository.instance.putInvite(section.remoteId, it) }
                    // The section's details are taken from a page only until isMetaLoaded reports
                    // them loaded.
                    if (!section.isMetaLoaded) {
                        section.updateFrom(page.section)
                        // Only the server tells that a section is a community group: its pages then show under it.
                        if (section.isCommunityGroup) {
                            // The adapter is rebuilt so that makeAdapter now treats the section as
                            // its own group. layOut below hands the new adapter all the pages.
                            adapter = makeAdapter()
                            flipView.setAdapter(adapter)
                        }
                    }
                    // Pageboxes are taken again only when the first page is fetched.
                    if (pageKey == null) takePageboxes(page.section.sentSidebarGroups)
                    // A reload replaces the section's items and clears the pages, so layOut
                    // rebuilds them from the start, and in the carousel that includes the cover.
                    if (fromStart) {
                        section.replaceItems(page.items, page.pageKey)
                        groups.clear()
                    } else {
                        section.addPage(page.items, page.pageKey)
                    }
                    // Gallery grouping works on the raw page, before filtered items are dropped
                    // and ad items are mixed in.
                    page.items.filter { it.isType("group") }.forEach { groupGalleryItems(it) }
                    layOut(adManager.withAdItems(page.items.filterNot { section.isItemFiltered(it) }))
                }, { error ->
                    loading = false
                    showFailure(error)
                })
        )
    }

    /** The section's pageboxes (those it was opened with, else [sent] by the server) go onto its pages from the first. */
    private fun takePageboxes(sent: List<SidebarGroup>?) = pageboxes.apply { clear(); addAll(section.sidebar ?: sent.orEmpty()) }

    /** Builds pages from [items] after the existing ones: a franchise gets pages of its own, the items between go by template. */
    private fun layOut(items: List<FeedItem>) {
        // Each page is laid out for the full screen size.
        val width = ScreenMetrics.screenWidth()
        val height = ScreenMetrics.screenHeight()
        // This copy is used up as items are placed, leaving the caller's list as it was.
        val remaining = items.toMutableList()
        // In the launcher's carousel, a favourite's first item makes its cover.
        if (favorites.isNotEmpty() && groups.isEmpty() && remaining.isNotEmpty()) {
            // A cover is made only for the first batch after a favourite is shown or reloaded,
            // when there are no pages yet.
            groups += Group(section, SectionGroupBuilder.defaultTemplate, remaining.removeAt(0), Group.LoadState.FAVORITE_COVER)
        }
        while (remaining.isNotEmpty()) {
            // A franchise is a "group" item that has sub-items. A group with no sub-items is laid
            // out like any other item.
            val franchise = remaining.indexOfFirst { it.isType("group") && it.items?.isNotEmpty() == true }
            val before = (if (franchise < 0) remaining else remaining.subList(0, franchise)).toMutableList()
            while (before.isNotEmpty()) {
                // layoutPage gives back a pair whose first value is the page or null; null ends
                // this loop.
                val group = SectionGroupBuilder.layoutPage(section, before, groups, pageboxes, width, height, false).first ?: break
                groups += group
                // The items placed on the page are removed, so the next page starts after them.
                before.removeAll(group.items)
            }
            if (franchise < 0) break
            // For example, with remaining [a, b, F, c], a and b are laid out on pages and F gets
            // pages of its own. Then [a, b, F] are cleared, leaving [c] for the next round.
            groups += SectionGroupBuilder.buildFranchiseGroups(section, remaining[franchise], groups, width, height)
            remaining.subList(0, franchise + 1).clear()
        }
        // groups grows across calls, and the whole list is handed over each time, with ad pages
        // mixed in. A section that has ended with no pages shows the no-content page.
        adapter.setGroups(if (groups.isEmpty() && section.isEof) listOf(SectionGroupBuilder.noContentGroup) else adManager.withAdPages(groups))
    }

    private fun showFailure(error: Throwable) {
        // The error's own message is used when it has one, else a generic load error.
        Toast.makeText(this, error.message ?: getString(R.string.section_load_error), Toast.LENGTH_LONG).show()
        // The adapter does not exist yet when the startup load fails. A failed next-page load
        // leaves the pages already built in place.
        if (::adapter.isInitialized && groups.isEmpty()) adapter.setGroups(listOf(SectionGroupBuilder.noContentGroup))
    }

    /** Opens a tapped item by its kind; once it was read, stories related to it are added after the pages. */
    private fun openItem(item: FeedItem, view: View) {
        // An item that does not convert to a valid item is ignored.
        val validItem = item.toValidItem() ?: return
        SectionItemLauncher.openItem(validItem, section, null, this, false, view, navFrom)
        // Stories related to the tapped item are asked for after it opens.
        similarStories.insertSimilarStories(item)
    }

    /** The page toolbar's menu, other than share (which the page handles itself). */
    private fun onSectionMenuItem(item: MenuItem): Boolean {
        // Handled items return true; any other item returns false, so other handlers can take it.
        when (item.itemId) {
            R.id.section_to_top -> flipView.flipTo(0)
            R.id.section_flip_into -> ActionHandlers.performFlip(SectionNavArgs(this, section, navFrom), FlipTarget.FlipSectionTarget(section))
            R.id.section_open_search -> startActivity(Intent(this, ExploreActivity::class.java))
            // A topic opens the topic picker; any other section opens the board editor.
            R.id.section_personalize -> if (section.isTopic) showTopicPicker() else BoardEditor.show(this, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
            // Nothing is done after an unfollow succeeds; a failure is shown.
            R.id.section_unfollow -> inBackground(FollowHelper.unfollow(section, navFrom).ignoreElements()) {}
            R.id.section_remove_self_as_contributor -> tryRemoveSelfFromContributors(this, section)
            R.id.section_report_user -> inBackground(api.reportUser(section.author, section.remoteId)) { toast(getString(R.string.thank_you_feedback)) }
            // The server's answer sets isBlocked, and the menu title then offers the opposite
            // action.
            R.id.section_block_user_toggle -> inBackground(api.blockUser(section.author, !section.isBlocked).doOnNext { section.isBlocked = it }.ignoreElements()) {
                item.title = getString(if (section.isBlocked) R.string.unblock_user_with_name else R.string.block_user_with_name, section.title)
            }
            // Muting is offered only when the section has a profile link; otherwise the tap does
            // nothing but still counts as handled.
            R.id.section_mute_user -> section.meta.profileSectionLink?.let { link ->
                inBackground(api.muteUser(link.remoteid)) { toast(getString(R.string.source_muted_title_format, link.title)) }
            }
            // Any failure to build or start the web intent is dropped without a message.
            R.id.section_view_on_web -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(section.meta.authorUrl)).putExtra("extra_nav_from", navFrom)) }
            R.id.section_create_flip -> promptFlipAddress()
            else -> return false
        }
        return true
    }

    /**
     * The api is read from the manager on each use.
     */
    private val api get() = FlipboardManager.instance.flapClient.api

    /** Makes [call] on the io scheduler; [done] runs on the main thread when it succeeded, a failure shows why. */
    private fun inBackground(call: Completable, done: () -> Unit) {
        // The subscription goes into disposables, so it ends with the screen.
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ done() }, { showFailure(it) }))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Asks for a web address and flips it into a magazine the user picks (this one, from its page). */
    private fun promptFlipAddress() {
        val address = EditText(this).apply { setSingleLine() }
        AlertDialog.Builder(this).setTitle(R.string.section_menu_create_flip).setView(address)
            .setPositiveButton(R.string.done_button) { _, _ ->
                address.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                    ActionHandlers.performFlip(SectionNavArgs(this, section, navFrom), FlipTarget.FlipUrlTarget(it))
                }
            }
            .setNegativeButton(R.string.cancel_button, null).show()
    }

    /** A topic's personalize sheet: the user's topics to pick from, each pick kept by the server. */
    private fun showTopicPicker() {
        // The picker shares the screen's disposables, so its work ends when the screen is
        // destroyed.
        val picker = TopicPicker(this, disposables)
        val list = RecyclerView(this).apply { picker.showIn(this) }
        AlertDialog.Builder(this).setTitle(R.string.personalize_button).setView(list).setPositiveButton(R.string.done_button, null).show()
        // The topics are loaded only after the dialog holding the list is shown.
        picker.load()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume can come before the first section is shown, when the inserter does not
        // exist yet.
        if (::similarStories.isInitialized) similarStories.onActiveChanged(false)
    }

    override fun onResume() {
        super.onResume()
        if (::similarStories.isInitialized) similarStories.onActiveChanged(true)
    }

    override fun onDestroy() {
        // Disposing stops every pending load and request, so none of their callbacks reach the
        // views once the screen is gone.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        /** The community group a section is opened under. */
        const val EXTRA_PARENT_SECTION_ID = "extra_parent_section_id"

        /**
         * JvmStatic makes this callable from Java without the companion. closeOtherSections adds
         * FLAG_ACTIVITY_CLEAR_TOP, which closes the screens above an existing SectionActivity
         * rather than stacking a new one on top.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String? = null,
            navFromItemId: String? = null,
            itemIdToOpen: String? = null,
            closeOtherSections: Boolean = false,
        ): Intent = Intent(context, SectionActivity::class.java)
            .putExtra("sid", sectionId)
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_nav_from_section_id", navFromSectionId)
            .putExtra("extra_nav_from_item_id", navFromItemId)
            .putExtra("extra_item_id_to_open", itemIdToOpen)
            .apply { if (closeOtherSections) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
    }
}
