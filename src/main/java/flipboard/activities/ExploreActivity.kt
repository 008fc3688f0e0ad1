/*
 * Builds the guide screen in code: a frame whose touches go through the floater manager, holding
 * one list. That list's ConcatAdapter stacks the topic row, empty slot rows under the floating
 * ads, and the guide's groups. Each page of groups is appended to one JSON array, and the whole
 * array is parsed again for the adapter. Edition, page key, eof and loading are the paging state.
 * Edition switches and the closing of floating ads reset it through reload.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import flipboard.core.R
import flipboard.gui.EndlessScrollListener
import flipboard.gui.ExploreGroupAdapter
import flipboard.gui.FloaterManager
import flipboard.gui.FloaterViewHolder
import flipboard.gui.TopicPicker
import flipboard.model.ConfigFolder
import flipboard.model.GuideSwitch
import flipboard.service.AdManager
import flipboard.service.AdTrackingHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URLEncoder

/**
 * The content guide: the user's topics to pick from, then the guide's groups (spotlight carousel, what's new with
 * its edition switcher, titled lists of sections, the video carousel), loaded a page of groups at a time as the
 * user scrolls. The guide's video ads float over the top of the list until the user closes them; the guide then
 * reloads.
 */
class ExploreActivity : FlipboardActivity() {
    private val gson = Gson()
    private val disposables = CompositeDisposable()
    private lateinit var recyclerView: RecyclerView
    private lateinit var groupAdapter: ExploreGroupAdapter
    private lateinit var floaterManager: FloaterManager
    private lateinit var adManager: AdManager
    private lateinit var endlessScrollListener: EndlessScrollListener
    private val topicPicker by lazy { TopicPicker(this, disposables) }
    private val adSlots = AdSlotAdapter()

    /** The groups loaded so far, as the server sent them: the adapter gets fresh copies, as it merges rows in place. */
    private val folders = JsonArray()
    /**
     * Edition and page key go into the next request's query. Eof stops further pages, and loading
     * keeps a second request from starting while one runs.
     */
    private var edition: String? = null
    private var pageKey: String? = null
    private var eof = false
    private var loading = false

