package com.pritelio.placechat.release;

import android.content.Context;

import com.pritelio.placechat.release.adapters.SettingsAdapter;

/**
 * Credentials returned by a social network sign-in, sent with the registration request. save
 * keeps them in the persistent settings file, so they outlive SettingsAdapter.DeleteAll.
 */
public class Account {

    public String access_token;
    public String user_id;
    public String token;
    public String tokenSecret;
    public String verifier;

    /**
     * Fields that are null are written as empty strings.
     */
    public void save(Context context) {
        SettingsAdapter.WriteSocialNetworksParameters(context, "account_access_token", valueOf(access_token));
        SettingsAdapter.WriteSocialNetworksParameters(context, "account_user_id", valueOf(user_id));
        SettingsAdapter.WriteSocialNetworksParameters(context, "account_token", valueOf(token));
        SettingsAdapter.WriteSocialNetworksParameters(context, "account_token_secret", valueOf(tokenSecret));
        SettingsAdapter.WriteSocialNetworksParameters(context, "account_verifier", valueOf(verifier));
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
