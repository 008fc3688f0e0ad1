/*
 * Collects text helpers that pick an item's title, excerpt and source line with fallbacks, plus a
 * blur routine. blurBitmap shrinks the bitmap, runs boxBlur three times in each direction over a
 * pixel array, and writes the result into a mutable copy. The top-level getSubtitleText differs
 * from subtitleFor in that it drops any name equal to the section's title.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.Section
import java.text.NumberFormat
import kotlin.math.max

/** Texts shown under or beside an item's title on section pages, and the image work they come with. */
object SectionSubtitles {

    /** The item's title without markup, or its plain text when it has no title. */
    @JvmStatic
    fun getTitle(item: FeedItem): String = item.strippedTitle?.takeIf { it.isNotBlank() } ?: item.plainText.orEmpty()

    /** The item's excerpt, or its plain text when it has no excerpt. */
    @JvmStatic
    fun getExcerpt(item: FeedItem): String? = item.strippedExcerptText?.takeIf { it.isNotBlank() } ?: item.plainText

    /** "Author • source" for an item, with whichever of the two it has; null when it has neither. */
    @JvmStatic
    fun subtitleFor(item: FeedItem): CharSequence? =
        listOfNotNull(item.authorDisplayName, item.sourceDomain)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" \u2022 ")
            .takeIf { it.isNotEmpty() }

    /**
     * A blurred copy of [bitmap], blurred as if by a box of [radius] pixels. The copy is made smaller first
     * (it is drawn stretched behind content), so a large radius stays cheap. Null when the bitmap is empty.
     */
    @JvmStatic
    fun blurBitmap(context: Context, bitmap: Bitmap, radius: Int): Bitmap? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        // Most of the blur comes from shrinking. Radius 25 gives scale 2 and a pass radius of 10
        // on the half-size copy; radius 5 keeps scale 1 and blurs with radius 5.
        val scale = max(1, radius / BLUR_PASS_RADIUS)
        // Each side keeps at least 1 pixel, so even a tiny bitmap can be scaled.
        val small = Bitmap.createScaledBitmap(bitmap, max(1, bitmap.width / scale), max(1, bitmap.height / scale), true)
        val w = small.width
        val h = small.height
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // The pass radius is capped because shrinking covers larger radii; radius 0 leaves the
        // pixels unchanged.
        val r = minOf(BLUR_PASS_RADIUS, radius)
        // Three box passes each way approximate a gaussian blur.
        repeat(3) {
            boxBlur(pixels, w, h, r, horizontal = true)
            boxBlur(pixels, w, h, r, horizontal = false)
        }
        // When the size is unchanged, createScaledBitmap can return the caller's own bitmap, so
        // the result goes into a mutable ARGB_8888 copy and the input is not touched.
        val out = small.copy(Bitmap.Config.ARGB_8888, true)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /**
     * A count as shown under a section's title: "1.2K Followers". The server's formatted value is used when it
     * sent one, else the raw count; the label falls back to the metric's type.
     */
    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String {
        // Example: with no server string, a raw count of 1234 is shown as 1,234 in an English
        // locale.
        val value = metric.value?.takeIf { it.isNotBlank() } ?: NumberFormat.getIntegerInstance().format(metric.raw)
        val name = metric.displayName?.takeIf { it.isNotBlank() } ?: metric.type.orEmpty()
        return context.getString(R.string.metric_value_name_format, value, name).trim()
    }

    /** The address to show a person's avatar from: the image's, or none when the person has no image. */
    @JvmStatic
    fun resolveImageUrl(image: ValidImage?, service: String?): String? = image?.url?.takeIf { it.isNotBlank() }

    /** The name of the item's source: its author's name, else its web domain; null when it has neither. */
    @JvmStatic
    fun getSourceName(item: FeedItem): String? =
        item.authorDisplayName?.takeIf { it.isNotBlank() } ?: item.sourceDomain?.takeIf { it.isNotBlank() }

    /**
     * The largest radius that one box pass uses; larger radii are reached by shrinking the bitmap
     * by radius / 10.
     */
    private const val BLUR_PASS_RADIUS = 10

    private fun boxBlur(pixels: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        // A line is a row for horizontal passes and a column for vertical passes. The line is
        // copied out first so that the averages read unblurred neighbours, not values already
        // written in this pass.
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[if (horizontal) l * w + i else i * w + l]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0
                // The window is clipped at the ends of the line, so edge pixels average fewer
                // neighbours. Example: with r = 2, pixel 0 averages pixels 0 to 2, so n = 3.
                val from = max(0, i - r)
                val to = minOf(length - 1, i + r)
                for (j in from..to) {
                    val c = line[j]
                    // Each channel is summed separately; ushr keeps the alpha value unsigned.
                    a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
                }
                val n = to - from + 1
                pixels[if (horizontal) l * w + i else i * w + l] = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}

/**
 * The source line put before an item's excerpt: the author and the source, leaving out the one that is the
 * section itself (an author's own profile, a source's own section). Null when nothing is left.
 */
fun getSubtitleText(section: Section, item: FeedItem): String? =
    listOfNotNull(item.authorDisplayName, item.sourceDomain)
        .filter { it.isNotBlank() && !it.equals(section.title, ignoreCase = true) }
        .distinct()
        .joinToString(" \u2022 ")
        .takeIf { it.isNotEmpty() }
