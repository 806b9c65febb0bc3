/*
 * Starts two timeout tasks on the app's TimeoutTimerController and removes one of them. It then
 * sleeps 16 s and drains the main looper so any broadcast that is due gets sent. Exactly one
 * server_response broadcast must follow, marked "timeout" for getUsers.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A request that gets no answer within 15 s is reported once as a "timeout" server_response. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTimerControllerTest {

    @Test
    public void unansweredRequestTimesOutOnceAndAnsweredOneDoesNot() throws Exception {
        TimeoutTimerController timers = TimeoutTimerController.getInstance(RuntimeEnvironment.getApplication());
        timers.addNewTimeoutTask("getUsers");
        timers.addNewTimeoutTask("getRooms");
        // Removing getRooms before it runs out must keep it from broadcasting at all.
        timers.removeTimeoutTask("getRooms");
        // A real 16000 ms sleep passes the 15 s limit; idleMainLooper then runs whatever was
        // posted to the main thread.
        Thread.sleep(16000);
        ShadowLooper.idleMainLooper();
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("timeout", sent.get(0).getStringExtra("event"));
        assertEquals("getUsers", sent.get(0).getStringExtra("timeout_attr"));
        assertTrue("server_response".equals(sent.get(0).getAction()));
    }
}
