/*
 * Sets up the app process on start: it creates the notification and database singletons, hooks
 * Localytics into activity lifecycles, starts ACRA crash reporting, binds ModRoom models and
 * stores device brand, model, OS version and screen size in fields. getEvaAnalyticsMultipartBody
 * packs those fields, values read from SettingsAdapter and per-call values into a multipart form
 * body. hardwareId and sessionId stay empty until setSesstionId runs, so earlier bodies send an
 * empty session_id and no hardware_id. getTracker creates one Google Analytics tracker per
 * TrackerName on first request and returns the cached one afterwards.
 */
package com.pritelio.placechat.release;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.pritelio.placechat.release.adapters.DBHelper;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModRoom;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA reads this annotation when ACRA.init(this) runs in onCreate: crash reports are sent as JSON
 * by HTTP PUT with basic auth, and the user sees the crash_test string as a toast.
 */
@ReportsCrashes(
        formUri = "http://reports.example:5984/acra-placechat/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "REPORT_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "REPORT_PASSWORD_PLACEHOLDER",
        httpMethod = HttpSender.Method.PUT,
        mode = ReportingInteractionMode.TOAST,
        reportType = HttpSender.Type.JSON,
        resToastText = R.string.crash_test
)
public class PlaceChatApplication extends Application {
    /**
     * Used only for ECOMMERCE_TRACKER; the other two trackers are configured from XML resources.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Part names used by getEvaAnalyticsMultipartBody; app, hardware_id, client_event_time,
     * coordinates and is_tester are written there as literals instead.
     */
    private static final String EVA_USER_ID          = "user_id";
    private static final String EVA_APP_VERSION      = "app_version";
    private static final String EVA_REGISTRATION_DATE= "registration_date";
    private static final String EVA_DEVICE_MODEL     = "device_model";
    private static final String EVA_DEVICE_BRAND     = "device_brand";
    private static final String EVA_OS_VERSION       = "os_version";
    private static final String EVA_SESSION_ID       = "session_id";
    private static final String EVA_APP_NAME         = "app";
    private static final String EVA_SCREEN_RESOLUTION= "screen_resolution";

    private static final String EVA_ANALYTICS_APP_NAME   = "pct";


    /**
     * Values start as empty strings, so their parts are sent empty rather than left out until
     * onCreate or setSesstionId fills them; hardware_id is the exception and is skipped while
     * empty.
     */
    private String hardwareId           = "";
    private String deviceBrand          = "";
    private String deviceModel          = "";
    private String screenResolution     = "";
    private String osVersion            = "";
    private String sessionId            = "";
    private String registrationDate     = "";


    public void setRegistrationDate(String registrationDate)
    {
        this.registrationDate = registrationDate;
    }

    /**
     * Sets sessionId to the current Unix time in whole seconds, e.g. 1234567890123 ms gives
     * "1234567890", so two calls within one second give the same id. It also tries to read
     * ANDROID_ID into hardwareId; any exception is swallowed, and a null result keeps the previous
     * hardwareId.
     */
    public void setSesstionId()
    {
        String android_id         = null;
        String unixtimePart              = String.valueOf(System.currentTimeMillis() / 1000L);

        try {
            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch( Exception e )
        {

        }

        if( android_id != null )
        {
            hardwareId = android_id;
        }

        this.sessionId          = unixtimePart;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // These getInstance calls are given the application context, which lives as long as the
        // process.
        NotificationUtils.getInstance(getApplicationContext());
        DBHelper.getInstance(getApplicationContext());
        registerActivityLifecycleCallbacks( new LocalyticsActivityLifecycleCallbacks(this) );
        // Every callback is empty, so session and tag events reach the listener but nothing is
        // done with them.
        Localytics.addAnalyticsListener( new AnalyticsListener() {
            @Override
            public void localyticsSessionWillOpen(boolean b, boolean b1, boolean b2) {

            }

            @Override
            public void localyticsSessionDidOpen(boolean b, boolean b1, boolean b2) {

            }

            @Override
            public void localyticsSessionWillClose() {

            }

            @Override
            public void localyticsDidTagEvent(String s, Map<String, String> map, long l) {

            }
        });
        Localytics.setLoggingEnabled(true);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);


        ModRoom.initBindModels(this);


        deviceBrand      = Build.MANUFACTURER;
        deviceModel      = Build.MODEL;
        osVersion        =  Build.VERSION.RELEASE;

        // getWidth and getHeight give the default display's size in pixels for the orientation at
        // startup.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int height = display.getHeight();
        int width  = display.getWidth();

        System.out.println("DISPLAY_METRICS : width : " + width + " height : " + height);
        // Height comes first: a screen 1080 wide and 1920 high is stored as "1920x1080".
        screenResolution = new StringBuilder( String.valueOf(height) ).append("x").append( String.valueOf(width) ).toString();
    }

