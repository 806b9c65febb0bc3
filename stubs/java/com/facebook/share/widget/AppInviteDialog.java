// Stand-in for the Facebook SDK's AppInviteDialog: no dialog; show() records the invite in FacebookSdk.sentInvites and reports success (an error when nobody is signed in) on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static final class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final AppInviteContent content) {
        final FacebookCallback<Result> target = callback;
        FacebookSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                if (FacebookSdk.account == null) {
                    if (target != null) {
                        target.onError(new FacebookException("No signed-in user"));
                    }
                    return;
                }
                FacebookSdk.sentInvites.add(content);
                if (target != null) {
                    Bundle data = new Bundle();
                    data.putBoolean("didComplete", true);
                    target.onSuccess(new Result(data));
                }
            }
        });
    }
}
