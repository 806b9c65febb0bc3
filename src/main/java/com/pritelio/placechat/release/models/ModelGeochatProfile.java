/*
 * Holds one place record read from a JSON object: counters, place name and address, coordinates
 * kept as strings, an id, a category name and a list of photo strings. The no-argument constructor
 * fills every field with empty strings, zeros and an empty list. The JSON constructor reads each
 * key and uses an empty string or -1 when the key is absent or null.
 */
package com.pritelio.placechat.release.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ModelGeochatProfile {

	private int Users;
	private int CountPhoto;
	private int CountFriends;
	private int Likes;
	
	private int Rast;
	
	private String PlaceName;
	private String PlaceAdress;
	
	private String Lon; 
	private String Lat;
	
	private String Id;
	private String CatName;
	
	private int Online;
	
	private ArrayList<String> TopPhotos;

	public ModelGeochatProfile (){
		Id = "";
		PlaceName = "";
		PlaceAdress = "";
		CatName = "";
		Rast = 0;
		Online = 0;
		Users = 0;
		Lon = "";
		Lat = "";
		CountPhoto = 0;
		CountFriends = 0;
		TopPhotos = new ArrayList<>();
		Likes = 0;
	}
	
	/**
	 * Fields are read in declaration order inside one try. A JSONException, such as a non-numeric
	 * "Rast", ends parsing silently and leaves every later field at its Java default of null or 0.
	 */
	public ModelGeochatProfile (JSONObject jsonObj){
		try{
			if (!jsonObj.isNull("Id")) {Id = jsonObj.getString("Id");} else {Id = "";}
			if (!jsonObj.isNull("PlaceName")) {PlaceName = jsonObj.getString("PlaceName");} else {PlaceName = "";}
			if (!jsonObj.isNull("PlaceAdress")) {PlaceAdress = jsonObj.getString("PlaceAdress");} else {PlaceAdress = "";}
			if (!jsonObj.isNull("CatName")) {CatName = jsonObj.getString("CatName");} else {CatName = "";}
			// Using -1 here rather than 0 keeps a missing count apart from a real zero, e.g.
			// {"Rast":null} gives Rast = -1.
			if (!jsonObj.isNull("Rast")) {
				{
					Rast = jsonObj.getInt("Rast");
				}
			} else {Rast = -1;}
			if (!jsonObj.isNull("Online")) {
				{
					Online = jsonObj.getInt("Online");
				}
			} else {Online = -1;}
			if (!jsonObj.isNull("Users")) {
				{
					Users = jsonObj.getInt("Users");
				}
			} else {Users = -1;}
			if (!jsonObj.isNull("Lon")) {Lon = jsonObj.getString("Lon");} else {Lon = "";}
			if (!jsonObj.isNull("Lat")) {Lat = jsonObj.getString("Lat");} else {Lat = "";}
			if (!jsonObj.isNull("CountPhoto")) {
				{
					CountPhoto = jsonObj.getInt("CountPhoto");
				}
			} else {CountPhoto = -1;}
			if (!jsonObj.isNull("CountFriends")) {
				{
					CountFriends = jsonObj.getInt("CountFriends");
				}
			} else {CountFriends = -1;}
			if (!jsonObj.isNull("Likes")) {
				{
					Likes = jsonObj.getInt("Likes");
				}
			} else {Likes = -1;}
			// TopPhotos is created before the key check, so a missing or null "TopPhotos" key
			// yields an empty list. Each array element is added as a string, in array order.
			TopPhotos = new ArrayList<String>();
			if (!jsonObj.isNull("TopPhotos")){
					JSONArray jsonArr = jsonObj.getJSONArray("TopPhotos");
					for (int i = 0; i < jsonArr.length(); i++){
						TopPhotos.add(jsonArr.getString(i));	
					}
			}
		} catch (JSONException e){}
	}
	}
