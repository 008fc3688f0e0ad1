package flipboard.service

import flipboard.model.FeedItem

/**
 * The social service whose actions (like or star, repost, boost) an item's action bar offers: the service its
 * main item was posted on. Null for items that were not posted on a social service.
 */
fun actionServiceName(item: FeedItem): String? = item.primaryItem.socialServiceName()
