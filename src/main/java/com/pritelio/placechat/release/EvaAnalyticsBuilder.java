/*
 * Collects up to four analytics fields through chained setters and sends them as one multipart
 * form POST to the host named in the eva_analytics_host string resource. Callers chain create(),
 * the add...Field methods and then buildAndSend(activity). The form body comes from the
 * application object, and the builder only appends parts to it. The request runs asynchronously,
 * and the reply is only printed.
 */
package com.pritelio.placechat.release;

import android.app.Activity;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.json.JSONObject;

public class EvaAnalyticsBuilder {

    private final static String EVA_EVENT = "event";

    /**
     * Fields start as empty strings, so a field that was never set is skipped by the checks in
     * buildAndSend instead of being sent blank.
     */
    private String event = "";
    private String category = "";
    private String action = "";
    private String screen = "";

    public static EvaAnalyticsBuilder create() {
        return new EvaAnalyticsBuilder();
    }

    public EvaAnalyticsBuilder addEventField(String event) {
        this.event = event;
        return this;
    }

    public EvaAnalyticsBuilder addActionField(String action) {
        this.action = action;
        return this;
    }

    public EvaAnalyticsBuilder addCategoryField(String category) {
        this.category = category;
        return this;
    }

    public EvaAnalyticsBuilder addScreenField(String screen) {
        this.screen = screen;
        return this;
    }

    /**
     * The Activity's application must be a PlaceChatApplication or the cast below throws. Any
     * exception while building or queuing the request is caught and printed, and the builder is
     * returned either way.
     */
    public EvaAnalyticsBuilder buildAndSend(final Activity activity) {
        try {
            AsyncHttpPost post = new AsyncHttpPost(activity.getString(R.string.eva_analytics_host));
            MultipartFormDataBody multipartFormDataBody = ((PlaceChatApplication)activity.getApplication()).getEvaAnalyticsMultipartBody();

            // A part is added only for a non-null, non-empty value, so setting only event and
            // screen posts exactly two parts.
            if (event != null && !event.contentEquals("")) {
                multipartFormDataBody.addStringPart(EVA_EVENT, event);
            }
            if (action != null && !action.contentEquals("")) {
                multipartFormDataBody.addStringPart("action", action);
            }
            if (category != null && !category.contentEquals("")) {
                multipartFormDataBody.addStringPart("category", category);
            }
            if (screen != null && !screen.contentEquals("")) {
                multipartFormDataBody.addStringPart("screen", screen);
            }

            post.setBody(multipartFormDataBody);

            AsyncHttpClient.getDefaultInstance().executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                    try {
                        System.out.println("STAT_ANSWER succces " + result);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ex) {
            System.out.println("STAT_ANSWER :  exception : " + ex.toString());
        }

        return this;
    }
}
