// Stand-in for Flurry Analytics' FlurryAgent: sessions, settings and events are accepted and dropped.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }

    public static void setLogEvents(boolean enabled) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
    }

    public static void setAge(int age) {
    }

    public static void setGender(byte gender) {
    }
}
