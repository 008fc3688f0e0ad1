/*
 * Wraps the screen as a click callback: invoking it with a section link passes that link to
 * openSectionLink.
 */
package app.commentary

import com.flipboard.data.models.ValidSectionLink

class SectionLinkHandler(private val screen: CommentaryScreen) : Function1<ValidSectionLink, Unit> {
    fun onSectionLinkClick(link: ValidSectionLink) {
        screen.openSectionLink(link)
    }

    override fun invoke(link: ValidSectionLink) {
        onSectionLinkClick(link)
    }
}
