/*
 * Builds a section page that has only one holder, the invitation. The page starts from a
 * NO_CONTENT marker group; the inflated invite layout is then added as its only item view and
 * filled in during construction. showInvite chooses between two forms. The invalid form shows the
 * failure text, hides the button and opens a dialog when there is an invite object. The valid
 * form's button calls acceptInvite and shows the accepted message in the callback.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.item.PostItemHost
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.Section
import theme.ThemeUtils

/**
 * The page of an invite-only section the user was invited to: what the invitation is for and a button to accept
 * it (which makes the user a contributor). An invitation that cannot be used says why instead, also in a dialog.
 */
class InviteSectionView(
    private val activity: FlipboardActivity,
    private val invite: Invite?,
    section: Section,
    parentSection: Section?,
    navFrom: String
) : SectionPageView(activity, Group(Group.LoadState.NO_CONTENT), section, parentSection, null, navFrom) {
    /**
     * Inflated with this page as the parent for layout params but not attached; init hands it to
     * addItemViewHolder.
     */
    private val inviteHolder = InviteHolder(LayoutInflater.from(activity).inflate(R.layout.section_invite, this, false))

    init {
        setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.backgroundDefault))
        addItemViewHolder(inviteHolder)
        showInvite()
    }

    /** Whether the invitation can be accepted. */
    fun isInviteValid(): Boolean = invite != null && invite != invalidInvite && invite.inviteFailureMessage == null && invite.inviteToken != null

    private fun showInvite() {
        val view = inviteHolder.getView()
        val title = view.findViewById<TextView>(R.id.invite_title)
        val message = view.findViewById<TextView>(R.id.invite_message)
        val acceptButton = view.findViewById<Button>(R.id.invite_accept_button)
        if (!isInviteValid()) {
            title.setText(R.string.invite_invalid_title)
            // The invite's own failure message comes first; a null invite, or one with no message,
            // gets the generic text.
            message.text = invite?.inviteFailureMessage ?: resources.getString(R.string.invite_invalid_message)
            acceptButton.visibility = View.GONE
            // A null invite skips the dialog but still shows the invalid form.
            invite?.let { showInvalidInviteFailure(activity, it) }
            return
        }
        // The title falls back from the invite's title to the section's title, then to an empty
        // string, so the format always gets an argument.
        title.text = resources.getString(R.string.invite_title_format, invite?.title ?: getSection().getTitle() ?: "")
        message.setText(R.string.invite_message)
        acceptButton.visibility = View.VISIBLE
        acceptButton.setOnClickListener {
            acceptButton.isEnabled = false
            // The invite is kept under the section's id, where the adapter found it.
            acceptInvite(activity, getSection(), getSection().getRemoteId()) {
                message.setText(R.string.invite_accepted_message)
                acceptButton.visibility = View.GONE
            }
            acceptButton.isEnabled = true
        }
    }

    /**
     * Returns false so the page doesn't track its items; its only item is the invite placeholder.
     */
    override fun shouldTrackItems(): Boolean = false

    /** The page's one item: the invitation. */
    private class InviteHolder(private val view: View) : PostItemHost {
        private var item: FeedItem? = null

        override fun getItem(): FeedItem? = item

        override fun getView(): View = view

        /**
         * Only stores the item; showInvite fills the invite view, not this method.
         */
        override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
            this.item = item
        }

        override fun setTopOffset(offset: Int): Boolean = false
    }
}
