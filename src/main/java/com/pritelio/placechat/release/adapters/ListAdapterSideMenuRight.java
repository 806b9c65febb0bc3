/*
 * Binds the chat's participants into rows showing name, online label and avatar, using the list as
 * passed (null becomes empty). A row tap builds a FriendProfileActivity intent for that user and
 * starts it for result with ChatActivity.NEW_ACTIVITY, so ChatActivity handles the return.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.models.ModUser;

import java.util.ArrayList;

/**
 * The participants below the chat's right side menu header (notifications, leave chat). A tap on
 * a participant opens their profile.
 */
public class ListAdapterSideMenuRight extends BaseAdapter {

	private final ChatActivity context;
	private final ArrayList<ModUser> users;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private final int avaSize;

	public ListAdapterSideMenuRight(ChatActivity context, ArrayList<ModUser> users) {
		this.context = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.users = users != null ? users : new ArrayList<ModUser>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance(context);
		// getDimension gives pixels; the truncated value sizes both the avatar URL and the profile
		// intent.
		this.avaSize = (int) context.getResources().getDimension(R.dimen.list_view_ava_size);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public ModUser getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Fonts are set only on inflation; recycled rows keep them.
			view = inflater.inflate(R.layout.chat_sidemenu_user_item, parent, false);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.chat_sidemenu_user_name), FontAdapter.BOLD_FONT);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.chat_sidemenu_user_online), FontAdapter.MAIN_FONT);
		}
		final ModUser user = users.get(position);

		ImageView ava = (ImageView) view.findViewById(R.id.chat_sidemenu_user_ava);
		TextView name = (TextView) view.findViewById(R.id.chat_sidemenu_user_name);
		TextView online = (TextView) view.findViewById(R.id.chat_sidemenu_user_online);

		name.setText(user.name);
		// Any nonzero online value shows the label. Empty text otherwise clears a recycled row.
		online.setText(user.online != 0 ? context.getString(R.string.chat_list_item_online) : "");
		if (user.img != null && user.img.length() > 0) {
			imageLoader.DisplayImage(Utils.getImageUrlResizedWidth(context, user.img, avaSize), ava, true, null);
		} else {
			// Clearing the drawable keeps a recycled row from showing another user's avatar.
			ava.setImageDrawable(null);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures this bind's user, so rebinding a recycled row retargets
				// it.
				Intent intent = FriendProfileActivity.getFriendProfileIntent(context, user.id, user.name,
						user.img, user.distance, user.UserSex, user.friend, avaSize);
				// Like a sender's avatar in the chat: "write" on the profile comes back as REFRESH.
				context.startActivityForResult(intent.putExtra("from_which_activity", ChatActivity.class.getName())
						.putExtra("Id", user.id), ChatActivity.NEW_ACTIVITY);
			}
		});
		return view;
	}
}
