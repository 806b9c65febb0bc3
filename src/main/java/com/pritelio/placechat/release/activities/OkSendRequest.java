/*
 * Shows a checkable list of friends passed in as a JSON string extra and returns the ids the user
 * ticked. onCreate parses the friends extra into SocialFriend items and binds them to the list.
 * The send button returns the checked ids as strings under ok_friends. The close button also
 * returns RESULT_OK, but with an empty intent and no ids.
 */
package com.pritelio.placechat.release.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.ListAdapterSocialFriends;
import com.pritelio.placechat.release.models.SocialFriend;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OkSendRequest extends PlacechatNoServiceNeededActivity {

	private ArrayList<SocialFriend> friends = new ArrayList<SocialFriend>();
	private ArrayList<Long> checked;

	private ImageButton closeButton;
	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_friends_list);

		try {
			if (getIntent().hasExtra("friends")) {
				// An empty string skips parsing; if parsing throws a JSONException, friends stays
				// empty, the list gets no adapter, and send returns an empty id list.
				if (getIntent().getExtras().getString("friends").length() != 0) {
					friends = getFriendsInfoFromResponse(getIntent().getExtras().getString("friends"));
					ListView listView = (ListView) findViewById(R.id.friendsList);
					listView.setAdapter(new ListAdapterSocialFriends(this, friends));

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		checked = new ArrayList<Long>();

		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		});

		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> uids = new ArrayList<String>();
				// For example, checked friends with ids 5 and 9 give ["5", "9"].
				for (SocialFriend item : friends) {
					if (item.checked) {
						uids.add(String.valueOf(item.id));
					}
				}
				Intent intent = new Intent().putExtra("ok_friends", uids);
				setResult(Activity.RESULT_OK, intent);
				finish();

			}
		});
	}

	/**
	 * Expects an array of objects, each with first_name, last_name and uid; a missing key throws
	 * JSONException, while a non-numeric uid throws NumberFormatException instead.
	 */
	private ArrayList<SocialFriend> getFriendsInfoFromResponse(String response) throws JSONException {
		ArrayList<SocialFriend> friends = new ArrayList<SocialFriend>();
		JSONArray friendsJSON = new JSONArray(response);
		for (int i = 0; i < friendsJSON.length(); i++) {
			JSONObject friend = friendsJSON.getJSONObject(i);
			String name = friend.getString("first_name") + " " + friend.getString("last_name");
			Long id = Long.parseLong(friend.getString("uid"));
			// No photo URL is available from this input, so null is passed.
			friends.add(new SocialFriend(name, id, null));
		}
		return friends;
	}

	@Override
	protected String getActName() {
		return null;
	}
}
