/*
 * Runs as a bound Android service that keeps one Socket.IO connection to the chat server, sends
 * requests as named emits and turns each server event into a "server_response" broadcast whose
 * "event" extra names the answer, often after writing the result into the local database, settings
 * or session singletons. Clients reach it through the binder as an OnlineServiceManager. A
 * successful connect sends "version"; a positive version answer sends "auth" when a key is stored,
 * and the auth answer sets isAuthorized, which most request methods check before emitting. Many
 * requests register a named task with TimeoutTimerController that the matching event handler
 * removes. Socket loss clears authorization, marks rooms for resync and broadcasts "disconnect"; a
 * failed connect retries after two seconds unless disconnect() set preventConnection.
 */
package com.pritelio.placechat.release.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.TimeoutTimerController;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.interfaces.OnlineServiceManager;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModMessage;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelLocation;
import com.pritelio.placechat.release.models.ModelNotificationFriend;
import com.pritelio.placechat.release.models.ModelNotificationMessage;
import com.pritelio.placechat.release.models.ModelUser;
import com.pritelio.placechat.release.models.ModelUserProfile;
import com.pritelio.placechat.release.models.SearchOptions;
import com.pritelio.placechat.release.models.SessionData;
import com.pritelio.placechat.release.models.SessionDataRooms;
import com.pritelio.placechat.release.recivers.Alarm;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.DummySocketIOClient;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ISocketIOClient;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineService extends Service implements OnlineServiceManager{
	
	/**
	 * Priority given to the background threads that parse getPositionRoom and getUsers answers and
	 * read cached users; 1 equals Thread.MIN_PRIORITY, so these threads rank below normal-priority
	 * threads.
	 */
	private static final int THREAD_PRIORITY = 1;

	private static String SESSION_DATA_ACTION_NAME = "com.pritelio.placechat.release.models.SessionData.SERVER_RESPONSE";
	/**
	 * Filled from the google_project_number resource in createPushManager; registerGCMInBackground
	 * needs it set first.
	 */
	private String SENDER_ID;
	/**
	 * Set by disconnect() and cleared by startConnect(); while true, onConnectFailLogic does not
	 * broadcast or schedule another connect attempt.
	 */
	private boolean preventConnection = false;
	/**
	 * Id of the latest paged request; getPositionRoom and getUsers answers flagged "additional"
	 * are accepted only when their "exp" equals this value, so pages from an older query are
	 * dropped.
	 */
	private int RequestId;
	/**
	 * Local image sent by the UploadFile handler when the server's upload address carries a
	 * setCheckIn parameter; set from outside through setFileUri.
	 */
	private Uri fileUri;
	private GoogleCloudMessaging gcm;
	private String regid;
	/**
	 * Pending result of SocketIOClient.connect, kept so tryToDisconnectSocketF can close the
	 * client or cancel a connection that has not finished yet.
	 */
	private Future<SocketIOClient> socketF;
	private String activityBoundName = "";
	private final IBinder mBinder = new IMBinder();
	/**
	 * Starts as a DummySocketIOClient, so emits made before the first successful connect go to it
	 * instead of a null reference; connect() replaces it with an adapter around the live client.
	 */
	private ISocketIOClient socket = new DummySocketIOClient();
	/**
	 * Becomes true in the auth handler and false on socket disconnect or disconnect();
	 * setAuthorize keeps SessionData in step with it.
	 */
	private boolean isAuthorized = false;
	private boolean isConnected = false;
	/**
	 * Set on the first successful connect and cleared only by disconnect(); reported through
	 * getWasConnect.
	 */
	private boolean wasConnected = false;
	/**
	 * Runs the delayed reconnect posted by onConnectFailLogic; bound to the looper of the thread
	 * that constructs the service.
	 */
	private Handler hConnect = new Handler();	
	/**
	 * True from startConnect until disconnect(); lets clients ask whether a connection was ever
	 * requested.
	 */
	private boolean isBeginConnect = false;
	/**
	 * Time of the last GetRooms emit; the GetRooms handler only logs the difference to measure the
	 * round trip.
	 */
	private long startGetRooms = 0L;
	private LinkedBlockingQueue<Runnable> emitsQueue = new LinkedBlockingQueue<>();
	private Alarm alarm;
	/**
	 * Binder returned from onBind; getService hands bound clients this service typed as
	 * OnlineServiceManager.
	 */
	public class IMBinder extends Binder {
		public OnlineServiceManager getService() {
			return OnlineService.this;
		}
	}
			
	/**
	 * Registers for push messages only when Google Play Services reports SUCCESS; otherwise
	 * registration is skipped and the push token stored in settings is left unchanged.
	 */
	void createPushManager(Context context){
		
		SENDER_ID = context.getString(R.string.google_project_number);
		
		if (checkPlayServices()) {
			registerGCMInBackground();
		} else {
			System.out.println("No valid Google Play Services APK found.");
		}
		
	}
	
	/**
	 * Sets up the timeout controller singleton, push registration and the alarm; no socket is
	 * opened here, a client must call startConnect.
	 */
	@Override
	public void onCreate() {
		TimeoutTimerController.getInstance(getApplicationContext());
		createPushManager(getApplicationContext());		
		alarm = new Alarm();
		alarm.setAlarm(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, instead of onBind, when clients bind
		// again after all of them unbound.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_REDELIVER_INTENT makes the system restart a killed service and pass the last start
		// intent again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		// disconnect() sets preventConnection, so onConnectFailLogic stops scheduling retries once
		// the service is gone.
		System.out.println("ONLINE SERVICE ONDESTROY");
		disconnect();
		super.onDestroy();
	}
	
	@Override
	public void setFileUri(Uri fileUri) {
		this.fileUri = fileUri;
	}
	
	@Override
	public boolean isBeginConnect() {
		return isBeginConnect;
	}

	@Override
	public void startConnect() {
		preventConnection = false;
		isBeginConnect = true;		
		connect();
	}	
		
	private void stopConnect() {	
		
	}
	
	@Override
	public boolean getConnect() {
		return isConnected;
	}	
	
	/**
	 * Picks the server URL from the stored server flag: API_PROD when it equals the
	 * switcher_flag_prod resource, the other URL resource otherwise. All event handlers are
	 * attached to the new client before the socket field switches to it and before "version" is
	 * sent, so no answer can arrive before its handler exists.
	 */
	private void connect() {
		
		String url;
		if (SettingsAdapter.ReadServerFlag(this).equals(getString(R.string.switcher_flag_prod))) url = getString(R.string.API_PROD);
		else url = getString(R.string.API_MOON);
		// The callback runs once, with either an exception or a connected client; handlers run on
		// the client's callback thread, except the three that start their own threads.
		socketF = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), url, 
			new ConnectCallback() {
	        @Override
	        public void onConnectCompleted(Exception ex, SocketIOClient client) {
	            // On a connect error no handlers are attached; onConnectFailLogic tears down the
	            // partial connection and may schedule a retry.
	            if (ex != null) {
	            	System.out.println("socketError : connected socket with exception");
	                ex.printStackTrace();
	                onConnectFailLogic();
	                return;
	            }
	            client.setErrorCallback(new ErrorCallback() {
	                @Override
	                public void onError(String error) {	                    
	                    System.out.println("ONLINE SERVICE error " + error);
	                }
	            });
	            // The library reconnected by itself: everything is marked for refresh, clients are
	            // told, and "version" is sent again so the version and auth chain restores
	            // isAuthorized, which the disconnect callback had cleared.
	            client.setReconnectCallback(new ReconnectCallback() {
	                @Override
	                public void onReconnect() {
	                    System.out.println("ONLINE SERVICE reconnect ");
	                    // client has decided to reconnect
	                    UpdateReminder.getInstance().setUpdateAll();
	                    isConnected = true;
	                    BroadcastReconnect();
	                    version();
	                    System.out.println("setReconnectCallback");
	                }
	            });
	            
	            // Socket loss: rooms are flagged for resync so the next getRooms emits,
	            // authorization is dropped, clients get a "disconnect" without user_panics, and
	            // all pending timeouts are cancelled because their answers cannot arrive on this
	            // socket.
	            client.setDisconnectCallback(new DisconnectCallback() {
	                @Override
	                public void onDisconnect(Exception e) {
	                    System.out.println("ONLINE SERVICE disconnected " + e);
	                    SessionDataRooms.getInstance(getApplicationContext()).setIsNeedSync(true);
	                    isConnected = false;
	                    setAuthorize(false);
	                    BroadcastDisconnect(false);
	    				TimeoutTimerController.getInstance(getApplicationContext()).removeAllTimeoutTasks();
	                }
	            });
	            
	            client.on("version", new EventCallback(){
					@Override
					public void onEvent(JSONArray argument, Acknowledge acknowledge) {
						System.out.println("ONLINE SERVICE version " + argument);
						boolean version = false;
						
						try{						
							JSONObject obj = argument.getJSONObject(0);
				            JSONArray jNames = obj.names();
				            for (int i = 0; i < jNames.length(); i++) {
				                String key = (String) jNames.get(i);
				                SettingsAdapter.WriteSocialNetworksParameters(OnlineService.this, key, obj.getString(key));
				            }
				            Intent reply = new Intent("server_response");				            
				            reply.putExtra("event","social_network");
				            sendBroadcast(reply);
						}
						catch(Exception e){
							
						}
						try {
							// A missing or non-boolean "version" leaves version false, which takes
							// the "version" broadcast branch below.
							version = argument.getJSONObject(0).getBoolean("version");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try{
				           	 // Delta in seconds is local clock minus server clock; with local 1000
				           	 // and server 940 it is 60, and the chat and mess handlers add it to
				           	 // every message time. A missing server_time reads as 0, so the delta
				           	 // then equals the whole local time.
				           	 long server_time = argument.optJSONObject(0).optLong("server_time", 0);
				           	 long time = System.currentTimeMillis()/1000;
				           	 long timeDelta = time-server_time;
				           	 System.out.println("argument_version time delta : "+timeDelta+(" systime ")+time);
				           	 SettingsAdapter.WriteTimeDelta(OnlineService.this.getApplicationContext(), timeDelta);
						} catch(Exception e){}
						// A true version answer tells clients to continue and authorizes only when
						// a key is stored; a false answer broadcasts "version" so clients can
						// react to the rejected app version.
						if (version)		{						
							Intent reply = new Intent("server_response");					
							reply.putExtra("event", "reg_reconnect");
		            		sendBroadcast(reply);		
		            		if (!(SettingsAdapter.ReadKey(getApplicationContext()).contentEquals("")))
		            				authorize();
		            		}
		            	else{
		            		Intent reply = new Intent("server_response");					
							reply.putExtra("event","version");
		            		sendBroadcast(reply);						
		            	}  				        
					}});

	            
	            client.on("reg", new EventCallback(){

					@Override
					public void onEvent(JSONArray argument,	Acknowledge acknowledge) {
		            	// Forwards the raw registration answer and clears the "reg" timeout that
		            	// regStep3 and regStepGuest register.
		            	Intent reply = new Intent("server_response");					
						reply.putExtra("event","reg");
						reply.putExtra("object",argument.toString());
	            		sendBroadcast(reply);
	            		TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("reg");
					}});

          
	            client.on("auth", new EventCallback() {
	                @Override
	                public void onEvent(JSONArray argument, Acknowledge acknowledge) {
	                	System.out.println("ON Auth " + isAuthorized);
	                	// bool starts true so that if reading it throws, the finally block still
	                	// proceeds; a missing "bool" key makes optBoolean return false, which
	                	// takes the error branch.
	                	boolean bool = true;
	                	try{
	                		bool = argument.optJSONObject(0).optBoolean("bool");
	                	}catch(Exception e){
	                		e.printStackTrace();
	                	}finally{
	                		// Rejected auth: the error code and info go to clients, all settings
	                		// are wiped, and the return inside finally ends the handler before any
	                		// state changes below.
	                		if (!bool){
	                				int code = argument.optJSONObject(0).optInt("error");
			                	 	String messageError = argument.optJSONObject(0).optString("info");		                	 		                		
			                		Intent reply = new Intent("server_response");

			                		reply.putExtra("event", "auth");
			                	 	reply.putExtra("error_message", messageError);
			                	 	reply.putExtra("CODE_ERROR", code);
			                		reply.putExtra("object", false);
			                		sendBroadcast(reply);
			                		SettingsAdapter.DeleteAll(getApplicationContext());
			                		return;	                		
	                		}
	                			
	            	}
	                	JSONObject options = argument.optJSONObject(0).optJSONObject("options");
	                	// A guest answer wipes settings first and then writes the guest flag and
	                	// guest name, so no data from an earlier account stays.
	                	boolean isGuest = options != null && options.optBoolean("guest");
	                	
	                if (isGuest){
	                	SettingsAdapter.DeleteAll(getApplicationContext());
	                	SettingsAdapter.WriteGuest(getApplicationContext(), isGuest);
	                	SettingsAdapter.WriteName(getApplicationContext(), getResources().getString(R.string.guest));
	                }
	                // Authorization is marked here, before the phone or key check below; that
	                // check decides only the broadcast outcome and whether settings are wiped.
	                setAuthorize(true);
	                String serverBlur = "";
	                ArrayList<ModelNotificationMessage> nots = new ArrayList<ModelNotificationMessage>();
               	
                	Intent reply = new Intent("server_response");  
                	JSONObject json = ((JSONObject)argument.opt(0));
                	if (json != null){
                		// A "wipe" flag recreates the local database before the cleanup and
                		// dispatch updates that follow, so they run on the fresh tables.
                		boolean wipe = json.optBoolean("wipe", false);
                		if (wipe){
                			DBAdapter dba = new DBAdapter(getApplicationContext());
        					dba.getDBHelper().recreateDB(dba.getDBHelper().db);
        					dba.Close();
                		}
                		JSONObject obj = (JSONObject)json.opt("options");
                		DBAdapter dba = new DBAdapter(getApplicationContext());
                		dba.DeleteCorruptedMessages();
                		dba.DeleteFriendNotifications();
                		JSONObject jLikes = new JSONObject();
                		try{
							if (!json.isNull("like")) jLikes.put("like", json.getString("like"));
							if (!json.isNull("likeBalance")) jLikes.put("likeBalance", json.getString("likeBalance"));
							reply.putExtra("like", jLikes.toString());
						} catch(Exception e) {}
                		if (obj != null){
                			// Each "dispach" entry maps a server id to the local id of a message
                			// sent earlier; entries missing either id are skipped, and a malformed
                			// entry skips only itself.
                			JSONArray dispach = obj.optJSONArray("dispach");
							if (dispach != null){
	                			for(int i = 0; i< dispach.length(); i++){
	                				JSONObject dipObj;
									try {
										dipObj = dispach.getJSONObject(i);
										String sid = dipObj.optString("serverID", "");
										String mid = dipObj.optString("myid", "");
										if (!mid.contentEquals("") && !sid.contentEquals(""))
											dba.UpdateDispatch(sid, mid);
									} catch (JSONException e) {		
										e.printStackTrace();
									}
	                			}
	                		}
							// Friend requests from the answer are stored as notifications; dba is
							// closed here after they are written.
							if (json.has("UserFriend") && !json.isNull("UserFriend")){
								JSONArray notificFriends = json.optJSONArray("UserFriend");
								if (notificFriends != null){
									ArrayList<ModelNotificationFriend> nFriends = ModelNotificationFriend.parseAllNotificFriends(notificFriends);
									for(ModelNotificationFriend nFriend : nFriends){									
										dba.AddNewNotificationFriendship(nFriend);
									}
									dba.Close();
								}
							}
							// Unread message notifications come from the options object; a
							// non-empty list sets "new_mess" so clients show new messages, and the
							// same list is stored by sendNotSendedFeedbacks below.
							nots = ModelNotificationMessage.parseNotifyMess(obj, getApplicationContext());
	                		if (nots.size() > 0)
	                			reply.putExtra("new_mess", true);                		
	                		serverBlur = obj.optString("ServerBlur");
                		}				
                		// The blur value is written whenever the first element is an object;
                		// serverBlur keeps its initial value when "options" is missing.
                		SettingsAdapter.WriteServerBlur(getApplicationContext(), serverBlur);
                	}
                	
                	ModelUser user = new ModelUser();

					reply.putExtra("event", "auth");		
					reply.putExtra("from_guest_to_user", isGuest);
	                JSONArray jsonArr = null;
					try {
						jsonArr = new JSONArray(argument.toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	                // Error code and info default to -1 and empty and are used only in the failure
	                // branch.
	                int typeError = json.optInt("error", -1);
	                String messageError = json.optString("info", "");
	            	// Success needs the first element to be an object and either the phone-number
	            	// check or the key check of ModelUser to accept the answer.
	            	if (jsonArr != null && json!= null && (user.CheckAuthByPhoneNumberResponse(jsonArr, getApplicationContext()) 
							|| user.CheckAuthByKeyResponse(jsonArr, getApplicationContext()))){						
	                	
	                	String avatar = ((JSONObject)argument.opt(0)).optString("img");
	                	SettingsAdapter.WriteAvatar(getApplicationContext(), avatar);
	                	
	                	String status = ((JSONObject)argument.opt(0)).optString("status");
	                	if (status != null)
	                		SettingsAdapter.WriteStatus(getApplicationContext(), status);

	            		// Pending work is flushed in order: unsent messages, queued feedback, a
	            		// waiting avatar file and a profile marked for sending.
	            		reply.putExtra("object", true);
	            		if (isAuthorized)	            			
	            			sendNotSendedMessages();
	            		sendNotSendedFeedbacks(nots);
	            		// An ava.png file in external storage means an avatar still waits for
	            		// upload; sendAvatar passes the value Utils.getExif returns for that file.
	            		File f = new File(Environment.getExternalStorageDirectory()+File.separator+"ava.png");
	            		if (f.exists())
	            			sendAvatar(Utils.getExif(f.getPath()));
	            		
	            		if (SettingsAdapter.ReadIsNeedToSendProfile(getApplicationContext())){
	            			JSONObject jsonObj = new JSONObject();
	            			int sexCode = SettingsAdapter.ReadSex(getApplicationContext());
	            			String sex;	        		
	            			 // Sex code 0 is sent as "male" and any other code as "female".
	            			 if (sexCode==0){
	        		            	sex = "male";
	        		 			}
	        		 			else{
	        		 				sex = "female";
	        		 			}
	            			try {
	        					jsonObj.put("sex",sex);	
	        	            } catch (JSONException e) {
	        					e.printStackTrace();
	        				}
	        	            try {        	            	
	        					jsonObj.put("name",SettingsAdapter.ReadName(getApplicationContext()));	        	            	
	        	            } catch (JSONException e) {
	        	            	
	        				}        	            	
	        	           try{  	                			
	        	            	jsonObj.put("birthday",SettingsAdapter.ReadAge(getApplicationContext()));	        	            	
	        	            }catch (JSONException e) {
	        	            	
	        				}        	          
	        	           try{    	        		              	            	
	        	            	jsonObj.put("about",SettingsAdapter.ReadAbout(getApplicationContext()));	        	            	
	        	            }catch (JSONException e) {
	        	            	e.printStackTrace();	        				}
	            			// sendUserProfile clears the need-to-send flag once it emits, so the
	            			// profile goes out once per pending change.
	            			sendUserProfile(jsonObj);
	            		}
	            	}else{
	            		// Failed check: clients get the error code and info, and all settings are
	            		// wiped.
	            		System.out.println("AUTH : EVENT FAILED");
	            		reply.putExtra("error_message", messageError);
	            		reply.putExtra("CODE_ERROR", typeError);
	            		reply.putExtra("object", false);
	            		SettingsAdapter.DeleteAll(getApplicationContext());	            		
	            	}          	
					sendBroadcast(reply);
	            }
	            
	            // Accepts only a first object whose "bool" is true and whose "key" and "MyId" are
	            // present and not null; any JSON error yields false.
	            private boolean checkAuthByKeyResponse(JSONArray jsonArr){
	            	boolean result = false;
	    			try {
	    				JSONObject jsonObj = jsonArr.getJSONObject(0);
	    				if( !jsonObj.isNull("bool") && !jsonObj.isNull("key") && !jsonObj.isNull("MyId") &&  jsonObj.getBoolean("bool"))
	    					result = true;
	    			} catch(JSONException e){
	    							
	    			}
	    			return result;
	            }
	        });
	        	
	        client.on("GetVkContact", new EventCallback() {

				@Override
				public void onEvent(JSONArray argument, Acknowledge acknowledge) {
					// Only signals clients to reload their friend list and clears the matching
					// timeout.
					sendBroadcast(new Intent("server_response").putExtra("event", "refresh_vk_friends"));
					TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("refresh_vk_friends");
					
				}	        	
	        });
	            
	        client.on("getContacts", new EventCallback() {

				@Override
				public void onEvent(JSONArray argument,	Acknowledge acknowledge) {					
					argument.optJSONObject(0).optBoolean("ffriends");
				}});
			 
	      /* end of getContacts event*/	           
	      client.on("getActiveRooms", new EventCallback() {
						
				@Override
				public void onEvent(JSONArray argument, Acknowledge acknowledge) {
					// Parses the "mess" array into rooms; a JSON error drops the whole answer
					// without a broadcast, and the "getActiveRooms" timeout stays registered.
					try{
					 
				     ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
				     String object = argument.getJSONObject(0).getJSONArray("mess").toString();
				     
				     if (object != null && !object.equals("")){
				     	JSONArray jsonArr = new JSONArray(object);
				     	for (int i = 0; i < jsonArr.length(); i++){
				     		rooms.add(new ModRoom(jsonArr.getJSONObject(i), getApplicationContext()));
				     	}
				     }
	            	System.out.println("ONLINE SERVICE RECEIVED ACTIVE ROOMS");
	            	sendBroadcast(new Intent("server_response").putExtra("event", "getActiveRooms").putExtra("places_obj", rooms));
	            	TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("getActiveRooms");
				} catch(JSONException e) {}
				}});
	      /* end of getActiveRooms event*/
	      client.on("getPositionRoom", new EventCallback() {

				@Override
				public void onEvent(final JSONArray response, Acknowledge acknowledge) {
					System.out.println("ONLINE SERVICE RECEIVED GEO ROOMS ");
					// Parsing and the database write run on a separate low-priority thread so the
					// socket callback returns at once.
					Thread getPositionRoomResponse = new Thread(new Runnable(){
					@Override 
					 public void run(){
					 Thread.currentThread().setPriority(THREAD_PRIORITY);				
				     try {
				    	 // additional pages are only accepted for the latest request
				    	 boolean condition = false;
				    	 // With RequestId 7, an additional page with exp 6 is dropped, while a
				    	 // first page with exp 6 or any answer without "exp" is accepted.
				    	 boolean additional = (Boolean)response.getJSONObject(0).get("additional");
				    	 if (response.getJSONObject(0).has("exp")){
					    	 if (additional){
					    		if (((Integer)response.getJSONObject(0).get("exp")) == RequestId)
					    			condition = true;
					    	 }else
					    		 condition = true;					    	     		 
				    	 } else condition = true;
				    	 
				     if (condition){
				     ArrayList<ModFeedback> feedbacks = new ArrayList<ModFeedback>();
				     ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();

				     String object = response.getJSONObject(0).getJSONArray("mess").toString();
				     
				     if (object != null && !object.equals("")){
				     	JSONArray jsonArr = new JSONArray(object);
				     	System.out.println("ONLINE SERVICE RECEVED "+ jsonArr.length() +" PLACES");
				     	for (int i = 0; i < jsonArr.length(); i++){
				     		// Each entry is parsed twice, once as the place's feedback and once as
				     		// the room, so both lists keep the same order.
				     		feedbacks.add(ModFeedback.parseOne(jsonArr.getJSONObject(i)));
				     		rooms.add(new ModRoom(jsonArr.getJSONObject(i), getApplicationContext()));
				     	}
				     }				     
				     // Only a first page replaces the stored places; additional pages are
				     // broadcast for the client to append.
				     if (!additional){
				     	DBAdapter dba = new DBAdapter(getApplicationContext());
				     	dba.UpdatePlaces(rooms);
				     	dba.Close();
				     }
	            	
	            	sendBroadcast(new Intent("server_response").putExtra("event", "getPositionRoom").putExtra("object", object).
	            			putExtra("additional", additional).putExtra("places_obj",rooms).putExtra("places_feed_obj",feedbacks));
	            	// Clearing the places flag makes geoChats answer from the database until
	            	// something sets it again, such as the SetFeedback handler.
	            	UpdateReminder.getInstance().setPlaces(false);
	            	TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("getPositionRoom");
				     }
				     } catch(JSONException e) {}					
				 }});
	      getPositionRoomResponse.start();
				}});
	      /* end of getPositionRoom event*/
	      client.on("getFriends", new EventCallback() {

				@Override
				public void onEvent(JSONArray argument, Acknowledge acknowledge) {
					// If parsing throws part-way, additional stays false and the friends parsed so
					// far still replace the stored list below.
					boolean additional = false;		     
				    ArrayList<ModUser> friends = new ArrayList<ModUser>();
				    Intent intent = new Intent("server_response");
				    try {
				    	additional = (Boolean)argument.getJSONObject(0).get("additional");
				    	JSONArray jsonArr = argument.getJSONObject(0).getJSONArray("user");				     	
						for (int i = 0; i < jsonArr.length(); i++){
				     		friends.add(new ModUser(jsonArr.getJSONObject(i), getApplicationContext()));
						}
					} catch (JSONException e) {
							e.printStackTrace();
					}
					if (!additional){
						DBAdapter dba = new DBAdapter(getApplicationContext());
			     		dba.UpdateFriends(friends);
			     		dba.Close();
					}
						
					intent.putExtra("event", "getFriends").putExtra("object", friends).
							putExtra("additional", additional);
					sendBroadcast(intent);
					TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("getFriends");
					
				}
	          	        	
	        });
	      /* end of getFriends event*/
	      client.on("SearchUser", new EventCallback() {

				@Override
				public void onEvent(JSONArray argument, Acknowledge acknowledge) {
					// Each entry is parsed on its own, so one malformed user is skipped and the
					// rest are still broadcast; no database write happens for search results.
					ArrayList<ModUser> friends = new ArrayList<ModUser>();
				    Intent intent = new Intent("server_response");
				    JSONArray arr = null;
				    try {
				    	arr = argument.getJSONObject(0).getJSONArray("user");
					} catch (JSONException e1) {				
						e1.printStackTrace();
					}				     	
				    if (arr != null)
						for (int i = 0; i < arr.length(); i++){
							try {
								friends.add(new ModUser(arr.getJSONObject(i), getApplicationContext()));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}			    	
	            	intent.putExtra("event", "SearchUser").putExtra("object", friends);
	            	sendBroadcast(intent);				    
			    }
	          	        	
	        });
	      /* end of SearchUser event*/
		    client.on("SearchRoom", new EventCallback() {
	
				@Override 
				public void onEvent(JSONArray argument, Acknowledge acknowledge) {
					ArrayList<ModRoom> places = new ArrayList<ModRoom>();
				    Intent intent = new Intent("server_response");
				    JSONArray arr = null;
				    try {
				    	arr = argument.getJSONObject(0).getJSONArray("room");
					} catch (JSONException e1) {				
						e1.printStackTrace();
					}				     	
				    if (arr != null)
						for (int i = 0; i < arr.length(); i++){
							try {
								places.add(new ModRoom(arr.getJSONObject(i), getApplicationContext()));
							} catch (JSONException e) {								
								e.printStackTrace();
							}
						}
				    System.out.println("EMIT:SEARCH_PLACES response");
	            	intent.putExtra("event", "SearchRoom").putExtra("object", places);
	            	sendBroadcast(intent);				    
			    }
	          	        	
	        });
	        /* end of SearchRoom event*/
	      client.on("getUsers", new EventCallback(){

					@Override
					public void onEvent(final JSONArray response, Acknowledge acknowledge) {
					Thread getUsersThread = new Thread(new Runnable(){
							@Override
							public void run(){
					boolean condition = false;
					System.out.println("ONLINE SERVICE GET USERS response");
					// The friends reminder is cleared as soon as any answer arrives, before the
					// exp check decides whether the answer is used.
					UpdateReminder.getInstance().setFriendsAll(false);
					Thread.currentThread().setPriority(THREAD_PRIORITY);	
					ArrayList<ModUser> friends = new ArrayList<ModUser>();
					try{
						String emit_id = "";
						boolean additional = (Boolean)response.getJSONObject(0).get("additional");
				    	 // Same acceptance rule as getPositionRoom: additional pages must carry
				    	 // the current RequestId in "exp".
				    	 if (response.getJSONObject(0).has("exp")){
					    	 if (additional){					    		
					    		if (((Integer)response.getJSONObject(0).get("exp")) == RequestId)
					    			condition = true;
					    		}else
					    			condition = true;
					     } else condition = true;
	            	if (condition){
	            	// The emit_id sent with the request is echoed as EMIT_ID so the caller can
	            	// match the answer to its query.
	            	if (response.getJSONObject(0).has("emit_id"))
	            		emit_id = response.getJSONObject(0).getString("emit_id");
	            	JSONArray jsonArr = response.getJSONObject(0).getJSONArray("user");
	            	for (int i = 0; i < jsonArr.length(); i++){
	            		friends.add(new ModUser(jsonArr.getJSONObject(i), getApplicationContext()));
	            	}
	            	// Only a first page replaces the stored friends; additional pages are only
	            	// broadcast.
	            	if (!additional){
	            		DBAdapter dba = new DBAdapter(getApplicationContext());
	            		dba.UpdateFriends(friends);
	            		dba.Close();
	            	}
	        		Utils.writeToFile(response.toString(), getApplicationContext());
					Intent intent = new Intent("server_response");	
	            	intent.putExtra("event", "getUsers").putExtra("object", friends).
	            	putExtra("additional", additional).putExtra("EMIT_ID", emit_id);
	            	sendBroadcast(intent);
	            	TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("getUsers");
	            	}
	            	}catch(JSONException e){					
						e.printStackTrace();
					}
							}});
							getUsersThread.start();
				}});
		/* end of getUsers event */
	      client.on("getPeople", new EventCallback() {

				@Override
				public void onEvent(JSONArray response, Acknowledge acknowledge) {
					// People results are not stored; a JSON error anywhere drops the whole answer
					// without a broadcast.
					Intent i = new Intent("server_response");
					ArrayList<ModUser> people = new ArrayList<ModUser>();
					try{
						
	            	JSONArray jsonArr = response.getJSONObject(0).getJSONArray("user");
	            	for (int j = 0; j < jsonArr.length(); j++){
	            		people.add(new ModUser(jsonArr.getJSONObject(j), getApplicationContext()));
	            	}
	            	boolean additional = (Boolean)response.getJSONObject(0).get("additional");
	            	i.putExtra("event", "getPeople");
	            	i.putExtra("object", people);
	            	i.putExtra("additional", additional);
	            	sendBroadcast(i);
	            	TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("getPeople");
					} catch (JSONException e) {						
						e.printStackTrace();
					}
				}
	
				
			});
	/* end of getPeople event */
	      client.on("UserStatusChanged", new EventCallback() {

				@Override
				public void onEvent(JSONArray response, Acknowledge acknowledge) {
					// Updates about a user without an id or about the own account are ignored.
					JSONObject json = response.optJSONObject(0);
	            	String id = "";
	            	int online = -1;
	            	String status = "";
	            	if (json != null){	
	            		id = json.optString("_id");
	            		online = json.optInt("online", -1);
	            		status = json.optString("status", "");
	            	}
	            		if (!id.contentEquals("") && !id.contentEquals(SettingsAdapter.ReadId(getApplicationContext()))){
		            		Intent i = new Intent("server_response");	            	
		            		// An online value updates the database; online 0 stores the local time
		            		// in seconds as the last visit, so with now at 1700 it stores "1700".
		            		// Without an online value only the status text is broadcast.
		            		if (online != -1){
		            			String lastVisit = null;
		            			if (online == 0) {
		            				long lastTime = System.currentTimeMillis() / 1000;
		            				lastVisit = String.valueOf(lastTime);
		            			}
			            		DBAdapter dba = new DBAdapter(getApplicationContext());		
			        			dba.UpdateUserOnlineStatus(id, online, lastVisit);
			        			dba.Close();
			        			i.putExtra("user_last_visit", lastVisit);
			        			i.putExtra("user_online", online);
		            		}else {
		            			i.putExtra("status_changed", status);
		            		}
			            	i.putExtra("event", "userStatusChanged");	            	
		            		i.putExtra("user_sid",id);
		            		sendBroadcast(i);
	            		
	            	}
				}	          	        	
	        });
	      /* sync rooms event */
	      client.on("GetRooms",new EventCallback(){

				@Override
				public void onEvent(JSONArray response, Acknowledge acknowledge) {
					// Clearing the first-run flag makes the next getRooms send the room list
					// instead of the firstRun request.
					SettingsAdapter.WriteFirst(getApplicationContext(), false);
					ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
					long startWriting = System.currentTimeMillis();
					System.out.println("GET_ROOMS_PROFILE : timeEmit recieve : "+String.valueOf(startWriting-startGetRooms));
					DBAdapter dba = new DBAdapter(getApplicationContext());
    		 			try {	        		 			
    		 				long startParsing = System.currentTimeMillis();
	        		 		JSONArray jsonArr = (JSONArray) response.get(0);
	    		 			ArrayList<ModMessageFull> messages = new ArrayList<ModMessageFull>();
	    		 			for(int i = 0; i < jsonArr.length(); i++){
	        		 				
	    		 				// Each room's lastMess is saved as history with status 1; the room
	    		 				// shows it as lastMessage only when it has a time, and the unread
	    		 				// count is read from the database.
	    		 				ModRoom room = new ModRoom(((JSONArray)response.get(0)).getJSONObject(i), getApplicationContext());	        		 				
	    		 				JSONObject messJson = jsonArr.getJSONObject(i).optJSONObject("lastMess");					
	    		 				if (messJson != null){
	        		 				ModMessageFull mess = new ModMessageFull(messJson, getApplicationContext());
	        		 				mess.status = 1;
	        		 				messages.add(mess);
	        		 				if (mess.unixtime != null && !mess.unixtime.contentEquals(""))	
	    		 						room.lastMessage = mess;
	    		 					room.unreadMessages = dba.getUnreadMessagesByRoom(room.sId).size();
	    		 				}
	    		 				rooms.add(room);
	    		 			}
	    		 			long stopParsing = System.currentTimeMillis();
	    		 			long startDb = System.currentTimeMillis();
	    		 			dba.UpdateRooms(rooms);
	    		 			dba.UpdateHistory(messages);
	    		 			long stopDb = System.currentTimeMillis();
	    		 			// Parsed rooms are appended to the session list and the sync flag is
	    		 			// cleared, so getRooms sends nothing until the next disconnect sets it
	    		 			// again.
	    		 			SessionDataRooms.getInstance(getApplicationContext()).getRooms().addAll(rooms); 
	    		 			SessionDataRooms.getInstance(getApplicationContext()).setIsNeedSync(false);
	    		 			System.out.println("GET_ROOMS_PROFILE : db write : "+String.valueOf(stopDb-startDb)+ (" emit respone parse : ") + String.valueOf(stopParsing-startParsing));
	    			} catch (JSONException e) {}	    			
	    			dba.Close();
					Intent i = new Intent("server_response");						        	            	
		        	i.putExtra("event", "getRooms");		            	
		        	sendBroadcast(i);
		        	long stopWriting = System.currentTimeMillis();
					System.out.println("GET_ROOMS_PROFILE : ONL_SERVICE_PROCESS : "+String.valueOf(stopWriting-startWriting));
		        	TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("getRooms");
				}	          	        	
	        });
	      /* sync rooms event end */
	            
	      /* get chat history event */
	           client.on("chat", new EventCallback() {

					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						DBAdapter dba = null;
						try{
	        		 		JSONArray jsonArray = response.getJSONArray(0);
	        		 		ArrayList<ModMessageFull> messages = new ArrayList<ModMessageFull>();
	        		 		dba = new DBAdapter(getApplicationContext());
	        		 		for(int i = 0; i < jsonArray.length(); i++){
        		 				ModMessageFull mess = new ModMessageFull(jsonArray.getJSONObject(i),                 
        		 					getApplicationContext());       
        		 				// Server times are shifted by the stored clock delta; a message at
        		 				// 1000 with delta 60 is stored at 1060. A non-numeric time throws
        		 				// NumberFormatException, which none of the catches below handle.
        		 				long newUnixTime = Long.parseLong(mess.unixtime) + SettingsAdapter.ReadTimeDelta(getApplicationContext());
        		 				mess.unixtime = String.valueOf(newUnixTime);
        		 				messages.add(mess);      		 				
	        		 		}
	    		 			dba.UpdateHistory(messages);
	    		 			dba.Close();
	    		 			
	    		 			Intent i = new Intent("server_response");						        	            	
	    		 			i.putExtra("event", "chat");		            	
	    		 			sendBroadcast(i);

	    		 			TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("chat");
						} catch(JSONException e) { e.printStackTrace(); } catch(SQLException e) { e.printStackTrace(); } finally { if (dba != null)
	    			dba.Close(); }  		 		  
					}		          	        	
		        });
	      /* end of chat history event */
	      client.on("GetFeedback",new EventCallback(){

						@Override
						public void onEvent(JSONArray response, Acknowledge acknowledge) {
							// feed_size carries the server's "all" total, or 0 when the first
							// element is not an object.
							ArrayList<ModFeedback> feedbacks = ModFeedback.parse(response);
							JSONObject obj = response.optJSONObject(0);
							int size = 0;
							if (obj != null)
								size = obj.optInt("all", 0);
							Intent i = new Intent("server_response");				
		            		i.putExtra("event", "get_feedback");
		            		i.putExtra("feed_size", size);
		            		i.putExtra("object", feedbacks);
		            		sendBroadcast(i);
		            		TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("get_feedback");
						}	          	        	
		           });
	      	      
	      client.on("SetFeedback",new EventCallback(){

	    	  @Override
	    	  public void onEvent(JSONArray argument, Acknowledge acknowledge) {		              
		              Log.d("FeedbackTest","setFeedback answer: "+argument.toString());
		              // Marking places for update makes the next geoChats call fetch places from
		              // the server again.
		              UpdateReminder.getInstance().setPlaces(true);
		              Intent i = new Intent("server_response");                    
		              i.putExtra("event", "set_feedback");
		              i.putExtra("object", argument.toString());
		              sendBroadcast(i);	            		
		              TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("set_feedback");
	    		 }
	          	        	
	        });
	      /* end of SetFeedback event */
        client.on("mess", new EventCallback(){
			@Override
			public void onEvent(JSONArray response, Acknowledge acknowledge) {
				DBAdapter dba = new DBAdapter(getApplicationContext());
				Intent i = new Intent("server_response");
				i.putExtra("event", "mess");									
				try {
					ModMessageFull mess = new ModMessageFull(response.getJSONObject(0),getApplicationContext());
					// Same clock shift as the chat handler, so live and history messages share one
					// time base.
					long newUnixTime = Long.parseLong(mess.unixtime) + SettingsAdapter.ReadTimeDelta(getApplicationContext());
					mess.unixtime = String.valueOf(newUnixTime);
					// When the room equals the own id, the sender id is used as the room so the
					// message is filed under the other user.
					if (mess.room.equals(SettingsAdapter.ReadId(getApplicationContext()))) mess.room = mess.user;
					boolean isMyMess = false;
					i.putExtra("ROOM_ID", mess.user);
					// Without a local id the message is either the own message sent elsewhere,
					// matched by UpdateDispatch, or a message from someone else, saved with a
					// notification. With a local id it confirms a message sent from this device,
					// and UpdateSID stores the server id.
					if (mess.mId.equals("")){
						if (mess.user.equals(SettingsAdapter.ReadId(getApplicationContext()))) { 
							dba.UpdateDispatch(mess);	
							i.putExtra("my_mess_id", mess);
							isMyMess = true;
							// photo_geo_chat_uploaded is set only for an own geo-room message with
							// a non-sticker image.
							if (mess.roomType.contentEquals("geo")){
								if (mess.image != null && !mess.image.contentEquals("")){
									if (!mess.isSticker){
										i.putExtra("photo_geo_chat_uploaded", true);
									}
								}
							}	
						} else {
							dba.SaveNewMessage(mess);
							dba.AddNewNotification(new ModelNotificationMessage(mess.sId, mess.room, mess.user));
							i.putExtra("mess_id", mess);
						}						
					} else {
						dba.UpdateSID(mess);	
						i.putExtra("my_mess_id", mess);
						isMyMess = true;
						if (mess.roomType.contentEquals("geo")){
							if (mess.image != null && !mess.image.contentEquals("")){
								if (!mess.isSticker){
									i.putExtra("photo_geo_chat_uploaded", true);
								}
							}
						}
					}						
					// An unknown room is created from the message in both the database and the
					// session list. A known room gets this message as lastMessage, and its unread
					// count grows only for messages from others. A known room missing from the
					// session list is added from the database.
					ModRoom previousRoom = dba.GetRoomBySID(mess.room);
					if (previousRoom == null){
						ModRoom room = ModRoom.convertMessageToRoom(mess,getApplicationContext());
    		 			dba.AddNewRoom(room);
    		 			SessionDataRooms.getInstance(getApplicationContext()).getRooms().add(room);
					} else {
						ModRoom room = SessionDataRooms.getInstance(getApplicationContext()).getRooms().getFromMap(mess.room);
						if (room == null){
							room = previousRoom;
							room.unreadMessages = dba.getUnreadMessagesByRoom(room.sId).size();
							SessionDataRooms.getInstance(getApplicationContext()).getRooms().add(room);
						} else if (!isMyMess){
							room.unreadMessages++;
						}
						room.lastMessage = mess;
					}					
				} catch (JSONException e) {} catch (Exception e){} finally{dba.Close();}
				sendBroadcast(i);
			}
        });
        /* end of mess event */
        client.on("ReAvatarUser",new EventCallback(){
					
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						System.out.println("ONLINE SERVICE SEND AVATAR response " + response);	
						try {
							// An "http" value is the new avatar URL, stored and broadcast as
							// UpdateAvatar; otherwise the server gives an upload address, and
							// ava.png is posted there if it exists, else ReAvatar is broadcast.
							if (!response.getJSONObject(0).isNull("http")){	
																
								SettingsAdapter.WriteAvatar(getApplicationContext(), response.getJSONObject(0).getString("http"));
								
								Intent i = new Intent("server_response");
								i.putExtra("event", "UpdateAvatar");
								i.putExtra("object", response.toString());
			            		sendBroadcast(i);		            						                        
					        						        	
							} else {		
								File f = new File(Environment.getExternalStorageDirectory()+File.separator+"ava.png");
			            		if (f.exists()) {
			            				String url = ((JSONObject)response.get(0)).getString("ServerIp");
			            			Utils.postAvatarFile(f, url, null, null, getApplicationContext());
			            		}else {
									Intent i = new Intent("server_response");
									i.putExtra("event", "ReAvatar");
									i.putExtra("object", response.toString());
				            		sendBroadcast(i);		            			
								}
							}
						} catch (JSONException e) {}
					}});				
				/* end of AvUser event*/
			    client.on("ServerError",new EventCallback(){
					
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						Intent i = new Intent("server_response");
						i.putExtra("event", "ServerError");
						i.putExtra("object", response.toString());
						sendBroadcast(i);
					}});
				/* end of ServerError event*/
			    client.on("UploadFile",new EventCallback(){
			                
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						// Clients get the raw answer first; then the query of the ServerIp URL is
						// scanned and the first parameter named messId or setCheckIn ends the
						// scan.
						Intent i = new Intent("server_response");
						i.putExtra("event", "UploadFile");
						i.putExtra("object", response.toString());
						sendBroadcast(i);
						try {
							String serverIPString = ((JSONObject)response.get(0)).getString("ServerIp");
							List<NameValuePair> params = URLEncodedUtils.parse(new URI(serverIPString), "UTF-8");
							String messId = "";
							String checkinId = "";
							for (NameValuePair param : params)
							{
								if (param.getName().equals("messId")) {
									messId = param.getValue();
									break;
								} else if (param.getName().equals("setCheckIn")) {
									checkinId = param.getValue();
									break;
							    }
							}
							// For a message upload the image path is read from the stored message;
							// a message not found in the database uploads nothing.
							if (messId != "") {
								DBAdapter dba = new DBAdapter(getApplicationContext());
								ModMessage mess = dba.GetMessageByMID(messId);
								dba.Close();
								if (mess != null)
									sendFile(mess.image, 1280, serverIPString);
							}
							if (checkinId != "") {
								sendFile(fileUri.toString(), 1280, serverIPString);
							}
						 
						} catch (JSONException|URISyntaxException e) {
							e.printStackTrace();
						}
					}});
				/* end of UploadFile event*/
			    client.on("ExitRoom",new EventCallback(){
					@Override
					public void onEvent(JSONArray argument, Acknowledge acknowledge) {}});
				/* end of ExitRoom event*/					
		        client.on("MyProfile",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						Intent i = new Intent("server_response");
						i.putExtra("event", "MyProfile");
						ModelUserProfile userData = new ModelUserProfile();
						// The "object" extra is present only when ModelUserProfile accepts the
						// answer, so a receiver must handle its absence.
						boolean bool = userData.CheckMyDataProfileResponse(response);
						if (bool)
							i.putExtra("object", userData);
						sendBroadcast(i);
						TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("MyProfile");
					}});
				/* end of MyProfile event*/
		        client.on("FriendProfile",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						Intent i = new Intent("server_response");
						i.putExtra("event", "FriendProfile");
						i.putExtra("object", response.toString());
						sendBroadcast(i);
					}});
				/* end of FriendProfile event*/		        
		        client.on("ReFriend",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						System.out.println("S");
						UpdateReminder.getInstance().setFriendsAll(true);
						DBAdapter dba = new DBAdapter(getApplicationContext());
						Intent i = new Intent("server_response");
						// code2 1 or 2 removes the friend notification, 3 stores one, 4 plays the
						// offer sound and stores one; SessionData gets the code2 value in every
						// case, -1 when it is missing.
						String sid = response.optJSONObject(0).optString("IdFriend", "");
						int code = response.optJSONObject(0).optInt("code", -1);
						int code2 = response.optJSONObject(0).optInt("code2", -1);
						if (code2 == 1 || code2 == 2) {
							dba.deleteNotificationFriend(sid);					
						} else if (code2 == 3) {
							dba.AddNewNotificationFriendship(new ModelNotificationFriend(sid, String.valueOf(code2)));							
						} else if (code2 == 4) {
							NotificationUtils.getInstance(getApplicationContext()).playSound("inc_offer");
							dba.AddNewNotificationFriendship(new ModelNotificationFriend(sid, String.valueOf(code2)));
						}				
						SessionData.getInstance().changePeopleStatus(sid, code2);
						i.putExtra("event", "ReFriend");
						i.putExtra("object", response.toString());
						dba.Close();
						sendBroadcast(i);
						TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("ReFriend");
					}});
				/* end of ReFriend event*/		        
		        client.on("RoomProfile",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {				    	
				    		ModRoom room;
							try {
								// A malformed answer only prints the error; no RoomProfile
								// broadcast is sent.
								room = new ModRoom(response.getJSONObject(0), getApplicationContext());
								Intent i = new Intent("server_response");
								i.putExtra("event", "RoomProfile");
								i.putExtra("object", room);		        	            	
					        	sendBroadcast(i);
					        	
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    	
					}});
				/* end of RoomProfile event*/	
		        client.on("Next",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						Intent i = new Intent("server_response");
						i.putExtra("event", "Next");
						i.putExtra("object", response.toString());
						sendBroadcast(i);
						TimeoutTimerController.getInstance(getApplicationContext()).removeTimeoutTask("Next");
					}});
				/* end of Next event*/
		        client.on("NewRoom",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
					}});
				/* end of NewRoom event*/
		        client.on("getCheckIn2",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						Intent i = new Intent("server_response");
						i.putExtra("event", "getCheckIn2");
						i.putExtra("object", response.toString());		        	            	
			        	sendBroadcast(i);
					}});
				/* end of getCheckIn2 event*/
		        client.on("setCheckIn",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						Intent i = new Intent("server_response");
						i.putExtra("event", "setCheckIn");
						i.putExtra("object", response.toString());		        	            	
			        	sendBroadcast(i);
					}});		                
				/* end of setCheckIn event*/
		        client.on("GroupEmit",new EventCallback(){
					@Override
					public void onEvent(JSONArray response, Acknowledge acknowledge) {
						// Only entries whose first key is "getUsers" are parsed; results collected
						// before any error are still handed to SessionData, and no broadcast is
						// sent for group answers.
						ArrayList<HashMap<String, ArrayList>> hmResults = new ArrayList<>();
						try{
							JSONArray jArray = response.getJSONArray(0);
							for (int i = 0; i < jArray.length(); i++){
								JSONObject jObject = (JSONObject) jArray.get(i);
								if (jObject.names().get(0).equals("getUsers")){
									ArrayList<ModUser> arrayUsers = new ArrayList<>();
									JSONArray jsonUsers = jObject.getJSONObject("getUsers").getJSONArray("user");
									for (int j = 0; j < jsonUsers.length(); j++){
										arrayUsers.add(new ModUser(jsonUsers.getJSONObject(j), getApplicationContext()));					     		
									}
									HashMap<String, ArrayList> hm = new HashMap<>();
									hm.put("getUsers", arrayUsers);
									hmResults.add(hm);
								}
							}
						} catch(Exception e){}
						SessionData.getInstance().setResult(hmResults);	
					}});
				/* end of GroupEmit event*/
		        client.on("setSession",new EventCallback(){
					@Override
					public void onEvent(JSONArray response,	Acknowledge acknowledge) {
						if (response.length() > 0){							
							try {
								JSONObject object = (JSONObject)response.get(0);
								// Only an answer with a "GP" key is forwarded; "get_token" is
								// attached only when its error message is exactly "Invalid
								// Credentials".
								if (object.names().toString().contains("GP")){
									Intent i = new Intent("server_response");
									i.putExtra("event", "Google_Plus_Key_Error");
									try{
										String message = object.optJSONObject("GP").optJSONObject("error").optString("message");
										if (message != null && message.contentEquals("Invalid Credentials")){
											i.putExtra("object", "get_token");
										}
									} catch(Exception e){}
									sendBroadcast(i);
								} 
							} catch (Exception e) {								
							}	
						}
					}});	
					/* end of setSession event*/
		        client.on("getTWToken",new EventCallback(){
					@Override
					public void onEvent(JSONArray response,	Acknowledge acknowledge) {
						// Any non-empty answer tells clients to fetch a new token.
						if (response.length() > 0){								
							Intent i = new Intent("server_response");
							i.putExtra("event", "getTWToken");
							i.putExtra("object", "get_token");
							sendBroadcast(i);
						}
					}});
					/* end of getTWToken event*/
					
					client.on("productList", new EventCallback() {

						@Override
						public void onEvent(JSONArray response,	Acknowledge acknowledge) {
							if (response.length() > 0){
								System.out.println("PRODUCT_LIST: on");
								Intent i = new Intent("server_response");
								i.putExtra("event", "productList");
								i.putExtra("object", response.toString());
								sendBroadcast(i);
							}
						}
					});
					/* end of productList event*/
					
					client.on("product_bill", new EventCallback() {

						@Override
						public void onEvent(JSONArray response,	Acknowledge acknowledge) {
							if (response.length() > 0){
								try {
									System.out.println("PRODUCT_BILL: on");
									JSONObject object = (JSONObject)response.get(0);	
									Intent i = new Intent("server_response");
									i.putExtra("event", "product_bill");
									i.putExtra("object", object.toString());
									sendBroadcast(i);
								} catch (Exception e) {
									
								}
							}
						}
					});
					
					/* end of product_bill event */
					
					client.on("Sticker", new EventCallback() {
						
						@Override
						public void onEvent(JSONArray response, Acknowledge acknowledge) {
							if (response.length() > 0){
								try {
									// The sticker sets are stored as JSON text and the stickers
									// flag is raised for readers of the settings.
									JSONArray jsonArray = response.getJSONArray(0);
									
					                SettingsAdapter.WriteNewStickerSets(getApplicationContext(), jsonArray.toString()); 
					                SettingsAdapter.WriteStickersFlag(getApplicationContext(), true);
					            } catch (JSONException e1) {
					                e1.printStackTrace();
					            }
							}
						}
					});
					
					/* end of Sticker event */
					
					client.on("profilePhoto", new EventCallback() {
						
						@Override
						public void onEvent(JSONArray response, Acknowledge acknowledge) {
							if (response.length() > 0){
								System.out.println("PROFILE_PHOTO_ : receive : "+response);
								try {
									JSONObject object = (JSONObject)response.get(0);	
									Intent i = new Intent("server_response");
									i.putExtra("event", "profilePhoto");
									i.putExtra("object", object.toString());
									sendBroadcast(i);
				                } catch (Exception e) {				                
				                }								
							}	
						}
					});
					
					/* end of profilePhoto event */
					
					client.on("credit_transaction", new EventCallback() {
						
						@Override
						public void onEvent(JSONArray response, Acknowledge acknowledge) {
							if (response.length() > 0){
								try {
									JSONObject json = response.getJSONObject(0);
									Intent i = new Intent("server_response");
									i.putExtra("event", "credit_transaction");
									i.putExtra("object", json.toString());
									sendBroadcast(i);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}
					});
					
					/* end of credit_transaction event */

	        System.out.println("socketError : connected socket");
	        // Handlers are in place, so the live client replaces the dummy socket, the connection
	        // flags are set, everything is marked for refresh and "version" starts the auth chain.
	        if (client != null)
	        {
	        	socket = new com.koushikdutta.async.http.socketio.SocketIOClientAdapter(client);
	        	isConnected = true;
		        wasConnected = true;
		        stopConnect();
		        BroadcastReconnect();
		        UpdateReminder.getInstance().setUpdateAll();
		        System.out.println("ONLINE SERVICE VERSION from connect");
		        version();
	        }
	        }
	    });				
	}
	
	@Override
	public void disconnect() {
		System.out.println("ONLINE SERVICE disconnect()");
		preventConnection = true;
		isConnected = false;
		setAuthorize(false);
		isBeginConnect = false;
		wasConnected = false;
		disconnectFull();
	}
	
	/**
	 * The "disconnect" emit goes first while the socket may still be open, then the socket is
	 * closed, then the pending connect future is closed or cancelled.
	 */
	private void disconnectFull() {
		System.out.println("ONLINE SERVICE DISCONECCT FULL");
		try {
			sendDisconnect();
		} catch (Exception e) {}
		stopConnect();
		disconnectSocket();
		tryToDisconnectSocketF();
	}
	
	private void disconnectSocket() {
		if (socket != null) {
			try {
				socket.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits at most 500 ms for the connect result; on timeout, or a NullPointerException when no
	 * client is returned, the future is cancelled instead.
	 */
	private void tryToDisconnectSocketF() {
		if (socketF != null) {
			try {
				SocketIOClient futureSocket = socketF.get(500L, TimeUnit.MILLISECONDS);
				futureSocket.disconnect();
			} catch (TimeoutException|NullPointerException e) {
				try {
					socketF.cancel(true);
				} catch (CancellationException ce) {
					ce.printStackTrace();
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean regStep3(JSONObject jsonObj){		
		boolean result = true;		
		if (!isConnected) BroadcastDisconnect(true);
		if (isConnected) { 
			 try {
				 TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("reg");
				 ModelLocation location = SettingsAdapter.ReadLocation(getApplicationContext());
				 jsonObj.put("lat", location.Latitude);
				 jsonObj.put("lon", location.Longitude);				
				 jsonObj.put("TokenPush", SettingsAdapter.ReadPush(getApplicationContext()));				
				 jsonObj.put("density", SettingsAdapter.ReadNotIconSize(getApplicationContext()));
				 
				 jsonObj.put("language", Locale.getDefault().getLanguage());
				 jsonObj.put("version", getApplicationContext().getPackageManager().getPackageInfo(
						 getApplicationContext().getPackageName(), 0).versionName);
				 socket.emit("setSession", new JSONArray().put(jsonObj));
			 } catch (JSONException e) {
				e.printStackTrace();
			 } catch (PackageManager.NameNotFoundException e){
				 e.printStackTrace();
			 }
		} else result = false;
		return result;
	}
	
	@Override
	public boolean regStepGuest(JSONObject jsonObj) {
		boolean result = true;		
		if (!isConnected) BroadcastDisconnect(true);
		if (isConnected) {			
			try{
				TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("reg");
				ModelLocation location = SettingsAdapter.ReadLocation(getApplicationContext());
				jsonObj.put("lat", location.Latitude);
				jsonObj.put("lon", location.Longitude);
				jsonObj.put("density", SettingsAdapter.ReadNotIconSize(getApplicationContext()));
				
				jsonObj.put("TokenPush", SettingsAdapter.ReadPush(getApplicationContext()));
				
				jsonObj.put("language", Locale.getDefault().getLanguage());
				jsonObj.put("version", getApplicationContext().getPackageManager().getPackageInfo(
						 getApplicationContext().getPackageName(), 0).versionName);
				System.out.println("REGSTEPGUEST SENDING EMIT");
				socket.emit("setSession", new JSONArray().put(jsonObj));
			} catch(JSONException e){
				e.printStackTrace();
			}catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}
		} else result = false;
		return result;
	}
	
	/**
	 * Sends the stored key with location, push token, visibility and sound settings; returns false
	 * without emitting when the stored location fails CheckLocation or a JSON or package error
	 * occurs. It is not blocked when offline, only a disconnect broadcast is added.
	 */
	private boolean authorize(){
		boolean result = true;
		if (!isConnected) BroadcastDisconnect(true);
        try {
        	ModelLocation loc = SettingsAdapter.ReadLocation(getApplicationContext());
        	if (loc.CheckLocation()){
        		JSONObject jsonObj	= new JSONObject();
            	jsonObj.put("key", SettingsAdapter.ReadKey(getApplicationContext()));
            	jsonObj.put("lon", loc.Longitude);
				jsonObj.put("lat", loc.Latitude);
				jsonObj.put("TokenPush", SettingsAdapter.ReadPush(getApplicationContext()));		
				
				// hidden mode ends once its timer has expired
				if (!SettingsAdapter.ReadBoolean(getApplicationContext(), "Visibility")){
        			// The timer holds seconds; with Visibility_timer 1000 and now 1001, visibility
        			// is restored and the timer reset to 0 before both are sent.
        			if (System.currentTimeMillis()/1000 > SettingsAdapter.ReadInt(getApplicationContext(), "Visibility_timer")){
        				SettingsAdapter.WriteBoolean(getApplicationContext(), "Visibility", true);
        				SettingsAdapter.WriteInt(getApplicationContext(), "Visibility_timer", 0);
        			} 
        		}
        		jsonObj.put("Visibility", SettingsAdapter.ReadBoolean(getApplicationContext(), "Visibility"));
        		jsonObj.put("Sound_Notification", SettingsAdapter.ReadBoolean(getApplicationContext(), "Sound_Notification"));
		
        		jsonObj.put("Visibility_timer", SettingsAdapter.ReadInt(getApplicationContext(), "Visibility_timer"));
        		jsonObj.put("language", Locale.getDefault().getLanguage());
        		jsonObj.put("version", getApplicationContext().getPackageManager().getPackageInfo(
        				getApplicationContext().getPackageName(), 0).versionName);
            	socket.emit("auth", new JSONArray().put(jsonObj));
            	System.out.println("emit: auth");
	        } else {
	        	return false;
	        }
        } catch (JSONException e) {
			e.printStackTrace();
			return false;
        } catch(PackageManager.NameNotFoundException e){
        	e.printStackTrace();
        	return false;
        }
		return result;
	}
	
	/**
	 * Sends app version and icon density; the answer drives the version handler, which may
	 * authorize. Returns true once emitted, false on a package or JSON error.
	 */
	boolean version(){
		boolean result = true;
		System.out.println("ONLINE SERVICE VERSION");
		if (!isConnected) BroadcastDisconnect(true);
		try {
			String versionName = getApplicationContext().getPackageManager().
									getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			socket.emit("version", new JSONArray().put(new JSONObject().
					put("version", versionName).
					put("density", SettingsAdapter.ReadNotIconSize(getApplicationContext()))));			
			System.out.println("emit: version "+versionName);
			return result;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return false;
	}
	
	private void setAuthorize(boolean b){
		System.out.println("setauthorize "+String.valueOf(b));
		// SessionData is notified only on a real change; repeating the current value triggers no
		// switch.
		if (isAuthorized != b){
			isAuthorized = b;
			SessionData.getInstance().switchOnlineState(b);
		} else {
			isAuthorized = b;
		}
	}
	
	@Override
	public boolean geoChats(double lat, double lon, int distance, boolean additional, int requestID) {
		boolean result = true;
		if (!additional){
			try {
				System.out.println("ONLINE SERVICE SENDING EMIT GET ACTIVE ROOMS ");
				socket.emit("getActiveRooms", new JSONArray().put(new JSONObject().put("lat", lat).put("lon", lon)));
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		System.out.println("ONLINE SERVICE GET GEO CHATS "+String.valueOf(distance) + " " + String.valueOf(requestID));
		
		if ((additional||(UpdateReminder.getInstance().isPlaces()))&&isAuthorized){
			// Every server query for places stores its id, so extra pages from older queries fail
			// the exp check in the handler.
			RequestId = requestID;
			JSONObject jsonObj = new JSONObject();				
			try {
				jsonObj.put("lon", String.valueOf(lon));
				jsonObj.put("lat", String.valueOf(lat));	
				jsonObj.put("rast", distance);
		        jsonObj.put("additional", additional);
				jsonObj.put("exp",requestID);
			} catch (JSONException e) {				
				e.printStackTrace();
			}		
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("getPositionRoom");
			socket.emit("getPositionRoom", new JSONArray().put(jsonObj));
			System.out.println("ONLINE SERVICE PLACES SENDING EMIT");
		} else {		
			if (!additional){				
				Intent i = new Intent("server_response");
		         ArrayList<ModRoom> rooms = new ArrayList<ModRoom>();
		         DBAdapter dba = new DBAdapter(getApplicationContext());
		     	 rooms = dba.GetPlaces();
		     	 dba.Close();
		     	 ArrayList<ModFeedback> emptyFeedbacks = new ArrayList<ModFeedback>();
		     	 for (int j = 0; j < rooms.size(); j++)
		     		 emptyFeedbacks.add(rooms.get(j).getFeedback());
		     	 i.putExtra("event", "getPositionRoom");
		         i.putExtra("places_obj", rooms);	
		         i.putExtra("places_feed_obj", emptyFeedbacks);
				sendBroadcast(i);
				System.out.println("ONLINE SERVICE PLACES GETTING FROM DB");
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * Queries nearby users; only extra pages update RequestId here. Each code must be a decimal
	 * string, since Integer.valueOf throws NumberFormatException, which is not caught here.
	 */
	public boolean getUsers(double lat, double lon, int distance, boolean additional, int skip, int limit, String[] codes, String emitID, int requestId) {
		System.out.println("ONLINE SERVICE GET USERS "+Arrays.toString(codes)+"  skip "+skip+ " reqId " + requestId + " limit " + limit + " add " + additional);
		boolean result = true;
		if (isAuthorized) {
			
		   JSONObject jsonObj = new JSONObject();	
		   
		   if (additional)
		   RequestId = requestId;
			try {
			   JSONArray codesArr = new JSONArray();
			    for (String code : codes) {
			    	int cint = Integer.valueOf(code);
				    codesArr.put(cint);
				}
			           
	    	   jsonObj.put("lat", String.valueOf(lat));
	    	   jsonObj.put("lon", String.valueOf(lon));
	    	   // Paging fields are sent only when both skip and limit differ from -1, for example
	    	   // skip 20 and limit 20.
	    	   if (skip != -1 && limit != -1){
	    		   jsonObj.put("skip", skip);
	    		   jsonObj.put("limit", limit);
	    	   }
	    	   jsonObj.put("rast", distance);
	    	   jsonObj.put("additional", additional);
	    	   jsonObj.put("code", codesArr);
	    	   jsonObj.put("emit_id", emitID);
	    	   jsonObj.put("exp", requestId);
	    	   DBAdapter db = new DBAdapter(getBaseContext());
	    	   // Senders of unread messages go out as first_users; the key is omitted when there
	    	   // are none.
	    	   ArrayList<ModelNotificationMessage> newMessages = db.getUnreadMessagesAll();
	    	   db.Close();
	    	   JSONArray newMessUsers = new JSONArray();
	    	   for (int i = 0; i < newMessages.size(); i++){
	    		   newMessUsers.put(newMessages.get(i).user);
	    	   }
	    	   if (newMessages.size() > 0)
	    		   jsonObj.put("first_users", newMessUsers);
			} catch (JSONException e) {		
				e.printStackTrace();
			}	
	    	   TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("getUsers");
	     	   socket.emit("getUsers", new JSONArray().put(jsonObj)); 
	     	   System.out.println("emit: GET_USERS");
        }else {
        	result = false;
        	// Offline, a first page is answered on a background thread with friends from the
        	// database and user_online -1, and the result is false.
        	if (!additional){
        		Thread getUsers = new Thread(new Runnable(){
						@Override
						public void run() {
							Thread.currentThread().setPriority(THREAD_PRIORITY);	
							Intent i = new Intent("server_response");
							ArrayList<ModUser> friends = new ArrayList<ModUser>();
							DBAdapter dba = new DBAdapter(getApplicationContext());
							friends = dba.GetFriends(0);
							dba.Close();
							i.putExtra("event", "getUsers");
				        	i.putExtra("user_online", -1);
				        	i.putExtra("object", friends);            	            	   
				        	sendBroadcast(i);
				        	System.out.println("USERS GETTING FROM DB");
						}});
						getUsers.start();
        	}
        }
		return result;
		}
	
	public boolean getRooms(List<ModRoom> rooms){
		// Emits only when authorized and the session rooms need sync; on first run it sends
		// {firstRun:true} instead of the room list. Otherwise it broadcasts "getRooms" at once so
		// clients read what is already stored, and returns false.
		boolean result = true;	
		long startGetRoomsEmit = System.currentTimeMillis();
		System.out.println("ONLINE SERVICE GET ROOMS");
		
		if (isAuthorized&&SessionDataRooms.getInstance(getApplicationContext()).isNeedSync()){
		JSONArray jsonObject = new JSONArray();	
				
			for (final ModRoom room : rooms){
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("room", room.sId);
					jsonObj.put("typeRoom", room.type);
					jsonObject.put(jsonObj);
				} catch (JSONException e) {				
					e.printStackTrace();
				}
			}	
				
				System.out.println("ONLINE SERVICE GET ROOMS "+jsonObject);
				JSONArray sendRes; 
				if (SettingsAdapter.ReadFirst(getApplicationContext())) {
					JSONObject json = new JSONObject();
					try {
						json.put("firstRun", true);
					} catch (JSONException e) {							
						e.printStackTrace();
					}
					sendRes = new JSONArray().put(json);						
				} else {
					sendRes = new JSONArray().put(jsonObject);
				}					  
				
				System.out.println("ONLINE SERVICE GET ROOMS SENDING EMIT "+rooms.size());
					startGetRooms = System.currentTimeMillis();
					System.out.println("GET_ROOMS_PROFILE : getRooms preemit json packing : "+String.valueOf(startGetRooms-startGetRoomsEmit));
					socket.emit("GetRooms", sendRes);
					System.out.println("emit: GetRooms");
		} else {
			Intent i = new Intent("server_response");				
        	i.putExtra("event", "getRooms");
        	sendBroadcast(i);
			result = false;
		}
		
		
		return result;
	}
	
	/**
	 * Requests one room's history; skip and limit are sent only when either is non-zero, so 0 and
	 * 0 asks for the default page. Returns false when not authorized or the room id is missing.
	 */
	public boolean getChatHistory(String chat_id, String type, int offset, int limit, boolean needRemoveHistory) {
		boolean result = true;
		System.out.println("ONLINE SERVICE GET CHAT HISTORY");
		
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized&&!(chat_id == null || chat_id == "")){
			JSONObject data = new JSONObject();
	           try {					
					data.put("room", chat_id);
					data.put("typeRoom", type);
					if (offset != 0 || limit != 0){
						data.put("skip", offset);
						data.put("limit", limit);
					}					
					if (isAuthorized){
						TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("chat");
						socket.emit("chat", new JSONArray().put(data)); 
						System.out.println("emit: chat");
						System.out.println("ONLINE SERVICE GET CHAT HISTORY "+String.valueOf(result));
						return result;
					}
				} catch (JSONException e) {			
					e.printStackTrace();
				}
		}
		result = false;
		System.out.println("ONLINE SERVICE GET CHAT HISTORY "+String.valueOf(result));
		return result;
	}
	
	/**
	 * Builds the message with an empty sticker object when none is given; when not authorized
	 * nothing is emitted and the caller is not told.
	 */
	public void SendTextMessage(String roomId, String mess, String type, String messId, JSONObject json){
		System.out.println("ONLINE SERVICE SEND TEXT MES");
		if (!isConnected) BroadcastDisconnect(true);            	 		 	
		JSONObject sticker = (json == null) ? new JSONObject() : json;
		try {
			JSONObject jsonObj = new JSONObject();
            jsonObj.put("room", roomId);
            jsonObj.put("text", mess);
            jsonObj.put("typeRoom", type);
            jsonObj.put("messId", messId);	
            jsonObj.put("sticker", sticker);
            if (isAuthorized){
				socket.emit("mess", new JSONArray().put(jsonObj));			
				System.out.println("emit: mess "+jsonObj.toString());
			}
		} catch (JSONException e) {}    
	}
	
	/**
	 * The server answers with an UploadFile event holding the upload address, which leads the
	 * handler to post the file.
	 */
	public boolean UploadFile(JSONObject jsonObj){
		boolean result = true;
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {			
			System.out.println("UPLOAD_FILE : serverIPString sending : "+jsonObj);
			socket.emit("UploadFile", new JSONArray().put(jsonObj));						  				
			System.out.println("emit: UploadFile");				
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Offline, a profile is built from stored settings and broadcast as MyProfile, so clients get
	 * data either way; the result tells which source answered.
	 */
	public boolean getProfileData(){
		boolean result = true;
		System.out.println("ONLINE SERVICE GET PROFILE DATA");
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("MyProfile");
			socket.emit("MyProfile", new JSONArray());
			System.out.println("emit: MyProfile");
		} else {
			Intent i = new Intent("server_response");
			i.putExtra("event", "MyProfile");
			ModelUserProfile userData = ModelUserProfile.getUserDataOffline(
					SettingsAdapter.ReadSex(getApplicationContext()),
					SettingsAdapter.ReadName(getApplicationContext()),
					SettingsAdapter.ReadCity(getApplicationContext()), 
					SettingsAdapter.ReadAge(getApplicationContext()), 
					SettingsAdapter.ReadStatus(getApplicationContext()), 
					SettingsAdapter.ReadAbout(getApplicationContext()),
					SettingsAdapter.ReadId(getApplicationContext()), 
					SettingsAdapter.ReadAvatar(getApplicationContext())
					); 
			i.putExtra("object", userData);
			sendBroadcast(i);
			result = false;				
		}
		return result;
	}
	
	public boolean sendStatus(JSONObject jsonObj){
		System.out.println("ONLINE SERVICE SEND STATUS");		
		if (isAuthorized) {			
			socket.emit("ReStatus", new JSONArray().put(jsonObj));			
			System.out.println("emit: ReStatus");
			return true;
		} else {			
			return false;
		}	
	}
	
	/**
	 * When not authorized the profile is marked for sending, and the auth handler sends it after
	 * the next successful login.
	 */
	public boolean sendUserProfile(JSONObject jsonObj){
		boolean result = true;
		System.out.println("ONLINE SERVICE SEND USER PROFILE");
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {			
			socket.emit("ReUserProfile", new JSONArray().put(jsonObj));			
			System.out.println("emit: ReUserProfile");
			SettingsAdapter.WriteIsNeedToSendProfile(getApplicationContext(), false);
		} else {
			SettingsAdapter.WriteIsNeedToSendProfile(getApplicationContext(), true);
			result = false;				
		}
		return result;
	}
	
	/**
	 * Asks the server where to upload the avatar; the ReAvatarUser handler then stores the URL or
	 * posts ava.png.
	 */
	public boolean sendAvatar(int exif){
		boolean result = true;
		System.out.println("ONLINE SERVICE SEND AVATAR");
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {
			try {
				TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("ReAvatar");
				socket.emit("ReAvatarUser", new JSONArray().put(new JSONObject().put("exif", exif)));	
				System.out.println("emit: ReAvatarUser");
			} catch (JSONException e) {				
				e.printStackTrace();
			}			
		} else {			
			result = false;	
		}
		return result;
	}
	
	public boolean getFriendProfileData(JSONObject jsonObj){
		boolean result = true;
		System.out.println("ONLINE SERVICE GET FRIEND PROFILE DATA");
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("FriendProfile");
			socket.emit("FriendProfile", new JSONArray().put(jsonObj));
			System.out.println("emit: FriendProfile");
		} else {
			result = false;				
		}
		return result;
	}
	
	/**
	 * Marks friends for a full refresh before the request, since a friendship change alters the
	 * list.
	 */
	public boolean sendReFriend(JSONObject jsonObj){
		boolean result = true;	
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {
			System.out.println("REFRIEND SEND : "+jsonObj.toString());	
			UpdateReminder.getInstance().setFriendsAll(true);
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("ReFriend");
			socket.emit("ReFriend", new JSONArray().put(jsonObj));
			System.out.println("emit: ReFriend");
		} else {
			result = false;				
		}
		return result;
	}
	
	public boolean getPlaceProfile(JSONObject jsonObj){
		boolean result = true;	
		System.out.println("ONLINE SERVICE GET PLACE PROFILE");
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("RoomProfile");
			socket.emit("RoomProfile", new JSONArray().put(jsonObj));
			System.out.println("emit: RoomProfile");
		} else {
			result = false;				
		}
		return result;
	}
	
	public boolean getNext(JSONObject jsonObj){	
		System.out.println("ONLINE SERVICE GET NEXT");
		if (isAuthorized) {
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("Next");
			socket.emit("Next", new JSONArray().put(jsonObj));
			System.out.println("emit: Next");
			return true;
		} else {
			return false;				
		}
	}
	
	public boolean sendNewRoom(JSONObject jsonObj){	
		System.out.println("ONLINE SERVICE SEND NEWROOM");
		if (isAuthorized) {
			socket.emit("NewRoom", new JSONArray().put(jsonObj));
			System.out.println("emit: NewRoom");
			return true;
		} else {	
			return false;				
		}
	}

	public boolean getAuthorize(){
		return isAuthorized;
	}
	
	/**
	 * Requests feedback for one room, with paging only when both skip and limit differ from -1.
	 * Returns false whether or not the request was emitted.
	 */
	public boolean getFeedback(String room, int skip, int limit){
		System.out.println("ONLINE SERVICE GET_FEEDBACK "+String.valueOf(skip)+ " limit " + String.valueOf(limit));
		JSONObject jsonObj;
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {
			jsonObj = new JSONObject();
				try {
					jsonObj.put("room", room);
					if (skip != -1 && limit != -1){
						jsonObj.put("skip", skip);
						jsonObj.put("limit", limit);
					}
					
				} catch (JSONException e) {				
					e.printStackTrace();
				}
			TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("get_feedback");
			socket.emit("GetFeedback", new JSONArray().put(jsonObj));
			System.out.println("emit: GetFeedback");
		}
		return false;
		
	}

	/**
	 * The feedback is first stored as unsent and deleted only once it is emitted, so feedback
	 * given offline stays queued for sendNotSendedFeedbacks. Returns false on both paths.
	 */
	public boolean setFeedback(ModFeedback modfeedback){		
		JSONObject jsonObj;		
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.AddNewNSFeedback(modfeedback);
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {			
			jsonObj = new JSONObject();				
    			try {
    				jsonObj.put("room", modfeedback.placeId);    				
    				jsonObj.put("vote", modfeedback.vote);
    				jsonObj.put("text", modfeedback.text);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		dba.deleteNSFeedback(modfeedback);
    		TimeoutTimerController.getInstance(getApplicationContext()).addNewTimeoutTask("set_feedback");
    		socket.emit("SetFeedback", new JSONArray().put(jsonObj));
    		System.out.println("emit: SetFeedback");
		}
		dba.Close();
		return false;
		
	}
	
	public boolean leaveChat(String id, String type){	
		System.out.println("ONLINE SERVICE LEAVE CHAT");
		// The room leaves the session list even when not authorized; only the ExitRoom emit
		// depends on authorization.
		SessionDataRooms.getInstance(getApplicationContext()).getRooms().removeFromMap(id);
		if (isAuthorized) {
			 JSONObject jsonObj = new JSONObject();				
	            try {
					jsonObj.put("_id", id);
					jsonObj.put("type",type);
				} catch (JSONException e) {				
					e.printStackTrace();
				}
	            JSONObject jsonObject = new JSONObject();
	            JSONArray arr = new JSONArray();
	            arr.put(jsonObj);
	            try {
					jsonObject.put("rooms", arr);
				} catch (JSONException e) {				
					e.printStackTrace();
				}
	            socket.emit("ExitRoom", new JSONArray().put(jsonObject));
	            System.out.println("emit: ExitRoom");
	            return true;
		} else {	
			return false;
		}	
	}
	
	public boolean setCheckIn(boolean On, String roomId, boolean sendImg){
		boolean result = true;
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {			
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("room_id", roomId);
					jsonObj.put("bool", On);
					jsonObj.put("img", sendImg);
				} catch (JSONException e) {				
					e.printStackTrace();
				}							
			socket.emit("setCheckIn", new JSONArray().put(jsonObj));				
			System.out.println("emit: SET_CHECKIN");
		} else {
			result = false;
		}
		return result;
	}
	
	public boolean searchUsers(SearchOptions options) {
		boolean result = true;
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized && options != null) {					
				JSONObject jsonObject = options.getJSON();									
			    System.out.println("SEARCH_USERS : "+jsonObject);
			socket.emit("SearchUser", new JSONArray().put(jsonObject));			
		} else {
			result = false;
		}
		
		return result;
	}
	
	public boolean searchPlaces(SearchOptions options) {		
		boolean result = true;
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized && options != null) {					
				JSONObject jsonObject = options.getJSON();
			
				socket.emit("SearchRoom", new JSONArray().put(jsonObject));
				System.out.println("EMIT:SEARCH_PLACES : "+jsonObject);
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The type picks the filter: CHECKIN_GET_USERS sends room_id, CHECKIN_GET_ROOMS sends user_id,
	 * CHECKIN_GET_FRIENDS sends friends with paging; any other type sends an empty object.
	 */
	public boolean getCheckIn2(String id, String type, int skip, int limit){// id chat id or user id, acceptable while load checkin friends - left empty
		boolean result = true;
		if (!isConnected) BroadcastDisconnect(true);
		if (isAuthorized) {					
			JSONObject jsonObj = new JSONObject();	
			try {
				if (type == "CHECKIN_GET_USERS")
				jsonObj.put("room_id", id);
				else if (type == "CHECKIN_GET_ROOMS")
				jsonObj.put("user_id", id);	
				else if (type == "CHECKIN_GET_FRIENDS"){
					jsonObj.put("friends", true);	
					jsonObj.put("skip", skip);	
					jsonObj.put("limit", limit);	
				}
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			socket.emit("getCheckIn2", new JSONArray().put(jsonObj));
			System.out.println("emit: GET_CHECKIN_2");
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Sends one stored message with the same sticker, text and image rules as
	 * sendNotSendedMessages.
	 */
	private class SendMessageRunnable implements Runnable{
		private ModMessageFull mess;
		
		private SendMessageRunnable(ModMessageFull mess) {
			this.mess = mess;
		}
		
		@Override
		public void run() {
			if ((mess.sticker_set != null)&&(!mess.sticker_set.equals(""))){
				SendTextMessage(mess.room, mess.text, mess.roomType, mess.mId, ChatActivity.getJSONByMess(mess.sticker_set, mess.sticker_file));
			} else {
				if (mess.image.contentEquals(""))
					SendTextMessage(mess.room, mess.text, mess.roomType, mess.mId, null);
				else upload(mess, mess.roomType);
    	 	}
		}	
	}
	
	/**
	 * Resends every unsent message: sticker messages carry their sticker JSON, messages without an
	 * image go as text, and image messages go through the upload request.
	 */
	private void sendNotSendedMessages(){
		DBAdapter dba = new DBAdapter(getApplicationContext());
		ArrayList<ModMessageFull> notSentMessages = dba.GetNotSendedMessages();
		dba.Close();
		for (ModMessageFull mess : notSentMessages){
			if ((mess.sticker_set != null)&&(!mess.sticker_set.equals(""))){
	    		SendTextMessage(mess.room, mess.text, mess.roomType, mess.mId, ChatActivity.getJSONByMess(mess.sticker_set, mess.sticker_file));
			} else {
	    		if (mess.image.contentEquals(""))
	    			SendTextMessage(mess.room, mess.text, mess.roomType, mess.mId, null);
	    		else upload(mess, mess.roomType);
			}
		
		}
	}
	
	/**
	 * user_panics is added when a request is made while offline, telling clients apart from a
	 * plain socket loss, which passes false.
	 */
	private void BroadcastDisconnect(boolean user_panics){
		System.out.println("USER PANICS "+user_panics);
		Intent i = new Intent("server_response");					
		i.putExtra("event", "disconnect");
		if (user_panics) i.putExtra("user_panics", "user_panics");
		sendBroadcast(i);
	}
	
	private void BroadcastReconnect(){
		Intent i = new Intent("server_response");					
		i.putExtra("event", "reconnect");
		sendBroadcast(i);
	}
	
	@Override
	public boolean getWasConnect() {
		return wasConnected;
	}
	
	/**
	 * Builds the upload request for an image message and sends it; the answer arrives as the
	 * UploadFile event.
	 */
	private void upload(ModMessageFull mess, String type) {				
		JSONObject jsonObj = Utils.getJSONMessForUpload(mess, type, getApplicationContext());				
		UploadFile(jsonObj);				
	}
	
	private void sendFile(String uri, int MaxSize, String serverIp){	
		File file;
		// Paths containing "tmpfile" are uploaded as they are; other uris are first copied to a
		// file by Utils.SaveSendingFile.
		if (uri.contains("tmpfile")) {
			file = new File(uri);
		} else {
			file = Utils.SaveSendingFile(getApplicationContext(), uri);						
		}
		postFile(serverIp, file);	
	}
	
	/**
	 * Posts the file as multipart part "file" to the given address; nothing is sent when the file
	 * is null or missing.
	 */
	private void postFile(String serverIp, final File file) {
		if (file != null && file.exists()){				
			AsyncHttpPost post = new AsyncHttpPost(serverIp);
			MultipartFormDataBody body = new MultipartFormDataBody();
			body.addFilePart("file", file);
			post.setBody(body);
			
			long uploadStartTime = System.currentTimeMillis();
			AsyncHttpClient.getDefaultInstance().execute(post,new HttpConnectCallback(){							
				@Override
				public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
					// The file is deleted when the request completes, whether it succeeded or
					// failed.
					file.delete();
					long uploadStopTime = System.currentTimeMillis();
				}});
		}
	}
	
	/**
	 * Stores the notifications from the auth answer, then sends each queued feedback again through
	 * setFeedback, which deletes it from the queue once emitted.
	 */
	private void sendNotSendedFeedbacks(ArrayList<ModelNotificationMessage> nots){
		ArrayList<ModFeedback> notSentFeedback = new ArrayList<ModFeedback>();
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.AddNewNotification(nots);
		notSentFeedback = dba.getAllNotSendedFeedbacks();
		dba.Close();
		for (ModFeedback feedback: notSentFeedback ){
			setFeedback(feedback);
		}
	}
	
	@Override
	public void setActivityBoundName(String name) {
		this.activityBoundName = name;
		System.out.println("ON BIND: ACTIVITY NAME: "+activityBoundName);
	}

	@Override
	public boolean isDummy() {
		return false;
	}
	
	public boolean sendSettings(JSONObject jsonObj) {
		boolean result = false;
		if (isAuthorized) {
			socket.emit("SetSettings", new JSONArray().put(jsonObj));
			System.out.println("emit: SetSettings");
			result = true;
		}
		return result;
	}
	
	/**
	 * Clears the partial connection, then, unless disconnect() was called, tells clients and tries
	 * connect again after 2000 ms; each later failure schedules the next try the same way.
	 */
	private void onConnectFailLogic() {
		disconnectFull();
		if (!preventConnection)	{								
				BroadcastDisconnect(false);
				hConnect.postDelayed(new Runnable(){
					
					@Override
					public void run() {
						connect();					
					}}, 2000L);
			}
	}
	
	@Override
	public JSONObject getEmitBody(String emit_name, HashMap params){
		   JSONObject jObject = new JSONObject();
		   JSONArray codesArr;
		   String [] codes;
		   switch (emit_name){
		   		case "getUsers":		   			
					try{
						codesArr = new JSONArray();
						codes = (String[])params.get("codes");
					    for (String code : codes) {
					    	int cint = Integer.valueOf(code);
						    codesArr.put(cint);
						}					           
				    	jObject.put("lat", String.valueOf(params.get("lat")));
				    	jObject.put("lon", String.valueOf(params.get("lon")));
				    	if ((((int)params.get("skip")) != -1)&&(((int)params.get("limit")) != -1)){
				    		jObject.put("skip",  params.get("skip"));
				    		jObject.put("limit", params.get("limit"));
				    	}
				    	jObject.put("rast", params.get("distance"));
				    	jObject.put("additional", params.get("additional"));
				    	jObject.put("code", codesArr);
				    	jObject.put("first_users", params.get("first_users"));
				    	return jObject;
					} catch (JSONException jEx){
						System.out.println("Group emit: error");
						jEx.printStackTrace();
					}
					
		   }
		    
		   return jObject;	
	}
	
	@Override
	public boolean groupEmitRequest(JSONArray array){
		boolean result = true;
		System.out.println("ONLINE SERVICE SENDING GROUP EMIT ");
		socket.emit("GroupEmit", new JSONArray().put(array));
		return result;
	}
	
	@Override
	public void sendDisconnect() {
		
		System.out.println("SENDING DISCONNECT");
		socket.emit("disconnect", new JSONArray());
	}
	
	@Override
	public boolean SendFriends() {
		
		return true;
	}		
	private void registerGCMInBackground() {
		// Registration blocks on the network, so it runs in an AsyncTask; the token and the app
		// version code are stored, and an IOException leaves the stored token as it was.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(OnlineService.this);
					}
					regid = gcm.register(SENDER_ID);
					SettingsAdapter.WritePush(OnlineService.this, regid);
					SettingsAdapter.WriteAppVersion(OnlineService.this, getAppVersion(OnlineService.this));
				} catch (IOException ex) {
				}
				return null;
			}
		}.execute(null, null, null);
	}
	
	private boolean checkPlayServices() {
		// Only SUCCESS counts; any other result, such as a missing or outdated Play Services,
		// skips push registration.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Reads versionCode, which is stored with the push token; a missing package becomes an
	 * unchecked exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	@Override
	public void productList() {
		if (isAuthorized){
			System.out.println("PRODUCT_LIST: emit");
			socket.emit("productList", new JSONArray());
		}
	}

	@Override
	public void productBill(String id, String purchaseToken, String orderId) {
		JSONObject jsonObject = new JSONObject();
		if (isAuthorized){	
			try {
				jsonObject.put("productId", id);
				jsonObject.put("orderId", orderId);
				jsonObject.put("purchaseToken", purchaseToken);
				jsonObject.put("package", getApplicationContext().getPackageName());
				System.out.println("PRODUCT_BILL: emit");
				socket.emit("product_bill", new JSONArray().put(jsonObject));
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void profilePhoto(String action, String image_id, String image_url) {
		JSONObject jsonObject = new JSONObject();
		if (isAuthorized){	
			try {
				jsonObject.put("action", action);
				if (action.equals("add")){
					jsonObject.put("photo_id", image_id);
				} else if (action.equals("del")){
					jsonObject.put("photo_url", image_url);
				}	
				System.out.println("PROFILE_PHOTO_ : send : "+jsonObject);
				socket.emit("profilePhoto", new JSONArray().put(jsonObject));
            } catch (Exception e) {
            }							
		}
		
	}
	
	@Override
	public void creditTransaction(String action, String type, JSONObject option) {
		JSONObject jsonObject = new JSONObject();
		if (isAuthorized){	
			try {	
				jsonObject.put("action", action);
				jsonObject.put("type", type);				
				jsonObject.put("options", option);
				socket.emit("credit_transaction", new JSONArray().put(jsonObject));
            } catch (Exception e) {
            	e.printStackTrace();
            }							
		}
		
	}



}
