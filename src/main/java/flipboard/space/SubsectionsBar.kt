package flipboard.space

/** The subsections bar, as a page header names it. */
object SubsectionsBar {
    /** The same state as [SubsectionsBarModel.State]. */
    typealias SubsectionsBarState = SubsectionsBarModel.State
}
