/*
 * Draws a circular badge: a brand-red disc with a white ring whose width comes from a dimension
 * resource, centered and sized to the view's shorter side.
 */
package flipboard.gui.section

import theme.ThemeUtils
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import flipboard.core.R
import kotlin.math.min

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val fillPaint = Paint().apply {
        color = ThemeUtils.getColor(context, R.color.brand_red)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        // The stroke straddles the circle's path, so subtracting its full width keeps the ring in
        // bounds: a 20x24 view with a 2px stroke gives radius 9, whose outer edge reaches 10.
        val backgroundRadius = (min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(centerX, centerY, backgroundRadius, fillPaint)
        // Drawn after the fill so the white ring covers the red disc's edge.
        canvas.drawCircle(centerX, centerY, backgroundRadius, strokePaint)
        super.onDraw(canvas)
    }
}
