/*
 * Builds its own view, a search field above a results list, and drives it with an Rx chain that
 * exists only while that view is attached. Text edits push the whole field text into a subject.
 * Attaching subscribes, starting from the current text, and detaching disposes. The chain trims,
 * debounces, drops repeats and switches to the latest search, then rebuilds the adapter on the
 * main thread. Tapping a result resolves a Section and passes it to the callback, so the caller
 * must put getView() in a window for anything to run.
 */
package flipboard.gui.search

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bagboard.BagBoardSource
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.section.ActionListItem
import flipboard.gui.section.SectionItemAdapter
import flipboard.gui.section.SectionListItem
import flipboard.gui.section.ServiceCardItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Searches the server's sections and sources as the user types (a short pause after the last key starts the
 * search) and lists them; a tap on one hands its section to [onSectionPicked].
 */
class SourceSearchPresenter(
    private val activity: BaseActivity,
    initialQuery: String?,
    showKeyboard: Boolean,
    private val onSectionPicked: (Section) -> Unit,
) {
    private val adapter = SectionItemAdapter()
    /**
     * A PublishSubject keeps nothing, so text typed before subscribing is lost. startWithItem
     * re-reads the field to cover that.
     */
    private val queries = PublishSubject.create<String>()
    /**
     * Non-null exactly while the view is attached. It guards against subscribing twice.
     */
    private var subscription: Disposable? = null
    private val searchField: EditText = EditText(activity).apply {
        id = R.id.source_search_field
        setHint(R.string.search_sources_hint)
        setSingleLine(true)
    }
    private val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(padding, padding / 2, padding, 0)
        // The field takes its natural height. The list's zero height with weight 1 fills what is
        // left.
        addView(searchField, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(RecyclerView(activity).apply {
            id = R.id.source_search_results
            layoutManager = LinearLayoutManager(activity)
            // Qualified because inside apply a bare `adapter` would mean the RecyclerView's own
            // property.
            adapter = this@SourceSearchPresenter.adapter
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit sends the full text, and clearing the field sends an empty string.
                queries.onNext(s?.toString().orEmpty())
            }
        })
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                startSearching()
                // The keyboard is requested only if focus was gained. post runs it after the
                // current attach callback returns.
                if (showKeyboard && searchField.requestFocus()) {
                    val imm = activity.getSystemService(InputMethodManager::class.java)
                    searchField.post { imm?.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT) }
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Disposing cancels any pending debounce and in-flight request. A later attach
                // starts over from the field's text.
                subscription?.dispose()
                subscription = null
            }
        })
        if (!initialQuery.isNullOrEmpty()) {
            // Fires afterTextChanged before anything is subscribed, so that emission is dropped.
            // startWithItem picks up the query on attach.
            searchField.setText(initialQuery)
        }
    }

    fun getView(): View = view

    private fun startSearching() {
        if (subscription != null) return
        val api = FlipboardManager.getInstance().getNetworkService().getApi()
        // Trimming before distinctUntilChanged means typing "cat" and then a space sends no second
        // request. Typing "c", "ca", "cat" within 300 ms gives one search for "cat". debounce
        // emits off the main thread, so observeOn switches back before the UI is touched.
        subscription = queries
            .startWithItem(searchField.text.toString())
            .map { it.trim() }
            .debounce(SEARCH_DELAY_MILLIS, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .switchMap { query ->
                if (query.isEmpty()) {
                    // An empty query clears the list without a network call.
                    Observable.just(emptyList<BagBoardSource>() to query)
                } else {
                    // switchMap disposes the previous request when a newer query arrives, so a
                    // slow old response cannot replace newer results. Each result carries the
                    // query that produced it.
                    api.searchSources(query)
                        .subscribeOn(Schedulers.io())
                        .map { it.getSources() to query }
                        // A failed search shows no results; the next key tries again.
                        .onErrorReturnItem(emptyList<BagBoardSource>() to query)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (sources, query) -> showResults(sources, query) }
    }

    private fun showResults(sources: List<BagBoardSource>, query: String) {
        val items = ArrayList<SectionListItem>()
        // The header is shown only for a non-empty query, and its no-results text includes the
        // query.
        if (query.isNotEmpty()) {
            items.add(
                ActionListItem(
                    if (sources.isEmpty()) activity.getString(R.string.search_no_results, query)
                    else activity.getString(R.string.search_results_title)
                )
            )
        }
        for (source in sources) {
            // Profile feeds get a round avatar placeholder and clipping. Other feeds get a grey
            // box.
            val isProfile = source.getFeedType() == "profile"
            items.add(
                ServiceCardItem(
                    title = source.getTitle(),
                    description = source.getDescription(),
                    service = source.getService(),
                    image = source.getImage(),
                    placeholderResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                    clipRound = isProfile,
                    openItem = { pick(source) },
                )
            )
        }
        // The whole list is replaced on every result, hence the full refresh.
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    private fun pick(source: BagBoardSource) {
        // Resolves a Section from the source's id, feed type, title, service and image through the
        // current user, then hands it to the caller.
        val section = FlipboardManager.getInstance().getUser().getSectionById(
            source.getRemoteId(), source.getFeedType(), source.getTitle(), source.getService(), source.imageURL, false
        )
        onSectionPicked(section)
    }

    private companion object {
        /**
         * The quiet period after the last change before a search runs.
         */
        const val SEARCH_DELAY_MILLIS = 300L
    }
}
