// Stand-in for the Google Mobile Ads SDK's native ad: this build has no ad network, so no such ad is ever loaded.
package com.google.android.gms.ads.nativead;

/** A loaded native ad of the ad network: its texts and its end of life. */
public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();
}
