package com.pritelio.placechat.release;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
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

    protected void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id) + " on " + a);
        v.performClick();
        host.step();
    }

    protected void runUntil(String what, long millis, Callable<Boolean> condition) {
        host.runUntil(what, millis, condition);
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
}
