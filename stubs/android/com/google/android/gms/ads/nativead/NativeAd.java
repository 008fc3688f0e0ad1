// Stand-in for the Google Mobile Ads SDK's native ad: this build has no ad network, so no such ad is ever loaded.
package com.google.android.gms.ads.nativead;

/** A loaded native ad of the ad network, attached to the frame it is shown in. */
public abstract class NativeAd {
}
