// Stand-in for Google Mobile Ads, which no registry here serves: there is no ad network, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdRequest request;
    private AdListener listener;
    // Nothing here fills a request; only a test sets this.
    private boolean filled;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // The request is kept, but nothing fills it.
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public boolean isLoaded() {
        return filled;
    }

    public void show() {
    }
}
