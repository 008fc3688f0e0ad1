package flipboard.gui.section.item

/** How a discovery module lays out its items. */
enum class DiscoModStyle { GRID, CAROUSEL }
