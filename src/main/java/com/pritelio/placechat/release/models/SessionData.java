/*
 * Keeps the app-wide people lists (all people, friends, requests) in one lazily created instance
 * and syncs them with the server or a local database. While online, sendGroupEmit batches one
 * getUsers request per list into a single group request and records the list order. setResult
 * later fills the lists in that order on the UI thread and asks the activity to redraw. While
 * offline, the lists are saved to and loaded from the database. Until initServiceAndMainActivity
 * runs, calls go to dummy service and database objects, and the mainActivity checks skip most
 * work.
 */
package com.pritelio.placechat.release.models;

import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.OnlineManagerDummy;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.interfaces.DataBaseLocal;
import com.pritelio.placechat.release.interfaces.DataBaseLocalDummy;
import com.pritelio.placechat.release.interfaces.OnlineServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionData {
	private static SessionData instance;
	public static String DS_FIELD_01_PEOPLE_ALL = "arrayPeople_all";
	public static String DS_FIELD_03_PEOPLE_FRIENDS = "arrayPeople_friends";
	public static String DS_FIELD_04_PEOPLE_REQUEST = "arrayPeople_request";
	public static String DS_FIELD_05_GEO_ROOMS = "arrayGeoRooms";

	private static String SESSION_DATA_ACTION_NAME = "com.pritelio.placechat.release.models.SessionData.SERVER_RESPONSE";

	/**
	 * Page size for the all-people list; skip also advances by this amount for each page received.
	 */
	public static int ALL_PEOPLE_LIMIT = 20;
	private ModelLocation location;
	private MainActivity mainActivity;
	private OnlineServiceManager mServiceManager = new OnlineManagerDummy();
	private DataBaseLocal db = new DataBaseLocalDummy();

	/**
	 * Set by the first setResult; it decides whether going online sends a full request or takes
	 * the first-request path.
	 */
	private boolean firstInitDone = false;
	/**
	 * Throttle flag: while it is true, sendGroupEmit sends nothing. It is cleared by setResult,
	 * requestAll, requestAfterRefriend, or the timer 5000 ms after a send.
	 */
	private boolean isGroupEmitSent = false;
	private boolean isOnline = false;
	/**
	 * Fields of the pending group request in send order; setResult matches response entries to
	 * lists by this index.
	 */
	private ArrayList<String> arGroupEmit = new ArrayList();
	/**
	 * Offset of the next all-people page; 0 means no page has arrived since the last reset.
	 */
	private int skip = 0;
	private int creditBalance = 0;
	private int hearts_income = 0;
	private AdapterList<ModUser> arrayPeople_all = new AdapterList<ModUser>();
	private AdapterList<ModUser> arrayPeople_friends = new AdapterList<ModUser>();
	private AdapterList<ModUser> arrayPeople_request = new AdapterList<ModUser>();
	private Timer timer = new Timer(true);

	private SessionData() {
	}

	/**
	 * The second null check under the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static SessionData getInstance() {
		SessionData localInstance = instance;
		if (localInstance == null) {
			synchronized (SessionData.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new SessionData();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Empties the lists and drops the singleton, so the next getInstance builds a new one with a
	 * dummy service and database.
	 */
	public void clear() {
		arrayPeople_all.clear();
		arrayPeople_friends.clear();
		arrayPeople_request.clear();
		instance = null;
	}

	/**
	 * Going offline saves each list to the database under list number 1, 2 or 3. Going online
	 * discards the lists and requests them again: with a full request once a result has arrived,
	 * otherwise through initFirstRequest.
	 */
	public void switchOnlineState(boolean state) {
		if (!state) {
			// Put all data to DB
			resetSkip();
			if (mainActivity != null) {
				db.updateUsers(arrayPeople_all, 1);
				db.updateUsers(arrayPeople_friends, 2);
				db.updateUsers(arrayPeople_request, 3);
				System.out.println("SessionData: switch Off");
			}
			isOnline = false;
		} else if (state) {
			System.out.println("SessionData: switch On");
			isOnline = true;
			// Clear arrays
			resetSkip();
			arrayPeople_all.clear();
			arrayPeople_friends.clear();
			arrayPeople_request.clear();
			if (mainActivity != null && firstInitDone) {
				sendGroupAll();
			} else if (mainActivity != null && !firstInitDone) {
				System.out.println("SessionData: switch On : first request");
				initFirstRequest();
			}
		}
	}

	public void initServiceAndMainActivity(OnlineServiceManager mService, MainActivity activity) {
		System.out.println("SessionData: switch On : initServiceAndMainActivity");
		mServiceManager = mService;
		if (activity != null) {
			mainActivity = activity;
			db = new DBAdapter(mainActivity);
		}
	}

	/**
	 * Does anything only before the first result: online it sends the full request, offline it
	 * loads the lists from the database on the UI thread.
	 */
	public void initFirstRequest() {
		if (!firstInitDone && mainActivity != null && mServiceManager != null) {
			if (isOnline) {
				sendGroupAll();
			} else {// If offline fill arrays from local db
				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							fillArraysFromDb();
						}
					});
				}
			}
		}
	}

	private void sendGroupAll() {
		sendGroupEmit(new String[] { DS_FIELD_01_PEOPLE_ALL, DS_FIELD_03_PEOPLE_FRIENDS, DS_FIELD_04_PEOPLE_REQUEST });
	}

	/**
	 * Clears the throttle flag, so the full request is sent even within 5000 ms of the previous
	 * one.
	 */
	public void requestAll() {
		isGroupEmitSent = false;
		sendGroupAll();
	}

	public String getIntentFilter() {
		return SESSION_DATA_ACTION_NAME;
	}

	/**
	 * Returns the live list, not a copy, so the caller sees later updates; an unknown field
	 * returns a new empty list. needToRequery also asks the server for that field.
	 */
	public AdapterList<ModUser> getData(String activeField, boolean needToRequery) {
		AdapterList result = new AdapterList();
		if (activeField.equals(DS_FIELD_01_PEOPLE_ALL)) {
			result = arrayPeople_all;
		} else if (activeField.equals(DS_FIELD_03_PEOPLE_FRIENDS)) {
			result = arrayPeople_friends;
		} else if (activeField.equals(DS_FIELD_04_PEOPLE_REQUEST)) {
			result = arrayPeople_request;
		}
		if (needToRequery) {
			dataController_check(activeField);
		}
		return result;
	}

	/**
	 * Needs mainActivity to be set. The user's friend code in the all-people list is updated; code
	 * 2 then moves the user into friends, codes 3 and 4 into requests, and code 1 out of both.
	 * Friends and requests are then requested again when online.
	 */
	public synchronized void changePeopleStatus(final String userID, final int code) {

		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mainActivity.allFriends.updateFriendState();
					changePeopleStatusInLocalArr(userID, code, arrayPeople_all);
					switch (code) {
					case 1:
						removeFromFriend(userID);
						removeFromOffers(userID);
						break;
					case 2:
						addToFriends(userID);
						removeFromOffers(userID);
						break;
					case 3:
						addToOffers(userID);
						removeFromFriend(userID);
						break;
					case 4:
						addToOffers(userID);
						removeFromFriend(userID);
						break;
					}
					requestAfterRefriend();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only a user already in the all-people list can be added; an unknown id is ignored.
	 */
	private void addToFriends(String userID) {
		ModUser user = arrayPeople_all.getFromMap(userID);
		if (user != null) {
			arrayPeople_friends.add(user);
		}

	}

	private void addToOffers(String userID) {
		ModUser user = arrayPeople_all.getFromMap(userID);
		if (user != null) {
			arrayPeople_request.add(user);
		}
	}

	private void removeFromFriend(String userID) {
		arrayPeople_friends.removeFromMap(userID);
	}

	private void removeFromOffers(String userID) {
		arrayPeople_request.removeFromMap(userID);
	}

	/**
	 * Friends and requests are re-requested only while skip is 0, that is, before any all-people
	 * page has arrived since the last reset.
	 */
	private void dataController_check(String activeField) {
		if (activeField.equals(DS_FIELD_01_PEOPLE_ALL)) {
			sendGroupEmit(new String[] { DS_FIELD_01_PEOPLE_ALL });
		} else if (activeField.equals(DS_FIELD_03_PEOPLE_FRIENDS)) {
			if (skip == 0) {
				sendGroupEmit(new String[] { DS_FIELD_03_PEOPLE_FRIENDS });
			}
		} else if (activeField.equals(DS_FIELD_04_PEOPLE_REQUEST)) {
			if (skip == 0) {
				sendGroupEmit(new String[] { DS_FIELD_04_PEOPLE_REQUEST });
			}
		}
	}

	/**
	 * Exceptions from the redraw are dropped.
	 */
	private void visualController_check() {
		// Notify activity of change.
		if (mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mainActivity.allFriends.update();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	private void changePeopleStatusInLocalArr(String userID, int code, AdapterList<ModUser> array) {

		ModUser user = array.getFromMap(userID);
		if (user != null) {
			user.friend = code;
		}
	}

	public void resetSkip() {
		skip = 0;
	}

	private void incrementSkip() {
		skip += ALL_PEOPLE_LIMIT;
	}

	/**
	 * The last argument of each getUsers call matches the list number switchOnlineState passes to
	 * updateUsers: 1 for all people, 2 for friends, 3 for requests.
	 */
	public void fillArraysFromDb() {
		arrayPeople_all.clear();
		arrayPeople_friends.clear();
		arrayPeople_request.clear();

		arrayPeople_all.addAll(db.getUsers(new String[] { "1", "2", "3", "4" }, 1));
		arrayPeople_friends.addAll(db.getUsers(new String[] { "2" }, 2));
		arrayPeople_request.addAll(db.getUsers(new String[] { "3", "4" }, 3));
	}

	void requestAfterRefriend() {
		isGroupEmitSent = false;
		if (isOnline) {
			sendGroupEmit(new String[] { DS_FIELD_03_PEOPLE_FRIENDS, DS_FIELD_04_PEOPLE_REQUEST });
		}
	}

	/**
	 * Refreshes the location when an activity is set. Then, only if online and not throttled, it
	 * builds one getUsers body per requested field into a single array, sends it, and arms a 5000
	 * ms timer that reopens the throttle if no result comes.
	 */
	private void sendGroupEmit(String[] field_IDs) {
		if (mainActivity != null) {
			location = SettingsAdapter.ReadLocation(mainActivity);
		}
		if (isOnline && !isGroupEmitSent) {
			JSONArray jArray = new JSONArray();
			arGroupEmit.clear();
			try {
				HashMap<String, Object> paramsGetUsers = new HashMap<String, Object>();
				ArrayList<ModelNotificationMessage> newMessages = db.getUnreadMessagesAll();

				// Users with unread messages are passed as first_users.
				JSONArray newMessages_users = new JSONArray();
				for (int j = 0; j < newMessages.size(); j++) {
					newMessages_users.put(newMessages.get(j).user);
				}

				paramsGetUsers.put("lat", location.Latitude);
				paramsGetUsers.put("lon", location.Longitude);
				paramsGetUsers.put("distance", 0);
				paramsGetUsers.put("additional", false);
				paramsGetUsers.put("limit", ALL_PEOPLE_LIMIT);
				paramsGetUsers.put("first_users", newMessages_users);

				// The shared parameter map is edited for each field. The all-people branch does
				// not reset limit, so it sends ALL_PEOPLE_LIMIT only when it comes before the
				// friends or requests fields, as it does in sendGroupAll. Those two fields always
				// send skip 0 and limit 0.
				for (String field_ID : field_IDs) {
					if (field_ID.equals(DS_FIELD_01_PEOPLE_ALL)) {
						paramsGetUsers.remove("codes");
						paramsGetUsers.remove("skip");
						paramsGetUsers.put("skip", skip);
						paramsGetUsers.put("codes", Constants.ALL_PEOPLE);

						JSONObject emitBody = mServiceManager.getEmitBody("getUsers", paramsGetUsers);
						jArray.put(new JSONObject().put("getUsers", emitBody));
						arGroupEmit.add(field_ID);
					} else if (field_ID.equals(DS_FIELD_03_PEOPLE_FRIENDS)) {
						paramsGetUsers.remove("codes");
						paramsGetUsers.remove("skip");
						paramsGetUsers.remove("limit");
						paramsGetUsers.put("skip", 0);
						paramsGetUsers.put("limit", 0);
						paramsGetUsers.put("codes", Constants.NORMAL_FRIENDS_ONLY);
						JSONObject emitBody = mServiceManager.getEmitBody("getUsers", paramsGetUsers);
						jArray.put(new JSONObject().put("getUsers", emitBody));
						arGroupEmit.add(field_ID);
					} else if (field_ID.equals(DS_FIELD_04_PEOPLE_REQUEST)) {
						paramsGetUsers.remove("codes");
						paramsGetUsers.remove("skip");
						paramsGetUsers.remove("limit");
						paramsGetUsers.put("skip", 0);
						paramsGetUsers.put("limit", 0);
						paramsGetUsers.put("codes", Constants.OFFERS_ONLY);
						JSONObject emitBody = mServiceManager.getEmitBody("getUsers", paramsGetUsers);
						jArray.put(new JSONObject().put("getUsers", emitBody));
						arGroupEmit.add(field_ID);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flag and timer are set even when building the bodies threw, so the throttle
			// still applies.
			isGroupEmitSent = true;
			// A cancelled Timer cannot schedule again, so the old one and its pending reopen are
			// cancelled and a new one is made.
			timer.cancel();
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				public void run() {
					isGroupEmitSent = false;
				}
			}, 5000);
			mServiceManager.groupEmitRequest(jArray);
		}
	}

	public int getCreditBalance() {
		return creditBalance;
	}

	public synchronized void setCreditBalance(int balance) {
		this.creditBalance = balance;
	}

	public void setHeartsIncome(int income) {
		hearts_income = income;
	}

	public int getHeartsIncome() {
		return hearts_income;
	}

	/**
	 * firstInitDone is set even when the response is later dropped, which happens unless it has
	 * exactly one entry per field in arGroupEmit.
	 */
	public void setResult(final ArrayList array) {
		firstInitDone = true;
		if (mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					if ((array == null) || (array.size() != arGroupEmit.size())) {
						return;
					}
					// Stops the pending reopen; an earlier timer was cancelled when this one was made.
					timer.cancel();
					for (int i = 0; i < array.size(); ++i) {
						HashMap<String, ArrayList> hm = (HashMap) array.get(i);

						if (arGroupEmit.get(i).equals(DS_FIELD_01_PEOPLE_ALL)) {
							ArrayList arrayForField = hm.get("getUsers");
							// An empty page changes nothing. Otherwise the first page replaces the
							// list and later pages append: with skip 0, 20 users replace it and
							// skip becomes 20, then the next response is appended and skip becomes
							// 40.
							if (arrayForField != null && arrayForField.size() > 0) {
								if (skip == 0) {
									arrayPeople_all.clear();
								}
								incrementSkip();
								arrayPeople_all.addAll(arrayForField);
								System.out.println("PULL_DOWN_DEBUG : " + arrayPeople_all.toString());
							}
						} else if (arGroupEmit.get(i).equals(DS_FIELD_03_PEOPLE_FRIENDS)) {
							arrayPeople_friends.clear();
							arrayPeople_friends.addAll(hm.get("getUsers"));
						} else if (arGroupEmit.get(i).equals(DS_FIELD_04_PEOPLE_REQUEST)) {
							arrayPeople_request.clear();
							arrayPeople_request.addAll(hm.get("getUsers"));
						}
					}
					arGroupEmit.clear();
					isGroupEmitSent = false;
					visualController_check();
				}
			});
		}
	}
}
