/*
 * Contract for the client that talks to the online chat service. It covers the connection
 * lifecycle, registration steps, profile and settings, friends, rooms and chat history, text
 * messages, check-ins, location-based user and chat searches, feedback, file uploads and in-app
 * purchases. Most requests take a JSONObject payload or plain arguments and return a boolean. The
 * purchase calls, profilePhoto, SendTextMessage, startConnect, disconnect and sendDisconnect
 * return nothing, so callers of these get no success result back.
 */
package com.pritelio.placechat.release.interfaces;

import android.net.Uri;

import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.SearchOptions;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface OnlineServiceManager {
	
	public boolean isDummy();
	
	public void setFileUri(Uri fileUri);
	
	/**
	 * Purchase flow: productList, productBill and creditTransaction take prices, the install
	 * timestamp and purchase data as strings and JSON, and return nothing.
	 */
	public void productList();
	
	public void productBill(String productBill, String weiPrice, String validationUrl);
	
	public void creditTransaction(String weiPrice, String iApInstallTs, JSONObject purchase);
	
	/**
	 * Connection calls: startConnect and disconnect change the link, while isBeginConnect,
	 * getConnect and getWasConnect report its state.
	 */
	public void startConnect();
	
	public void disconnect();
	
	public boolean isBeginConnect();
	
	public void setActivityBoundName(String name);
	
	public boolean getAuthorize();
	
	public boolean getConnect();
	
	public boolean getWasConnect();
	
	public boolean getProfileData();
	
	public boolean sendUserProfile(JSONObject newPropfileData);
	
	public boolean sendStatus(JSONObject statusData);
	
	public boolean sendReFriend(JSONObject friendData);
	
	public boolean UploadFile(JSONObject uploadData);
	
	public boolean sendNewRoom(JSONObject emitNewRoomObject);
	
	public void profilePhoto(String algorithm, String photoBase64, String chooseType);
	
	public boolean sendSettings(JSONObject settings);
		
	public boolean setFeedback(ModFeedback feedback);

	public boolean getFeedback(String sort, int offset, int limit);

	public boolean getNext(JSONObject dataNext);
	
	public boolean getCheckIn2(String sort, String filter, int offset, int limit);
	
	public boolean getFriendProfileData(JSONObject friendProfileData);
	
	public boolean getPlaceProfile(JSONObject placeProfileData);
	
	/**
	 * One call carries every user-search filter: position as easting and northing, a distance
	 * limit, an online-only flag, an age range, interests, a sex option and a sort order.
	 */
	public boolean getUsers(double easting, double northing, int maxDistance, boolean filterIsOnline, int minAge, int maxAge, String[] interests, String sexOption, int sorting);
	
	public boolean leaveChat(String username, String room);
	
	/**
	 * Takes the same position, distance, online flag and sorting arguments as getUsers, but
	 * without the age, interest and sex filters.
	 */
	public boolean geoChats(double easting, double northing, int maxDistance, boolean filterIsOnline, int sorting);
	
	public boolean regStep3(JSONObject regUserObject);
	
	public boolean regStepGuest(JSONObject guestObject);
	
	public boolean setCheckIn(boolean checkin, String placeName, boolean notify);
	
	public boolean getRooms(List<ModRoom> myRooms);
	
	/**
	 * The only member that returns the built request body instead of a boolean or nothing.
	 */
	public JSONObject getEmitBody(String param, HashMap query);
	
	public boolean  getChatHistory(String username, String room, int low, int high, boolean first);
	
	/**
	 * Sends several requests at once, passed as one JSON array.
	 */
	public boolean groupEmitRequest(JSONArray jo);
	
	public boolean sendAvatar(int id);
	
	public boolean SendFriends();
	
	public void SendTextMessage(String message, String roomName, String textType, String callback, JSONObject chatAttempt);
	
	public void sendDisconnect();

	public boolean searchPlaces(SearchOptions o);
	public boolean searchUsers(SearchOptions o);
}
