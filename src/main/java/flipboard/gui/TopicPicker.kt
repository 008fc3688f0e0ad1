/*
 * Links a TopicTagAdapter to the server. load fetches the topic list off the main thread and
 * submits it, and each selection change the adapter reports is posted back. Every request joins
 * the caller's CompositeDisposable, so disposing it cancels pending loads and saves.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The user's topics as tags to pick, at most [MAX_TOPICS] (the first one picked for the user): loaded from the
 * server, and each change of the selection saved there.
 */
class TopicPicker(context: Context, private val disposables: CompositeDisposable) {
    /**
     * The parsed form of the topics response; either list may be null.
     */
    private class TopicsResponse(val topics: List<TopicInfo>?, val selected: List<String>?)

    val adapter = TopicTagAdapter(object : TopicTagAdapter.SelectionListener {
        override fun onSelectionChanged(selection: Set<TopicInfo>) = save(selection)
    }).apply {
        setMaxSelection(MAX_TOPICS)
        setAutoSelectEnabled(true)
        // Runs when a pick would go past the limit; its argument is formatted into the toast
        // together with MAX_TOPICS.
        setLimitReachedCallback { firstTitle ->
            Toast.makeText(context, context.getString(R.string.explore_topic_limit, MAX_TOPICS, firstTitle), Toast.LENGTH_SHORT).show()
        }
    }

    /** Shows the topics in [list]: a row of tags spaced apart. */
    fun showIn(list: RecyclerView) {
        // A horizontal, non-reversed row.
        list.layoutManager = LinearLayoutManager(list.context, RecyclerView.HORIZONTAL, false)
        list.adapter = adapter
        list.addItemDecoration(SpacingItemDecoration(list.resources.getDimensionPixelSize(R.dimen.topic_tag_spacing)))
    }

    fun load() {
        val client = FlipboardManager.instance.flapClient
        disposables.add(
            Single.fromCallable { client.get<TopicsResponse>("v1/topics", TopicsResponse::class.java) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> adapter.submitList(response.topics.orEmpty()) }, { /* shown without topics */ })
        )
    }

    private fun save(selection: Set<TopicInfo>) {
        // The body lists the remoteid of every selected topic under "remoteids"; an empty
        // selection sends an empty array.
        val body = JsonObject().apply { add("remoteids", JsonArray().apply { selection.forEach { add(it.remoteid) } }) }
        val client = FlipboardManager.instance.flapClient
        disposables.add(
            Completable.fromAction { client.post<JsonObject>("v1/topics/selection", body, JsonObject::class.java) }
                .subscribeOn(Schedulers.single()) // one at a time, so the last pick is the one kept
                .onErrorComplete()
                .subscribe()
        )
    }

    companion object {
        const val MAX_TOPICS = 3
    }
}
