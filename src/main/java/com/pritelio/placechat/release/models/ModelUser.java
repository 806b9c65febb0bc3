/*
 * Parses server replies about the current user and, on success, stores the returned values in
 * fields and through SettingsAdapter. Each Check method reads only the first object of the array
 * and returns false unless every key it lists is present and non-null. Otherwise it returns the
 * reply's "bool" value, and only when that value is true are fields assigned and the Write calls
 * made. An empty array, a wrong value type or any other JSONException also gives false.
 */
package com.pritelio.placechat.release.models;

import android.content.Context;

import com.pritelio.placechat.release.adapters.SettingsAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelUser {

	private String key;
	private String id;
	private String imgUrl;
	
	private String name;
	private String sex;
	private String phoneNumber;
	private Date date;
	
	public String lon;
	public String lat;
	
	public ModelUser() {}
	
	public ModelUser(String key, String id, String imgUrl, String name,
			String phoneNumber) {
		super();
		this.key = key;
		this.id = id;
		this.imgUrl = imgUrl;
		this.name = name;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Needs bool, key, MyId, name, phone and img. On success it writes the avatar, then the id,
	 * then the key.
	 */
	public Boolean CheckUserDataResponse(JSONArray jsonArr, Context context) {
		Boolean proverka = false;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if (!jsonObj.isNull("bool") && !jsonObj.isNull("key")
					&& !jsonObj.isNull("MyId") && !jsonObj.isNull("name")
					&& !jsonObj.isNull("phone") && !jsonObj.isNull("img")) {
				proverka = jsonObj.getBoolean("bool");
				if (proverka) {
					this.key = jsonObj.getString("key");
					this.id = jsonObj.getString("MyId");
					
					imgUrl = jsonObj.getString("img");
					
					this.name = jsonObj.getString("name");
					this.phoneNumber = jsonObj.getString("phone");
					SettingsAdapter.WriteAvatar(context, imgUrl);
					SettingsAdapter.WriteId(context, id);
					SettingsAdapter.WriteKey(context, key);
				}
			}
		} catch (JSONException e) {
			proverka = false;
		}
		return proverka;
	}
	public Boolean CheckUserProfileData(JSONArray jsonArr, Context context) {
		Boolean proverka = false;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			// Unlike the other checks, this one needs UserSex and UserDate and saves only the
			// avatar; key and id are not touched.
			if (!jsonObj.isNull("bool") && !jsonObj.isNull("name") && !jsonObj.isNull("phone")&& !jsonObj.isNull("img")&& !jsonObj.isNull("UserSex")&& !jsonObj.isNull("UserDate")) {
				proverka = jsonObj.getBoolean("bool");
				if (proverka) {
					imgUrl = jsonObj.getString("img");
					this.name = jsonObj.getString("name");
					this.phoneNumber = jsonObj.getString("phone");
					sex = jsonObj.getString("UserSex");
					// The pattern uses the default locale. A date such as "05.03.1990" parses,
					// while "1990-03-05" throws ParseException. That makes the result false after
					// img, name, phone and sex were already assigned, and before the avatar is
					// written.
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
					date = formatter.parse(jsonObj.getString("UserDate"));
					SettingsAdapter.WriteAvatar(context, imgUrl);
				}
			}
		} catch (JSONException | ParseException e) {
			proverka = false;
		}
		return proverka;
	}

	/**
	 * Needs bool, key, MyId and phone, though phone is only checked and never read. On success it
	 * stores the id and key.
	 */
	public Boolean CheckAuthByPhoneNumberResponse(JSONArray jsonArr,
			Context context) {
		Boolean proverka = false;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if (!jsonObj.isNull("bool") && !jsonObj.isNull("key")
					&& !jsonObj.isNull("MyId") && !jsonObj.isNull("phone")) {
				proverka = jsonObj.getBoolean("bool");
				if (proverka) {
					this.key = jsonObj.getString("key");
					this.id = jsonObj.getString("MyId");

					SettingsAdapter.WriteId(context, id);
					SettingsAdapter.WriteKey(context, key);
				}
			}
		} catch (JSONException e) {
			proverka = false;
		}
		return proverka;
	}

	/**
	 * The lightest check: it needs only bool and MyId, and on success it stores the id alone.
	 */
	public Boolean CheckAuthByKeyResponse(JSONArray jsonArr, Context context) {
		Boolean proverka = false;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if (!jsonObj.isNull("bool") && !jsonObj.isNull("MyId")) {
				proverka = jsonObj.getBoolean("bool");
				if (proverka) {
					this.id = jsonObj.getString("MyId");

					SettingsAdapter.WriteId(context, id);
				}
			}
		} catch (JSONException e) {
			proverka = false;
		}
		return proverka;
	}
}
