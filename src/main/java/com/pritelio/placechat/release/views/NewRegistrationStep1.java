/*
 * Builds the first registration screen, where the user picks a social network or guest login, and
 * starts the chosen login flow. The constructor inflates the layout into the given RelativeLayout,
 * styles every button and label, and attaches a click listener per provider; the Activity passed
 * in is cast to RegistrationActivity for its flag, progress dialog and callbacks, so it has to be
 * one. Facebook, VK, Twitter and Google+ start a login activity for a result, which reaches the
 * host activity under request codes 6, 4, 7 and 8. Odnoklassniki runs inside this class instead:
 * initOdnoklassniki has to be called before its button is used, and on a token the LoadMyName task
 * fetches the profile and passes it to RegistrationActivity.getOKInfo.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.GooglePlusActivity;
import com.pritelio.placechat.release.activities.LoginFBActivity;
import com.pritelio.placechat.release.activities.LoginVKnewActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.activities.TwitterActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * Its visible content is the layout inflated into the RelativeLayout passed to the constructor;
 * the instance holds the widget fields and the click listeners for them.
 */
public class NewRegistrationStep1 extends View {
    private Context context;
    private static SharedPreferences mSharedPreferences;
    public static final String SOCIAL_NETWORK_TAG = "SocialIntegrationMain.SOCIAL_NETWORK_TAG";
    private Button ibFB, ibVK, ibOK, ibTw, ibGp, ibGuest;
    private View view;
    private TextView chooseText, authFB,
            authVK, authOK, authTW, authGP, authGuest, condition;

    /**
     * Null until initOdnoklassniki runs and set back to null when LoadMyName finishes, so each
     * Odnoklassniki attempt needs a fresh init.
     */
    private Odnoklassniki mOdnoklassniki;
    /**
     * Request codes that tell the host activity which login returned; Twitter and Google+ use the
     * literals 7 and 8 below.
     */
    private static final int REQUEST_VK_AUTH = 4;
    private static final int REQUEST_FB_AUTH = 6;
    private static final String SCREEN_NAME = "Registration_Social";

