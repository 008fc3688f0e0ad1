package flipboard.gui.section

/**
 * Listener for the carousel item that tells when its considered the active page in the carousel.
 */
interface CarouselPageListener {
    /**
     * Receives true when this page becomes the active carousel page, and false when it stops being
     * active.
     */
    fun setCarouselPageActive(pageActive: Boolean)
}
