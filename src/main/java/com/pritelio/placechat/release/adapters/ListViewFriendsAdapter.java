/*
 * Concatenates two lists of distance blocks, friends first and then people, and shows each block
 * as one row of four cells. Unread-message counts per sender and the set of friend-request ids are
 * rebuilt from DBAdapter on construction and on refreshAdapter, and the notify methods bump them
 * individually. getView binds the row header and calls bindCell for each column. bindCell picks
 * the cell type from the item's class. Avatar loading depends on currentScrollState, which
 * notifyDataSetChanged resets to -1.
 */
package com.pritelio.placechat.release.adapters;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelMainScreenAdapterLVItem;
import com.pritelio.placechat.release.models.ModelMainScreenAdapterLVItem.MainScreenItem;
import com.pritelio.placechat.release.models.ModelNotificationFriend;
import com.pritelio.placechat.release.models.ModelNotificationMessage;
import com.pritelio.placechat.release.views.MainScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The people list of the home screen. Each row is one block of up to four people from the same
 * distance segment (ModelMainScreenAdapterLVItem), with the segment's distance above its first
 * block. Friends' blocks come first, then the other people's. A person shows an unread-message
 * count and a friend-request mark; the invite cell opens AddFriendsActivity.
 */
public class ListViewFriendsAdapter extends BaseAdapter {

	/**
	 * ViewHolder inflates exactly this many cells, and getView binds each one.
	 */
	private static final int CELLS_PER_ROW = 4;

	/**
	 * -1 means no scroll state was set since the last data change. Only then are avatars loaded.
	 */
	public int currentScrollState = -1;

	private final Activity context;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private final int sizeIcon;

	private ArrayList<ModelMainScreenAdapterLVItem> friends = new ArrayList<ModelMainScreenAdapterLVItem>();
	private ArrayList<ModelMainScreenAdapterLVItem> people = new ArrayList<ModelMainScreenAdapterLVItem>();

	private final HashMap<String, Integer> newMessagesByUser = new HashMap<String, Integer>();
	private final HashSet<String> friendRequests = new HashSet<String>();

	public ListViewFriendsAdapter(MainScreen mainScreen, ArrayList<ModelMainScreenAdapterLVItem> friends,
			ArrayList<ModelMainScreenAdapterLVItem> people) {
		this.context = mainScreen.getActivity();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance(context);
		// MainScreen.iconSize wins when positive; otherwise the dimension resource, truncated to
		// pixels, is used.
		this.sizeIcon = MainScreen.iconSize > 0
				? MainScreen.iconSize
				: (int) context.getResources().getDimension(R.dimen.list_view_ava_size);
		setLists(friends, people);
		readNotifications();
	}

	/**
	 * Takes the new blocks and re-reads the unread messages and friend requests.
	 */
	public void refreshAdapter(ArrayList<ModelMainScreenAdapterLVItem> friends,
			ArrayList<ModelMainScreenAdapterLVItem> people) {
		setLists(friends, people);
		readNotifications();
		notifyDataSetChanged();
	}

	/**
	 * A message arrived from the user with this id.
	 */
	public void notifyNewMessage(String userId) {
		Integer count = newMessagesByUser.get(userId);
		// A sender with 2 counted messages goes to 3.
		newMessagesByUser.put(userId, count == null ? 1 : count + 1);
		notifyDataSetChanged();
	}

	/**
	 * The user with this id sent or got a friend request.
	 */
	public void notifyNewFriendRequest(String userId) {
		// A set, so repeated requests from one user show a single mark.
		friendRequests.add(userId);
		notifyDataSetChanged();
	}

	private void setLists(ArrayList<ModelMainScreenAdapterLVItem> friends,
			ArrayList<ModelMainScreenAdapterLVItem> people) {
		// Lists are stored as passed; a null one becomes empty.
		this.friends = friends != null ? friends : new ArrayList<ModelMainScreenAdapterLVItem>();
		this.people = people != null ? people : new ArrayList<ModelMainScreenAdapterLVItem>();
	}

	private void readNotifications() {
		newMessagesByUser.clear();
		friendRequests.clear();
		DBAdapter dba = new DBAdapter(context);
		try {
			for (ModelNotificationMessage message : dba.getUnreadMessagesAll()) {
				Integer count = newMessagesByUser.get(message.user);
				// Keyed by message.user, which bindCell matches against user.id.
				newMessagesByUser.put(message.user, count == null ? 1 : count + 1);
			}
			for (ModelNotificationFriend offer : dba.getFriendOffersAll()) {
				// offer.sid is the id bindCell looks up as user.id.
				friendRequests.add(offer.sid);
			}
		} finally {
			dba.Close();
		}
	}

	@Override
	public int getCount() {
		return friends.size() + people.size();
	}

	@Override
	public ModelMainScreenAdapterLVItem getItem(int position) {
		// With 3 friend blocks and 5 people blocks, position 4 is people.get(1) and the count is
		// 8.
		return position < friends.size() ? friends.get(position) : people.get(position - friends.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// Reset the scroll state so the rebind after a data change loads real avatars.
		currentScrollState = -1;
		// Every notify path through this override resets the scroll state, including
		// refreshAdapter and the notify methods.
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.main_screen_friends_row, parent, false);
			holder = new ViewHolder(rowView);
			// The holder is kept in the tag so recycled rows reuse their four cells without new
			// lookups.
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		ModelMainScreenAdapterLVItem block = getItem(position);
		try {
			// Any exception from parsing block.color falls back to white.
			holder.row.setBackgroundColor(Color.parseColor(block.color));
		} catch (Exception e) {
			holder.row.setBackgroundColor(Color.WHITE);
		}

		// Only the first block of a distance segment carries its distance; the others have -1.
		if (block.getDistance() >= 0) {
			holder.tvDistance.setVisibility(View.VISIBLE);
			Utils.getDistanceString(block.getDistance(), holder.tvDistance);
		} else {
			holder.tvDistance.setVisibility(View.GONE);
		}

		for (int i = 0; i < CELLS_PER_ROW; i++) {
			// A block with fewer than four items leaves its trailing cells null, which bindCell
			// makes invisible.
			MainScreenItem item = i < block.items.size() ? block.items.get(i) : null;
			bindCell(holder.cells[i], item);
		}
		return rowView;
	}

