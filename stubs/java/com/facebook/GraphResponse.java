// Stand-in for the Facebook SDK's GraphResponse: the JSON answer of a stand-in Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, String error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return jsonObject == null ? null : jsonObject.toString();
    }

    /** The error text, or null when the request succeeded. */
    public String getErrorMessage() {
        return error;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (error != null ? error : getRawResponse()) + "}";
    }
}
