/*
 * Holds one event read from a JSON object. Each field is copied only when its key is present, so a
 * missing key leaves that field null.
 */
package com.pritelio.placechat.release.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ModEvent {

	public String place_id;
	public String name; // name of place
	public String checkin_time;
	public String img;
	public String checkId,sex,category,checkFoto;
	private String adress;
	
	public ModEvent(JSONObject jsonObj) throws JSONException {
		if(jsonObj.has("_id"))
			place_id=jsonObj.getString("_id");
		if(jsonObj.has("name"))
			name=jsonObj.getString("name");
		if(jsonObj.has("checkin_time"))
			checkin_time=jsonObj.getString("checkin_time");
		if(jsonObj.has("img"))
			img=jsonObj.getString("img");
		if(jsonObj.has("checkId"))
			checkId=jsonObj.getString("checkId");
		if(jsonObj.has("adress"))
			adress=jsonObj.getString("adress");
		// category is read from the cat_name key, and checkFoto from checkinFoto.
		if(jsonObj.has("cat_name"))
			category=jsonObj.getString("cat_name");
		if(jsonObj.has("checkinFoto"))
			checkFoto=jsonObj.getString("checkinFoto");
		
		
	}

}
