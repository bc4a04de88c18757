package com.landalio.landalio_1130;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    // The app's one tracker, made on first use.
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