	private void bindCell(CellHolder cell, MainScreenItem item) {
		// All overlays are hidden first so a recycled cell cannot keep another user's badge, mark
		// or invite.
		cell.request.setVisibility(View.GONE);
		cell.badge.setVisibility(View.GONE);
		cell.online.setVisibility(View.GONE);
		cell.invite.setVisibility(View.GONE);

		if (item instanceof ModUser) {
			final ModUser user = (ModUser) item;
			cell.root.setVisibility(View.VISIBLE);
			cell.ava.setVisibility(View.VISIBLE);
			cell.name.setText(user.name);

			// While flinging or touch-scrolling only the placeholder is set; avatars load after a
			// data change, which resets the state to -1.
			if (currentScrollState == SCROLL_STATE_FLING || currentScrollState == SCROLL_STATE_TOUCH_SCROLL) {
				cell.ava.setImageResource(R.drawable.gr_list_avatar_bg);
			} else if (currentScrollState == -1) {
				imageLoader.DisplayImage(Utils.getImageUrlResizedWidth(context, user.img, sizeIcon), cell.ava, true, null);
			}

			// Any nonzero online value shows the indicator.
			cell.online.setVisibility(user.online != 0 ? View.VISIBLE : View.GONE);

			Integer newMessages = newMessagesByUser.get(user.id);
			// Only a positive count shows the badge.
			if (newMessages != null && newMessages > 0) {
				NotificationUtils.getInstance(context).notifNumberAdapt(newMessages, cell.badge, null, false);
				cell.badge.setVisibility(View.VISIBLE);
			}
			if (friendRequests.contains(user.id)) {
				cell.request.setVisibility(View.VISIBLE);
			}

			cell.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent friendProfileIntent = FriendProfileActivity.getFriendProfileIntent(context, user.id,
							user.name, user.img, user.distance, user.UserSex, user.friend, sizeIcon);
					// Started for result with 1123, the same value ListAdapterSideMenu uses as
					// REQUEST_CODE.
					context.startActivityForResult(friendProfileIntent.putExtra("Id", user.id), 1123);
				}
			});
		} else if (item instanceof ModelMainScreenAdapterLVItem.InviteWrapper) {
			cell.root.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the avatar's layout space in the invite cell.
			cell.ava.setVisibility(View.INVISIBLE);
			cell.invite.setVisibility(View.VISIBLE);
			cell.name.setText("");
			cell.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsUtils.SendScreen(context, "Friends_Add_Main");
					Intent intent = new Intent(context, AddFriendsActivity.class);
					intent.putExtra("invite_from_which_place", AnalyticsUtils.INVITE_FROM_MAIN_SCREEN);
					context.startActivity(intent);
				}
			});
		} else {
			// Dummy or missing: keeps the cell's width so the row stays in four columns.
			cell.root.setVisibility(View.INVISIBLE);
			// The listener is cleared so a recycled cell no longer opens the person it showed
			// before.
			cell.root.setOnClickListener(null);
		}
	}

	/**
	 * An inner class, because building cells needs the adapter's inflater.
	 */
	private class ViewHolder {
		final View row;
		final TextView tvDistance;
		final CellHolder[] cells = new CellHolder[CELLS_PER_ROW];

		ViewHolder(View rowView) {
			row = rowView.findViewById(R.id.main_screen_friends_row);
			tvDistance = (TextView) rowView.findViewById(R.id.main_screen_friends_row_distance);
			FontAdapter.setupTextView(tvDistance, FontAdapter.MAIN_FONT);
			LinearLayout cellsLayout = (LinearLayout) rowView.findViewById(R.id.main_screen_friends_row_cells);
			for (int i = 0; i < CELLS_PER_ROW; i++) {
				// Cells are added in column order, so cells[i] is column i of the row.
				View cellView = inflater.inflate(R.layout.main_screen_friends_cell, cellsLayout, false);
				cellsLayout.addView(cellView);
				cells[i] = new CellHolder(cellView);
			}
		}
	}

	/**
	 * Holds one cell's views, looked up once when the cell is inflated.
	 */
	private static class CellHolder {
		final View root;
		final ImageView ava;
		final TextView invite;
		final View online;
		final TextView badge;
		final TextView request;
		final TextView name;

		CellHolder(View view) {
			root = view;
			ava = (ImageView) view.findViewById(R.id.main_screen_friends_cell_ava);
			invite = (TextView) view.findViewById(R.id.main_screen_friends_cell_invite);
			online = view.findViewById(R.id.main_screen_friends_cell_online);
			badge = (TextView) view.findViewById(R.id.main_screen_friends_cell_badge);
			request = (TextView) view.findViewById(R.id.main_screen_friends_cell_request);
			name = (TextView) view.findViewById(R.id.main_screen_friends_cell_name);
			FontAdapter.setupTextView(name, FontAdapter.MAIN_FONT);
			FontAdapter.setupTextView(badge, FontAdapter.BOLD_FONT);
		}
	}
}
