/*
 * Covers the app's background work: the repeating alarm aimed at the Alarm receiver, and the
 * location service, which broadcasts LOCATION_CHANGED and stores the last position. Tests feed
 * positions with feedFix and poll the broadcast intents that Robolectric records since the test
 * began. waitForFix looks only at the LAT extra of the most recent LOCATION_CHANGED intent.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModelLocation;
import com.pritelio.placechat.release.recivers.Alarm;
import com.pritelio.placechat.release.services.PlaceChat_GPS_Service;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** The keep-alive alarm and location tracking (from the launcher and from boot). */
public class ServicesJobsTest extends AppRun {

    private static final double NEAR_LAT = LAT + 0.001; // about 110 m north
    private static final double FAR_LAT = LAT + 0.01; // about 1.1 km north

    @Test
    public void keepAliveAlarmRepeatsEvery5sAndEachTickSendsTheHeartbeats() {
        startWithStoredKey("Ann");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm keepAlive = null;
        // The alarm is picked out by its PendingIntent's target component class. Alarms with no
        // component are skipped, and if several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) {
            Intent target = Shadows.shadowOf(a.operation).getSavedIntent();
            if (target.getComponent() != null && Alarm.class.getName().equals(target.getComponent().getClassName())) keepAlive = a;
        }
        assertNotNull("the keep-alive alarm is set", keepAlive);
        assertEquals(AlarmManager.RTC_WAKEUP, keepAlive.type);
        // The alarm must be RTC_WAKEUP, repeating every 5000 ms.
        assertEquals(5000, keepAlive.interval);

        // Firing the alarm by hand runs one tick, whose two heartbeat actions must both show up
        // among the recorded broadcasts.
        Shadows.shadowOf(am).fireAlarm(keepAlive);
        runUntil("the tick's heartbeats", 5000, new Callable<Boolean>() {
            public Boolean call() {
                List<String> sent = broadcastActions();
                return sent.contains("com.google.android.intent.action.MCS_HEARTBEAT")
                        && sent.contains("com.google.android.intent.action.GTALK_HEARTBEAT");
            }
        });
    }

    @Test
    public void fixesAreStoredAndBroadcastOnlyForMovesOver250m() {
        startWithStoredKey("Ann");
        // The first broadcast is at the starting position.
        waitForFix(LAT);
        feedFix(NEAR_LAT, LON);
        feedFix(FAR_LAT, LON);
        waitForFix(FAR_LAT);
        // Only the start at LAT and the 0.01° move (about 1.1 km) are broadcast. The 0.001° move
        // (about 110 m) is under 250 m and is dropped, leaving 2.
        assertEquals("the 110 m move is dropped", 2, locationBroadcasts().size());
        ModelLocation stored = SettingsAdapter.ReadLocation(app);
        // The stored location is the last broadcast one, not the dropped near move.
        assertEquals(FAR_LAT, stored.Latitude, 1e-9);
        assertEquals(LON, stored.Longitude, 1e-9);
    }

    @Test
    public void trackingGoesOnWhenTheServiceIsStartedAgainWhileRunning() {
        startWithStoredKey("Ann");
        waitForFix(LAT);
        // Boot is announced while the service is already running. After 5 s, a far move must still
        // be broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(5000);
        feedFix(FAR_LAT, LON);
        waitForFix(FAR_LAT);
    }

    @Test
    public void bootStartsTrackingAndTheFixIsReportedToTheServer() {
        final PlaceChatState.User ann = server.getState().createUser("Ann", "male", LAT, LON);
        // Key and id are written without launching anything, so only the boot receiver can start
        // tracking.
        SettingsAdapter.WriteKey(app, ann.key);
        SettingsAdapter.WriteId(app, ann.id);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        assertNotNull("tracking started at boot", host.service(PlaceChat_GPS_Service.class));
        waitForFix(LAT);
        feedFix(FAR_LAT, LON);
        runUntil("the coordinates GET", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // Polls the server's own user object, whose lat changes once the server handles
                // the app's coordinates request.
                return Math.abs(ann.lat - FAR_LAT) < 1e-9;
            }
        });
        assertEquals(LON, ann.lon, 1e-9);
    }

    private void waitForFix(final double lat) {
        runUntil("LOCATION_CHANGED at " + lat, 10000, new Callable<Boolean>() {
            public Boolean call() {
                List<Intent> fixes = locationBroadcasts();
                // Exact double equality holds because the same constants are fed in. A missing
                // extra reads as 0.
                return !fixes.isEmpty() && fixes.get(fixes.size() - 1).getDoubleExtra("LAT", 0) == lat;
            }
        });
    }

    private List<Intent> locationBroadcasts() {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("LOCATION_CHANGED".equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private List<String> broadcastActions() {
        List<String> out = new ArrayList<String>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) out.add(i.getAction());
        return out;
    }
}