    public NewRegistrationStep1(final Activity c, RelativeLayout rl) {
        super(c);
        AnalyticsUtils.SendScreen(c, SCREEN_NAME);
        this.context = c;
        // With a non-null root, inflate attaches the layout to rl and returns rl itself, so view
        // is the parent layout and the lookups below search all of it.
        view = inflate(c, R.layout.new_registration_step1, rl);

        ibFB = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.ibFb), "fonts/gothic.ttf");
        ibVK = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.ibVk), "fonts/gothic.ttf");
        ibOK = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.ibOK), "fonts/gothic.ttf");
        ibTw = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.btnTweeter),
                "fonts/gothic.ttf");
        ibGp = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.btnGPlus), "fonts/gothic.ttf");
        ibGuest = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.Guest), "fonts/gothic.ttf");

        chooseText = FontAdapter.setupTextView((TextView) view.findViewById(R.id.choose_text),
                "fonts/gothic.ttf");

        authFB = FontAdapter.setupTextView((TextView) view.findViewById(R.id.auth_fb),
                "fonts/gothicb.ttf");
        authVK = FontAdapter.setupTextView((TextView) view.findViewById(R.id.auth_vk),
                "fonts/gothicb.ttf");
        authOK = FontAdapter.setupTextView((TextView) view.findViewById(R.id.auth_ok),
                "fonts/gothicb.ttf");
        authTW = FontAdapter.setupTextView((TextView) view.findViewById(R.id.auth_tw),
                "fonts/gothicb.ttf");
        authGP = FontAdapter.setupTextView((TextView) view.findViewById(R.id.auth_gp),
                "fonts/gothicb.ttf");
        authGuest = FontAdapter.setupTextView((TextView) view.findViewById(R.id.guest_text),
                "fonts/gothicb.ttf");

        condition = FontAdapter.setupTextView((TextView) view.findViewById(R.id.condition)
                , "fonts/gothic.ttf");

        // When registration was opened from another activity, the guest button, its label, the
        // separator and the condition text are hidden and no guest listener is set.
        if (((RegistrationActivity) c).accessRegFromOtherActivity) {
            view.findViewById(R.id.separator).setVisibility(GONE);
            condition.setVisibility(GONE);
            ibGuest.setVisibility(GONE);
            authGuest.setVisibility(GONE);
        } else {
            ibGuest.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtils.sendPressBtn((Activity) context, "reg_guest");
                    // The guest flag is written to settings before regAsGuest is called, so it is
                    // already stored when the activity continues.
                    SettingsAdapter.WriteGuest(context, true);
                    ((RegistrationActivity) context).regAsGuest();
                }
            });
        }

        OnClickListener ibFBListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager cm = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo is null when no network is active; that case and a network
                // that is neither connected nor connecting both end in the same
                // network_disconnected toast, and no login starts.
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                if (netInfo != null) {
                    if (netInfo.isConnectedOrConnecting()) {
                        // Facebook and VK log the press only after the connectivity check passes,
                        // and show the progress dialog before starting the login activity; nothing
                        // in this class dismisses it.
                        AnalyticsUtils.sendPressBtn((Activity) context, "reg_facebook");
                        ((RegistrationActivity) context).progressDialog.show();
                        Intent intent = new Intent(getContext(), LoginFBActivity.class);
                        // Facebook gets the extra key Action with value Login, unlike the
                        // action/action_login pair sent to the VK, Twitter and Google+ activities.
                        intent.putExtra("Action", "Login");
                        ((Activity) getContext()).startActivityForResult(intent, REQUEST_FB_AUTH);
                    } else {
                        Toast.makeText(context, context.getString(R.string.network_disconnected),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        OnClickListener ibVKListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager cm = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.isConnectedOrConnecting()) {
                        AnalyticsUtils.sendPressBtn((Activity) context, "reg_vkontakte");

                        ((RegistrationActivity) context).progressDialog.show();
                        Intent intent = new Intent(getContext(), LoginVKnewActivity.class);
                        intent.putExtra("action", "action_login");
                        ((Activity) getContext()).startActivityForResult(intent, REQUEST_VK_AUTH);
                    } else {
                        Toast.makeText(context, context.getString(R.string.network_disconnected),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        OnClickListener ibOKListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Odnoklassniki, Twitter and Google+ log the press before the connectivity check,
                // so it is counted even when offline.
                AnalyticsUtils.sendPressBtn((Activity) context, "reg_odnoklassniki");
                ConnectivityManager cm = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.isConnectedOrConnecting()) {
                        ((RegistrationActivity) context).progressDialog.show();
                        System.out.println("OK " + (mOdnoklassniki == null) + "  " + (getContext() == null));
                        // mOdnoklassniki has to have been created by initOdnoklassniki, otherwise
                        // this call throws NullPointerException. The outcome arrives through the
                        // token listener registered there, not through onActivityResult.
                        mOdnoklassniki.requestAuthorization(getContext(), false, new String[]{"VALUABLE ACCESS"});
                    } else {
                        Toast.makeText(context, context.getString(R.string.network_disconnected),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        OnClickListener ibTwListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.sendPressBtn((Activity) context, "reg_twitter");
                ConnectivityManager cm = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.isConnectedOrConnecting()) {

                        // Twitter starts without showing the progress dialog; 7 is the request
                        // code the host activity sees for its result.
                        Intent intent = new Intent(getContext(), TwitterActivity.class);
                        intent.putExtra("action", "action_login");
                        ((Activity) getContext()).startActivityForResult(intent, 7);
                    } else {
                        Toast.makeText(context, context.getString(R.string.network_disconnected),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        OnClickListener ibGPListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.sendPressBtn((Activity) context, "reg_google_plus");
                ConnectivityManager cm = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // The button is dimmed to 80% opacity before the connectivity check, so it is
                // dimmed even when the offline toast appears.
                ViewHelper.setAlpha(v, 0.8f);
                if (netInfo != null) {
                    if (netInfo.isConnectedOrConnecting()) {
                        Intent intent = new Intent(getContext(), GooglePlusActivity.class);
                        intent.putExtra("action", "action_login");
                        ((Activity) getContext()).startActivityForResult(intent, 8);
                    } else {
                        Toast.makeText(context, context.getString(R.string.network_disconnected),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        // Listeners are attached after the guest branch, so all five provider buttons respond
        // whether or not the guest option is shown.
        ibOK.setOnClickListener(ibOKListener);
        ibVK.setOnClickListener(ibVKListener);
        ibFB.setOnClickListener(ibFBListener);
        ibTw.setOnClickListener(ibTwListener);
        ibGp.setOnClickListener(ibGPListener);

    }

    /**
     * Has to run before the Odnoklassniki button is pressed. Creates the SDK instance from the app
     * id, secret and public key string resources and registers the listener whose success path
     * starts the profile fetch.
     */
    public void initOdnoklassniki() {
        System.out.println("INIT ODNOKLASSNIKI");
        mOdnoklassniki = Odnoklassniki.createInstance(getContext(),
                context.getString(R.string.ok_app_id), context.getString(R.string.ok_secret_key),
                context.getString(R.string.ok_public_key));

        mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                System.out.println("SUCCESS");
                // The profile is fetched only when the instance reports an access token after
                // success; onError and onCancel only print a message and make no call to
                // RegistrationActivity.
                if (mOdnoklassniki.hasAccessToken()) {
                    new LoadMyName().execute();
                }
            }

            @Override
            public void onError() {
                System.out.println("ERROOR OK");
            }

            @Override
            public void onCancel() {
                System.out.println("CANCEL OK");
            }
        });
    }

    /**
     * Runs the Odnoklassniki current-user request off the UI thread and maps the reply into the
     * key names passed on to RegistrationActivity.getOKInfo.
     */
    private class LoadMyName extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... val) {
            try {
                JSONObject result = new JSONObject();
                try {
                    Map<String, String> args = new HashMap<String, String>();
                    // Name, gender, birthday and the 640x480 picture are asked for in one
                    // comma-separated fields argument.
                    args.put("fields", "name, gender, birthday, pic640x480");

                    // The request can throw IOException, which skips everything below and makes
                    // the task return null; a JSONException instead stops filling result but still
                    // returns the keys added so far.
                    JSONObject data = new JSONObject(mOdnoklassniki.request("users.getCurrentUser",
                            args, "get"));
                    if (data.has("name"))
                        result.put("UserName", data.getString("name"));
                    if (data.has("gender"))
                        result.put("UserSex", data.getString("gender"));
                    if (data.has("birthday"))
                        result.put("UserDate", data.getString("birthday"));
                    // UserFoto is a string flag, "true" only when a picture URL was returned and
                    // stored under FotoUrl; a reply without pic640x480 gives UserFoto "false" and
                    // no FotoUrl.
                    if (data.has("pic640x480")) {
                        result.put("FotoUrl", data.getString("pic640x480"));
                        result.put("UserFoto", "true");
                    } else {
                        result.put("UserFoto", "false");
                    }
                    result.put("access_token", mOdnoklassniki.getCurrentAccessToken());
                    // data.get throws JSONException when uid is absent, so such a reply returns a
                    // result without user_id but with every key added before it.
                    result.put("user_id", data.get("uid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the UI thread: tokens and the listener are cleared and the field nulled
            // before getOKInfo is called, and getOKInfo receives null when the request failed with
            // IOException.
            mOdnoklassniki.clearTokens(context);
            mOdnoklassniki.removeTokenRequestListener();
            mOdnoklassniki = null;
            ((RegistrationActivity) context).getOKInfo(result);
        }

    }
}
