/*
 * Regroups a parent feed item's children so that image children sharing a gallery key are folded
 * into one "album" item, placed where the first of them appeared, while other children keep their
 * order. getGalleryId supplies the key from the render hints. groupGalleryItems walks the children
 * once, rescans the whole list each time a new key appears, and then replaces the parent's items
 * with the new list.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

/**
 * The gallery id hint wins over the gallery title; an item with neither has no key and is never
 * grouped.
 */
fun getGalleryId(feedItem: FeedItem): String? {
    val galleryIdFromAds = feedItem
        .customizer
        ?.customizations
        ?.itemRenderHints
        ?.galleryId
    if (galleryIdFromAds != null) return galleryIdFromAds

    val galleryIdFromCards = feedItem
        .customizer
        ?.customizations
        ?.itemRenderHints
        ?.galleryTitle
    if (galleryIdFromCards != null) return galleryIdFromCards

    return null
}

fun groupGalleryItems(feedItem: FeedItem) {
    val galleryFeedItems = mutableListOf<FeedItem>()
    val metGalleryIds = mutableListOf<String?>()

    feedItem
        .items
        ?.let { items ->
            for (childFeedItem in items) {
                val galleryId = getGalleryId(childFeedItem)

                // Only non-null ids are ever added to metGalleryIds, so children without a key
                // always pass; a child whose key is already met is dropped because its album
                // already holds it, and a later non-image child with that key is dropped too.
                if (!metGalleryIds.contains(galleryId)) {
                    if (childFeedItem.isImage && galleryId != null) {
                        // Example: children [A image g1, T text, B image g1, C image g2] become
                        // [album(A, B), T, album(C)].
                        FeedItem("album").let { galleryFeedItem ->
                            galleryFeedItem.adHolder = feedItem.adHolder

                            ArrayList<FeedItem>().let { galleryImages ->
                                for (nextChildFeedItem in items) {
                                    if (nextChildFeedItem.isImage &&
                                            getGalleryId(nextChildFeedItem) == galleryId) {
                                        galleryImages.add(nextChildFeedItem)
                                    }
                                }
                                galleryFeedItem.items = galleryImages
                            }

                            galleryFeedItem.items?.let { galleryItems ->
                                for (galleryItem in galleryItems) {
                                    // Keeps only the layout entry at galleryLayoutBoxIndex, in
                                    // place on the child's hints, so [a, b, c] with index 1
                                    // becomes [b]; an index outside the list leaves it empty.
                                    galleryItem.customizer?.customizations?.itemRenderHints?.let { hints ->
                                        hints.galleryLayout =
                                            hints.galleryLayout
                                                ?.withIndex()
                                                ?.filter { (i, _) -> i == hints.galleryLayoutBoxIndex }
                                                ?.map { (_, v) -> v }
                                    }
                                    galleryItem.adHolder = feedItem.adHolder
                                }
                            }

                            metGalleryIds.add(galleryId)
                            galleryFeedItems.add(galleryFeedItem)
                        }
                    } else {
                        galleryFeedItems.add(childFeedItem)
                    }
                }
                
                // Runs for every child, grouped or not, and only when the parent has no
                // customizerVideoUrl; the child's h264URL becomes its customizer URL.
                if (childFeedItem.isVideo && feedItem.customizerVideoUrl == null) {
                    if (childFeedItem.customizer == null) {
                        childFeedItem.customizer = FeedItemCustomizer(
                            childFeedItem.h264URL,
                            null,
                            null,
                        )
                    } else {
                        childFeedItem.customizer?.url = childFeedItem.h264URL
                    }
                }
            }
        }
    // If the parent had no items, it ends up with an empty list rather than null.
    feedItem.items = galleryFeedItems
}
