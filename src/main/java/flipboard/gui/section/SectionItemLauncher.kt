/*
 * Opens a tapped feed item according to its kind. openItem first offers routable items to the item
 * router when ItemRouting is enabled, and otherwise, or when the router declines, calls routeItem.
 * routeItem unwraps ad items into their content and then picks one destination: nothing for
 * unsupported items, a section, an album, a storyboard, a large-screen item activity, the video
 * player, or the item activity. Item activity launches go through launchWithTransition, which adds
 * extras, makes sure the section holds the item and then starts with a scale-up or a plain
 * transition.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import experiments.ItemRouting
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdTrackingHelper
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.util.AlbumViewer
import items.AdItem
import items.AlbumItem
import items.ArticleItem
import items.RoutableItem
import items.SectionItem
import items.StoryboardItem
import items.TrackedItem
import items.UnsupportedItem
import items.ValidItem
import items.VideoItem
import routing.ItemRouter
import tracking.ItemOpenTracker
import util.ItemActivities
import util.VideoPlayers

/**
 * Object responsible for interpreting forms of a [FeedItem] and launching the appropriate
 * [android.app.Activity] instances to navigate it.
 */
object SectionItemLauncher {

    /**
     * positionInRoundUpCarousel may be null, and in that case no carousel extra is added later.
     */
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int? = null,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean = false,
        isNavFromItemPromoted: Boolean = false
    ) {
        // Routable items go to the item router first; the usual routing only runs if it did not handle them.
        if (item is RoutableItem && ItemRouting.isEnabled()) {
            // route returns false when it did not handle the item, and then the same routeItem
            // call is made as in the else branch. A missing carousel position is passed to the
            // router as -1.
            if (!ItemRouter.route(
                    activity,
                    section,
                    item,
                    navFrom,
                    positionInRoundUpCarousel ?: -1,
                    isNavFromItemPromoted
                )
            ) {
                routeItem(
                    item,
                    section,
                    positionInRoundUpCarousel,
                    activity,
                    wasPreselected,
                    viewToAnimateFrom,
                    navFrom,
                    openSocialCard,
                    isNavFromItemPromoted
                )
            }
        } else {
            routeItem(
                item,
                section,
                positionInRoundUpCarousel,
                activity,
                wasPreselected,
                viewToAnimateFrom,
                navFrom,
                openSocialCard,
                isNavFromItemPromoted
            )
        }
    }

    private fun routeItem(
        item: ValidItem<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean,
        isItemPromoted: Boolean
    ) {

        var resolvedItem = item
        // Sort out promoted and ads items.
        var ad: Ad? = null
        // An AdItem has its click tracked before anything opens. When its creative is not an Ad,
        // the item is passed unchanged to the checks below.
        if (resolvedItem is AdItem) {
            val creative = resolvedItem.ad()
            when (creative) {
                is Ad -> {
                    ad = creative
                    AdTrackingHelper.trackClick(resolvedItem.clickUrls(), creative)
                    // With deeplink_clicks set, the method returns after starting ACTION_VIEW, so
                    // none of the routing below runs.
                    if (creative.deeplink_clicks) {
                        // Deeplinking creatives open their click URL directly.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resolvedItem.clickUrl()))
                        activity.startActivity(intent)
                        return
                    }

                    // Otherwise the rest of this interaction treats the item the ad contains
                    // as if it were the real item.
                    resolvedItem = resolvedItem.contentItem()
                }
            }
        }

        // The item counts as promoted when the caller said so or when it came from an ad, and this
        // flag becomes the extra_item_promoted extra.
        val openedFromPromoted = isItemPromoted || ad != null

        // The checks run in order and the first match wins. A video on a large screen therefore
        // skips the large-screen branch and goes to the video player.
        if (resolvedItem is UnsupportedItem) {
            // Nothing to open for this kind of item.
        } else if (resolvedItem is SectionItem) {
            // For example, navFrom "layout" is reported as "section_item" when a section opens,
            // and other values pass through unchanged.
            val sectionNavFrom =
                if (navFrom == "layout") "section_item" else navFrom

            val sectionLink = resolvedItem.target()
            val builder = SectionLauncher.fromSectionLink(sectionLink, ad, section)
            builder.startSection(
                activity,
                sectionNavFrom,
                section.sectionId(),
                resolvedItem.id()
            )
        } else if (resolvedItem is AlbumItem) {
            AlbumViewer.open(resolvedItem.legacyItem(), activity, "item-album")
        } else if (resolvedItem is StoryboardItem) {
            SectionNavigator(activity, section, "layout_item")
                .open(Destinations.Item(resolvedItem.legacyItem(), fromLayout = true))
        } else if (FlipboardManager.instance().isLargeScreen() && (resolvedItem !is VideoItem)) {
            val intent = ItemActivities.createIntent(
                activity,
                resolvedItem.id(),
                section.sectionId(),
                navFrom,
                openSocialCard
            )
            launchWithTransition(
                intent,
                resolvedItem,
                ad,
                section,
                positionInRoundUpCarousel,
                activity,
                viewToAnimateFrom,
                openedFromPromoted
            )
        } else {
            if (resolvedItem is VideoItem) {
                val sectionId = section.sectionId()
                val validSectionLink = resolvedItem.sectionLink()
                // The section link is only passed on when the section shows no video icon.
                val sectionLinkRemoteId = if (validSectionLink?.remoteId() != null && !section.meta()
                        .videoIcon
                ) validSectionLink.remoteId() else null
                VideoPlayers.play(
                    activity, sectionId,
                    sectionLinkRemoteId,
                    resolvedItem.legacyItem().getIdString(), resolvedItem.legacyItem(),
                    resolvedItem.legacyItem().videoUrl, navFrom, true,
                    false
                )
            } else {
                if (resolvedItem is ArticleItem) {
                    // Only article items are reported to ItemOpenTracker before launch; other
                    // kinds launch here untracked.
                    ItemOpenTracker.trackOpen(section, resolvedItem.legacyItem(), 0)
                }
                launchItemActivity(
                    activity,
                    section,
                    resolvedItem,
                    ad,
                    positionInRoundUpCarousel,
                    wasPreselected,
                    viewToAnimateFrom,
                    navFrom,
                    openSocialCard,
                    openedFromPromoted
                )
            }
        }
    }


    /**
     * Opens [item] in its item activity, marking the launch as preselected when [wasPreselected] is set.
     */
    private fun launchItemActivity(
        flipboardActivity: FlipboardActivity,
        section: Section,
        item: ValidItem<FeedItem>,
        flintAd: Ad?,
        positionInRoundUpCarousel: Int?,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean,
        isItemPromoted: Boolean
    ) {

        // The intent is built from the same fields as in routeItem's large-screen branch, and
        // preselection adds two boolean extras.
        val intent = ItemActivities.createIntent(
            flipboardActivity,
            item.id(),
            section.sectionId(),
            navFrom,
            openSocialCard
        )
        // Only preselected launches carry the launched-by-this-app marker and the preselected marker.
        if (wasPreselected) {
            intent.putExtra(
                "launched_by_flipboard_activity",
                true
            )
            intent.putExtra("opened_from_seneca", true)
        }

        launchWithTransition(
            intent,
            item,
            flintAd,
            section,
            positionInRoundUpCarousel,
            flipboardActivity,
            viewToAnimateFrom,
            isItemPromoted
        )
    }

    /**
     * Adds the promoted flag and, when given, the carousel position to the intent, and makes sure
     * the section holds the item before starting the item activity.
     */
    private fun launchWithTransition(
        intent: Intent,
        item: ValidItem<FeedItem>,
        flintAd: Ad?,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        view: View?,
        isItemPromoted: Boolean
    ) {

        intent.putExtra("extra_item_promoted", isItemPromoted)
        if (positionInRoundUpCarousel != null) {
            intent.putExtra(
                "position_in_round_up_item_carousel",
                positionInRoundUpCarousel
            )
        }

        // Add the item to the section if the section does not have it yet.
        if (section.findItem(item.id()) == null) {
            // The item is added as a one-element list of its legacy form.
            section.addItems(listOf(item.legacyItem()))
        }

        // The scale-up animation starts from the view's own bounds, from its top-left corner at
        // 0,0 to its full width and height. Without a view, or when the screen is not large, the
        // plain start is used.
        if (FlipboardManager.instance().isLargeScreen() && view != null) {
            val activityOpt = ActivityOptions.makeScaleUpAnimation(
                view, 0, 0,
                view.width, view.height
            )
            val options = activityOpt.toBundle()
            ItemActivities.startWithOptions(activity, item.legacyItem(), section, intent, 20034, options)
        } else {
            ItemActivities.start(activity, item.legacyItem(), section, intent, 20034)
            // Only the plain path fades in and reports the tracking URL, so on the scale-up path a
            // TrackedItem's tracking URL is not reported here.
            if (item is TrackedItem) {
                activity.overridePendingTransition(R.anim.fade_in, 0)

                val tracking = item.tracking()
                // A missing tracking object or URL skips the metric, and the ad passed along is
                // null for items that did not come from an ad.
                if (tracking != null) {
                    val url = tracking.url()
                    if (url != null) {
                        AdTrackingHelper.trackMetric(
                            url,
                            flintAd,
                            true,
                            false
                        )
                    }
                }
            }
        }
    }

}
