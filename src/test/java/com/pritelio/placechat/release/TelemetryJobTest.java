/*
 * Opens Settings from the side menu as Ann, then searches the analytics events the test server
 * recorded for one whose screen equals SettingsActivity.SCREEN_NAME. Its fields are checked
 * against the user's id, the device's build values and the test position. The test also checks
 * that ACRA is the default uncaught exception handler and is set to show a toast.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.SettingsActivity;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;

/** A screen the user opens is reported to the analytics host with the device's body; ACRA catches crashes. */
public class TelemetryJobTest extends AppRun {

    @Test
    public void openedScreenIsPostedToAnalyticsWithTheDeviceBodyAndAcraIsInitialised() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        String annId = server.getState().findUserByName("Ann").id;
        tapSideMenuRow(main, "Settings");
        host.runUntilTop(SettingsActivity.class, 5000);
        runUntil("the Settings screen event", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return settingsEvent() != null;
            }
        });
        Map<String, String> e = settingsEvent();
        assertEquals("pct", e.get("app"));
        assertEquals(annId, e.get("user_id"));
        assertEquals("1.0", e.get("app_version"));
        assertEquals(Build.MODEL, e.get("device_model"));
        assertEquals(Build.VERSION.RELEASE, e.get("os_version"));
        assertFalse("session id set by the splash", e.get("session_id").isEmpty());
        // Coordinates are latitude and longitude joined by a comma, exactly as LAT + "," + LON
        // prints them.
        assertEquals(LAT + "," + LON, e.get("coordinates"));
        // client_event_time is in whole seconds, so the current milliseconds divided by 1000 minus
        // that time must lie between 0 and 59; an event sent 3 s ago gives an age of 3.
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(e.get("client_event_time"));
        assertTrue(age >= 0 && age < 60);

        assertTrue("crashes go to ACRA", Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals(R.string.crash_test, ACRA.getConfig().resToastText());
    }

    /**
     * Returns the first recorded event for the Settings screen, or null while none has arrived,
     * which is what the runUntil above polls for.
     */
    private Map<String, String> settingsEvent() {
        for (Map<String, String> e : server.getRoutes().getAnalyticsEvents()) {
            if (SettingsActivity.SCREEN_NAME.equals(e.get("screen"))) return e;
        }
        return null;
    }
}
