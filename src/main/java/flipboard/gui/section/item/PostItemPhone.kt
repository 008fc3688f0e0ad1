/*
 * Phone posts report their layout and their measured image width, and take back a shared width, so
 * that a page can give every right-side image on it one size.
 */
package flipboard.gui.section.item

/**
 * A post as a phone page shows it. Posts with their image on the right that share a page line their images up:
 * the page reads each one's image width and hands them all the average.
 */
interface PostItemPhone {
    /** Where the post's image sits. */
    enum class Layout { IMAGE_TOP, IMAGE_RIGHT, FULL_BLEED, NO_IMAGE }

    fun getLayout(): Layout

    /** The width the image takes in the last measure. */
    fun getCommonImageWidth(): Int

    /** The width the image must take, so that it lines up with the other posts of the page. */
    fun setCommonImageWidth(width: Int)
}
