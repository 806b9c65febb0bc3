/*
 * Connects a Google Play services client with the Plus API on each start and, once connected, acts
 * on the intent's "action" extra. For a login it copies the current person's profile into a result
 * intent and fetches an OAuth token in the background. For a notify it opens a Plus share dialog.
 * Otherwise it clears a stored invalid token and broadcasts a new one. The client and the invalid
 * token are static, so the static getNewToken can reuse the client from another context.
 * onActivityResult receives both the connection-resolution result, which triggers a reconnect, and
 * the share dialog's result, which logs an invite event and finishes.
 */
package com.pritelio.placechat.release.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

public class GooglePlusActivity extends PlacechatNoServiceNeededActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request code for the resolution activity; onActivityResult matches it to tell a resolved
	 * connection from the share dialog, which is started with code 0.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	/**
	 * Static so the static token methods can reach it; each onStart replaces it with a new client
	 * whose callbacks are the newest instance.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private ConnectionResult mConnectionResult;
	
	/**
	 * One-shot guards that stop a later onConnected, for example after a resolution reconnect,
	 * from repeating login or the share dialog.
	 */
	private boolean fDoIntent= true;
	private boolean fDoNotify= true;
	private boolean fDoNewToken= true;
	
	public static final String ACTION= "action";
	public static final String ACTION_LOGIN= "action_login";
	public static final String ACTION_NOTIFY= "action_notify_people";
	
	/**
	 * Set by getNewToken and cleared from the token cache in doNewTokenBroadcast before a
	 * replacement is fetched.
	 */
	private static String invalid_token= "";
	
	private String currentAction;
	private Intent loginIntent;

	private boolean isItFirstRequest = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// currentAction stays null when the intent carries no extras.
		if(getIntent().getExtras() != null)
			currentAction = getIntent().getExtras().getString(ACTION);
	}
	
	protected void onStart() {
		// Built here rather than in onCreate, so every start gets a fresh client bound to this
		// instance and connects only after super.onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		        .addApi(Plus.API)
		        .addScope(Plus.SCOPE_PLUS_LOGIN)
		        .addScope(Plus.SCOPE_PLUS_PROFILE)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
		super.onStart();
	    mGoogleApiClient.connect();
	}

	protected void onStop() {
	    mGoogleApiClient.disconnect();
	    super.onStop();
	}
	
	@Override
	protected boolean isNeedToDisconnectOnPause(){ return false; }
	
	@Override
	protected String getActName() { return "GooglePlusActivity"; }
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {

		// Only an OK result from the resolution activity reconnects; a cancelled resolution falls
		// into the else branch and finishes like a failed share.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {	
			mConnectionResult= null;
			mGoogleApiClient.reconnect();
		}
		else {
			try {
				getIntent().getStringExtra("invite_from_which_place");
			} catch(Exception e) {
				e.printStackTrace();
			}
			// RESULT_OK from the share dialog is logged as a sent invite and passed to the caller;
			// any other code is logged as not sent.
			if(responseCode == RESULT_OK) {
				AnalyticsUtils.SendInviteFriends(GooglePlusActivity.this, "goolge_plus", true);
				setResult(RESULT_OK);
			}
			else {
				AnalyticsUtils.SendInviteFriends(GooglePlusActivity.this, "goolge_plus", false);
			}
			finish();
		}
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// When a resolution exists, the resolution activity is launched, and a failure to launch
		// it retries with reconnect; the result is stored in both cases.
		if(result.hasResolution()) {
		    try {
			    // Show the localized error dialog.
		    	result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
		    }  catch (IntentSender.SendIntentException e) {
		    	mGoogleApiClient.reconnect();
		    }
		}
		
		mConnectionResult= result;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// If the login or notify guard is already spent, a later connection falls through to the
		// token branch, because fDoNewToken is set only at its declaration.
		if( currentAction.equals(ACTION_LOGIN) && fDoIntent ) {
			fDoIntent= false;
			doLoginIntent();
		}
		else if( currentAction.equals(ACTION_NOTIFY) && fDoNotify ) {
			fDoNotify= false;
			doNotify();
		}
		else if( fDoNewToken ) {
			doNewTokenBroadcast(getBaseContext());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	private void doLoginIntent() {
		fDoIntent= false;
		loginIntent = new Intent();
		
		String strNickName= "";
		String strSex= "";
		String strBDate= "";
		
		// fill the result intent for the caller with the profile data
		try {
			// Any exception while reading the profile ends the activity with RESULT_CANCELED.
			if(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).hasGender()) {
		        // Gender 1 gives "female" and any other value gives "male"; without a gender the
		        // value stays "".
		        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getGender() == 1)
		            strSex = "female";
		        else
		        	strSex = "male";
			}
		    if(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).hasName()) {
		    	// A given name of "Ann" and a family name of "Lee" give "Ann Lee"; a given name
		    	// alone gives "Ann " with a trailing space.
		    	strNickName=  (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getName().hasGivenName()? Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getName().getGivenName()+" " : "") + 
		    			(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getName().hasFamilyName()? Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getName().getFamilyName() : "");
		    }
		    
		    if( Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).hasBirthday() ) {
		    	strBDate= Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getBirthday();
		    }
		    // birthday comes as yyyy-MM-dd, passed on as dd.MM.yyyy
		    if(!strBDate.equals("") && !strBDate.substring(0,4).equals("0000")) {
		    	strBDate= strBDate.substring(8, 10) + "." + strBDate.substring(5, 7) + "." + strBDate.substring(0,4);
		    	loginIntent.putExtra("bdate", strBDate);
		    }
		    
		    String strPic= "";
		    String strId= "";
		    strId= Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId();
		    
		    strPic= Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).hasImage()? Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getImage().getUrl() : "";
		    
		    loginIntent.putExtra("id", strId);
		    loginIntent.putExtra("name", strNickName);
		    loginIntent.putExtra("sex", strSex);
		    loginIntent.putExtra("photo", strPic);

		    // The token extra is put into this same loginIntent later, in onPostExecute, just
		    // before finish.
		    setResult(RESULT_OK, loginIntent);
		    
		    getAndUseAuthTokenInAsyncTask();
		}
		catch(Exception e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	void getAndUseAuthTokenInAsyncTask() {
	    AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
	        // Stays "" when getToken throws, so the caller then receives an empty token.
	        String  token= "";

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				
        		if( isItFirstRequest ) {
        			loginIntent.putExtra("token", token);
        		}
        		finish();
			}

			@Override
	        protected Object doInBackground(Object... params) {
	            try {	            	
	            	// A blocking call, so it runs on the background thread, using the account name
	            	// from the connected client.
	            	token = GoogleAuthUtil.getToken(
	            	        GooglePlusActivity.this,
	            	        Plus.AccountApi.getAccountName(mGoogleApiClient),
	            	        "oauth2:" + "https://www.googleapis.com/auth/plus.login");
	            } catch (Exception e) {  }
	            return null; 
	        }
	    };
	    task.execute((Void)null);
	}
	
	
	/**
	 * Needs onStart to have run once so the static client exists; when the client is disconnected,
	 * connect() leads to onConnected, whose last branch does the broadcast.
	 */
	public static void getNewToken(final Context context, String inv_token) {
		invalid_token= inv_token;
		if( mGoogleApiClient.isConnected() )
			doNewTokenBroadcast(context);
		else
			mGoogleApiClient.connect();
	}
	
	/**
	 * Clears invalid_token from the token cache, fetches a fresh token, and broadcasts it as a
	 * "server_response" event; the broadcast carries "" if the fetch failed.
	 */
	private static void doNewTokenBroadcast(final Context context) {
		try {
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
		        String  token= "";
	
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
	        		
					Intent i = new Intent("server_response");
					i.putExtra("event", "Google_Plus_Key_Error");
					i.putExtra("object", token);
					context.sendBroadcast(i);
				}
	
				@Override
		        protected Object doInBackground(Object... params) {
		            try {	            	
		            	 GoogleAuthUtil.clearToken(context, invalid_token);
		            	token = GoogleAuthUtil.getToken(
		            	        context,
		            	        Plus.AccountApi.getAccountName(mGoogleApiClient),
		            	        "oauth2:" + "https://www.googleapis.com/auth/plus.login");
		            } catch (Exception e) {  }
		            return null; 
		        }
		    };
		    task.execute((Void)null);
		} catch(Exception e) {
		}
    }
	
	private void doNotify() {
		try {
			Intent shareIntent = new PlusShare.Builder(this)
			    .setType("text/plain")
			    .setText( getString(R.string.invite_msg) )
			    .setContentUrl(Uri.parse(getString(R.string.landing_url)))
			    .getIntent();
	
			// The share result comes back to onActivityResult with request code 0, which reaches
			// its else branch.
			startActivityForResult(shareIntent, 0);
		}
		catch(Exception e) {
		}	
	}
}
