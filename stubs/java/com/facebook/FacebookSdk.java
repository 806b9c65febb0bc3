// Stand-in for the Facebook Android SDK 4.x entry point: no network; sign-in succeeds for the account a run or test puts in FacebookSdk.account.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FacebookSdk {

    /** The signed-in Facebook user. Login succeeds for it; when it is null, login is cancelled. */
    public static volatile Account account;

    /** Every app invite shown through AppInviteDialog, oldest first. */
    public static final List<AppInviteContent> sentInvites =
            Collections.synchronizedList(new ArrayList<AppInviteContent>());

    private static volatile Context applicationContext;
    private static Handler mainHandler;

    private FacebookSdk() {
    }

    /** The profile that Graph "me" answers with; birthday is MM/dd/yyyy, gender "male" or "female"; link is left out while null. */
    public static final class Account {
        public String id;
        public String name;
        public String gender;
        public String birthday;
        public String link;

        public Account(String id, String name, String gender, String birthday) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.birthday = birthday;
        }
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** Runs r later on the main thread, the way the SDK delivers its callbacks. */
    public static synchronized void postToMain(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }
}
