// Stand-in for the VK SDK's VKRequest: no network; users.get, friends.get and wall.post are answered on the main thread from VKSdk.account, and wall posts are recorded in VKSdk.wallPosts.
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VKRequest {

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public final String methodName;
    /**
     * Nothing here reads secure or useSystemLanguage, while in the SDK they choose HTTPS and add
     * the device language to the call.
     */
    public boolean secure = true;
    public boolean useSystemLanguage = true;

    private final VKParameters parameters;
    private static int lastPostId;

    public VKRequest(String method, VKParameters parameters) {
        this.methodName = method;
        this.parameters = parameters == null ? new VKParameters() : new VKParameters(parameters);
    }

    public VKParameters getMethodParameters() {
        return parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        // The answer is built on the main thread itself, with no network call, whereas the SDK
        // sends the request on a background thread and only calls the listener on the main thread.
        VKSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                Object answer = answer();
                if (listener == null) {
                    return;
                }
                if (answer instanceof VKError) {
                    listener.onError((VKError) answer);
                } else {
                    listener.onComplete((VKResponse) answer);
                }
            }
        });
    }

    /** Answers this request now: a VKResponse, or a VKError. */
    Object answer() {
        VKSdk.Account user = VKSdk.account;
        if (!VKSdk.isLoggedIn() || user == null) {
            return apiError(5, "User authorization failed: no access_token passed.");
        }
        try {
            Object body;
            if (methodName.equals("users.get")) {
                body = usersGet(user);
            } else if (methodName.equals("friends.get")) {
                body = friendsGet(user);
            } else if (methodName.equals("wall.post")) {
                body = wallPost();
            } else {
                return apiError(3, "Unknown method passed");
            }
            VKResponse response = new VKResponse();
            response.request = this;
            response.json = new JSONObject().put("response", body);
            response.responseString = response.json.toString();
            return response;
        } catch (JSONException e) {
            VKError error = new VKError(VKError.VK_API_ERROR);
            error.errorMessage = e.toString();
            error.request = this;
            return error;
        }
    }

    private JSONArray usersGet(VKSdk.Account user) throws JSONException {
        Set<String> fields = fields();
        JSONArray result = new JSONArray();
        Object ids = parameters.get(VKApiConst.USER_IDS);
        if (ids == null) {
            ids = parameters.get(VKApiConst.USER_ID);
        }
        if (ids == null) {
            result.put(describe(user, fields));
            return result;
        }
        for (String id : String.valueOf(ids).split(",")) {
            VKSdk.Account found = find(user, id.trim());
            if (found != null) {
                result.put(describe(found, fields));
            }
        }
        return result;
    }

    private JSONObject friendsGet(VKSdk.Account user) throws JSONException {
        Set<String> fields = parameters.containsKey(VKApiConst.FIELDS) ? fields() : null;
        JSONArray items = new JSONArray();
        synchronized (user.friends) {
            for (VKSdk.Account friend : user.friends) {
                if (fields == null) {
                    items.put(friend.id);
                } else {
                    items.put(describe(friend, fields));
                }
            }
        }
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    private JSONObject wallPost() throws JSONException {
        VKSdk.wallPosts.add(new VKParameters(parameters));
        int postId;
        synchronized (VKRequest.class) {
            postId = ++lastPostId;
        }
        return new JSONObject().put("post_id", postId);
    }

    private static VKSdk.Account find(VKSdk.Account user, String id) {
        if (String.valueOf(user.id).equals(id)) {
            return user;
        }
        synchronized (user.friends) {
            for (VKSdk.Account friend : user.friends) {
                if (String.valueOf(friend.id).equals(id)) {
                    return friend;
                }
            }
        }
        return null;
    }

    private Set<String> fields() {
        Set<String> result = new HashSet<String>();
        Object value = parameters.get(VKApiConst.FIELDS);
        if (value != null) {
            for (String field : Arrays.asList(String.valueOf(value).split(","))) {
                if (field.trim().length() > 0) {
                    result.add(field.trim());
                }
            }
        }
        return result;
    }

    /** id, first_name and last_name always; sex, bdate and photo_* only when asked for and known. */
    private static JSONObject describe(VKSdk.Account a, Set<String> fields) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("first_name", a.firstName);
        o.put("last_name", a.lastName);
        if (fields.contains("sex")) {
            o.put("sex", a.sex);
        }
        if (fields.contains("bdate") && a.bdate != null) {
            o.put("bdate", a.bdate);
        }
        for (String field : fields) {
            // Every photo_* field asked for gets the same photoUrl, whatever size it names,
            // whereas the API gives a picture of that size.
            if (field.startsWith("photo_") && a.photoUrl != null) {
                o.put(field, a.photoUrl);
            }
        }
        return o;
    }

    private VKError apiError(int code, String message) {
        VKError api = new VKError(code);
        api.errorMessage = message;
        VKError error = new VKError(VKError.VK_API_ERROR);
        error.apiError = api;
        error.request = this;
        return error;
    }
}
