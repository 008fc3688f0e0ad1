// Stand-in for the Google Mobile Ads SDK's custom-format native ad: this build has no ad network, so none is ever loaded.
package com.google.android.gms.ads.nativead;

/** A loaded custom-format ad of the ad network. */
public interface NativeCustomFormatAd {
    /** Tells the network the ad was tapped (the network counts it). */
    void performClick(String assetName);

    void destroy();
}
