/*
 * Overlays floater views, each tied to a RecyclerView row, on the container FrameLayout and pins
 * them under headerOffset as their row scrolls off the top. Entries sit in a map keyed by floater
 * position. ChildAttachListener supplies each entry's row view and adapter position, and scroll
 * and global-layout callbacks rerun layoutFloater to turn the row top into a translationY.
 * handleTouch must receive the container's touches and splits them between a hit floater and the
 * container's first child. The RecyclerView's layout manager must be a LinearLayoutManager.
 */
package flipboard.gui

import util.ContextHelper
import util.MathUtils
import flipboard.core.R
import views.ViewHelper
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.LinkedHashMap
import kotlin.math.roundToInt

class FloaterManager(containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {

    /**
     * Per-floater state: the row view and adapter position, the last row top, and the pinned and
     * visible flags read by layoutFloater, touch and dismissal code.
     */
    internal inner class FloaterInfo(val floater: Floater<out View>) {
        /**
         * While pinned this holds the collapse offset passed to the floater; the dismiss animation
         * scales it down to zero.
         */
        var translationOffset: Float = 0f
        var attachedView: View? = null

        var position: Int = RecyclerView.NO_POSITION
        private var targetY: Int = 0
        var isPinned: Boolean = true // if pinned, a Floater is "stuck" to the top of the RecyclerView
        /**
         * Written only by layoutFloater; the active setter reads it so hidden floaters don't
         * become interactive.
         */
        var isVisible: Boolean = false

        /**
         * Positions above the first or below the last visible row get the off-screen distance, so
         * the floater is sent far out. Otherwise the last row top stored by setTargetY is used.
         */
        fun getTargetY(): Int {
            return if (position < layoutManager.findFirstVisibleItemPosition()) {
                // above visible area, move far away up
                -ContextHelper.offscreenDistance()
            } else if (position > layoutManager.findLastVisibleItemPosition()) {
                // below visible area, move far away down
                ContextHelper.offscreenDistance()
            } else {
                targetY
            }
        }

        fun setTargetY(targetY: Int) {
            this.targetY = targetY
        }
    }

    private val container: FrameLayout
    private val context: Context
    private val contentView: View
    /**
     * Returns the live map itself, so ChildAttachListener updates the same FloaterInfo objects
     * that layoutFloater reads.
     */
    internal fun getFloaters(): MutableMap<Int, FloaterInfo> {
        return floaters
    }

    /**
     * Read lazily on first layout; the cast throws if the layout manager isn't a
     * LinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        findLayoutManager(
            recyclerView
        )
    }
    private val shadowElevation: Float

    /**
     * Only visible floaters become interactive here; layoutFloater reapplies this flag to each
     * floater it shows.
     */
    var active: Boolean = false
        set(active) {
            for ((_, info) in floaters) {
                ViewHelper.setInteractive(info.floater.view, active && info.isVisible)
            }
            field = active
        }
    /**
     * Vertical travel after which a touch that began on a floater counts as a scroll and the
     * floater's press is cancelled.
     */
    private val touchSlop: Int
    /**
     * Pinned floaters stop at this translationY, and their collapse range extends collapseDistance
     * above it.
     */
    var headerOffset: Float = 0.0f
    /**
     * Reused by every hitTest call instead of allocating a new Rect.
     */
    private val hitRect = Rect()
    private val floaters: MutableMap<Int, FloaterInfo>

    // true while a touch that started on a Floater is in progress
    private var touching: Boolean = false
    private var touchStartY: Int = 0

    /**
     * Called at the end of a dismiss animation once no floater is pinned; it does nothing by
     * default.
     */
    var onAllDismissed: () -> Unit = { defaultCallback() }

    init {
        container = containerFrameLayout
        context = containerFrameLayout.context
        // The container's first child must already exist, since it receives every touch forwarded
        // by handleTouch.
        contentView = containerFrameLayout.getChildAt(0)
        shadowElevation = context.resources.getDimension(R.dimen.elevation_shadow_height)
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // Insertion order decides which floater handleTouch picks when several overlap the touch
        // point.
        floaters = LinkedHashMap()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Horizontal-only scrolls don't move rows vertically, so they skip the relayout.
                if (dy != 0) {
                    for (entry in floaters.entries) {
                        layoutFloater(entry.value)
                    }
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(ChildAttachListener(recyclerView, this))
        // Rows also move without a scroll (rows added or removed, a floater's row attached), so
        // floaters follow them after every layout as well.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            for (entry in floaters.entries) {
                layoutFloater(entry.value)
            }
        }
    }

    private fun defaultCallback() {
        // do nothing
    }

    private fun findLayoutManager(recyclerView: RecyclerView): LinearLayoutManager {
        return recyclerView.layoutManager as LinearLayoutManager
    }

    /**
     * Sends a CANCEL copy of the event so the caller's event keeps its action, then recycles the
     * copy.
     */
    private fun cancelTouch(view: View, event: MotionEvent) {
        val cancelEvent = MotionEvent.obtain(event)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }

    /**
     * Shifts the event into the view's local coordinates and shifts it back afterwards, so the
     * same event can go to another view. A view at y 120 sees a touch at y 150 as y 30.
     */
    private fun dispatchOffsetTouch(view: View, event: MotionEvent): Boolean {
        event.offsetLocation(-view.x, -view.y)
        val handled = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return handled
    }

    /**
     * A floater hidden by layoutFloater is INVISIBLE, so it never takes touches.
     */
    private fun hitTest(view: View?, touchX: Int, touchY: Int): Boolean {
        if (view == null || view.visibility != View.VISIBLE) {
            return false
        }
        view.getHitRect(hitRect)
        return hitRect.contains(touchX, touchY)
    }

    private fun layoutFloater(floaterInfo: FloaterInfo) {
        val floater = floaterInfo.floater
        val floaterView = floater.view
        val position = floaterInfo.position
        val attachedView = floaterInfo.attachedView
        // Only a row that is currently attached updates the target. Otherwise the last stored top
        // remains.
        if (attachedView != null) {
            floaterInfo.setTargetY(attachedView.top)
        }

        // these are internal state checks used to handle edge cases
        val failsInternalStateChecks = (position == RecyclerView.NO_POSITION // don't know where in adapter this floater sits
                || position > layoutManager.findLastVisibleItemPosition() // not onscreen yet (offscreen below)
                // offscreen above AND not pinned
                || (position < layoutManager.findFirstVisibleItemPosition() && !floaterInfo.isPinned))

        // A pinned floater whose row is above the screen stays shown. getTargetY then returns the
        // negative off-screen distance, and the clamp below holds the floater at maxOffset,
        // collapsed.
        if (failsInternalStateChecks) {
            ViewHelper.setInteractive(floaterView, false)
            floaterInfo.isVisible = false
            floaterView.visibility = View.INVISIBLE
        } else {
            val collapseDistance = floater.collapseDistance
            val minOffset = headerOffset
            // maxOffset lies collapseDistance above headerOffset. With headerOffset 100 and
            // collapseDistance 40, the floater may sit anywhere from 60 down.
            val maxOffset = minOffset - collapseDistance

            // calculated based on targetY, unclamped
            val unclampedTranslationY = (floaterInfo.getTargetY() - floaterView.top).toFloat()

            // a pinned floater never moves above the collapse limit
            // A target of 20 over a top of 0 gives 20, which a pinned floater raises to 60.
            floaterView.translationY = if (floaterInfo.isPinned)
                unclampedTranslationY.coerceAtLeast(maxOffset)
            else
                unclampedTranslationY

            // The translation is capped at headerOffset, passed through MathUtils.clamp with both
            // limits, and reported so the floater can react to how far it has collapsed.
            if (floaterInfo.isPinned) {
                floaterInfo.translationOffset = MathUtils.clamp(
                    floaterView.translationY.coerceAtMost(minOffset),
                    minOffset,
                    maxOffset
                )
                floater.onFloaterTranslation(floaterInfo.translationOffset)
            }

            // Exact equality holds when the clamp applied, so only a fully collapsed pinned
            // floater gets the shadow elevation.
            val collapsed = floaterInfo.isPinned && floaterView.translationY == maxOffset
            floaterView.elevation = if (collapsed) shadowElevation else 0.0f
            ViewHelper.setInteractive(floaterView, active)
            floaterInfo.isVisible = true
            floaterView.visibility = View.VISIBLE
        }

    }

    /**
     * A floater already under this key is removed first. The floater is told its key so its
     * dismissal reports the same entry, and it is laid out at once. It stays hidden until
     * ChildAttachListener supplies its position.
     */
    fun addFloater(floater: Floater<out View>, floaterPosition: Int) {
        if (floaters.containsKey(floaterPosition)) {
            removeFloater(floaterPosition)
        }
        val floaterInfo = FloaterInfo(floater)
        floaters[floaterPosition] = floaterInfo
        container.addView(floater.view)
        floater.floaterPosition = floaterPosition
        floater.setOnFloaterDismissListener(dismissListener)
        layoutFloater(floaterInfo)
    }

    /**
     * @param ev MotionEvent to process
     * @return true if the event was handled
     */
    fun handleTouch(ev: MotionEvent): Boolean {
        // Hit tests use the event's own coordinates, so events must arrive in the container's
        // coordinate space.
        val touchX = ev.x.roundToInt()
        val touchY = ev.y.roundToInt()

        var hitFloater: View? = null
        for ((_, info) in floaters) {
            if (hitTest(info.floater.view, touchX, touchY)) {
                hitFloater = info.floater.view
                break
            }
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down always reaches the content view as well; touching records whether a
                // floater was also pressed.
                touching = hitFloater != null
                if (touching) {
                    touchStartY = touchY
                    if (hitFloater != null) {
                        dispatchOffsetTouch(hitFloater, ev)
                    }
                }
                return dispatchOffsetTouch(contentView, ev)
            }
            // Lifting still over the floater delivers the up to it, and the content view gets a
            // cancel so it doesn't also act on the tap.
            MotionEvent.ACTION_UP -> if (touching && hitTest(hitFloater, touchX, touchY)) {
                if (hitFloater != null) {
                    dispatchOffsetTouch(hitFloater, ev)
                }
                cancelTouch(contentView, ev)
                return true
            } else {
                // A finger lifted off the floater it went down on cancels that floater's press.
                if (touching) floaters.values.forEach { cancelTouch(it.floater.view, ev) }
                return dispatchOffsetTouch(contentView, ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // With a slop of 16 and a down at y 200, a move to y 216 cancels the floater's
                // press, and later events go to the content view only.
                if (touching && Math.abs(touchY - touchStartY) >= touchSlop) {
                    touching = false
                    if (hitFloater != null) {
                        cancelTouch(hitFloater, ev)
                    }
                }
                return dispatchOffsetTouch(contentView, ev)
            }
        }

        // Other actions, such as extra pointers, go only to the content view.
        return dispatchOffsetTouch(contentView, ev)
    }

    /**
     * Unpins the floater and animates it over 300 ms toward its row's target, scaling
     * translationOffset linearly to zero. At the end it drops the shadow, and it hides the floater
     * once it lies fully above the header: with height 50 and headerOffset 100, that means
     * translationY ≤ 50.
     */
    private val dismissListener = object : FloaterPositionListener {
        override fun onFloaterDismissed(floaterPosition: Int) {
            // Keys that have already been removed are ignored.
            val floaterInfo = floaters[floaterPosition] ?: return
            val floater = floaterInfo.floater
            val floaterView = floater.view
            val dismissOffset = floaterInfo.translationOffset

            floaterInfo.isPinned = false
            floaterView.animate().setDuration(300L)
                .translationY((floaterInfo.getTargetY() - floaterView.top).toFloat())
                .setUpdateListener { animation ->
                    floaterInfo.translationOffset = dismissOffset * (1.0f - animation.animatedFraction)
                    floater.onFloaterTranslation(floaterInfo.translationOffset)
                }
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        floaterView.elevation = 0.0f
                        if (floaterView.translationY <= -floaterView.height + headerOffset) {
                            ViewHelper.setInteractive(floaterView, false)
                            floaterView.visibility = View.INVISIBLE
                        }
                        // Runs once no floater is left on screen.
                        if (floaters.values.none { it.isPinned }) onAllDismissed.invoke()
                    }
                })
                .start()
        }
    }

    fun dismissAll() {
        // Iterates a copy of the keys because removeFloater removes entries from the map. No
        // animation runs, and onAllDismissed isn't called.
        for (floaterPosition in floaters.toMap().keys) {
            removeFloater(floaterPosition)
        }
    }

    fun removeFloater(floaterPosition: Int) {
        val floaterInfo = floaters[floaterPosition]
        if (floaterInfo != null) {
            val floater = floaterInfo.floater
            // Clearing the listener keeps a later dismissal from this floater from reaching this
            // manager.
            floater.setOnFloaterDismissListener(null)
            val floaterView = floater.view

            ViewHelper.setInteractive(floaterView, false)
            container.removeView(floaterView)
        }

        // Removing a key that isn't present changes nothing.
        floaters.remove(floaterPosition)
    }

}
