package flipboard.model

/** An invitation to contribute to a magazine, as opened from its link; a failed one carries the reason. */
data class Invite(
    val inviteId: String,
    val sectionId: String? = null,
    val inviteToken: String? = null,
    val inviteFailureMessage: String? = null,
    /** The magazine the invite is for, and its title as the invite shows it. */
    val magazineTarget: String? = null,
    val title: String? = null,
)

/** The invite that stands for a link that could not be opened. */
val invalidInvite = Invite(inviteId = "invalid")
