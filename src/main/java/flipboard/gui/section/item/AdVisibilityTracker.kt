/*
 * Reports, through onVisibleChanged, each switch between visible and not visible of one view. A
 * pre-draw listener runs the check before every frame, but only while the view is attached;
 * detaching removes it and reports not visible.
 */
package flipboard.gui.section.item

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells when an ad's view comes on screen (at least half of it visible) and when it leaves (hidden, scrolled or
 * flipped away, or detached), each change once.
 */
internal class AdVisibilityTracker(private val view: View, private val onVisibleChanged: (Boolean) -> Unit) {
    private var visible = false
    private val rect = Rect()
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        update()
        true
    }

    init {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnPreDrawListener(preDrawListener)
                update()
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                setVisible(false)
            }
        })
    }

    fun update() {
        // Long products keep large views from overflowing Int, and doubling the visible area
        // avoids a division: a 100×200 view needs 10000 visible pixels, so 100×100 on screen
        // counts.
        val area = view.width.toLong() * view.height
        setVisible(
            view.isAttachedToWindow && view.isShown && area > 0 && view.getGlobalVisibleRect(rect) &&
                rect.width().toLong() * rect.height() * 2 >= area
        )
    }

    private fun setVisible(visible: Boolean) {
        if (visible == this.visible) return
        this.visible = visible
        onVisibleChanged(visible)
    }
}
