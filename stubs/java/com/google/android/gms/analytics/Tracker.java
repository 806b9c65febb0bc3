// Stand-in for Google Play services' analytics Tracker: accepts and drops hits (no network).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private volatile String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** The hit is dropped. */
    public void send(Map<String, String> params) {
    }
}
