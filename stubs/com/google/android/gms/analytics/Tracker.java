// Stand-in for Google Analytics' tracker, which no registry here serves: it keeps the screen name
// and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
