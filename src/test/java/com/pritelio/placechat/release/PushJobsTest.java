/*
 * Tests push messages without a real GCM service. gcmDelivers broadcasts the RECEIVE intent the
 * app listens for, and notificationShown waits for and returns the latest notification. Each test
 * then fires the notification's content intent and waits for the screen it names. The first test
 * starts with only a stored key, the second with the app sent to the background.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.services.OnlineService;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** A GCM message becomes a notification; its tap goes through the splash to the chat or friend it names. */
public class PushJobsTest extends AppRun {

    @Test
    public void chatPushShowsANotificationWhoseTapOpensThePlaceChat() throws Exception {
        PlaceChatState.User ann = server.getState().createUser("Ann", "male", LAT, LON);
        // Only the key is stored and the app is not started, so the tap has to start it.
        SettingsAdapter.WriteKey(app, ann.key);
        PlaceChatState.Place place = server.getState().getPlaces().get(0);

        // Arguments are key and value pairs; key chat with the place id asks for that place's
        // chat.
        gcmDelivers("key", "chat", "_id", place.id, "set", "push-1", "typeRoom", "geo", "title", place.name,
                "text", "Bob: hello", "img_url", place.img, "resize_url", server.getState().getBaseUrl() + "/resize");
        Notification n = notificationShown();
        assertEquals(place.name, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob: hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The large icon is loaded through the resize URL given in the push.
        assertNotNull("large icon from the resize URL", n.getLargeIcon());

        n.contentIntent.send();
        // The long timeout covers the app's start-up before the chat.
        ChatActivity chat = host.runUntilTop(ChatActivity.class, 20000);
        assertEquals(place.id, chat.getRoom().sId);
    }

    @Test
    public void friendPushTappedWhileTheAppIsInTheBackgroundOpensThatProfile() throws Exception {
        PlaceChatState.User bob = server.getState().createUser("Bob", "male", LAT, LON);
        startWithStoredKey("Ann");
        waitAuthorized();
        // Sends the app home and waits until the service has closed its socket, so the push
        // reaches an app in the background.
        host.home();
        runUntil("the socket closed in the background", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !host.service(OnlineService.class).getConnect();
            }
        });

        gcmDelivers("key", "friend", "_id", bob.id, "set", "push-2", "typeRoom", "", "title", "Bob",
                "text", "wants to be your friend");
        notificationShown().contentIntent.send();
        FriendProfileActivity profile = host.runUntilTop(FriendProfileActivity.class, 20000);
        assertEquals(bob.id, profile.getIntent().getStringExtra("Id"));
    }

    /** What Google's GCM service does on the device: a RECEIVE broadcast to the app, the data as string extras. */
    private void gcmDelivers(String... data) {
        // The category with the package name addresses the broadcast to this app.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Arguments are read as key and value pairs; an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        app.sendBroadcast(message);
        host.step();
    }

    private Notification notificationShown() {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runUntil("a notification", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !Shadows.shadowOf(nm).getAllNotifications().isEmpty();
            }
        });
        List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
        // The most recently posted notification is last.
        return all.get(all.size() - 1);
    }
}
