/*
 * Mutable header fields of a franchise, read by SectionHeaderView.bindFranchiseHeader.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

/** The header data of a franchise (a series of stories) shown over its pages: its title, its place and its link. */
class FranchiseMeta(val item: FeedItem?) {
    var title: String? = null
    var remoteId: String? = null
    var detailTitle: String? = null
    /**
     * Zero-based: the header shows index + 1 of count.
     */
    var index = 0
    var count = 0
}
