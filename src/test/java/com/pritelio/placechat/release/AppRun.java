package com.pritelio.placechat.release;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import placechat.host.DeviceHost;
import placechat.server.PlaceChatServer;

/**
 * A device with the app installed, the replacement server running on this machine, and a GPS fix in the
 * middle of the server's places. Tests start the app from its launcher and act on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    public static final double LAT = 55.754, LON = 37.621;

    protected PlaceChatServer server;
    protected DeviceHost host;
    protected Application app;

    @Before
    public void startDevice() {
        server = new PlaceChatServer();
        server.start();
        PlaceChatServer.configureTwitter4j();
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        feedFix(LAT, LON);
        host = new DeviceHost();
    }

    @After
    public void stopDevice() {
        // The app's process ends with the test: threads it leaves behind (sockets, timers) may still fail
        // while the server goes away, and must not end the test JVM through the app's crash reporter.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                System.out.println("after the test, in " + t.getName() + ": " + e);
            }
        });
        host.shutdown();
        server.stop();
    }

    /** A GPS fix, as the device's receiver would report it. */
    protected void feedFix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).setProviderEnabled(provider, true);
            Shadows.shadowOf(lm).simulateLocation(fix);
        }
    }

    /** Fresh install → registration → guest → main screen. */
    protected MainActivity signUpAsGuest() {
        host.launch();
        RegistrationActivity reg = host.runUntilTop(RegistrationActivity.class, 15000);
        waitConnected();
        click(reg, R.id.Guest);
        return host.runUntilTop(MainActivity.class, 20000);
    }

    /** A user the server knows, whose key the app has stored: the launcher goes straight to the main screen. */
    protected MainActivity startWithStoredKey(String name) {
        placechat.server.PlaceChatState.User user = server.getState().createUser(name, "male", LAT, LON);
        SettingsAdapter.WriteKey(app, user.key);
        host.launch();
        return host.runUntilTop(MainActivity.class, 20000);
    }

    protected void waitConnected() {
        host.runUntil("app connected to the server", 15000, new Callable<Boolean>() {
            public Boolean call() {
                com.pritelio.placechat.release.services.OnlineService s =
                        host.service(com.pritelio.placechat.release.services.OnlineService.class);
                return s != null && s.getConnect();
            }
        });
    }

    /** Waits until the app's session is signed in on the server (auth answered). */
    protected void waitAuthorized() {
        host.runUntil("app authorized on the server", 15000, new Callable<Boolean>() {
            public Boolean call() {
                com.pritelio.placechat.release.services.OnlineService s =
                        host.service(com.pritelio.placechat.release.services.OnlineService.class);
                return s != null && s.getAuthorize();
            }
        });
    }

    /** Opens the main screen's side menu with its button, scrolls its list to the row titled so and taps it. */
    protected void tapSideMenuRow(MainActivity main, String title) {
        click(main, R.id.btnLeftMenu);
        final android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.sidemenu);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (title.equals(list.getAdapter().getItem(p))) {
                final int row = p;
                list.setSelection(row);
                host.runUntil("side-menu row " + title + " laid out", 10000, new Callable<Boolean>() {
                    public Boolean call() {
                        if (list.getChildAt(row - list.getFirstVisiblePosition()) != null) return true;
                        if (!list.isLayoutRequested()) list.setSelection(row); // scroll on, the list was laid out anew
                        return false;
                    }
                });
                list.getChildAt(row - list.getFirstVisiblePosition()).performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no side-menu row " + title);
    }

    /** A finger's tap (down, then up) on the middle of the view, delivered through its window, as the screen does. */
    protected void tap(final View v) {
        host.runUntil("the view on screen", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return v.isShown() && v.getWidth() > 0 && !v.isLayoutRequested();
            }
        });
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        v.getRootView().dispatchTouchEvent(down);
        v.getRootView().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        host.step();
    }

    /**
     * Taps a tab of the main screen's bottom menu once the screen's loading overlay (WaitView, which takes
     * every touch while it shows) is gone, and waits until that tab is shown.
     */
    protected void openTab(final MainActivity main, int buttonId, final String tag) {
        waitOverlayGone(main);
        tap(main.findViewById(buttonId));
        runUntil("tab " + tag, 5000, new Callable<Boolean>() {
            public Boolean call() {
                return tag.equals(main.currentState.getTag());
            }
        });
    }

    /** Waits until the main screen's loading overlay (WaitView, which takes every touch while it shows) is gone. */
    protected void waitOverlayGone(MainActivity main) {
        final View overlay = (View) main.findViewById(R.id.pw_spinner).getParent();
        runUntil("the main screen's loading overlay gone", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return !overlay.isShown();
            }
        });
    }

    protected void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id) + " on " + a);
        v.performClick();
        host.step();
    }

    protected void runUntil(String what, long millis, Callable<Boolean> condition) {
        host.runUntil(what, millis, condition);
    }

    /** The main screen once its places and first page of people have loaded. */
    protected MainActivity homeLoaded(final MainActivity main) {
        runUntil("the main screen loaded", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return !main.mainScreen.getGeoRooms().isEmpty() && main.mainScreen.getSkip() > 0;
            }
        });
        return main;
    }

    /** The row of the list that shows this text, or null. */
    static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (v.isShown() && text.contentEquals(((TextView) v).getText())) return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the list's rows, one line a row. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        if (list == null) return "";
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i)).trim().replace('\n', '|');
            if (row.length() > 0 && !row.startsWith("Pull down") && !row.equals("Loading...")) sb.append(row).append('\n');
        }
        return sb.toString();
    }

    /** The first text of each row (the person's or the place's name), comma-separated. */
    static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows(list).split("\n")) {
            if (row.length() > 0) sb.append(sb.length() > 0 ? "," : "").append(row.split("\\|")[0]);
        }
        return sb.toString();
    }

    protected void waitForNames(String what, final Callable<ListView> list, final String expected) throws Exception {
        waitForList(what, list, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return names(list.call()).equals(expected);
            }
        });
    }

    /** Waits up to 10 s for the condition on the list; a timeout names the rows the list shows. */
    protected void waitForList(String what, Callable<ListView> list, Callable<Boolean> condition) throws Exception {
        try {
            runUntil(what, 10000, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", rows:\n" + rows(list.call()));
        }
    }

    private final java.util.List<com.koushikdutta.async.http.socketio.SocketIOClient> peers =
            new java.util.ArrayList<com.koushikdutta.async.http.socketio.SocketIOClient>();

    /**
     * Another phone: a plain socket.io client signed in (auth with its key) as the user, for what a second
     * user does, e.g. peer.emit("mess", new JSONArray().put(body)). Disconnected after the test.
     */
    protected com.koushikdutta.async.http.socketio.SocketIOClient signInPeer(final placechat.server.PlaceChatState.User user) {
        try {
            // Its own client (no sockets pooled from an earlier run); the device runs while it connects.
            // A connect that hangs (seen now and then in a class's later tests) is dropped and tried again.
            java.util.concurrent.Future<com.koushikdutta.async.http.socketio.SocketIOClient> connecting = null;
            for (int attempt = 0; attempt < 3 && (connecting == null || !connecting.isDone()); attempt++) {
                if (connecting != null) connecting.cancel(true);
                connecting = com.koushikdutta.async.http.socketio.SocketIOClient.connect(new com.koushikdutta.async.http.AsyncHttpClient(
                        com.koushikdutta.async.AsyncServer.getDefault()), server.getBaseUrl(), null);
                long end = System.currentTimeMillis() + 5000;
                while (!connecting.isDone() && System.currentTimeMillis() < end) host.step();
            }
            if (!connecting.isDone()) throw new AssertionError(user.name + "'s phone did not connect");
            com.koushikdutta.async.http.socketio.SocketIOClient peer = connecting.get();
            peers.add(peer);
            peer.emit("auth", new org.json.JSONArray().put(new org.json.JSONObject()
                    .put("key", user.key).put("lat", user.lat).put("lon", user.lon)));
            runUntil(user.name + " signed in", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return server.getState().isOnline(user.id);
                }
            });
            return peer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void disconnectPeers() {
        for (com.koushikdutta.async.http.socketio.SocketIOClient peer : peers) peer.disconnect();
    }

    /**
     * The camera app's answer to the newest capture request: a small one-colour JPEG written to the request's
     * EXTRA_OUTPUT, then RESULT_OK without data, as the stock camera answers when it was given an output.
     */
    protected void answerCamera(int color) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = host.outside.get(host.outside.size() - 1);
        android.net.Uri output = request.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try {
            java.io.OutputStream out = app.getContentResolver().openOutputStream(output);
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        host.answerOutside(request, Activity.RESULT_OK, null);
        host.step();
    }

    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The colour in the middle of the picture the server keeps at that address. */
    protected int centreOf(String url) {
        byte[] bytes = server.getState().getFile(url.substring(server.getBaseUrl().length())).bytes;
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** Colours after a JPEG round trip differ from the original by a little. */
    protected static void assertNear(int expected, int actual) {
        org.junit.Assert.assertTrue(Integer.toHexString(actual),
                Math.abs(android.graphics.Color.red(expected) - android.graphics.Color.red(actual)) < 16
                && Math.abs(android.graphics.Color.green(expected) - android.graphics.Color.green(actual)) < 16
                && Math.abs(android.graphics.Color.blue(expected) - android.graphics.Color.blue(actual)) < 16);
    }

    /** A small picture of one colour, as a camera or gallery app would hand over. */
    protected static byte[] png(int color) {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The Places tab, once the home screen is up; the first place's row. */
    protected View firstPlaceRow(final MainActivity main) {
        runUntil("home shown", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return main.mainScreen != null && !main.mainScreen.getGeoRooms().isEmpty();
            }
        });
        openTab(main, R.id.btnPlaces, "places");
        final View[] row = new View[1];
        runUntil("places listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.lvChatsOnPlacesNearest);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    if (list.getChildAt(i).getTag() instanceof com.pritelio.placechat.release.adapters.ListAdapterGeoChats.ViewHolder) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }
}
