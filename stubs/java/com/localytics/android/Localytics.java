// Stand-in for the Localytics SDK's Localytics: events, screens and listeners are accepted and dropped.
package com.localytics.android;

import java.util.Map;

public final class Localytics {

    private Localytics() {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void addAnalyticsListener(AnalyticsListener listener) {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
    }

    public static void tagScreen(String screen) {
    }
}
