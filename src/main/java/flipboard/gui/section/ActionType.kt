/*
 * Lists the action bar buttons whose taps report their type.
 */
package flipboard.gui.section

/**
 * The actions an item's action bar offers; a tap on a button reports its type.
 */
enum class ActionType {
    LIKE,
    COMMENT,
    FLIP,
    SHARE,
    EXTERNAL_REPOST,
    MASTODON_BOOST
}
