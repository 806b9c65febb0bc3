/*
 * Holds a user profile and fills it from a server reply, from stored values, or as a minimal
 * offline stub; it can also turn the profile into a ModRoom of type "tetatet". The two JSON
 * parsers take the first object of an array, require a set of non-null keys, and report success as
 * a boolean. Fields assigned before a later failure keep their new values. Sex is stored as
 * SEX_FEMALE (1) or SEX_MALE (0). Dates are parsed with the pattern dd.MM.yyyy after any "/" is
 * replaced by ".".
 */
package com.pritelio.placechat.release.models;

import android.app.Activity;
import android.content.Context;

import com.pritelio.placechat.release.ImageLoader;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelUserProfile implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Set to true by generateOfflineUserProfile; the other paths in this class leave it false.
	 */
	public boolean isOffline = false;
	
	public String name;
	public String sId;
	public String lastVisit;
	public String img;
	public int UserSex;
	public int distance;
	/**
	 * Stays -1 until set; within this class only generateOfflineUserProfile assigns it.
	 */
	public int avaSize = -1;
	public int online;
	public Date UserDate;
	public String status;
	public String about;
	public String city;
	public int friendStatus;
	public ArrayList<String> userFotos = new ArrayList<>();
	
	public final static int SEX_FEMALE = 1;
	private final static int SEX_MALE = 0;
	
	private final static String IMG = "img";
	private final static String PHOTO = "photo";
	private final static String CONTACT_ID = "contactId";
	

	/**
	 * Builds a stub marked offline that sets only id, name, image, distance, sex, friend status
	 * and avatar size. Status, about, city and UserDate stay null, and online stays 0.
	 */
	public static ModelUserProfile generateOfflineUserProfile(String userId,
			String userName, String userImg, int distance, int userSex,
			int friendStatus,int avaSize) {
		ModelUserProfile offlineProfile = new ModelUserProfile();
		offlineProfile.isOffline = true;
		offlineProfile.sId = userId;
		offlineProfile.name = userName;
		offlineProfile.img = userImg;
		offlineProfile.distance = distance;
		offlineProfile.UserSex = userSex;
		offlineProfile.friendStatus = friendStatus;
		offlineProfile.avaSize = avaSize;
		
		return offlineProfile;
	}

	/**
	 * Requires img, UserSex, name, UserDate, status, about, _id, online, LastVisit and rast; city
	 * and FriendStatus are optional. The result is set to true before values are read and reset to
	 * false by any JSONException, such as an "online" value that is not a boolean or a "rast" that
	 * is not a number.
	 */
	public boolean CheckUserDataProfileResponse(JSONArray jsonArr, Context context) {
		boolean proverka = false;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if (!jsonObj.isNull(ModelUserProfile.IMG)
					&& !jsonObj.isNull("UserSex") && !jsonObj.isNull("name")
					&& !jsonObj.isNull("UserDate") && !jsonObj.isNull("status")
					&& !jsonObj.isNull("about") && !jsonObj.isNull("_id")
					&& !jsonObj.isNull("online") && !jsonObj.isNull("LastVisit")
					&& !jsonObj.isNull("rast")) {
				proverka = true;
				// Only the exact text "female" gives SEX_FEMALE; any other value, including
				// "Female", gives SEX_MALE.
				if (jsonObj.optString("UserSex","male").equals("female")) {
					UserSex = ModelUserProfile.SEX_FEMALE;
				} else {
					UserSex = ModelUserProfile.SEX_MALE;
				}
				if (jsonObj.getBoolean("online")) online = 1;
				else online = 0;
				
				lastVisit = jsonObj.getString("LastVisit");
				
				name = jsonObj.getString("name");
				
				city = jsonObj.optString("city", "");
				
				// A date parse failure is only printed: UserDate keeps its previous value and the
				// method can still return true. E.g. "05/03/1990" becomes "05.03.1990" and parses.
				try {
					String userDateString = jsonObj.getString("UserDate");
					userDateString = userDateString.replaceAll("/", ".");
					UserDate = (new SimpleDateFormat("dd.MM.yyyy",Locale.US))
							.parse(userDateString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				status = jsonObj.getString("status");
				distance = jsonObj.getInt("rast");
				about = jsonObj.getString("about");
				sId = jsonObj.getString("_id");
				JSONObject imgObj = jsonObj.optJSONObject(ModelUserProfile.IMG);
				// If "img" is not a JSON object, e.g. a plain string, img is left unchanged. When
				// both contactId and photo are empty, img becomes "".
				if(imgObj != null) {
					// prefer the local contact picture, fall back to the server photo
					String imgString = imgObj.optString(ModelUserProfile.CONTACT_ID,"");
					if (!imgString.contentEquals("")) {
						boolean isContactExist = ImageLoader.checkContactImgExists(imgString, context);
						if(!isContactExist) 
							imgString = imgObj.optString(ModelUserProfile.PHOTO,"");
					} else {
						imgString = imgObj.optString(ModelUserProfile.PHOTO,"");
					}
					img = imgString;
				}
				
				// An absent or null FriendStatus means 0.
				if (!jsonObj.isNull("FriendStatus")) {
					friendStatus = jsonObj.getInt("FriendStatus");
				} else {
					friendStatus = 0;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			proverka = false;
		}
		return proverka;
	}

	/**
	 * Returns null unless the sex is 0 or 1 and name, city, date, id and image are all non-empty.
	 * Status and about may be empty but not null. E.g. userSex 2 returns null whatever the other
	 * values are.
	 */
	public static ModelUserProfile getUserDataOffline(int userSex, String name,String city,
			String UserDate,
			String status, String about, String id, String img) {

		ModelUserProfile result = null;
		if ((userSex == SEX_MALE || userSex == SEX_FEMALE)
				&& (name != null && !name.contentEquals(""))
				&& (city != null && !city.contentEquals(""))
				&& (UserDate != null && !UserDate.contentEquals(""))
				&& (status != null)
				&& (about != null)
				&& (id != null && !id.contentEquals("")) 
				&& (img != null && !img.contentEquals(""))) {
			
			result = new ModelUserProfile();
			result.online = 0;
			result.lastVisit = "";
			result.name = name;
			result.city = city;
			
			result.UserSex = userSex;
			
			try {
				String userDateString = UserDate;
				userDateString = userDateString.replaceAll("/", ".");
				result.UserDate = (new SimpleDateFormat("dd.MM.yyyy",
						Locale.US)).parse(userDateString);
			} catch (ParseException e) {
				// An unparsable date falls back to the current time instead of rejecting the
				// profile.
				result.UserDate = new Date();
				e.printStackTrace();
			}

			result.status = status;
			result.about = about;
			
			result.sId = id;
			
			result.img = img;
		}

		return result;
	}
	
	/**
	 * Requires img, UserSex, city, name, UserDate, status, about and _id. It also reads FotoPost
	 * with getJSONArray, so a missing FotoPost makes the result false. Unlike
	 * CheckUserDataProfileResponse, a date ParseException here also gives false, and img is read
	 * as a string rather than an object.
	 */
	public boolean CheckMyDataProfileResponse(JSONArray jsonArr) {
		boolean proverka = false;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if (!jsonObj.isNull(ModelUserProfile.IMG)
					&& !jsonObj.isNull("UserSex")
					&& !jsonObj.isNull("city")
					&& !jsonObj.isNull("name")
					&& !jsonObj.isNull("UserDate")
					&& !jsonObj.isNull("status")
					&& !jsonObj.isNull("about")
					&& !jsonObj.isNull("_id")) {
				proverka = true;
				// The default runs the other way from CheckUserDataProfileResponse: only the exact
				// text "male" gives SEX_MALE, so "Male" or "" gives SEX_FEMALE.
				if (jsonObj.getString("UserSex").equals("male")) {
					UserSex = SEX_MALE;
				} else {
					UserSex = SEX_FEMALE;
				}
				
				name = jsonObj.getString("name");
				city = jsonObj.getString("city");
				
				String userDateString = jsonObj.getString("UserDate");
				userDateString = userDateString.replaceAll("/", ".");
				UserDate = (new SimpleDateFormat("dd.MM.yyyy",
						Locale.US)).parse(userDateString);
				status = jsonObj.getString("status");
				about = jsonObj.getString("about");
				sId = jsonObj.getString("_id");
				img = jsonObj.getString(ModelUserProfile.IMG);
				userFotos = getPhotosArray(jsonObj.getJSONArray("FotoPost"));
				if (!jsonObj.isNull("FriendStatus")) {
					friendStatus = jsonObj.getInt("FriendStatus");
				} else {
					friendStatus = 0;
				}
			}
		} catch (JSONException | ParseException e) {
			proverka = false;
		}
		return proverka;
	}

	/**
	 * The room's sId and userInRoom both take the profile id, and its catname takes the status
	 * text.
	 */
	public ModRoom ConvertToTetatetRoom(Activity activity){
		final ModRoom room = new ModRoom();
		room.sId = sId;
		room.img = img;
		room.name = name;
		room.catname = status;
		room.type = "tetatet";
		room.userInRoom = sId;
		room.online = online;
		return room;
	}
	/**
	 * Copies elements in array order, each as returned by get. On a JSONException the elements
	 * copied so far are returned.
	 */
	private ArrayList getPhotosArray(JSONArray json){
		ArrayList array = new ArrayList<String>();
		
		try {
			for(int i = 0; i < json.length(); i++) {
				array.add(json.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array;
	}
}
