// Stand-in for the Odnoklassniki Android SDK 1.x client: no network and no login screen; authorization succeeds for the account a run or test puts in Odnoklassniki.account, and the REST methods the app uses are answered from it.
package ru.ok.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Odnoklassniki {

    /** The signed-in Odnoklassniki user. Authorization succeeds for it; when it is null, it is cancelled. */
    public static volatile Account account;

    private static Odnoklassniki instance;

    private final String appId;
    /**
     * Held only in memory, so each instance from createInstance starts without a token, whereas
     * the SDK keeps its tokens stored on the device between runs.
     */
    private volatile String accessToken;
    private volatile OkTokenRequestListener tokenRequestListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A user as the REST API answers it: gender "male" or "female", birthday yyyy-MM-dd, photoUrl for pic* fields. */
    public static final class Account {
        public String uid;
        public String firstName;
        public String lastName;
        public String gender;
        public String birthday;
        public String photoUrl;
        public final List<Account> friends = new ArrayList<Account>();

        public Account(String uid, String firstName, String lastName, String gender, String birthday, String photoUrl) {
            this.uid = uid;
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.birthday = birthday;
            this.photoUrl = photoUrl;
        }
    }

    private Odnoklassniki(String appId) {
        this.appId = appId;
    }

    /**
     * Only appId is kept; context, appSecret and appKey are ignored, whereas the SDK uses the key
     * and secret to sign its REST requests.
     */
    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        instance = new Odnoklassniki(appId);
        return instance;
    }

    public static synchronized Odnoklassniki getInstance(Context context) {
        if (instance == null) {
            throw new IllegalStateException("Odnoklassniki instance not created; call createInstance first");
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    public String getAppId() {
        return appId;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        tokenRequestListener = listener;
    }

    public void removeTokenRequestListener() {
        tokenRequestListener = null;
    }

    /** Grants at once for Odnoklassniki.account (cancels when there is none); the listener hears on the main thread. */
    public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
        // oauthOnly and scopes are ignored and no sign-in page opens, as it would in the SDK;
        // onError is never called, so a listener hears only onSuccess or onCancel.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Account user = account;
                OkTokenRequestListener listener = tokenRequestListener;
                if (user == null) {
                    accessToken = null;
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }
                // A fixed token built from the account's uid, not one issued by a server, so it
                // never expires and nothing checks it beyond being non-null.
                accessToken = "ok-token-" + user.uid;
                if (listener != null) {
                    listener.onSuccess(accessToken);
                }
            }
        });
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    public String getCurrentAccessToken() {
        return accessToken;
    }

    public void clearTokens(Context context) {
        accessToken = null;
    }

    /** Answers users.getCurrentUser, users.getInfo and friends.get as the REST API would; other methods get an error object. */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        // httpMethod is ignored and nothing is signed or sent; the answer is built from the
        // account alone, so the IOException here comes only from a JSON failure, never from the
        // network.
        Account user = account;
        try {
            if (accessToken == null || user == null) {
                return error(102, "PARAM_SESSION_EXPIRED : Session expired");
            }
            if (method.equals("users.getCurrentUser")) {
                return describe(user, fields(params)).toString();
            }
            if (method.equals("friends.get")) {
                JSONArray uids = new JSONArray();
                synchronized (user.friends) {
                    for (Account friend : user.friends) {
                        uids.put(friend.uid);
                    }
                }
                return uids.toString();
            }
            if (method.equals("users.getInfo")) {
                JSONArray users = new JSONArray();
                String uids = params == null ? null : params.get("uids");
                if (uids != null) {
                    Set<String> fields = fields(params);
                    for (String uid : uids.split(",")) {
                        Account found = find(user, uid.trim());
                        if (found != null) {
                            users.put(describe(found, fields));
                        }
                    }
                }
                return users.toString();
            }
            return error(3, "METHOD : Method is unknown");
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    private static Account find(Account user, String uid) {
        if (user.uid.equals(uid)) {
            return user;
        }
        synchronized (user.friends) {
            for (Account friend : user.friends) {
                if (friend.uid.equals(uid)) {
                    return friend;
                }
            }
        }
        return null;
    }

    private static Set<String> fields(Map<String, String> params) {
        String value = params == null ? null : params.get("fields");
        if (value == null) {
            value = "name,first_name,last_name,gender,birthday";
        }
        Set<String> result = new HashSet<String>();
        for (String field : Arrays.asList(value.split(","))) {
            if (field.trim().length() > 0) {
                result.add(field.trim().toLowerCase());
            }
        }
        return result;
    }

    /** uid always; the other fields only when asked for and known. */
    private static JSONObject describe(Account a, Set<String> fields) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("uid", a.uid);
        if (fields.contains("name")) {
            o.put("name", a.firstName + " " + a.lastName);
        }
        if (fields.contains("first_name")) {
            o.put("first_name", a.firstName);
        }
        if (fields.contains("last_name")) {
            o.put("last_name", a.lastName);
        }
        if (fields.contains("gender") && a.gender != null) {
            o.put("gender", a.gender);
        }
        if (fields.contains("birthday") && a.birthday != null) {
            o.put("birthday", a.birthday);
        }
        for (String field : fields) {
            // Every pic* field asked for gets the same photoUrl, whatever size it names, whereas
            // the API answers each with a picture of that size.
            if (field.startsWith("pic") && a.photoUrl != null) {
                o.put(field, a.photoUrl);
            }
        }
        return o;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message).toString();
    }
}
