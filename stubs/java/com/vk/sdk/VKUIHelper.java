// Stand-in for the VK SDK's VKUIHelper: tracks the activity on top; there are no SDK screens whose results it would hand on.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class VKUIHelper {

    private static WeakReference<Activity> topActivity = new WeakReference<Activity>(null);
    private static Context applicationContext;

    public static void onCreate(Activity activity) {
        setTop(activity);
    }

    public static void onResume(Activity activity) {
        setTop(activity);
    }

    public static synchronized void onDestroy(Activity activity) {
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<Activity>(null);
        }
    }

    /**
     * Empty body, so every result is dropped, whereas the SDK's helper passes the result of its
     * own authorization screen on to VKSdk.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static synchronized Activity getTopActivity() {
        return topActivity.get();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    private static synchronized void setTop(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
        applicationContext = activity.getApplicationContext();
    }
}
