package flipboard.gui

/**
 * Receives the floater's new integer position whenever it changes.
 */
interface FloaterPositionListener {
    fun onFloaterPositionChanged(floaterPosition: Int)
}
