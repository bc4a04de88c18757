// Stand-in for Google Mobile Ads, which no registry here serves: there is no ad network, so no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
