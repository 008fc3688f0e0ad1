/*
 * Builds spannable text for statuses in two ways. The first links the mentions of given section
 * links, each as a clickable span that colours, styles and reports taps. The second bolds every
 * #tag and @mention a regex finds. In the first, a per-character flag array keeps spans from
 * overlapping, so a link earlier in the list wins over a later one for the same characters.
 */
package links

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedSectionLink

/** Turns a status's text into text whose mentions of its sections (topics, people, magazines) are links. */
object StatusTextFormatter {

    /**
     * [text] with each mention of a link of [sectionLinks] (its title, with or without a leading # or @,
     * any case) made a link of [color] in [linkStyle]; a tap calls [onLinkClicked] with it. Only the first
     * mention of each link is made one unless [linkAllMentions].
     */
    @JvmStatic
    fun format(
        text: String,
        sectionLinks: List<FeedSectionLink>?,
        color: Int,
        linkStyle: LinkStyle,
        linkAllMentions: Boolean,
        onLinkClicked: (ValidSectionLink) -> Unit
    ): CharSequence {
        val spannable = SpannableString(text)
        // A mention is skipped when any of its characters is already flagged.
        val taken = BooleanArray(text.length)
        for (link in sectionLinks.orEmpty()) {
            // The title is searched without surrounding spaces or a leading # or @, so "#News" in
            // the list matches "news" in the text; the sign in the text is added to the span
            // below.
            val title = link.title?.trim()?.trimStart('#', '@')
            val id = link.remoteid
            // Links without a usable title or id get no span.
            if (title.isNullOrEmpty() || id.isNullOrEmpty()) continue
            // The link handed to taps keeps the untrimmed title.
            val validLink = ValidSectionLink(id, link.title, link.feedType, null, link.imageURL)
            var from = 0
            while (true) {
                var start = text.indexOf(title, from, ignoreCase = true)
                if (start < 0) break
                val end = start + title.length
                // The search resumes after this match even when the match is then skipped, so the
                // loop always moves forward.
                from = end
                // A # or @ right before the match joins the link: in "see #news", "news" is found
                // at 5 with end 9, and start moves to 4, so the span covers "#news".
                if (start > 0 && (text[start - 1] == '#' || text[start - 1] == '@')) start--
                if ((start until end).any { taken[it] }) continue
                (start until end).forEach { taken[it] = true }
                spannable.setSpan(LinkSpan(validLink, color, linkStyle, onLinkClicked), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The first mention whose characters are still free gets linked; an earlier
                // mention already claimed by another link doesn't count.
                if (!linkAllMentions) break
            }
        }
        return spannable
    }

    /** [text] (a title, a status) with its #tags and @mentions set in bold. */
    @JvmStatic
    fun format(text: String): CharSequence {
        val spannable = SpannableString(text)
        for (match in HASHTAG_OR_MENTION.findAll(text)) {
            // Regex ranges are inclusive, so the span ends at last + 1.
            spannable.setSpan(StyleSpan(Typeface.BOLD), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * A # or @ followed by one or more letters, digits or underscores in any script; a lone "#" is
     * not matched.
     */
    private val HASHTAG_OR_MENTION = Regex("[#@][\\p{L}\\p{N}_]+")

    private class LinkSpan(
        private val link: ValidSectionLink,
        private val color: Int,
        private val style: LinkStyle,
        private val onLinkClicked: (ValidSectionLink) -> Unit
    ) : ClickableSpan() {
        override fun onClick(widget: View) = onLinkClicked(link)

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            // super isn't called, so ClickableSpan's default colour and underline aren't applied;
            // only UNDERLINE underlines.
            ds.isUnderlineText = style == LinkStyle.UNDERLINE
            // Bold is derived from the paint's current typeface, so the font family stays.
            if (style == LinkStyle.BOLD) ds.typeface = Typeface.create(ds.typeface, Typeface.BOLD)
        }
    }
}
