/*
 * Turns plain text into spannable text whose section titles are tappable links. buildLinkedText
 * filters the section links, pairs each title with an action that launches its section, and passes
 * the pairs to linkTitles. linkTitles covers every occurrence of each title with a
 * ColorClickableSpan. The spans only receive taps after applyLinkMode sets the TextView to
 * LINK_MODE_CLICKABLE.
 */
package ui

import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/** Text whose section names are links that open those sections. */
object SectionLinkSpans {
    /** Link mode of a text view whose spans do not take taps. */
    const val LINK_MODE_NONE = 0

    /** Link mode of a text view whose clickable spans take taps. */
    const val LINK_MODE_CLICKABLE = 1

    /** A span drawn in [color] that runs [onClickAction] when tapped. */
    open class ColorClickableSpan @JvmOverloads constructor(
        val color: Int,
        private val underline: Boolean = false,
        private val onClickAction: ((View) -> Unit)? = null
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            onClickAction?.invoke(widget)
        }

        /**
         * Only the colour and underline are set on the paint, so the caller's choices replace
         * ClickableSpan's default link colour and underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = underline
        }
    }

    /** Lets the clickable spans of [textView] take taps ([LINK_MODE_CLICKABLE]) or not ([LINK_MODE_NONE]). */
    @JvmStatic
    fun applyLinkMode(textView: TextView, mode: Int) {
        textView.movementMethod = if (mode == LINK_MODE_CLICKABLE) LinkMovementMethod.getInstance() else null
    }

    /**
     * [text] with each link's title made a link in [color] that opens the link's section (with [ad] and [section]
     * as its referrers) and then tells [onLinkClicked]. Links to [section] itself stay plain text. Null for no text.
     */
    @JvmStatic
    fun buildLinkedText(
        text: String?,
        links: List<FeedSectionLink>?,
        section: Section?,
        ad: Ad?,
        navFrom: String,
        color: Int,
        underline: Boolean,
        onLinkClicked: ((FeedSectionLink) -> Unit)?
    ): CharSequence? {
        if (text == null) return null
        // Links without a remote id are dropped, and so are links to the section being shown, so a
        // tap never reopens the current page. With a null section, only the id-less links are
        // dropped.
        val targets = links.orEmpty().filter { it.remoteid != null && it.remoteid != section?.remoteId }
        // Each target pairs a link's title with its launch action. A null title is skipped later
        // by linkTitles.
        return linkTitles(text, targets.map { link ->
            link.title to { view: View ->
                SectionLauncher.fromFeedSectionLinkWithReferrer(link, ad, section).startSection(view.context, navFrom)
                onLinkClicked?.invoke(link)
            }
        }, color, underline)
    }

    /**
     * [text] with every place a title occurs made a span in [color] that runs its action. When the text holds none
     * of the titles and there is one target only, the whole text links to it.
     */
    @JvmStatic
    fun linkTitles(text: CharSequence, targets: List<Pair<String?, (View) -> Unit>>, color: Int, underline: Boolean): CharSequence {
        // With nothing to match in or nothing to link, the input itself is returned rather than a
        // new SpannableString.
        if (targets.isEmpty() || text.isEmpty()) return text
        val spannable = SpannableString(text)
        var linked = false
        for ((title, action) in targets) {
            if (title.isNullOrEmpty()) continue
            // Matching is exact and case-sensitive. E.g. the title "News" in "News and more News"
            // gets spans at 0–4 and 14–18. The search resumes after each match, so matches of one
            // title never overlap.
            var start = text.indexOf(title)
            while (start >= 0) {
                spannable.setSpan(ColorClickableSpan(color, underline, action), start, start + title.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
                linked = true
                start = text.indexOf(title, start + title.length)
            }
        }
        // This is the fallback for a lone target whose title is null or absent from the text: the
        // whole text becomes its link. With two or more targets and no match, the text stays
        // plain.
        if (!linked && targets.size == 1) {
            spannable.setSpan(ColorClickableSpan(color, underline, targets[0].second), 0, text.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}
