package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import pages.ActivityRepository
import kotlin.math.abs

/**
 * Shows the pages of a [PagerAdapter] one at a time and flips between them: a vertical fling flips to the next
 * (up) or previous (down) page. The page shown, and the views in it that follow it, are active; the one flipped away
 * from is not.
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private var pageAdapter: PagerAdapter? = null
    private var pageObject: Any? = null
    private var pageView: View? = null
    private var activePages: List<ActivityRepository> = emptyList()

    /** The index of the page shown. */
    var currentIndex = 0
        private set

    /** How many pages the adapter has. */
    val pageCount: Int
        get() = pageAdapter?.count ?: 0

    /** Told the index of each page that comes into view. */
    var onPageChanged: ((Int) -> Unit)? = null

    /** Told when the user flips back from the first page. */
    var onFlipBeforeFirst: (() -> Unit)? = null

    /** Told of a sideways fling: 1 towards the next (the finger moved left), -1 towards the previous. */
    var onFlingSideways: ((Int) -> Unit)? = null

    /** Told how far (in pixels) the user pulls down on the first page, while pulling; 0 when the pull ends. */
    var onPullBeforeFirst: ((Float) -> Unit)? = null

    /** How far the pull must go for letting go to flip back from the first page. */
    var pullToFlipBack = 120 * resources.displayMetrics.density

    private var pulled = 0f

    private val observer = object : DataSetObserver() {
        override fun onChanged() = refresh()
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (currentIndex != 0 || e1 == null || e2.y <= e1.y) return false
            pulled = e2.y - e1.y
            onPullBeforeFirst?.invoke(pulled)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (pulled > 0f) return false
            if (abs(velocityY) < abs(velocityX)) return onFlingSideways?.invoke(if (velocityX < 0) 1 else -1) != null
            if (velocityY < 0) flipNext() else flipPrevious()
            return true
        }
    })

    fun setAdapter(adapter: PagerAdapter) {
        pageAdapter?.unregisterDataSetObserver(observer)
        pageAdapter = adapter
        adapter.registerDataSetObserver(observer)
        currentIndex = 0
        showPage(0, rebuild = true)
    }

    /** Takes in a page the adapter built; it fills this view. */
    fun setupPage(page: ViewGroup, flippable: Boolean) {
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun flipNext(): Boolean = flipTo(currentIndex + 1)

    fun flipPrevious(): Boolean {
        if (currentIndex == 0) {
            onFlipBeforeFirst?.invoke()
            return false
        }
        return flipTo(currentIndex - 1)
    }

    fun flipTo(index: Int): Boolean {
        val count = pageAdapter?.count ?: 0
        if (index < 0 || index >= count || index == currentIndex) return false
        currentIndex = index
        showPage(index, rebuild = true)
        return true
    }

    /** After the adapter's data changed: keeps the page shown if the adapter still has it where it was, else rebuilds it. */
    private fun refresh() {
        val adapter = pageAdapter ?: return
        val count = adapter.count
        if (count == 0) {
            removePage()
            return
        }
        val position = pageObject?.let { adapter.getItemPosition(it) } ?: PagerAdapter.POSITION_NONE
        when (position) {
            PagerAdapter.POSITION_UNCHANGED -> Unit
            PagerAdapter.POSITION_NONE -> showPage(currentIndex.coerceAtMost(count - 1), rebuild = true)
            else -> currentIndex = position
        }
    }

    private fun removePage() {
        val adapter = pageAdapter ?: return
        activePages.forEach { it.setActive(false) }
        activePages = emptyList()
        pageObject?.let { old ->
            adapter.startUpdate(this)
            adapter.destroyItem(this, currentIndex, old)
            adapter.finishUpdate(this)
        }
        pageObject = null
        pageView = null
    }

    private fun showPage(index: Int, rebuild: Boolean) {
        val adapter = pageAdapter ?: return
        if (!rebuild || adapter.count == 0) return
        removePage()
        currentIndex = index.coerceIn(0, adapter.count - 1)
        adapter.startUpdate(this)
        val page = adapter.instantiateItem(this, currentIndex)
        adapter.setPrimaryItem(this, currentIndex, page)
        adapter.finishUpdate(this)
        pageObject = page
        pageView = (0 until childCount).map { getChildAt(it) }.firstOrNull { adapter.isViewFromObject(it, page) }
        activePages = pageView?.let { findActivatable(it) }.orEmpty()
        activePages.forEach { it.setActive(true) }
        onPageChanged?.invoke(currentIndex)
    }

    /** The page and the views in it that follow whether the page is shown. */
    private fun findActivatable(view: View): List<ActivityRepository> =
        listOfNotNull(view as? ActivityRepository) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findActivatable(group.getChildAt(it)) } }.orEmpty())

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        gestures.onTouchEvent(ev)
        // A pull that began on a page's item is taken from it, so that letting go (in onTouchEvent) ends the pull.
        return pulled > 0f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = gestures.onTouchEvent(event)
        if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && pulled > 0f) {
            // Letting go far enough down on the first page flips back from it.
            val farEnough = pulled >= pullToFlipBack
            pulled = 0f
            onPullBeforeFirst?.invoke(0f)
            if (farEnough) flipPrevious()
        }
        return handled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).layout(0, 0, r - l, b - t)
        }
    }
}
