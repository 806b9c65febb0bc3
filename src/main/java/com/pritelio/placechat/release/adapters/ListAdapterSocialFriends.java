/*
 * Shows each social-network friend with a name, a photo and a checkbox that mirrors
 * SocialFriend.checked. A row tap writes the toggle straight into the passed objects, so the
 * caller reads the selection from its own list.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.models.SocialFriend;

import java.util.ArrayList;

/**
 * Friends from a social network to invite. Every friend starts checked; a tap on a row toggles
 * SocialFriend.checked, which the screen reads when the user sends the invitations.
 */
public class ListAdapterSocialFriends extends BaseAdapter {

	private final Context context;
	private final ArrayList<SocialFriend> friends;
	private final LayoutInflater inflater;

	public ListAdapterSocialFriends(Context context, ArrayList<SocialFriend> friends) {
		this.context = context;
		// A null list becomes empty, so getCount returns 0.
		this.friends = friends != null ? friends : new ArrayList<SocialFriend>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public SocialFriend getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.social_friend_item, parent, false);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.social_friend_name), FontAdapter.MAIN_FONT);
		}
		final SocialFriend friend = friends.get(position);

		ImageView photo = (ImageView) view.findViewById(R.id.social_friend_photo);
		TextView name = (TextView) view.findViewById(R.id.social_friend_name);
		final CheckBox checked = (CheckBox) view.findViewById(R.id.social_friend_checked);

		name.setText(friend.name);
		// The checkbox is set from the model on every bind, so a recycled row shows this friend's
		// state, not the previous one's.
		checked.setChecked(friend.checked);
		if (friend.photoUrl != null && friend.photoUrl.length() > 0) {
			// photoUrl is loaded as given, without the resizing other adapters apply.
			ImageLoader.getInstance(context).DisplayImage(friend.photoUrl, photo, true, null);
		} else {
			// No photo clears the image so a recycled row shows no earlier friend's picture.
			photo.setImageDrawable(null);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model is flipped first and the checkbox then set to match, keeping the two
				// in step.
				friend.checked = !friend.checked;
				checked.setChecked(friend.checked);
			}
		});
		return view;
	}
}
