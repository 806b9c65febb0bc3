/*
 * Exercises app start and the server session: the launcher's routing by stored key and push
 * extras, signing in and signing in again after the test server stops and starts, wiping an
 * unknown key, the forced update, on-screen connection messages, and a chat text that switches
 * servers. Session progress is read from server_response broadcasts, whose event extra names the
 * step, through waitForBroadcast and broadcast.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.LoginVKnewActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.adapters.ListAdapterGeoChats;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.services.OnlineService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;
import placechat.server.SocketIoTransport;

/**
 * Launch and route, the server session, forced update, connection feedback and the hidden
 * server switch.
 */
public class SessionJobsTest extends AppRun {

    /**
     * Place id carried by the push, expected back as place_id on the opened profile.
     */
    private static final String CAFE = "5f3c0a0000000000000000a1";

    /** With a stored key the launcher opens the main screen, which routes a tapped push on to its place. */
    @Test
    public void storedKeyOpensTheMainScreenAndAPushRoutesOnToItsPlace() {
        PlaceChatState.User ann = server.getState().createUser("Ann", "female", LAT, LON);
        SettingsAdapter.WriteKey(app, ann.key);
        // The push's extras ride on the launcher intent itself.
        Intent push = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("key", "place").putExtra("_id", CAFE).putExtra("set", "push-1").putExtra("typeRoom", "");
        host.launch(push);

        PlaceProfileActivity place = host.runUntilTop(PlaceProfileActivity.class, 20000);
        assertEquals(CAFE, place.getIntent().getStringExtra("place_id"));
        // The push's set value is saved as last_push_id.
        assertEquals("push-1", SettingsAdapter.ReadString(app, "last_push_id"));
        // Finishing the place must leave the main screen beneath it.
        place.finish();
        host.runUntilTop(MainActivity.class, 5000);
    }

    /**
     * Version then auth with the stored key; the server going away is noticed and broadcast, and the
     * session is signed in again once it is back.
     */
    @Test
    public void sessionSignsInWithTheStoredKeyAndAgainAfterTheServerReturns() {
        startWithStoredKey("Ann");
        waitForBroadcast("auth");
        final PlaceChatState.User ann = server.findUserByName("Ann");
        assertTrue(server.getState().isOnline(ann.id));
        assertEquals(ann.id, SettingsAdapter.ReadId(app));

        // Stopping the server must produce a disconnect broadcast and clear OnlineService's
        // authorize flag.
        server.stop();
        waitForBroadcast("disconnect");
        assertFalse(host.service(OnlineService.class).getAuthorize());

        // Clearing the recorded broadcasts makes sure the next "auth" wait cannot be satisfied by
        // the first sign-in's broadcast.
        Shadows.shadowOf(app).clearBroadcastIntents();
        server.start();
        waitForBroadcast("auth");
        assertTrue(server.getState().isOnline(ann.id));
        assertTrue(host.service(OnlineService.class).getAuthorize());
        assertTrue(broadcast("reconnect"));
    }

    /** A key the server does not know wipes the stored settings and sends the user back through the launcher. */
    @Test
    public void unknownStoredKeyWipesTheSettingsAndReturnsToRegistration() {
        SettingsAdapter.WriteKey(app, "no-such-key");
        SettingsAdapter.WriteName(app, "Ann");
        host.launch();
        // The main screen comes up first; only after the key is refused does registration replace
        // it.
        host.runUntilTop(MainActivity.class, 15000);
        host.runUntilTop(RegistrationActivity.class, 20000);
        // Both stored values read back as empty strings after the wipe.
        assertEquals("", SettingsAdapter.ReadKey(app));
        assertEquals("", SettingsAdapter.ReadName(app));
        assertNull("the main screen is gone", host.top(MainActivity.class));
    }

    /** The server refuses this version: the app asks for an update, opens the store and closes. */
    @Test
    public void outdatedVersionAsksForTheUpdateAndOpensTheStore() {
        // The minimum is set high enough that the app's version falls below it.
        server.getState().setMinimumVersion("99.0");
        PlaceChatState.User ann = server.getState().createUser("Ann", "female", LAT, LON);
        SettingsAdapter.WriteKey(app, ann.key);
        host.launch();
        final MainActivity main = host.runUntilTop(MainActivity.class, 15000);
        runUntil("the update dialog", 15000, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.version_mis_body), Shadows.shadowOf(dialog).getMessage().toString());
        // The refused version must not reach auth, so the user never goes online.
        assertFalse("no auth for an outdated app", server.getState().isOnline(ann.id));

