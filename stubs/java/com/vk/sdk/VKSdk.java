// Stand-in for the VK Android SDK 1.x entry point: no network and no login screen; authorization succeeds for the account a run or test puts in VKSdk.account.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VKSdk {

    /** The signed-in VK user. Authorization succeeds for it; when it is null, access is denied. */
    public static volatile Account account;

    /** The parameters of every wall.post sent, oldest first. */
    public static final List<VKParameters> wallPosts =
            Collections.synchronizedList(new ArrayList<VKParameters>());

    private static volatile VKSdkListener listener;
    private static volatile String appId;
    private static volatile VKAccessToken accessToken;
    private static Handler mainHandler;

    /** A VK user as the API answers it: sex 1 is female, 2 male, 0 unknown; bdate is D.M.YYYY. */
    public static final class Account {
        public long id;
        public String firstName;
        public String lastName;
        public int sex;
        public String bdate;
        public String photoUrl;
        public final List<Account> friends = new ArrayList<Account>();

        public Account(long id, String firstName, String lastName, int sex, String bdate, String photoUrl) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.sex = sex;
            this.bdate = bdate;
            this.photoUrl = photoUrl;
        }
    }

    public static void initialize(VKSdkListener sdkListener, String vkAppId) {
        listener = sdkListener;
        appId = vkAppId;
    }

    public static String getAppId() {
        return appId;
    }

    public static VKSdkListener getListener() {
        return listener;
    }

    /** Grants the scope at once for VKSdk.account (denies it when there is none); the listener hears on the main thread. */
    public static void authorize(String... scope) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                Account user = account;
                VKSdkListener target = listener;
                if (user == null) {
                    accessToken = null;
                    if (target != null) {
                        VKError error = new VKError(VKError.VK_CANCELED);
                        error.errorMessage = "User denied access";
                        target.onAccessDenied(error);
                    }
                    return;
                }
                VKAccessToken token = new VKAccessToken("vk-token-" + user.id, String.valueOf(user.id));
                accessToken = token;
                if (target != null) {
                    target.onReceiveNewToken(token);
                }
            }
        });
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }

    public static void logout() {
        accessToken = null;
    }

    /** Runs r later on the main thread, the way the SDK delivers its answers. */
    public static synchronized void postToMain(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }
}
