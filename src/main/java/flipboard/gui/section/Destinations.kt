package flipboard.gui.section

import flipboard.model.FeedItem

/** Where a [SectionNavigator] can go. */
sealed class Destinations {
    /** An item shown as a section of its own (a storyboard); [fromLayout] when it was tapped on a page. */
    class Item(val item: FeedItem, val fromLayout: Boolean = false) : Destinations()
}
