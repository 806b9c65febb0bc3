/*
 * Turns a "NewMess" JSON array into one notification per unread message and converts each
 * notification into database column values. For each array entry the parser first calls
 * DBAdapter.insertFakeRoom with the entry id and room type. It then reads the stored own id from
 * SettingsAdapter and skips entries that match it.
 */
package com.pritelio.placechat.release.models;

import android.content.ContentValues;
import android.content.Context;

import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelNotificationMessage {

	private String sid = "";
	public String room = "";

	public String user = "";

	private static final String NEW_MESS = "NewMess";
	private static final String ID = "id";
	
	public ModelNotificationMessage(String id, String room, String user) {
		this.sid = id;
		this.room = room;
		this.user = user;
	}

	public ContentValues ConvertCV() {
		ContentValues cv = new ContentValues();
		cv.put("not_mess_id", sid);
		cv.put("not_mess_room", room);
		cv.put("not_mess_user", user);
		return cv;
	}

	/**
	 * A missing "NewMess" array or any other JSONException ends parsing; the error is printed and
	 * the notifications collected so far are returned.
	 */
	public static ArrayList<ModelNotificationMessage> parseNotifyMess(
			JSONObject jsonOptions, Context context) {
		ArrayList<ModelNotificationMessage> result = new ArrayList<>();
		try {
			JSONArray arr = jsonOptions
					.getJSONArray(ModelNotificationMessage.NEW_MESS);
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String id = obj.getString(ModelNotificationMessage.ID);
					String typeRoom = obj.optString("typeRoom","");
					
					// The insert runs for every entry, before the count and own-id checks, so it
					// also runs for entries that add no notification.
					DBAdapter dba = new DBAdapter(context);
					dba.insertFakeRoom(id,typeRoom);
					dba.Close();	
					
					String number = obj
							.getString(ModelNotificationMessage.NEW_MESS);
					// A count that is not an integer stays 0 and adds nothing. E.g.
					// {"id":"r1","NewMess":"3"} from another user adds three entries, each with
					// sid "123" and with room and user both "r1".
					int num = 0;
					try {
						num = Integer.valueOf(number);
					} catch (NumberFormatException e) {
					}

					String myId = SettingsAdapter.ReadId(context);
					if (num != 0 && id != null && !id.contentEquals(myId)) {
						for (int j = 0; j < num; j++) {
							ModelNotificationMessage mess = new ModelNotificationMessage("123", id, id);
							result.add(mess);
						}						
					}
				}
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
