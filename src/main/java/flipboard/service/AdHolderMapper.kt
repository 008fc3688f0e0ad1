/*
 * Turns each ad holder into an observable. For VAST video or persistent native video ads, it
 * builds a floating ad view, attaches it to the holder and registers it with the floater manager,
 * then emits the holder once that view has been laid out. Every other holder is emitted unchanged
 * right away. Each branch also sets the ad manager's vastWillShow flag: false when this mapper
 * builds a floater, true otherwise. The view work runs inside Observable.create, so it happens on
 * each subscription, not when apply is called.
 */
package flipboard.service

import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import flipboard.core.AppResources
import flipboard.gui.FloaterManager
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.section.item.AdItemView
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import util.ContextHelper

/**
 * Maps an ad holder to a source that emits the holder once its floating ad view has been laid out,
 * or emits the holder right away when no floating view is shown for it.
 */
internal class AdHolderMapper(private val disabled: Boolean, private val adManager: AdManager, private val floatingViewCoordinator: FloaterManager, private val section: Section, private val position: Int) : Function<AdTrackingHelper.AdHolder, ObservableSource<out AdTrackingHelper.AdHolder>> {
  /**
   * Branches are checked in order, so an ad that is both VAST and persistent video takes the VAST
   * path. The disabled flag sends every holder to the plain branch.
   */
  override fun apply(adHolder: AdTrackingHelper.AdHolder): ObservableSource<out AdTrackingHelper.AdHolder> {
    val feedItem = adHolder.ad.item
    val dfpUnifiedNativeAd = feedItem?.dfpUnifiedNativeAd
    val referredItem = feedItem?.refersTo

    return when {
      adHolder.ad.isVast && AdManager.canShowVideoAd() && !disabled -> {
        adManager.vastWillShow = false
        Observable.create {
          createVideoAdView(adManager, floatingViewCoordinator, adHolder, section, it)
        }
      }
      // A persistent video ad with no refersTo item falls through to the plain branch, because the
      // click and impression tracking in createAdView read from that item.
      adHolder.ad.isDfpPersistentVideo && referredItem != null && AdManager.canShowNativeVideo() && !disabled -> {
        adManager.vastWillShow = false
        Observable.create {
          createAdView(adManager, position, adHolder, floatingViewCoordinator, feedItem, section, dfpUnifiedNativeAd, referredItem, it)
        }
      }
      else -> {
        adManager.vastWillShow = true
        Observable.just(adHolder)
      }
    }
  }

  companion object {
    /**
     * Builds a native ad item view, wires click and impression tracking to the referred item,
     * stores the view's floater on the holder, and emits the holder once the floater view has a
     * settled layout.
     */
    private fun createAdView(adManager: AdManager, position: Int, adHolder: AdTrackingHelper.AdHolder, floatingViewCoordinator: FloaterManager, feedItem: FeedItem?, section: Section,
                             dfpUnifiedNativeAd: NativeAd?, referredItem: FeedItem, emitter: ObservableEmitter<AdTrackingHelper.AdHolder>) {
      val adVerticalPadding = adManager.context.resources.getDimensionPixelSize(AppResources.dimen.spacing_12)
      val layoutId = if (!adManager.isLegacyLayout) {
        AppResources.layout.constructed_native_ad_item_ngl
      } else {
        AppResources.layout.constructed_native_ad_item
      }

      // The bookmark count is resolved from the position only for the non-legacy layout; the
      // legacy layout gets null.
      val numberOfBookmarks = if (!adManager.isLegacyLayout) {
        ContextHelper.resolveInt(position, adManager.context)
      } else {
        null
      }

      val parentView = AdItemView.create(adManager.context, layoutId, shouldIncludeVerticalMargins = true, numberOfBookmarks = numberOfBookmarks)
      val parentLayout = parentView.nativeAdView

      if (!adManager.isLegacyLayout) {
        // Only the non-legacy layout gets the extra top and bottom padding; its left and right
        // padding are kept as they were.
        parentLayout.setPadding(parentLayout.paddingLeft, adVerticalPadding, parentLayout.paddingRight, adVerticalPadding)
      }

      dfpUnifiedNativeAd?.let {
        parentLayout.setNativeAd(it)
      }

      parentView.bind(feedItem, section)
      parentView.setOnClickListener {
        onAdClicked(referredItem, it)
      }

      // Impressions are tied to the view's session start, not to the view's creation.
      parentView.setOnSessionBegun { onAdImpression(adHolder, referredItem, adManager) }
      val floater = parentView.floater()
      adHolder.floater = floater
      val floaterView = floater.view

      // A view that is already laid out with no pending layout request gets no further layout
      // callback, so the holder is emitted now.
      if (floaterView.isLaidOut && !floaterView.isLayoutRequested) {
        emitter.onNext(adHolder)
        emitter.onComplete()
      } else {
        // Emit once, after the next layout pass
        floaterView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removing the listener first keeps later layout passes from emitting again after
            // onComplete.
            view.removeOnLayoutChangeListener(this)
            emitter.onNext(adHolder)
            emitter.onComplete()
          }
        })
      }
      floatingViewCoordinator.addFloater(floater, adHolder.ad.position)
      // This replaces any earlier callback on the coordinator, so the feed refresh is bound to the
      // ad manager of the latest native ad floater.
      floatingViewCoordinator.onAllDismissed = { refreshFeedAfterAd(adManager) }
    }

    private fun refreshFeedAfterAd(adManager: AdManager) {
      adManager.refreshFeed()
    }

    private fun onAdClicked(referredItem: FeedItem, view: View) {
      AdTrackingHelper.trackClick(referredItem.clickTrackingUrls, referredItem.flintAd)
    }

    private fun onAdImpression(adHolder: AdTrackingHelper.AdHolder, referredItem: FeedItem, adManager: AdManager) {
      // The flag on the ad makes repeated session starts count and track the impression only once.
      if (!adHolder.ad.impressionLogged) {
        adHolder.ad.impressionLogged = true
        AdManager.countImpression()
        referredItem.flintAd?.let {
          adManager.trackAdEvent(it, it.impression_tracking_urls, AdTrackingHelper.EventType.IMPRESSION, null, null)
        }
      }
    }

    private fun createVideoAdView(adManager: AdManager, floatingViewCoordinator: FloaterManager, adHolder: AdTrackingHelper.AdHolder, section: Section, emitter: ObservableEmitter<AdTrackingHelper.AdHolder>) {
      val layoutId = if (!adManager.isLegacyLayout) AppResources.layout.persistent_video_ad_ngl else AppResources.layout.persistent_video_ad
      val parentView = PersistentVideoAdView(adManager.context, layoutId)
      val ad = adHolder.ad
      parentView.bind(adManager, section, ad, true)
      // Here the video view itself is the floater. Unlike the native path, no onAllDismissed
      // callback is set.
      adHolder.floater = parentView
      if (parentView.isLaidOut && !parentView.isLayoutRequested) {
        emitter.onNext(adHolder)
        emitter.onComplete()
      } else {
        // Emit once, after the next layout pass
        parentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            view.removeOnLayoutChangeListener(this)
            emitter.onNext(adHolder)
            emitter.onComplete()
          }
        })
      }
      floatingViewCoordinator.addFloater(parentView, adHolder.ad.position)
    }
  }
}
