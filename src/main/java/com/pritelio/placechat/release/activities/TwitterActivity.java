/*
 * Signs the user in to Twitter through twitter4j, then either returns account data or sends
 * invites. loginToTwitter builds a client from the consumer key and secret in resources. If
 * automatic time is off it shows a dialog; otherwise it gets a request token and opens
 * TwitterWebViewActivity at the authentication URL. onActivityResult exchanges the returned
 * verifier for an access token and stores it in preferences. doAction then rebuilds the client
 * from the stored pair and runs the login or invite action named by the ACTION extra.
 */
package com.pritelio.placechat.release.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends PlacechatNoServiceNeededActivity {
	public static final String AUTH_VERIFIER = "oauth_verifier";
	public static final String AUTH_TOKEN = "oauth_token";

	/**
	 * Built in onCreate from a resource host; it is static, so it holds null until an instance has
	 * been created.
	 */
	public static String TWITTER_CALLBACK_URL;
	private static final String PREF_NAME = "sample_twitter_pref";

	private static final String AUTH_TOKEN_ACCESS = "oauth_token_access";
	private static final String AUTH_TOKEN_ACCESS_SECRET = "oauth_token_access_secret";

	private static final String PREF_LOGIN = "is_login";

	public static final String ACTION = "action";
	public static final String ACTION_LOGIN = "action_login";
	public static final String ACTION_NOTIFY = "action_notify_people";
	
	public static final String REQUEST_FOR_CREDITS = "req_for_credits";
	private boolean isRequestForCredits = false;

	/**
	 * Static, so the preferences and the last access token are shared by every instance of this
	 * activity.
	 */
	private static SharedPreferences mSharedPreferences;
	private Twitter twitter;
	private static AccessToken accessToken;
	private static final int WEBVIEW_REQUEST_CODE = 222;
	private RequestToken requestToken;
	private String verifier, oauth_token;

	private String currentAction;
	@Override
	protected String getActName() 
	{
		return "TwitterActivity";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The action extra decides which branch doAction takes after sign-in.
		TWITTER_CALLBACK_URL = "app://" + getString(R.string.call_host);
		if (getIntent().getExtras() != null)
			currentAction = getIntent().getExtras().getString(ACTION);

		mSharedPreferences = getSharedPreferences(PREF_NAME, 0);

		// permitAll lifts the main-thread network ban; every Twitter call in this class runs
		// synchronously on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build(); // Strict mode start
		StrictMode.setThreadPolicy(policy);

		try
		{		
			// getExtras can return null, and the resulting exception is swallowed, leaving
			// isRequestForCredits false.
			if(getIntent().getExtras().containsKey(REQUEST_FOR_CREDITS))
				isRequestForCredits = getIntent().getExtras().getBoolean(REQUEST_FOR_CREDITS, false);
		}
		catch(Exception e)
		{
		}
		mSharedPreferences.getBoolean(PREF_LOGIN, false);
		try 
		{
			loginToTwitter();
		} catch (Exception e) 
		{
		}
	}

	private void loginToTwitter() throws Exception
	{
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
		builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
		Configuration configuration = builder.build();

		TwitterFactory factory = new TwitterFactory(configuration);
		twitter = factory.getInstance();

		// 0 means the device clock is set by hand. OAuth 1.0a signs requests with a timestamp, so
		// a wrong clock gets them rejected. A missing setting throws, and onCreate's catch absorbs
		// it.
		int autoDate = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME);

		System.out.println("CHECK_TIME ZONE : "+autoDate);
		if(autoDate==0)
		{
			showDialogAboutTimezone();
		}
		else
		{
			try 
			{
				// The request token is kept in a field because onActivityResult needs it for the
				// exchange; any failure here also shows the time dialog.
				requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
				
				Intent i = new Intent(this, TwitterWebViewActivity.class);
				i.putExtra(TwitterWebViewActivity.EXTRA_URL, requestToken.getAuthenticationURL());
				startActivityForResult(i, WEBVIEW_REQUEST_CODE);
			} catch (Exception e) 
			{
				showDialogAboutTimezone();
			}
		}
	}
	
	private void showDialogAboutTimezone() 
	{
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this, 3);
		// Both cancelling and OK finish the activity; OK opens the system date settings first.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		alert.setTitle(R.string.request_not_available);
		alert.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
				dialog.dismiss();
				finish();
			}
		});
		alert.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("CHECK_TIME ZONE : onActivityResult : "+requestCode+" "+resultCode);
		
		if (resultCode == RESULT_OK) 
		{
			// Only a RESULT_OK from the web view is processed; any other result closes the
			// activity without setting a result.
			verifier = data.getExtras().getString(AUTH_VERIFIER);
			oauth_token = data.getExtras().getString(AUTH_TOKEN);
			
			try
			{
				// Uses the request token from loginToTwitter together with the verifier; any
				// failure in the exchange, save or action just finishes.
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				saveTwitterInfo(accessToken);
				doAction();
			} 
			catch (Exception e) 
			{
				finish();
			}

		} 
		else 
		{
			finish();
		}
	}

	/**
	 * Saving user information, after user is authenticated for the first time.
	 */
	private void saveTwitterInfo(AccessToken accessToken) 
	{

		// showUser checks that the account can be read before the token is stored. A
		// TwitterException is rethrown as IllegalStateException, so the caller's catch finishes
		// the activity, and commit writes synchronously.
		long userID = accessToken.getUserId();
		try
		{
			User user = twitter.showUser(userID);
			user.getName();

			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(AUTH_TOKEN_ACCESS, accessToken.getToken());
			e.putString(AUTH_TOKEN_ACCESS_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_LOGIN, true);
			e.commit();

		} catch (TwitterException e1) {
			e1.printStackTrace();
			throw new IllegalStateException(e1);
		}
	}

	/**
	 * Rebuilds the client from the token pair stored by saveTwitterInfo and sets the static
	 * accessToken. currentAction must be ACTION_LOGIN or ACTION_NOTIFY; any other value runs
	 * neither branch.
	 */
	private void doAction() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
		builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
		String access_token = mSharedPreferences.getString(AUTH_TOKEN_ACCESS,"");
		String access_token_secret = mSharedPreferences.getString(AUTH_TOKEN_ACCESS_SECRET, "");
		accessToken = new AccessToken(access_token, access_token_secret);
		twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

		if (currentAction.equals(ACTION_LOGIN)) {
			doLoginIntent();
		} else if (currentAction.equals(ACTION_NOTIFY)) {
			doNotifyPeople();
		}
	}

	private void doLoginIntent() 
	{
		Intent intent = new Intent();
		try 
		{
			// Stripping the size suffix gives the full-size avatar URL, for example
			// name_bigger.png becomes name.png.
			User user = twitter.showUser(accessToken.getUserId());
			intent.putExtra("access_token", oauth_token);
			intent.putExtra("verifier", verifier);

			intent.putExtra("token", accessToken.getToken());
			intent.putExtra("tokenSecret", accessToken.getTokenSecret());

			intent.putExtra("id", user.getId());
			intent.putExtra("name", user.getName());
			intent.putExtra("bdate", "");
			intent.putExtra("sex", "");
			intent.putExtra("photo",
							user.getBiggerProfileImageURL().toString()
								.replace("_normal", "")
									.replace("_bigger", ""));
		} 
		catch (Exception e) 
		{
			// Any failure reading the profile returns RESULT_CANCELED instead of a partial intent.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Returned only when the lookup succeeded.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void doNotifyPeople() {

		try
		{
			getIntent().getStringExtra("invite_from_which_place");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			String msg = "";
			String urlToClick = "";
			
			// The credits flag only picks which short link is appended to the invite text.
			if(isRequestForCredits)
			{
				urlToClick = "j.mp/1GCSjH6";
			}
			else
				urlToClick = "j.mp/1PCg058";
			
			msg = getString(R.string.invite_msg);
			msg += " "+urlToClick;
			// Cursor -1 asks for the first page of follower IDs, and only that page is used.
			long[] ids = twitter.getFollowersIDs(twitter.getId(), -1).getIDs();
			File file = createFileFromInputStream();
			
			// Posts a status with empty text and the copied image before any messages are sent.
			if(file != null && file.exists())
			{
				StatusUpdate updateStatus = new StatusUpdate("");
				updateStatus.setMedia(file);
				twitter.updateStatus(updateStatus);
			}
			
			// Sends one direct message per follower. A TwitterException at any point stops the
			// loop, skips the rest and shows the failure toast.
			for (int i = 0; i < ids.length; i++) 
				twitter.sendDirectMessage(ids[i], msg);
			

			AnalyticsUtils.SendInviteFriends(TwitterActivity.this, "twitter" , true);
			
			setResult(RESULT_OK);
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.request_sent), Toast.LENGTH_SHORT)
					.show();
			
			
		} catch (TwitterException e) 
		{
			String msgException = e.getErrorMessage();
			AnalyticsUtils.SendInviteFriends(TwitterActivity.this, "twitter" , false);
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.request_cancelled)
							+ ": " + msgException,
					Toast.LENGTH_SHORT).show();
		}
		finally
		{
			// Runs on both success and failure, so the activity always closes after inviting.
			finish();
		}

	}

	/**
	 * Copies the asset splash.png into a temp file in the cache directory, 10 KB at a time, and
	 * returns null if any step fails. createTempFile already creates the file, so createNewFile
	 * finds it present.
	 */
	private File createFileFromInputStream() 
	{
		File f = null;
		
		try 
		{		    
			f = File.createTempFile("place_chat", ".png", getCacheDir());
			f.createNewFile();
		    //write the inputStream to a FileOutputStream
		    InputStream in = getResources().getAssets().open("splash.png");
		    
		    OutputStream out = new FileOutputStream(f);

			byte buf[] = new byte[1024*10];
			int len;
			while((len=in.read(buf))!=-1)
			{
				out.write(buf, 0, len);
			}
		    in.close();
		    out.flush();
			out.close();
		    
		    return f;
		}
		catch (Exception e)
		{
			f = null;
		}
		return f;
	}
}
