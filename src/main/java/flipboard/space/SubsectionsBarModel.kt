package flipboard.space

/** What the subsections bars of one section share between its pages. */
class SubsectionsBarModel {
    /** The subsection picked last and how far the bar was scrolled, so each page's bar shows the same. */
    class State(var selectedId: String? = null, var scrollX: Int = 0)
}
