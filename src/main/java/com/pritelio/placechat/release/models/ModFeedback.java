/*
 * Models a feedback entry used in two forms. The six-argument constructor holds a server entry:
 * user, vote, comment, time, avatar and name. The four-argument one holds a local entry: place,
 * body, vote and id, which ConvertCV turns into database row values. parse reads a list from the
 * first element of a JSON array, parseOne reads one entry, and getJSONStringByFeedback writes the
 * same keys back under a feedback wrapper.
 */
package com.pritelio.placechat.release.models;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModFeedback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String USERS = "users";
	
	private static final String FEEDBACK="feedback";
	
	private static final String USER_ID="userId";
	private static final String VOTE="vote";
	private static final String AVATAR="avatar";
	private static final String C_DATE="c_date";
	private static final String COMMENT="comment";
	private static final String NAME="name";
	
	public String id;
	public String text;
	public String placeId;
	public String userId;
	public String vote;
	
	public String name;
	public String ava;
	
	public String unixtime;
	
	public ModFeedback( String userId, String vote,String body, String unixtime,String ava,String name )
	{

		this.userId=userId;
		this.vote=vote;
		this.text=body;
		this.unixtime=unixtime;
		this.ava=ava;
		this.name=name;
	}

	/**
	 * Leaves the user fields null; this is the form ConvertCV expects, since it writes only id,
	 * text, placeId and vote.
	 */
	public  ModFeedback(String placeId,String body, String vote,String id)
	{
		this.id=id;
		this.placeId=placeId;
		this.text=body;
		this.vote=vote;
	}
	 
	public ContentValues ConvertCV()
	{
		ContentValues cv=new ContentValues();
		
		// Column names differ from the fields: id goes to sid and text to body.
		cv.put("sid",id);
		cv.put("body", text);
		cv.put("place_id",placeId);
		cv.put("vote",vote);
		
		return cv;
	}


	/**
	 * Only element 0 of jsonArr is read. A missing first object or feedback array gives an empty
	 * list rather than an exception.
	 */
	public static ArrayList<ModFeedback> parse(JSONArray jsonArr)
	{
		ArrayList<ModFeedback> result=new ArrayList<ModFeedback>();
		//get first obj
		JSONObject jsonO=jsonArr.optJSONObject(0);
		if(jsonO!=null)
		{
			//get feedback array
			JSONArray arr=jsonO.optJSONArray(FEEDBACK);
			if(arr!=null)
			{
				//parse all of them
				for(int i=0;i<arr.length();i++)
				{
					JSONObject jsonFeed=arr.optJSONObject(i);
					if(jsonFeed!=null)
					{
						// optString gives an empty string for a missing key, so absent fields
						// become "" rather than null.
						String avatar=jsonFeed.optString(AVATAR);
						String cDate=jsonFeed.optString(C_DATE);
						String comment=jsonFeed.optString(COMMENT);
						String vote=jsonFeed.optString(VOTE);
						String name=jsonFeed.optString(NAME);
						String userId=jsonFeed.optString(USER_ID);
						// only feedback with an avatar is kept
						if((avatar!=null)&&(!avatar.contentEquals("")))
						result.add(new ModFeedback(userId, vote,comment, cDate, avatar,name));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns "" for null input or when a put fails, otherwise a string shaped like
	 * {"feedback":{...}}. JSONObject.put with a null value drops that key, so null fields are left
	 * out.
	 */
	public static String getJSONStringByFeedback(ModFeedback feedBack)
	{
		String result="";
		if(feedBack!=null)
		{
			JSONObject rootObj= new JSONObject();
			JSONObject feedJSON= new JSONObject();
			try {
				feedJSON.put(NAME,feedBack.name);
				feedJSON.put(AVATAR,feedBack.ava);
				feedJSON.put(COMMENT,feedBack.text);
				feedJSON.put(C_DATE,feedBack.unixtime);
				feedJSON.put(USER_ID	,feedBack.userId);
				feedJSON.put(VOTE,feedBack.vote);
				rootObj.put(FEEDBACK,feedJSON);
				result=rootObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static ModFeedback parseOne(JSONObject jsonObect)throws JSONException
	{
			// Every field starts as an empty string, so a missing or null feedback object or key
			// yields "" rather than null; id and placeId stay null.
			ModFeedback result=new ModFeedback("","","","","","");
		if(jsonObect.has(FEEDBACK))
			if(!jsonObect.isNull(FEEDBACK))
			{
        // A wrongly typed value is caught here. Fields read before it keep their values and the
        // rest keep their empty defaults.
        try {
			JSONObject obj=jsonObect.getJSONObject(FEEDBACK);
			if (!obj.isNull(NAME))
				result.name = obj.getString(NAME);
			if (!obj.isNull(AVATAR))
				result.ava = obj.getString(AVATAR);
			if (!obj.isNull(COMMENT))
				result.text = obj.getString(COMMENT);
			if (!obj.isNull(C_DATE))
				result.unixtime = obj.getString(C_DATE);
			if (!obj.isNull(USER_ID))
				result.userId = obj.getString(USER_ID);
			if (!obj.isNull(VOTE))
				result.vote = obj.getString(VOTE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			}
		return result;
	}	 
	
}
