/*
 * A Dialog whose single content view sits in a SwipeFrame. The frame intercepts downward drags,
 * moves the content with the finger, and on release either dismisses or animates back.
 * setContentView swaps the frame's child instead of the window's content, so the drag handling
 * always wraps whatever is shown.
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A dialog at the bottom of the screen that the user can swipe down to dismiss (when [setSwipeDismissable] allows
 * it). A swipe past a third of the content's height dismisses; a shorter one springs back.
 */
class SwipeDialog(activity: Activity) : Dialog(activity) {
    private var swipeDismissable = true
    private val frame = SwipeFrame()

    init {
        // Calls super directly to put the frame in the window; the overridden setContentView only
        // fills the frame.
        super.setContentView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        window?.apply {
            // The transparent background lets only the content be seen, at the bottom, across the
            // full width.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun setContentView(view: View) {
        // Replaces any previous content; the frame holds a single child, which onTouchEvent reads
        // as child 0.
        frame.removeAllViews()
        frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setSwipeDismissable(dismissable: Boolean) {
        swipeDismissable = dismissable
    }

    private inner class SwipeFrame : FrameLayout(context) {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downY = 0f
        private var dragging = false

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // With swiping off, touches pass straight to the content.
            if (!swipeDismissable) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.rawY
                    dragging = false
                }
                // Only a downward move beyond the touch slop starts a drag, so upward or small
                // moves stay with the content. With a slop of 24px, a 30px pull down intercepts
                // and a 20px one does not.
                MotionEvent.ACTION_MOVE -> if (ev.rawY - downY > touchSlop) dragging = true
            }
            return dragging
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!swipeDismissable) return super.onTouchEvent(event)
            // With no content, the event is not consumed.
            val content = getChildAt(0) ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = event.rawY
                // Clamped at 0, so the content cannot be dragged above where it rests.
                MotionEvent.ACTION_MOVE -> content.translationY = (event.rawY - downY).coerceAtLeast(0f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    // Only a lifted finger can dismiss, and a cancel always springs back. Content
                    // 300px tall is dismissed once it has been dragged more than 100px.
                    if (event.actionMasked == MotionEvent.ACTION_UP && abs(content.translationY) > content.height / 3f) {
                        dismiss()
                    } else {
                        content.animate().translationY(0f).setDuration(150L).start()
                    }
                }
            }
            return true
        }
    }
}