    /**
     * Builds a new body on each call, so client_event_time, registration date, user id and
     * location reflect the moment of the call, while device fields come from onCreate.
     */
    public MultipartFormDataBody getEvaAnalyticsMultipartBody()
    {
        MultipartFormDataBody multipartFormDataBody =  new MultipartFormDataBody();

        multipartFormDataBody.addStringPart("app", EVA_ANALYTICS_APP_NAME);

        if( !(hardwareId == null) && !hardwareId.contentEquals("") )
        {
            multipartFormDataBody.addStringPart("hardware_id", hardwareId );
        }

        multipartFormDataBody.addStringPart(EVA_OS_VERSION, osVersion);
        multipartFormDataBody.addStringPart(EVA_DEVICE_BRAND,  deviceBrand);
        multipartFormDataBody.addStringPart(EVA_DEVICE_MODEL,  deviceModel);

        multipartFormDataBody.addStringPart(EVA_REGISTRATION_DATE, SettingsAdapter.ReadRegistrationDate(this));
        multipartFormDataBody.addStringPart(EVA_USER_ID,           SettingsAdapter.ReadId(this));

        multipartFormDataBody.addStringPart(EVA_SCREEN_RESOLUTION, screenResolution);
        multipartFormDataBody.addStringPart(EVA_SESSION_ID,        sessionId);

        multipartFormDataBody.addStringPart("client_event_time", String.valueOf( System.currentTimeMillis() / 1000L ) );

        // If the package lookup fails, the error is printed and app_version is left out.
        try {
            multipartFormDataBody.addStringPart(EVA_APP_VERSION,
                    getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }catch (PackageManager.NameNotFoundException e)
        {
            System.out.println("ddddd " + e );
        }

        // Any exception while reading or formatting the stored location drops the coordinates
        // part, and the body is still returned.
        try
        {
            multipartFormDataBody.addStringPart("coordinates", SettingsAdapter.ReadLocation(this).toString() );
        }catch( Exception e)
        {

        }

        // is_tester is always present: "1" when AnalyticsUtils reports a debuggable build,
        // otherwise "0".
        if (AnalyticsUtils.isDebuggable(this))
        {
            multipartFormDataBody.addStringPart("is_tester", "1");
        }else
        {
            multipartFormDataBody.addStringPart("is_tester", "0");
        }

        multipartFormDataBody.toString();

        return multipartFormDataBody;
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two threads asking for the same name share one tracker instead of each
     * creating one.
     */
    synchronized public Tracker getTracker(TrackerName trackerId)
    {
        if( !mTrackers.containsKey(trackerId) ) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            // APP_TRACKER and GLOBAL_TRACKER come from XML resources; any other name, here
            // ECOMMERCE_TRACKER, is built from PROPERTY_ID.
            if( trackerId == TrackerName.APP_TRACKER )
            {
                t = analytics.newTracker(R.xml.app_tracker_analytics);

            }else if( trackerId == TrackerName.GLOBAL_TRACKER )
            {
                t = analytics.newTracker(R.xml.global_analytics);
            }else
            {
                t = analytics.newTracker(PROPERTY_ID);
            }

            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
        }

        // Runs on every call, cached or not, and sets the Analytics logger to verbose.
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(
                Logger.LogLevel.VERBOSE);

        return mTrackers.get(trackerId);
    }
}
