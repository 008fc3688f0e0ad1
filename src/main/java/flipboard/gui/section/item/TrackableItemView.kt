package flipboard.gui.section.item

/** An item view that counts as viewed when its page is shown (the page reports its item as viewed). */
interface TrackableItemView
