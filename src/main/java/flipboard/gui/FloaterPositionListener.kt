package flipboard.gui

/**
 * Receives the position (key) of a floater the user dismissed.
 */
interface FloaterPositionListener {
    fun onFloaterDismissed(floaterPosition: Int)
}
