package util

/** Small number helpers. */
object MathUtils {
    /** [value] kept between the two bounds, given in either order. */
    @JvmStatic
    fun clamp(value: Float, bound1: Float, bound2: Float): Float = value.coerceIn(minOf(bound1, bound2), maxOf(bound1, bound2))
}
