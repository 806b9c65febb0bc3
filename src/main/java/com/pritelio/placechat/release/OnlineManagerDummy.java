/*
 * Implements OnlineServiceManager with bodies that ignore their arguments, so callers can hold one
 * reference and call it whether or not a live service is there. isDummy is the one method that
 * answers true, which lets callers check for the placeholder without instanceof. The class has no
 * fields, so it behaves the same for every caller and in any call order; nothing has to be
 * started, connected or torn down.
 */
package com.pritelio.placechat.release;

import android.net.Uri;

import com.pritelio.placechat.release.interfaces.OnlineServiceManager;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.SearchOptions;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the online service while no service is bound. Every call has no effect: requests
 * return false, state queries return false, and getEmitBody returns a new empty object, so
 * callers never get null.
 */
public class OnlineManagerDummy implements OnlineServiceManager {

	/**
	 * True is what sets this apart from a live manager.
	 */
	@Override
	public boolean isDummy() {
		return true;
	}

	/**
	 * The uri is dropped; a later UploadFile still returns false.
	 */
	@Override
	public void setFileUri(Uri fileUri) {
	}

	@Override
	public void productList() {
	}

	@Override
	public void productBill(String productBill, String weiPrice, String validationUrl) {
	}

	@Override
	public void creditTransaction(String weiPrice, String iApInstallTs, JSONObject purchase) {
	}

	/**
	 * No connection is attempted, so isBeginConnect, getConnect and getWasConnect keep answering
	 * false.
	 */
	@Override
	public void startConnect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isBeginConnect() {
		return false;
	}

	@Override
	public void setActivityBoundName(String name) {
	}

	/**
	 * False makes callers treat the user as not authorized.
	 */
	@Override
	public boolean getAuthorize() {
		return false;
	}

	@Override
	public boolean getConnect() {
		return false;
	}

	@Override
	public boolean getWasConnect() {
		return false;
	}

	@Override
	public boolean getProfileData() {
		return false;
	}

	/**
	 * The profile object is neither read nor changed.
	 */
	@Override
	public boolean sendUserProfile(JSONObject newPropfileData) {
		return false;
	}

	@Override
	public boolean sendStatus(JSONObject statusData) {
		return false;
	}

	@Override
	public boolean sendReFriend(JSONObject friendData) {
		return false;
	}

	@Override
	public boolean UploadFile(JSONObject uploadData) {
		return false;
	}

	@Override
	public boolean sendNewRoom(JSONObject emitNewRoomObject) {
		return false;
	}

	@Override
	public void profilePhoto(String algorithm, String photoBase64, String chooseType) {
	}

	@Override
	public boolean sendSettings(JSONObject settings) {
		return false;
	}

	@Override
	public boolean setFeedback(ModFeedback feedback) {
		return false;
	}

	@Override
	public boolean getFeedback(String sort, int offset, int limit) {
		return false;
	}

	@Override
	public boolean getNext(JSONObject dataNext) {
		return false;
	}

	@Override
	public boolean getCheckIn2(String sort, String filter, int offset, int limit) {
		return false;
	}

	@Override
	public boolean getFriendProfileData(JSONObject friendProfileData) {
		return false;
	}

	@Override
	public boolean getPlaceProfile(JSONObject placeProfileData) {
		return false;
	}

	/**
	 * All filter and position arguments are ignored; false reports that no request went out.
	 */
	@Override
	public boolean getUsers(double easting, double northing, int maxDistance, boolean filterIsOnline, int minAge,
			int maxAge, String[] interests, String sexOption, int sorting) {
		return false;
	}

	@Override
	public boolean leaveChat(String username, String room) {
		return false;
	}

	@Override
	public boolean geoChats(double easting, double northing, int maxDistance, boolean filterIsOnline, int sorting) {
		return false;
	}

	@Override
	public boolean regStep3(JSONObject regUserObject) {
		return false;
	}

	@Override
	public boolean regStepGuest(JSONObject guestObject) {
		return false;
	}

	@Override
	public boolean setCheckIn(boolean checkin, String placeName, boolean notify) {
		return false;
	}

	/**
	 * The passed list is left as it is; no rooms are added to it.
	 */
	@Override
	public boolean getRooms(List<ModRoom> myRooms) {
		return false;
	}

	/**
	 * A fresh object on each call, so a caller that fills in its result never affects the body
	 * another call gets.
	 */
	@Override
	public JSONObject getEmitBody(String param, HashMap query) {
		return new JSONObject();
	}

	@Override
	public boolean getChatHistory(String username, String room, int low, int high, boolean first) {
		return false;
	}

	@Override
	public boolean groupEmitRequest(JSONArray jo) {
		return false;
	}

	@Override
	public boolean sendAvatar(int id) {
		return false;
	}

	@Override
	public boolean SendFriends() {
		return false;
	}

	/**
	 * The message is dropped without sending or answering anything.
	 */
	@Override
	public void SendTextMessage(String message, String roomName, String textType, String callback,
			JSONObject chatAttempt) {
	}

	@Override
	public void sendDisconnect() {
	}

	/**
	 * Both searches ignore the options and report false.
	 */
	@Override
	public boolean searchPlaces(SearchOptions o) {
		return false;
	}

	@Override
	public boolean searchUsers(SearchOptions o) {
		return false;
	}
}
