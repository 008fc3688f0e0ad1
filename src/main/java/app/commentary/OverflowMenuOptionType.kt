package app.commentary

/**
 * The five option kinds that an overflow menu entry can carry.
 */
enum class OverflowMenuOptionType {
    COPY, BLOCK, REPORT, MUTE, REMOVE
}
