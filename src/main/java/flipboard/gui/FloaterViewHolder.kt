/*
 * Lets a list row name the key of the floater that belongs over it.
 */
package flipboard.gui

/** A list row that a floater sits over; the row tells which floater (by its key) belongs to it. */
interface FloaterViewHolder {
    fun floaterPosition(): Int
}
