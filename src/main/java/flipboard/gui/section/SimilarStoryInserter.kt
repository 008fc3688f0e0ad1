package flipboard.gui.section

import flipboard.abtest.ExperimentConfig
import flipboard.json.Json
import flipboard.json.parse
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import rx.BaseObserver
import toolbox.NullPlaceholder
import toolbox.isNotNullOrEmpty
import rxhelpers.observeOnMain
import rxhelpers.subscribeOnIo
import java.util.concurrent.TimeUnit

/**
 * Fetches stories similar to a section item and inserts them into the section stream.
 * Use an instance of this to fetch & insert them at the right time.
 */
class SimilarStoryInserter(private val section: Section, private val articleInsertHandler: (FeedItem) -> Unit) {

    private val log = FLLog.create(SimilarStoryInserter::class.java.simpleName)
    private var disposable: Disposable? = null
    /**
     * Similar items inserted so far. A request for one of these is ignored, so inserted items
     * never start further insertions until this set is cleared.
     */
    private val insertedItems: HashSet<FeedItem> = HashSet()

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Becoming active cancels a pending insertion. Becoming inactive leaves it running.
     */
    fun onActiveChanged(isActive: Boolean) {
        if (isActive) {
            log.info("Canceling similar article insertion")
            disposable?.dispose()
        }
    }

    private fun isInserted(feedItem: FeedItem): Boolean {
        return insertedItems.contains(feedItem)
    }

    /**
     * AMP items compare by AMP URL and others by source URL. Both the section's own items and
     * items inserted earlier count as duplicates.
     */
    private fun isDuplicateOfSectionItem(feedItem: FeedItem): Boolean {
        if (feedItem.isAMP) {
            if (section.getItems().any { it.sourceAMPURL == feedItem.sourceAMPURL }) return true
            if (section.getInsertedItems().any { it.sourceAMPURL == feedItem.sourceAMPURL }) return true
        } else {
            if (section.getItems().any { it.sourceURL == feedItem.sourceURL }) return true
            if (section.getInsertedItems().any { it.sourceURL == feedItem.sourceURL }) return true
        }
        return false
    }

    /**
     * Given [remoteId], fetches related stories and emits the child items of each group.
     */
    private fun fetchRelatedStories(remoteId: String): Observable<List<FeedItem>> {
        // Only group items with at least one child get through, and each emits its child list. So
        // one response can emit several lists.
        return FlipboardManager.instance.contentDrawerApi.service
                .getRelatedStories(remoteId)
                .subscribeOnIo()
                .flatMap { response ->
                    Observable.fromIterable(Json.fromJsonStreaming(response.byteStream(), FeedItem::class.java).parse())
                }
                .filter { item ->
                    item.isGroup && item.items.isNotNullOrEmpty()
                }
                .map { item ->
                    item.items ?: emptyList()
                }
    }

    /**
     * Inserts similar stories for [feedItem].
     *
     * Strategy:
     *
     * 1) Get the delay in seconds from the A/B test configuration.
     * 2) Dispose any existing insertion
     * 2) Call ContentDrawer API to retrieve similar stories for this `remoteId`
     * 3) Select only non-duplicate stories that haven't appeared in the list
     * 4) Add the story's source domain to the section's ad key-values
     * 5) Emit the story and add it to the section data
     */
    fun insertSimilarStories(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid
        if (remoteId.isNullOrEmpty()) {
            log.info("No provided section links to retrieve similar stories.")
            return
        }

        val delaySeconds = ExperimentConfig.similarStoryDelaySeconds()

        // A negative delay turns the feature off.
        if (delaySeconds < 0 || isInserted(feedItem)) {
            return
        }

        // Only one insertion is pending at a time, so a newer request replaces an older one.
        disposable?.dispose()
        // Each list yields at most its first item that is neither hidden nor already in the
        // section. NullPlaceholder stands in for none so the map never returns null, and it is
        // dropped before the cast to FeedItem.
        disposable =
                Observable.just(remoteId)
                        .delay(delaySeconds, TimeUnit.SECONDS)
                        .flatMap { remoteId ->
                            fetchRelatedStories(remoteId)
                        }
                        // (List<FeedItem>) -> Object
                        .map { feedItems ->
                            feedItems
                                    .filter { !FlipboardManager.instance.feedContentManager.shouldHideItem(it, true) }
                                    .filter { !isDuplicateOfSectionItem(it) }
                                    .firstOrNull()
                                    ?: NullPlaceholder.get()
                        }
                        .filter { result ->
                            result != NullPlaceholder.get()
                        }
                        .let { obs ->
                            @Suppress("UNCHECKED_CAST")
                            (obs as Observable<FeedItem>).observeOnMain()
                        }
                        .doOnNext { similarFeedItem ->
                            // Add this source domain to the section's ad key-values
                            val adHints = section.getMeta().adHints
                            if (similarFeedItem.sourceDomain != null && adHints != null) {
                                val adUnit = adHints.gamAdUnit

                                if (adUnit != null) {
                                    val kvs = adUnit.kvs

                                    if (kvs != null) {
                                        // A missing or non-list value starts an empty list, and
                                        // each domain is added only once.
                                        var sourceDomains = kvs["source_domains"] as? List<*> ?: ArrayList<String>()

                                        if (!sourceDomains.contains(similarFeedItem.sourceDomain)) {
                                            sourceDomains = sourceDomains + similarFeedItem.sourceDomain
                                        }

                                        // A copied map is assigned back instead of changing kvs in
                                        // place.
                                        val newKVs = kvs.toMutableMap()
                                        newKVs["source_domains"] = sourceDomains

                                        adUnit.kvs = newKVs
                                    }
                                }
                            }

                            log.info("Attempting to insert similar feed item: ${similarFeedItem.title}")

                            articleInsertHandler(similarFeedItem)

                            // Keep track of the items we've added.
                            insertedItems.add(similarFeedItem)
                            // Recording it in the section makes later fetches reject it as a
                            // duplicate.
                            section.getInsertedItems().add(similarFeedItem)
                        }
                        .doFinally {
                            disposable = null
                        }.subscribeWith(BaseObserver())
    }
}