        // The negative button opens the store. host.outside holds intents started outside the app,
        // and the last one is that store intent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(200);
        ShadowActivity.IntentForResult store = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals(main.getString(R.string.app_link), store.intent.getDataString());
        // The main screen closes after sending the user to the store.
        assertNull(host.top(MainActivity.class));
    }

    /** No network, the server down, and a server error are each told on screen. */
    @Test
    public void connectionProblemsAreToldOnTheRegistrationScreen() throws Exception {
        // The current network is kept so it can be restored later; null stands for no network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        host.launch();
        assertEquals(app.getString(R.string.network_disconnected), lastToast());
        RegistrationActivity reg = host.runUntilTop(RegistrationActivity.class, 15000);
        waitConnected();
        click(reg, R.id.ibVk);
        assertEquals(app.getString(R.string.network_disconnected), lastToast());
        // The VK login screen must not open without a network.
        assertNull("no sign-in without a network", host.top(LoginVKnewActivity.class));

        Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        server.stop();
        // Guest is tapped only after OnlineService reports it is not connected.
        runUntil("the loss noticed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !host.service(OnlineService.class).getConnect();
            }
        });
        click(reg, R.id.Guest);
        assertEquals(app.getString(R.string.no_connection_with_server), lastToast());
        // No user with the guest name exists on the server.
        assertNull("nothing reached the server", server.findUserByName(app.getString(R.string.guest)));

        server.start();
        waitConnected();
        // At least one transport connection must exist before the loop below, or no ServerError
        // would be sent.
        runUntil("the session back on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !server.getTransport().getConnections().isEmpty();
            }
        });
        // What the server sends for a request it cannot serve: ServerError with a message for the user.
        for (SocketIoTransport.Connection c : server.getTransport().getConnections()) {
            // Each connection gets a ServerError naming setSession. The app is expected to show
            // its info text as a toast.
            c.emitOne("ServerError", new JSONObject().put("info", "Service is busy, try later").put("event", "setSession"));
        }
        runUntil("the server's message shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "Service is busy, try later".equals(lastToast());
            }
        });
    }

    /** Sending the switcher text in a chat moves the app to the other server and starts it afresh. */
    @Test
    public void switcherTextInAChatSwitchesTheServerAndRestartsTheApp() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        // The app is not debuggable before the switch, and isDebuggable turns true after it.
        assertFalse(AnalyticsUtils.isDebuggable(app));
        ChatActivity chat = openFirstPlaceChat(main);
        // Message count before sending, used to show the switcher text is never stored as a
        // message.
        int messages = server.getState().getMessages().size();

        ((EditText) chat.findViewById(R.id.etMessageText)).setText(app.getString(R.string.switcher_str));
        click(chat, R.id.btnSendMessage);
        RegistrationActivity reg = host.runUntilTop(RegistrationActivity.class, 20000);
        assertNotNull(reg);
        assertEquals(app.getString(R.string.switcher_flag_moon), SettingsAdapter.ReadServerFlag(app));
        assertEquals("", SettingsAdapter.ReadKey(app));
        assertTrue("the other server reports as tester", AnalyticsUtils.isDebuggable(app));
        assertEquals("the switcher is not sent", messages, server.getState().getMessages().size());
        waitConnected();
    }

    private void waitForBroadcast(final String event) {
        runUntil("the " + event + " broadcast", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return broadcast(event);
            }
        });
    }

    private boolean broadcast(String event) {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            // Only server_response broadcasts count, matched on their event extra.
            if ("server_response".equals(i.getAction()) && event.equals(i.getStringExtra("event"))) return true;
        }
        return false;
    }

    /** Places tab, the first nearby place, its profile's "go to chat". */
    private ChatActivity openFirstPlaceChat(final MainActivity main) {
        View row = firstPlaceRow(main);
        ListView list = (ListView) main.findViewById(R.id.lvChatsOnPlacesNearest);
        // The row's position and item id are passed to performItemClick, as a tap on that row
        // would supply them.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        PlaceProfileActivity profile = host.runUntilTop(PlaceProfileActivity.class, 10000);
        // Short runs give the profile and chat time to finish their pending work before the next
        // tap.
        host.run(500);
        click(profile, R.id.goto_chat_button);
        ChatActivity chat = host.runUntilTop(ChatActivity.class, 10000);
        host.run(1000);
        return chat;
    }
}
