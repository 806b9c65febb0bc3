/*
 * Runs a VK sign-in, then either hands the signed-in user's profile back to the caller or lists
 * the user's friends so that chosen ones get an invitation posted to their walls. onCreate reads
 * the action and options from the intent extras and starts the VK SDK with a listener. It then
 * calls doAction at once if a session already exists, or after authorization delivers a new token.
 * doAction picks the login path (users.get packed into the result intent) or the notify path
 * (friends.get loaded into friendsArray for the list adapter). The send button collects the
 * checked friends and posts to their walls in batches on a background thread.
 */
package com.pritelio.placechat.release.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterSocialFriends;
import com.pritelio.placechat.release.models.SocialFriend;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKRequest.VKRequestListener;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginVKnewActivity extends PlacechatNoServiceNeededActivity {

	private ListAdapterSocialFriends friendsAdapter;
	/**
	 * The adapter is built over this same list, so showFriendsList fills it in place and only
	 * needs notifyDataSetChanged to refresh the view.
	 */
	private ArrayList<SocialFriend> friendsArray = new ArrayList<SocialFriend>();
	private ListView friendsList;
	private RelativeLayout rlFriendsList;
	private ProgressBar progressBarVk;
	/**
	 * Extra key whose value, ACTION_LOGIN or ACTION_NOTIFY, selects the path taken by doAction.
	 */
	public static final String ACTION = "action";
	public static final String ACTION_LOGIN = "action_login";
	public static final String ACTION_NOTIFY = "action_notify_people";
	public static final String REQUEST_FOR_CREDITS = "request_for_credits";

	private String currentAction;

	private String fromWhichPlace = "";
	/**
	 * Chooses which of the two invitation suffixes sendVKFriendsNotify appends to the message.
	 */
	private boolean isRequestForCredits = false;
	
	@Override
	protected String getActName() {
		return "Vkontakte Activity";
	}

	/**
	 * Permission scope requested both on first sign-in and again when onTokenExpired fires.
	 */
	static private String[] sMyScope = new String[] { "friends", "wall", "photos", };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_social_friends_list);
		VKUIHelper.onCreate(this);

		if (getIntent() != null) {
			if (getIntent().getExtras().containsKey("invite_from_which_place"))
				fromWhichPlace = getIntent().getExtras().getString("invite_from_which_place");
			if (getIntent().getExtras().containsKey(REQUEST_FOR_CREDITS))
				isRequestForCredits = getIntent().getExtras().getBoolean(REQUEST_FOR_CREDITS, false);
		}

		progressBarVk = (ProgressBar) findViewById(R.id.progressBarVk);
		rlFriendsList = (RelativeLayout) findViewById(R.id.rlFriendsList);
		// The list stays hidden and the progress bar stays up until showFriendsList has items to
		// show.
		rlFriendsList.setVisibility(View.INVISIBLE);
		friendsList = (ListView) findViewById(R.id.friendsList);

		friendsList.setDivider(null);
		friendsAdapter = new ListAdapterSocialFriends(getApplicationContext(), friendsArray);
		friendsList.setAdapter(friendsAdapter);

		Button sendButton = (Button) findViewById(R.id.sendButton);
		FontAdapter.setupTextView(sendButton, "fonts/gothic.ttf");
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checked ids are copied on the UI thread before the worker starts, so the worker
				// gets a fixed list.
				final ArrayList<Long> uidToSend = new ArrayList<Long>();

				for (int i = 0; i < friendsArray.size(); i++)
					if (friendsArray.get(i).checked)
						uidToSend.add(friendsArray.get(i).id);

				AnalyticsUtils.SendInviteFriends(LoginVKnewActivity.this, "vk", true);
				
				// Posting runs off the main thread because sendVKFriendsNotify sleeps between
				// batches.
				Thread vkRequestThread = new Thread(new Runnable() {

					@Override
					public void run() {
						sendVKFriendsNotify(uidToSend);
					}
				});

				vkRequestThread.start();

				// The activity finishes with RESULT_OK right after the thread starts, without
				// waiting for the posts.
				actionSuccess();

			}
		});

		// Without an ACTION extra the activity is finished.
		if (getIntent().getExtras().containsKey(ACTION))
			currentAction = getIntent().getExtras().getString(ACTION);
		else
			finish();

		// A new token triggers doAction, an expired token re-authorizes with the same scope, and a
		// captcha error or denied access finishes the activity without setting a result here.
		VKSdk.initialize(new VKSdkListener() {
			@Override
			public void onReceiveNewToken(VKAccessToken newToken) {
				super.onReceiveNewToken(newToken);
				doAction();

			}

			@Override
			public void onCaptchaError(VKError vkError) {
				finish();
			}

			@Override
			public void onTokenExpired(VKAccessToken vkAccessToken) {
				VKSdk.authorize(sMyScope);
			}

			@Override
			public void onAccessDenied(VKError vkError) {
				finish();
			}
		}, getString(R.string.vk_app_id));

		// An existing session skips the authorization screen and runs the action directly.
		if (!VKSdk.isLoggedIn())
			VKSdk.authorize(sMyScope);
		else
			doAction();
	}

	@Override
	protected void onResume() {
		super.onResume();

		setPreventSentToBackground(true);

		VKUIHelper.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the SDK handle the result of its authorization screen, which is what leads to
		// onReceiveNewToken.
		VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	private void doAction() {
		// Any other action value does nothing.
		if (currentAction.equals(ACTION_LOGIN))
			doActionLogin();
		else if (currentAction.equals(ACTION_NOTIFY))
			doActionNotify();
	}

	private void actionFail() {
		Toast.makeText(this, getString(R.string.request_cancelled), Toast.LENGTH_SHORT).show();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void actionSuccess() {
		Toast.makeText(this, getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void doActionLogin() {
		// Of the photo fields requested, only photo_max_orig is copied into the result.
		VKRequest UserInfoRequest = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "id,first_name,last_name,sex,bdate,photo_100,photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig,"));

		UserInfoRequest.secure = true;
		UserInfoRequest.useSystemLanguage = false;

		UserInfoRequest.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {

				Intent intent = new Intent();
				try {
					// The response holds an array whose first element is the signed-in user.
					JSONObject jResponse = response.json.getJSONArray("response").getJSONObject(0);

					String token = VKSdk.getAccessToken().accessToken;

					intent.putExtra("token", token);
					// A missing id yields the text "null", and a missing last name leaves a
					// trailing space, e.g. "A ".
					intent.putExtra("user_id", jResponse.optString("id", "null"));
					intent.putExtra("name", jResponse.optString("first_name", "") + " " + jResponse.optString("last_name", ""));
					intent.putExtra("bdate", jResponse.optString("bdate", ""));
					intent.putExtra("sex", jResponse.optString("sex", ""));
					intent.putExtra("photo", jResponse.optString("photo_max_orig", ""));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

			@Override
			public void onError(VKError error) {
				// No result is set, so the caller gets the platform default, RESULT_CANCELED.
				finish();
			}

		});
	}

	private void doActionNotify() {
		VKRequest request = VKApi.friends().get(VKParameters.from(VKApiConst.FIELDS, "id,first_name,last_name,photo_200,photo_max_orig"));
		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onError(VKError error) {
				super.onError(error);
				actionFail();
			}

			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				try {
					// The friends response is an object whose "items" array holds the friends; a
					// parse failure is only logged and the progress bar stays visible.
					showFriendsList(response.json.getJSONObject("response").getJSONArray("items"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showFriendsList(JSONArray jFriends) {
		// An empty friend list ends the activity as a success, without showing the list.
		if (jFriends.length() > 0) {
			friendsArray.clear();

			try {
				// If one entry fails, the friends parsed before it are kept and still shown.
				for (int i = 0; i < jFriends.length(); i++) {
					JSONObject jFriend = jFriends.getJSONObject(i);

					// A friend without an id gets id 0.
					friendsArray.add(new SocialFriend(jFriend.optString("first_name", "") + " " + jFriend.optString("last_name", ""), jFriend.optLong("id", 0), jFriend.optString("photo_200", "")));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			friendsAdapter.notifyDataSetChanged();
			rlFriendsList.setVisibility(View.VISIBLE);
			progressBarVk.setVisibility(View.INVISIBLE);
		} else {
			actionSuccess();
		}
	}

	@Override
	protected boolean isNeedToDisconnectOnPause() {
		return false;
	}

	private void sendVKFriendsNotify(ArrayList<Long> userIdList) {
		
		// An empty selection sends nothing.
		if (userIdList.size() > 0) {
			// Invitation text plus one of two short links, chosen by isRequestForCredits.
			String mess = getResources().getString(R.string.invite_msg) + " " + (isRequestForCredits ? "j.mp/1CoBNnR" : "j.mp/1atCO6u");

			ArrayList<VKRequest> reqArray = new ArrayList<VKRequest>();
			ArrayList<VKBatchRequest> batchArray = new ArrayList<VKBatchRequest>();

			// wall posts are grouped into batches of up to three requests
			for (int i = 0; i < userIdList.size(); i++) {
				// OWNER_ID places the post on the friend's wall, with the message and a fixed
				// photo attachment.
				VKRequest request = VKApi.wall().post(VKParameters.from(VKApiConst.OWNER_ID, userIdList.get(i), VKApiConst.MESSAGE, mess, VKApiConst.ATTACHMENTS, "photo273153990_359156630"));

				reqArray.add(request);

				if (reqArray.size() == 3) {
					batchArray.add(new VKBatchRequest(reqArray.toArray(new VKRequest[reqArray.size()])));
					reqArray.clear();
				}

				// Flushes the remainder on the last id; for example, 7 ids give batches of 3, 3
				// and 1.
				if (i == userIdList.size() - 1 && !reqArray.isEmpty()) {
					batchArray.add(new VKBatchRequest(reqArray.toArray(new VKRequest[reqArray.size()])));
					reqArray.clear();
				}
			}

			// Batches run one after another with a 10-second pause after each one, so 3 batches
			// take about 30 seconds on the worker thread.
			for (int i = 0; i < batchArray.size(); i++) {
				batchArray.get(i).executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
					// Responses are not inspected.
					@Override
					public void onComplete(VKResponse[] responses) {
						super.onComplete(responses);
					}
				});

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
