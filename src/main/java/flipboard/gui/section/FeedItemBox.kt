/*
 * Pairs a single FeedItem into a holder object for passing around.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemBox(val item: FeedItem)
