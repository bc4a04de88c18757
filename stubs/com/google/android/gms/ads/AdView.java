// Stand-in for Google Mobile Ads, which no registry here serves: there is no ad network, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The request is kept; the banner stays empty, as an unfilled one does.
    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
