/*
 * Overlays a section cover with an optional logo and an action button whose icon and click
 * behaviour depend on the kind of section. The init block leaves both views hidden, and
 * bindSection must run to wire the click and set their visibility. bindSection also records
 * whether the personalize icon is in use, which onActiveChanged reads to show a hint when the page
 * becomes active.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.core.R
import flipboard.gui.OptionsPopup
import flipboard.gui.FLChameleonImageView
import flipboard.gui.board.BoardEditor
import flipboard.io.SectionHider
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import menus.MagazineMenus
import menus.ProfileMenus
import rxhelpers.subscribeOnIoObserveOnMain
import rxsupport.EmptyObserver
import paging.ActivatablePage
import util.Hints
import util.findActivity

class SectionCoverOverlayView constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ActivatablePage {
    private val logoView: ImageView
    private val actionButton: FLChameleonImageView
    /**
     * Section kinds are checked in order and only the first match acts: magazine, then profile,
     * then home, topic or custom feeds, then dynamic feeds. [view] is the overlay and is used to
     * find the activity, while [v] is the tapped button that the popup anchors to. A magazine
     * section whose target is not among the user's magazines does nothing.
     */
    private fun onOverlayClick(section: Section, view: View, v: View) {
        if (section.isMagazine()) {
            val magazine = FlipboardManager.instance().getUser().getMagazine(section.getMeta().magazineTarget)
            if (magazine != null) {
                MagazineMenus.showOverflowMenu(
                    view.findActivity(),
                    section,
                    magazine,
                    UsageEvent.MethodEventData.overflow_menu,
                    "home_carousel"
                )
            }
        } else if (section.isProfile()) {
            ProfileMenus.showProfileMenu(view.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isHomeFeed() || section.isTopicFeed() || section.isCustomFeed()) {
            BoardEditor.show(
                view.findActivity(),
                section,
                UsageEvent.MethodEventData.cover,
                "home_carousel"
            )
        } else if (section.getMeta().dynamicFeed) {
            val actionMenu = OptionsPopup(view.context, v)
            actionMenu.addItem(R.string.hide_permanently) { hidePermanently(section) }
            actionMenu.show()
        }
    }

    private fun hidePermanently(section: Section) {
        // EmptyObserver discards the result, so neither success nor failure is shown here.
        SectionHider.hide(section).subscribeOnIoObserveOnMain().subscribe(EmptyObserver())
    }

    /**
     * Both flags are written by bindSection, and personalizeVisible is read again in
     * onActiveChanged.
     */
    private var showActionButton = false
    private var personalizeVisible = false
    fun bindSection(section: Section, showLogo: Boolean) {
        actionButton.setOnClickListener { v -> onOverlayClick(section, this, v) }
        // The button shows for sections that have actions, for dynamic feeds and for sections the
        // user follows.
        showActionButton =
            section.hasActions() || section.getMeta().dynamicFeed || FlipboardManager.instance().getUser().isFollowing(section)
        personalizeVisible =
            section.isHomeFeed() || section.isTopicFeed() || section.isCustomFeed() && !section.isProfile()
        if (personalizeVisible) {
            actionButton.setImageResource(R.drawable.ic_personalize)
            actionButton.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
        } else {
            actionButton.setImageResource(R.drawable.ic_caret)
            actionButton.background = null
        }
        logoView.visibility =
            if (showLogo && section.isHomeFeed()) View.VISIBLE else View.GONE
        actionButton.visibility =
            if (showActionButton) View.VISIBLE else View.GONE
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        // The hint shows only when the page turns active while the personalize icon is in use. The
        // method returns the given state unchanged.
        if (active && personalizeVisible) {
            Hints.showPersonalizeHint(findActivity(), actionButton)
        }
        return active
    }

    init {
        // Both views start hidden until bindSection decides their visibility.
        View.inflate(getContext(), R.layout.section_cover_overlay, this)
        logoView = findViewById(R.id.page_overlay_logo)
        logoView.visibility = View.GONE
        actionButton = findViewById(R.id.page_overlay_action_button)
        actionButton.visibility = View.GONE
    }
}
