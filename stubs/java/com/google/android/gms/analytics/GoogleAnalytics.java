// Stand-in for Google Play services' GoogleAnalytics: hands out trackers that drop every hit.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's XML configuration; it is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** trackingId names the property that hits would go to; it is not read. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }
}
