// Stand-in for Google Play services' GooglePlayServicesUtil: the services are always reported as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GooglePlayServicesUtil {

    private static final String TAG = "GooglePlayServicesUtil";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No dialog is shown; returns false as for an error code that has no dialog. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        Log.w(TAG, "showErrorDialogFragment(" + errorCode + ") ignored");
        return false;
    }

    /** No notification is posted; the error is only logged. */
    public static void showErrorNotification(int errorCode, Context context) {
        Log.w(TAG, "showErrorNotification(" + errorCode + ") ignored");
    }
}
