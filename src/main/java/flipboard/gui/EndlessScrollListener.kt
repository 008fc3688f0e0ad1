package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class EndlessScrollListener(
        private val layoutManager: RecyclerView.LayoutManager,
        private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {
    /**
     * Load when the last visible position is within 5 of the end. Example: with 20 items, position
     * 16 triggers (21 > 20), but 15 does not.
     */
    private val visibleThreshold = 5

    private var currentPage = 0

    private var previousTotalItemCount = 0

    private var startingPageIndex = 0

    private var loading = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val lastVisibleItemPosition = when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
                // Takes the furthest position across spans. An empty array gives 0.
                lastVisibleItemPositions.maxOrNull() ?: 0
            }
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> 0
        }
        val totalItemCount = layoutManager.itemCount

        /*
          If the total item count has shrunk, assume the list is
          invalidated and should be reset back to initial state
         */
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                // With an empty list, no load fires until items arrive.
                loading = true
            }
        }

        // If it’s still loading, we check to see if the dataSet count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            loading = true
            // currentPage only counts requests and is not passed to onLoadMore.
            currentPage++
            onLoadMore()
        }
    }

    /*
     * Resets the paging state
     */
    fun reset() {
        currentPage = startingPageIndex
        previousTotalItemCount = 0
        // Blocks loading until the item count grows above 0.
        loading = true
    }
}
