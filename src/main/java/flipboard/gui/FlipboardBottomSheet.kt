/*
 * A dialog whose window is pinned to the bottom edge with a transparent background, and whose
 * content is wrapped in a container that draws the sheet background and caps its height.
 * Behavior.state switches between a collapsed sheet, at most 60% of the screen tall, and an
 * expanded one that fills the window, by changing both the content's layout height and the
 * window's height. onStart slides the container up on its first frame; with animation on, dismiss
 * slides it down and closes the dialog only once the slide ends.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import flipboard.core.R

/**
 * A sheet that rises from the bottom of the screen over a dimmed screen: a plain [Dialog] at the bottom edge. It
 * opens collapsed (at most [PEEK_FRACTION] of the screen's height) and can be expanded to the full height through
 * [behavior]. Tapping outside cancels it when [setCanceledOnTouchOutside] allows.
 */
class FlipboardBottomSheet(context: Context) : Dialog(context) {
    /**
     * Wraps the content view; the height rules and both slides act on it rather than on the
     * content.
     */
    private val container = SheetContainer(context)
    private var dismissWithAnimation = false
    /**
     * True while the slide-down runs, so further dismiss calls start no second animation; onStart
     * clears it.
     */
    private var dismissing = false

    /** The sheet's height state: [STATE_COLLAPSED] or [STATE_EXPANDED]. */
    val behavior = Behavior()

    inner class Behavior {
        var state: Int = STATE_COLLAPSED
            set(value) {
                field = value
                // Expanded, the content fills the sheet; collapsed, it takes what it needs.
                container.getChildAt(0)?.let { content ->
                    content.layoutParams = content.layoutParams.apply {
                        height = if (value == STATE_EXPANDED) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }
                container.requestLayout()
                // The window must change too, since a wrap-content window would not grow when the
                // content asks to fill it.
                applyWindowHeight()
            }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        container.setBackgroundResource(R.drawable.bottom_sheet_background)
        // Clickable, so taps on the sheet's empty areas are consumed by the container.
        container.isClickable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setGravity(Gravity.BOTTOM)
        }
        // Sets the window height for the state chosen so far, once the window is set up.
        applyWindowHeight()
    }

    override fun setContentView(view: View) {
        // The sheet holds one content view; an earlier one is dropped.
        container.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The window holds the container, not the given view.
        super.setContentView(container)
    }

    /** Slides the sheet down before it goes when dismissed. */
    fun setDismissWithAnimation(dismissWithAnimation: Boolean) {
        this.dismissWithAnimation = dismissWithAnimation
    }

    override fun onStart() {
        super.onStart()
        // Cleared so a sheet shown again after an animated dismiss can be dismissed again.
        dismissing = false
        // Rises from the bottom edge, from its first frame on.
        container.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removed at once, so the slide runs on the first frame only and not on every
                // redraw.
                container.viewTreeObserver.removeOnPreDrawListener(this)
                // By the first draw the container has been measured, so it starts exactly one
                // sheet height below its place.
                container.translationY = container.height.toFloat()
                container.animate().translationY(0f).setDuration(ANIMATION_MILLIS).start()
                return true
            }
        })
    }

    override fun dismiss() {
        // Closes at once when animation is off, the dialog isn't showing, or the sheet has no
        // height yet and so nothing to slide.
        if (!dismissWithAnimation || !isShowing || container.height == 0) {
            super.dismiss()
            return
        }
        if (dismissing) return
        dismissing = true
        // Stops a slide-in still running, so the two animations don't fight over translationY.
        container.animate().cancel()
        // Slides down by the sheet's height, then closes; the end action runs only when the slide
        // finishes rather than being cancelled.
        container.animate()
            .translationY(container.height.toFloat())
            .setDuration(ANIMATION_MILLIS)
            .withEndAction { dismissNow() }
            .start()
    }

    private fun dismissNow() {
        // The dialog may have closed another way during the slide, so super.dismiss is only called
        // while it still shows.
        if (isShowing) super.dismiss()
    }

    private fun applyWindowHeight() {
        // The width always fills the screen; only the height follows the state.
        val height = if (behavior.state == STATE_EXPANDED) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    /** Holds the content; collapsed, it is at most [PEEK_FRACTION] of the screen's height. */
    private inner class SheetContainer(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val screenHeight = resources.displayMetrics.heightPixels
            // Expanded: a fixed height from the parent is kept; otherwise the sheet may grow up to
            // the screen height.
            val spec = if (behavior.state == STATE_EXPANDED) {
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST).let {
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) heightMeasureSpec else it
                }
            } else {
                // Collapsed: a 2000 px screen gives a 1200 px cap; a smaller parent limit wins,
                // and an unbounded parent gets the cap alone.
                val cap = (screenHeight * PEEK_FRACTION).toInt()
                val given = MeasureSpec.getSize(heightMeasureSpec)
                val limit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) cap else minOf(cap, given)
                MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST)
            }
            super.onMeasure(widthMeasureSpec, spec)
        }
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4
        private const val PEEK_FRACTION = 0.6f
        private const val ANIMATION_MILLIS = 200L
    }
}
