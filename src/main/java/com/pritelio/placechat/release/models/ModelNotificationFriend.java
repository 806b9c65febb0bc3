/*
 * Carries a friend notification id and type, turns it into database column values, and builds a
 * list of them from a JSON array of notification objects.
 */
package com.pritelio.placechat.release.models;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelNotificationFriend {

	public String sid = "";
	private String type = "";
	
	public ModelNotificationFriend(String id, String type){
		sid = id;
		this.type = type;
	}
	
	public ContentValues ConvertCV(){
		ContentValues cv = new ContentValues();
		cv.put("not_friend_id", sid);
		cv.put("not_friend_type", type);
		return cv;
	}
	
	/**
	 * Keeps only objects whose "code" reads as "4". Non-object elements are skipped, and a missing
	 * "IdFriend" becomes an empty id. E.g.
	 * [{"IdFriend":"a","code":"4"},{"IdFriend":"b","code":"2"}] yields one entry, with id "a".
	 */
	public static ArrayList<ModelNotificationFriend> parseAllNotificFriends(JSONArray array){
		ArrayList<ModelNotificationFriend> result = new ArrayList<>();
		
		for (int i = 0; i < array.length(); i++) {
			JSONObject notifJson = array.optJSONObject(i);
			if (notifJson != null) {
				String idJson = notifJson.optString("IdFriend");
				String typeJson = notifJson.optString("code");
				
				if (idJson != null && typeJson != null && typeJson.contentEquals("4")) {
					result.add(new ModelNotificationFriend(idJson, typeJson));
				}
			}
		}
		
		return result;
	}
}
