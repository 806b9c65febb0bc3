/*
 * Keeps a per-room unread count in unreadByRoom and derives the visible list from the full room
 * list. rebuild filters out the open room and sorts what remains. fillMessagesMap recounts unread
 * messages from DBAdapter, and notifyNewMessage bumps a single room's count; both then rebuild the
 * list. A tap clears that room's count, closes the menu and asks ChatActivity to switch rooms. The
 * adapter then refills from the database, so the newly opened room drops out of the list and the
 * previous one returns.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModelNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The chat's left side menu: the user's other rooms with their unread counts. Rooms with unread
 * messages come first, then by the time of the last message. A tap switches the chat to that
 * room.
 */
public class ListAdapterSideMenuLeft extends BaseAdapter {

	private final ChatActivity context;
	/**
	 * allRooms is held as passed; rooms is the filtered, sorted list that getCount and getView
	 * read.
	 */
	private final List<ModRoom> allRooms;
	private final ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
	private final HashMap<String, Integer> unreadByRoom = new HashMap<String, Integer>();
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private final int avaSize;
	/**
	 * The room left out of the menu. It starts as the constructor argument and is replaced by the
	 * chat's open room whenever fillMessagesMap finds one.
	 */
	private String currentRoomId;

	public ListAdapterSideMenuLeft(ChatActivity context, List<ModRoom> rooms, String currentRoomId, ListView lv) {
		this.context = context;
		this.allRooms = rooms != null ? rooms : new ArrayList<ModRoom>();
		this.currentRoomId = currentRoomId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance(context);
		this.avaSize = (int) context.getResources().getDimension(R.dimen.chat_list_item_ava_size);
		// fillMessagesMap rebuilds but does not notify; that is enough here because no list has
		// drawn this adapter yet.
		fillMessagesMap();
	}

	/**
	 * Re-reads the unread counts per room from the database. The room shown in the chat is left
	 * out of the menu.
	 */
	public void fillMessagesMap() {
		// The chat's open room overrides the stored id, so the filter follows room switches.
		if (context.getRoom() != null && context.getRoom().sId != null) {
			currentRoomId = context.getRoom().sId;
		}
		unreadByRoom.clear();
		DBAdapter dba = new DBAdapter(context);
		try {
			for (ModelNotificationMessage message : dba.getUnreadMessagesAll()) {
				Integer count = unreadByRoom.get(message.room);
				// Counts are per room: three unread messages for room "a" leave {"a": 3}.
				unreadByRoom.put(message.room, count == null ? 1 : count + 1);
			}
		} finally {
			dba.Close();
		}
		// This path does not call notifyDataSetChanged, so callers after construction must notify,
		// as the click handler does.
		rebuild();
	}

	/**
	 * A message arrived for roomId: counts it as unread unless it is the open room, and moves
	 * the room up.
	 */
	public void notifyNewMessage(String roomId) {
		if (roomId == null) {
			return;
		}
		// Messages for the open room are not counted, because the user is already looking at them.
		if (!roomId.equals(currentRoomId)) {
			Integer count = unreadByRoom.get(roomId);
			unreadByRoom.put(roomId, count == null ? 1 : count + 1);
		}
		sortByLastMessage();
	}

	public void sortByLastMessage() {
		rebuild();
		notifyDataSetChanged();
	}

	private void rebuild() {
		rooms.clear();
		for (ModRoom room : allRooms) {
			// Null rooms and rooms without an id are dropped along with the open room.
			if (room != null && room.sId != null && !room.sId.equals(currentRoomId)) {
				rooms.add(room);
			}
		}
		Collections.sort(rooms, new Comparator<ModRoom>() {
			@Override
			public int compare(ModRoom lhs, ModRoom rhs) {
				boolean lhsUnread = getUnread(lhs) > 0;
				boolean rhsUnread = getUnread(rhs) > 0;
				if (lhsUnread != rhsUnread) {
					// Any room with unread messages sorts before every room without, whatever
					// their times.
					return lhsUnread ? -1 : 1;
				}
				long lhsTime = getLastMessageTime(lhs);
				long rhsTime = getLastMessageTime(rhs);
				// Newest first: times 1700 and 1600 return -1, so the 1700 room comes first.
				// Comparing avoids subtracting longs. Collections.sort is stable, so ties keep
				// allRooms order.
				return lhsTime == rhsTime ? 0 : (lhsTime > rhsTime ? -1 : 1);
			}
		});
	}

	private int getUnread(ModRoom room) {
		Integer count = unreadByRoom.get(room.sId);
		return count == null ? 0 : count;
	}

	private static long getLastMessageTime(ModRoom room) {
		ModMessageFull message = room.lastMessage;
		// A missing or non-numeric timestamp counts as 0, which puts that room last within its
		// unread group.
		if (message == null || message.unixtime == null) {
			return 0;
		}
		try {
			return Long.parseLong(message.unixtime);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public ModRoom getItem(int position) {
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.chat_sidemenu_room_item, parent, false);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.chat_sidemenu_room_name), FontAdapter.BOLD_FONT);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.chat_sidemenu_room_address), FontAdapter.MAIN_FONT);
			FontAdapter.setupTextView((TextView) view.findViewById(R.id.chat_sidemenu_room_badge), FontAdapter.BOLD_FONT);
		}
		final ModRoom room = rooms.get(position);

		ImageView ava = (ImageView) view.findViewById(R.id.chat_sidemenu_room_ava);
		TextView name = (TextView) view.findViewById(R.id.chat_sidemenu_room_name);
		TextView address = (TextView) view.findViewById(R.id.chat_sidemenu_room_address);
		TextView badge = (TextView) view.findViewById(R.id.chat_sidemenu_room_badge);

		name.setText(room.name);
		address.setText(room.adress != null ? room.adress : "");
		if (room.img != null && room.img.length() > 0) {
			imageLoader.DisplayImage(Utils.getImageUrlResizedWidth(context, room.img, avaSize, 0), ava, true, null);
		} else {
			ava.setImageDrawable(null);
		}

		int unread = getUnread(room);
		if (unread > 0) {
			NotificationUtils.getInstance(context).notifNumberAdapt(unread, badge, null, false);
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unreadByRoom.remove(room.sId);
				// menu is null-checked before use.
				if (context.menu != null) {
					context.menu.showContent();
				}
				// fullRefresh runs before fillMessagesMap, so the refill reads the new room
				// through getRoom and removes it from the list.
				context.fullRefresh(room);
				fillMessagesMap();
				notifyDataSetChanged();
			}
		});
		return view;
	}
}
