/*
 * Starts a Facebook login for profile, friends and birthday read permissions as soon as it is
 * created. On success it does what the "Action" extra asks. For LOGIN it reads the user's profile
 * with a Graph "me" request and returns it in the result intent. For FRIENDS it shows an
 * app-invite dialog. The login callback and the invite callback both go through one
 * CallbackManager, which onActivityResult feeds. Every outcome the callbacks report ends through
 * finishSharingSuccess or finishSharingFail.
 */
package com.pritelio.placechat.release.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginFBActivity extends PlacechatNoServiceNeededActivity {

	/**
	 * Shared by the login callback and the invite dialog callback; it only receives results that
	 * onActivityResult passes on.
	 */
	private CallbackManager callbackManager;
	
	public static final String ACTION = "Action";
	public static final String LOGIN = "Login";
	public static final String FRIENDS = "Friends";
	private String currentAction;
	private String fromWhichPlace = "";
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before login starts, since onSuccess branches on it; any value other than LOGIN or
		// FRIENDS makes onSuccess do nothing.
		currentAction = getIntent().getStringExtra(ACTION);
		
		// Runs before the CallbackManager and LoginManager below are used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		
		LoginManager.getInstance().registerCallback(callbackManager,
		        new FacebookCallback<LoginResult>() {
		            @Override
		            public void onSuccess(LoginResult loginResult) {
		        		if( currentAction.equals(LOGIN) ) {
		        			doLogin(loginResult.getAccessToken());
		        		} else if( currentAction.equals(FRIENDS) ){
		        			doFriends(loginResult.getAccessToken());
		        		}
		            }

		            @Override
		            public void onCancel() {
		            	finishSharingFail();
		            }

		            @Override
		            public void onError(FacebookException exception) {
		            	finishSharingFail();
		            }
		        });
		 
		 // The login starts without user input; its result arrives through onActivityResult.
		 LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "user_birthday"));
		 
		 Intent intent = getIntent();
		 if(intent != null) {
			 String place = intent.getStringExtra("invite_from_which_place");
			 if(place != null && !place.contentEquals("")) {
				 fromWhichPlace = place;
			 }
		 }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent, or one with no extras, counts as a cancel and never reaches the
		// registered callbacks.
		if(data != null && data.getExtras() != null && data.getExtras().keySet().size() > 0) // Check if we pressed OK or Cancel
			callbackManager.onActivityResult(requestCode, resultCode, data);
		else
			finishSharingFail();
	}

	@Override
	protected boolean isNeedToDisconnectOnPause() { return false; }
	private void finishSharingFail() {
        setResult(RESULT_CANCELED);
        finish();
	}
	
	/**
	 * A null intent gives RESULT_OK with no data; the invite success path uses this.
	 */
	private void finishSharingSuccess(Intent intent) {
		if(intent != null) {
			setResult(RESULT_OK, intent);
		}
		else {
			setResult(RESULT_OK);
		}
        finish();
	}
	
    @Override
    protected String getActName() { return "LoginFBActivity"; }
    
    @Override
    public void onBackPressed() {
    	finishSharingFail();
    }

	private void doLogin(final AccessToken token) {
	    
        GraphRequest request = GraphRequest.newMeRequest(
        	token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                        JSONObject object,
                        GraphResponse response) {
                    // A null object, such as from a failed request, ends with RESULT_CANCELED.
                    if (object == null) {
                        finishSharingFail();
                        return;
                    }
                    Intent mainIntent = new Intent();
                    
                    // optString defaults each field to "", so a missing field such as an ungranted
                    // birthday becomes an empty string; "gender" is stored under the "sex" key.
                    mainIntent.putExtra("name", object.optString("name", "") );
                    mainIntent.putExtra("birthday", object.optString("birthday", "") );
                    mainIntent.putExtra("id", object.optString("id", "") );
                    mainIntent.putExtra("sex", object.optString("gender", "") );
                    mainIntent.putExtra("access_token", token.getToken());
                    finishSharingSuccess(mainIntent);
                }
            });
	    
        Bundle parameters = new Bundle();
        // "link" is requested but not copied into the result.
        parameters.putString("fields", "id, name, link, birthday, gender");
        request.setParameters(parameters);
        request.executeAsync();
	}
	
	private void doFriends(final AccessToken token) {
		String imgS = "http://app-host.example/img/app_logo.png";
	    AppInviteContent content = new AppInviteContent.Builder()
	        .setPreviewImageUrl(imgS)
	        .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
	        .build();
		
	    AppInviteDialog appInviteDialog = new AppInviteDialog(this);
	    
	    // Registered on the same CallbackManager, so the dialog's outcome reaches this callback
	    // through onActivityResult.
	    appInviteDialog.registerCallback(callbackManager,
	    new FacebookCallback<AppInviteDialog.Result>() {
	        @Override
	        public void onSuccess(AppInviteDialog.Result result) {	        	
				// Each outcome logs an invite event, shows a toast, and finishes with the matching
				// result code.
				AnalyticsUtils.SendInviteFriends(LoginFBActivity.this, "fb", true);
	            Toast.makeText(LoginFBActivity.this, getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
	            
	            finishSharingSuccess(null);
	        }

	        @Override
	        public void onCancel() {
				AnalyticsUtils.SendInviteFriends(LoginFBActivity.this, "fb", false);
	        	Toast.makeText(LoginFBActivity.this, getString(R.string.request_cancelled), Toast.LENGTH_SHORT).show();
	            finishSharingFail();
	        }

	        @Override
	        public void onError(FacebookException exception) {
				AnalyticsUtils.SendInviteFriends(LoginFBActivity.this, "fb", false);
	        	Toast.makeText(LoginFBActivity.this, getString(R.string.request_not_available), Toast.LENGTH_SHORT).show();
	            finishSharingFail();
	        }
	    });      
	    
	    appInviteDialog.show(content);
	}
}
