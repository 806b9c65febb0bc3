// Stand-in for the Facebook SDK's GraphRequest: "me" is answered from FacebookSdk.account, limited to the requested fields; no network.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        FacebookSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public GraphResponse executeAndWait() {
        FacebookSdk.Account account = FacebookSdk.account;
        if (accessToken == null || account == null || !account.id.equals(accessToken.getUserId())) {
            return new GraphResponse(this, null, "Invalid OAuth access token.");
        }
        String fields = parameters.getString("fields");
        if (fields == null) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                Object value = null;
                if (name.equals("id")) {
                    value = account.id;
                } else if (name.equals("name")) {
                    value = account.name;
                } else if (name.equals("gender")) {
                    value = account.gender;
                } else if (name.equals("birthday")) {
                    value = account.birthday;
                } else if (name.equals("link")) {
                    value = account.link;
                }
                if (value != null) {
                    me.put(name, value);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, e.toString());
        }
        return new GraphResponse(this, me, null);
    }
}