    private class GuidePage(
        val edition: String?,
        val editions: List<GuideSwitch.Edition>?,
        val folders: JsonArray?,
        val pageKey: String?
    )


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.explore_title)
        /**
         * Falls back to normal dispatch while the floater manager is not yet set.
         */
        val container = object : FrameLayout(this) {
            // Touches go through the floater manager, which splits them between the floating ads and the list.
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
                if (::floaterManager.isInitialized) floaterManager.handleTouch(ev) else super.dispatchTouchEvent(ev)
        }
        recyclerView = RecyclerView(this)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        container.addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(container)

        groupAdapter = ExploreGroupAdapter(this)
        /**
         * This order fixes positions: topic row first, then ad slots, then groups. The scroll math
         * in showFolders relies on it.
         */
        recyclerView.adapter = ConcatAdapter(TopicsRowAdapter(), adSlots, groupAdapter)
        floaterManager = FloaterManager(container, recyclerView)
        floaterManager.active = true
        // The floating ads' own views may set this too; either way the guide refreshes once they are closed.
        floaterManager.onAllDismissed = { adManager.refreshFeed() }
        /**
         * Called near the end of the list. The guards in loadNextPage drop calls while a page is
         * loading or after the last page.
         */
        endlessScrollListener = EndlessScrollListener(layoutManager) { loadNextPage() }
        recyclerView.addOnScrollListener(endlessScrollListener)

        /**
         * A picked edition becomes the current one and restarts paging from page one. Events move
         * to the main thread because reload touches the adapter.
         */
        disposables.add(GuideSwitch.changes().events().observeOn(AndroidSchedulers.mainThread()).subscribe { chosen ->
            edition = chosen.id
            reload()
        })
        /**
         * Created after the onAllDismissed lambda that uses it. That works because the lambda
         * reads it only when floaters close, and the floaters come from this manager's ads. Ads
         * come from the intent's section, or the explore section.
         */
        adManager = AdManager(this, Section(intent.getStringExtra(EXTRA_SECTION_ID) ?: EXPLORE_SECTION_ID))
        adManager.onRefreshFeed = { onFloatingAdsDismissed() }

        /**
         * Read before the first load so page one is requested in that edition. A null edition
         * sends none.
         */
        edition = intent.getStringExtra(EXTRA_EDITION)
        loadNextPage()
        topicPicker.load()
        loadAds()
    }

    /** Loads the guide's next page of groups (nothing when all are loaded or a load is under way). */
    fun loadNextPage() {
        if (loading || eof) return
        loading = true
        // Example: edition "fr" and page key "p 2" give "edition=fr&pageKey=p+2". With neither,
        // the query is empty and no "?" is added.
        val query = listOfNotNull(
            edition?.let { "edition=" + URLEncoder.encode(it, "UTF-8") },
            pageKey?.let { "pageKey=" + URLEncoder.encode(it, "UTF-8") }
        ).joinToString("&")
        val client = FlipboardManager.instance.flapClient
        // The client call blocks, so it runs on an IO thread and the page is handled on the main
        // thread.
        disposables.add(
            Single.fromCallable { client.get<GuidePage>("v1/contentGuide" + if (query.isEmpty()) "" else "?$query", GuidePage::class.java) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page ->
                    loading = false
                    // The server's answer replaces the edition, so later pages and the switcher
                    // follow it. A missing page key marks the last page.
                    edition = page.edition
                    GuideSwitch.update(page.editions, page.edition)
                    page.folders?.let { folders.addAll(it) }
                    pageKey = page.pageKey
                    eof = page.pageKey == null
                    showFolders()
                }, { error ->
                    loading = false
                    // Loading is cleared but the page key is kept, so the next scroll to the end
                    // retries the same page.
                    Toast.makeText(this, getString(R.string.explore_load_failed, error.message), Toast.LENGTH_LONG).show()
                })
        )
    }

    private fun showFolders() {
        val type = object : TypeToken<List<ConfigFolder>>() {}.type
        groupAdapter.setFolders(gson.fromJson<List<ConfigFolder>>(folders, type))
        // The requested group is scrolled to once it is among the loaded groups, and the extra is
        // then removed so later pages don't jump again. Until then it is tried again after every
        // page.
        intent.getStringExtra(EXTRA_GROUP_ID)?.let { groupId ->
            val index = groupAdapter.indexOfGroup(groupId)
            if (index >= 0) {
                intent.removeExtra(EXTRA_GROUP_ID)
                // Example: one topic row, two ad slots and the group at index 3 give position 6.
                recyclerView.scrollToPosition(TOPIC_ROWS + adSlots.itemCount + index)
            }
        }
    }

    /** Loads the guide again from its first page (in the chosen edition). */
    private fun reload() {
        while (folders.size() > 0) folders.remove(0)
        pageKey = null
        eof = false
        // Cleared so that an earlier request's flag does not block the first-page load below.
        loading = false
        endlessScrollListener.reset()
        groupAdapter.setFolders(emptyList())
        loadNextPage()
    }

    private fun loadAds() {
        // Each ad holder that has a floater gets a slot row, and holders without one are skipped.
        disposables.add(
            adManager.loadAds()
                .flatMapObservable { adManager.showFloatingAds(floaterManager, !AdManager.canShowVideoAd()) }
                .subscribe({ holder -> holder.floater?.let { adSlots.add(holder) } }, { /* the guide shows without ads */ })
        )
    }

    /** Once the user closed the floating ads: their rows go and the guide reloads. */
    private fun onFloatingAdsDismissed() {
        // The floaters go first, then their slot rows, and then the guide reloads from page one.
        floaterManager.dismissAll()
        adSlots.clear()
        reload()
    }

    override fun onDestroy() {
        // Disposed before the rest of teardown, so no load result or edition event reaches the
        // destroyed views.
        disposables.dispose()
        super.onDestroy()
    }

    /** The row of the user's topics, as tags to pick. */
    private inner class TopicsRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The row is a nested list that the topic picker fills. Binding does nothing because
            // the picker drives its content.
            val row = RecyclerView(parent.context).apply {
                topicPicker.showIn(this)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit

        override fun getItemCount() = TOPIC_ROWS
    }

    /** The rows the floating ads sit over: each as tall as its ad, keyed like the ad's floater. */
    private class AdSlotAdapter : RecyclerView.Adapter<AdSlotAdapter.SlotHolder>() {
        private val holders = mutableListOf<AdTrackingHelper.AdHolder>()

        /**
         * Its key is the ad's position, which the floater manager reads to pair the row with its
         * floating ad. It is NO_POSITION until bound.
         */
        class SlotHolder(view: View) : RecyclerView.ViewHolder(view), FloaterViewHolder {
            var key = RecyclerView.NO_POSITION

            override fun floaterPosition() = key
        }

        fun add(holder: AdTrackingHelper.AdHolder) {
            holders.add(holder)
            notifyItemInserted(holders.size - 1)
        }

        fun clear() {
            val count = holders.size
            holders.clear()
            notifyItemRangeRemoved(0, count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SlotHolder(View(parent.context))

        override fun onBindViewHolder(holder: SlotHolder, position: Int) {
            val adHolder = holders[position]
            holder.key = adHolder.ad.position
            // The height is the floater view's current height, or 0 when the floater or its view
            // is missing.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHolder.floater?.view?.height ?: 0)
        }

        override fun getItemCount() = holders.size
    }

    companion object {
        /**
         * Intent extras the activity reads: the starting edition, the group to scroll to, and the
         * section for ads.
         */
        const val EXTRA_EDITION = "extra_edition"
        const val EXTRA_GROUP_ID = "extra_group_id"
        const val EXTRA_SECTION_ID = "extra_section_id"
        /** The section whose ads the guide shows. */
        const val EXPLORE_SECTION_ID = "explore"
        private const val TOPIC_ROWS = 1
    }
}
