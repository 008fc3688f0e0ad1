/*
 * Turns a feed item into a ValidItem keyed by a non-empty id.
 */
package flipboard.model

import items.ItemKinds
import items.ValidItem

/**
 * The item as a [ValidItem], or null when it has no id. With [useSourceUrlAsId], an item without an id is
 * known by its source address instead.
 */
fun FeedItem.toValidItem(useSourceUrlAsId: Boolean = false): ValidItem<FeedItem>? {
    // Uses the id when it is non-empty; otherwise uses sourceURL, but only when allowed and
    // non-empty; otherwise returns null.
    val validId = id?.takeIf { it.isNotEmpty() } ?: sourceURL?.takeIf { useSourceUrlAsId && it.isNotEmpty() } ?: return null
    return ItemKinds.of(validId, this)
}
