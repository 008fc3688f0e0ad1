package state

/** A view that is told when it becomes the one on screen (active) or stops being it. */
interface ActivityRepository {
    /** Returns whether the view now counts itself active. */
    fun onActiveChanged(active: Boolean): Boolean
}
