/*
 * Shows one place's profile: name, rating, distance, photo gallery, friends checked in there,
 * check-in controls and a paged feedback list, with most controls living in a header view added to
 * the pull-to-refresh feedback list. onCreate only finds and styles views; nothing is loaded until
 * the base class reports a server connection, or an "auth" event succeeds, and onConnectedLogic
 * asks the online service for the profile, photos, friends and first feedback page. Replies come
 * back as broadcasts that PlaceProfileReceiver dispatches by their "event" extra, filling the
 * header, rendering photos and check-in state, and appending feedback pages. The receiver, dialogs
 * and onActivityResult share place, skipFeedback, the photo lists, isUserCheckedAtPlace and the
 * camera file fields.
 */
package com.pritelio.placechat.release.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.OnSwipeTouchListener;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterFeedbacks;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelMainScreenAdapterLVItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

public class PlaceProfileActivity extends PlacechatActivity {

	/**
	 * Suffixes of the kind onResume appends to SCREEN_NAME for analytics, taken from the
	 * FROM_WHAT_SCREEN extra; for example "Profile_Place" plus "_Map" gives "Profile_Place_Map".
	 */
	public static final String CHAT = "_Chat";
	public static final String MAP = "_Map";
	public static final String PLACES = "_Places";
	public static final String SCREEN_NAME = "Profile_Place";
	/**
	 * Intent extra keys read in onCreate; PLACE_ID must be present because its value drives every
	 * service request and database lookup here.
	 */
	public static final String PLACE_ID = "place_id";
	public static final String FROM_WHAT_SCREEN = "from_what";
	/**
	 * Offset of the next feedback page to request; each "get_feedback" event adds FEEDBACK_LIMIT,
	 * and sending feedback resets it to 0 so the next reply replaces the list instead of extending
	 * it.
	 */
	private int skipFeedback = 0;
	private final static int FEEDBACK_LIMIT = 10;
	/**
	 * Id of the shown place, read from the PLACE_ID extra and used for the profile request, photo
	 * and friend requests, the unread-message count and check-in calls.
	 */
	private String roomId = "";
	/**
	 * Check-in state as last reported by the "getCheckIn2" and "setCheckIn" events; true means the
	 * checked-in panel with its time is shown.
	 */
	private boolean isUserCheckedAtPlace = false;
	/**
	 * Prefix and suffix handed to File.createTempFile when a check-in photo is taken.
	 */
	private static final String CAMERA_FILE_NAME = "camera_tmp";
	private static final String CAMERA_FILE_EXT   = "jpg";
	private LinearLayout people_photo_gallery, gallery_dots, gallery_ll;
	private RelativeLayout btnToMap, friendsCheckins, checkinLay, checkinLayOff;
	private Button feedbackSend, btnSetCheckIn, btnSetCheckInOff;
	private ViewPager friendsPager;
	/**
	 * Backing list of the feedback adapter; the receiver appends pages to it and clears it when a
	 * page arrives with skipFeedback at 0.
	 */
	private ArrayList<ModFeedback> feedbacks = new ArrayList<ModFeedback>();
	private ListAdapterFeedbacks adapter;
	private ViewFlipper TopImageFlipper;
	private ImageLoader imageLoader;
	private TextView nummberOfMes, likesNumber, placeRast, tvCheckinTime;
	private ImageView newMesNotify;
	private ImageButton btnBackFromPlaceProfile;
	private Context context;
	private ModRoom place;
	private RatingBar ratingBar;
	/**
	 * Handed to the base class through getOnlineServiceReciever so service broadcasts reach this
	 * screen.
	 */
	private PlaceProfileReceiver eventReceiver = new PlaceProfileReceiver();
	private OnSwipeTouchListener swipeListener;
	private ArrayList<ModUser> friends;
    /**
     * TopPhotos holds the URLs from the "Top" array of a RoomPhoto reply and drives the flipper;
     * photos holds those same URLs plus the large variants of the "Foto" URLs and is what the
     * gallery screens receive.
     */
    public  ArrayList<String> TopPhotos;
    private ArrayList<String> photos;
	private Intent intent;
	private RelativeLayout btnPhotoGallery, btnPlaceChat;
    /**
     * Set together by createCameraFile and cleared together by destroyCameraFile; the Uri goes to
     * the camera app and, on success, to the online service.
     */
    private String cameraPath = null;
    private Uri    cameraUri;
	private String fromWhat = "";
    /**
     * Request code that lets onActivityResult tell a camera result apart from the 1123 requests.
     */
    private int  CAMERA_RESULT = 2;
    private View tmp_view;
    JSONArray jsonObj;
    private boolean preventDisconnect = false;
    private String fromWhichActivity = "";
    private boolean firstStartActivity = true;
	
	public static final String TAG = "PlaceProfileActivity";
	int  position_in_list_view;

	private View feedbackLVHeader;
	private PullToRefreshLV feedbackLV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Result intent returned to the caller on back; onBackPressed adds the place's current
		// rating to it.
		intent = new Intent().putExtra("back_from_chat", "PlaceProfileActivity"); 
		getFromWhichActivity();
		//start place_profile
		roomId = getIntent().getExtras().getString(PLACE_ID);
		fromWhat = getIntent().getExtras().getString(FROM_WHAT_SCREEN);
		// Missing extra becomes an empty string so the analytics screen name is just SCREEN_NAME.
		if(fromWhat==null){
			fromWhat = "";
		}
        TopPhotos = new ArrayList<String>();
        friends = new ArrayList<ModUser>();
        photos = new ArrayList<String>();
		imageLoader =  ImageLoader.getInstance(this);

		setContentView(R.layout.place_profile);
		//lv init
		feedbackLV = (PullToRefreshLV)findViewById(R.id.feedback_lv);
		// Most controls live in this header, which is why later lookups go through
		// feedbackLVHeader rather than the activity.
		feedbackLVHeader = getLayoutInflater().inflate(R.layout.place_profile_header, null);

		// The header is added before the adapter is set, so it scrolls as the first row of the
		// feedback list.
		feedbackLV.addHeaderView(feedbackLVHeader);

		btnToMap = (RelativeLayout)findViewById(R.id.btnToMapLayout);
		friendsCheckins = (RelativeLayout)findViewById(R.id.place_profile_checkins);
		gallery_ll = (LinearLayout)findViewById(R.id.gallery_ll);

		placeRast = (TextView)findViewById(R.id.rast_text);

		tvCheckinTime = (TextView) findViewById(R.id.tvCheckinTime);
		
		tvCheckinTime = FontAdapter.setupTextView(tvCheckinTime,"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)findViewById(R.id.goto_chat_button_text),"fonts/gothicb.ttf");
		FontAdapter.setupTextView(placeRast,"fonts/gothic.ttf");

		// The adapter wraps the feedbacks list itself, so addAll on that list followed by
		// notifyDataSetChanged shows new rows.
		adapter = new ListAdapterFeedbacks(this,feedbacks);
		adapter.setNotifyOnChange(true);
		feedbackLV.setAdapter(adapter);
		// Pulling up requests the next page in the background at the current skipFeedback offset;
		// the reply arrives later as a "get_feedback" event, and no request is made until place
		// has been loaded.
		feedbackLV.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {

			@Override
			public void updateUI() {
				if( adapter!= null )
					adapter.notifyDataSetChanged();

			}

			@Override
			public void updateBackground() {
				if(place != null)
					getOnlineServiceManager().getFeedback(place.sId, skipFeedback, FEEDBACK_LIMIT);
			}

			@Override
			public void onUpdateStart() {
			}
		});
		ratingBar =(RatingBar)feedbackLVHeader.findViewById(R.id.place_profile_ratingbar);

		// context is the activity itself; the casts to PlaceProfileActivity in the click listeners
		// depend on this.
		context = this;

		btnBackFromPlaceProfile = (ImageButton)findViewById(R.id.btnBackFromPlaceProfile);
		btnBackFromPlaceProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Holds because context was set to this, so a tap always behaves like the back
				// key.
				if (context instanceof PlaceProfileActivity){
					onBackPressed();
				}
			}
		});
        nummberOfMes = (TextView) findViewById(R.id.tv_new_place_mes);
        nummberOfMes = FontAdapter.setupTextView(nummberOfMes, "fonts/gothic.ttf");

        newMesNotify = (ImageView) findViewById(R.id.iv_new_place_mes);

		
		FontAdapter.setupTextView((TextView)findViewById(R.id.placeName),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)findViewById(R.id.place_address),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)findViewById(R.id.tvYour_friends),"fonts/gothic.ttf");
		likesNumber = (TextView) feedbackLVHeader.findViewById(R.id.likes_nummber);
		FontAdapter.setupTextView(likesNumber,"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView) findViewById(R.id.feedback_place_title),"fonts/gothicb.ttf");
		FontAdapter.setupTextView((TextView) findViewById(R.id.feedback_place_title_2),"fonts/gothic.ttf");
		feedbackSend = (Button)feedbackLVHeader.findViewById(R.id.send_feedback);
		FontAdapter.setupTextView(feedbackSend,"fonts/gothicb.ttf");
		friendsPager = (ViewPager)findViewById(R.id.place_profile_pager);
		FontAdapter.setupTextView((TextView)findViewById(R.id.feedbacks_title_allinall),"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView)findViewById(R.id.feedbacks_title_tv),"fonts/gothicb.ttf");
		btnPlaceChat = (RelativeLayout) feedbackLVHeader.findViewById(R.id.goto_chat_button);
		btnPhotoGallery = (RelativeLayout) feedbackLVHeader.findViewById(R.id.photo_gallery_button);
		checkinLay = (RelativeLayout) feedbackLVHeader.findViewById(R.id.checkinLay);
		checkinLayOff = (RelativeLayout) feedbackLVHeader.findViewById(R.id.checkinLayOff);
		btnSetCheckIn = (Button) feedbackLVHeader.findViewById(R.id.btnSetCheckin);
		FontAdapter.setupTextView((TextView)findViewById(R.id.btnSetCheckin),"fonts/gothicb.ttf");
		btnSetCheckInOff = (Button) feedbackLVHeader.findViewById(R.id.btnSetCheckinOff);
		FontAdapter.setupTextView((TextView)findViewById(R.id.btnSetCheckinOff),"fonts/gothicb.ttf");
		// Both check-in panels stay hidden until a "getCheckIn2" reply decides which one to show.
		checkinLay.setVisibility(View.GONE);
		checkinLayOff.setVisibility(View.GONE);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Screen name combines SCREEN_NAME with the caller suffix, e.g. "Profile_Place_Places".
		AnalyticsUtils.SendScreen(PlaceProfileActivity.this, SCREEN_NAME + fromWhat);
		// The flipper exists only after photos have arrived, and with one photo there is nothing
		// to flip to.
		if(TopImageFlipper!=null && TopPhotos.size()>1){
	    	TopImageFlipper.startFlipping();
	    }
		// Unread counts may have changed while another screen was on top, so the badge is
		// recomputed on each resume.
		notifyNewMess();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Flipping is stopped while the screen is not visible and restarted by onResume.
		if(TopImageFlipper!=null){
			 TopImageFlipper.stopFlipping();
		}
	}


	@Override
	public void onBackPressed() {
		preventDisconnect = true;
		if(place!=null){
			// Sends the possibly updated rating back so the calling list can refresh it; without a
			// loaded place the intent carries only "back_from_chat".
			intent.putExtra("refreshRating", place.getRating());
		}
		setResult(MainActivity.RESULT_CODE, intent);
        super.onBackPressed();
	}

	
	/**
	 * Stores the "from_which_activity" extra, defaulting to an empty string; the chat button uses
	 * the value to decide whether to return or open a chat.
	 */
	private void getFromWhichActivity(){
		Intent intent2 = getIntent();
	    if(intent2!=null){
	    	fromWhichActivity = intent2.getStringExtra("from_which_activity");
	    	if(fromWhichActivity==null){
	    		fromWhichActivity="";
	    	}
	    }
	}

	/**
	 * Requires place to be non-null; called after a "RoomProfile" event or the database fallback,
	 * and each call replaces the click listeners set here.
	 */
	private void fillPlaceProfile() {
		ratingBar.setRating(place.getRating());
		String PlaceNameString="";
		// Title gets the category in brackets when there is one, e.g. name "Central" and category
		// "Cafe" give "Central (Cafe)".
		if (place.catname!=null&&(!place.catname.isEmpty())){
			PlaceNameString=place.name+" ("+place.catname+")";
		}else{
			PlaceNameString=place.name;
		}
		String AddressString="";
		if (place.adress!=null&&(!place.adress.isEmpty())){
			AddressString=place.adress;
		}
		((TextView)findViewById(R.id.placeName)).setText(PlaceNameString);
		((TextView) findViewById(R.id.place_address)).setText(AddressString);
		((TextView) feedbackLVHeader.findViewById(R.id.users_nummber)).setText(String.valueOf(place.userCount));
		// The online count is written only when positive; otherwise likesNumber keeps whatever
		// text it already had.
		if(place.online>0){
			String likesText = getString(R.string.SLASH)+getString(R.string.WORD_ONLINE_SMALL);
			likesNumber.setText(likesText+String.valueOf(place.online));
		}
		btnToMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The place travels to the map as the string array from
				// ModRoom.modRoomToStringArr.
				startActivity(
						new Intent(context, MapActivity.class)
					.putExtra("ModRoom", ModRoom.modRoomToStringArr(place))
					.putExtra("type", "place")
					.putExtra("caller", TAG)
					);
				preventDisconnect = true;
			}
		});
		// getDistanceString writes the formatted distance into placeRast itself.
		Utils.getDistanceString(place.distance, placeRast);
		feedbackSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guest accounts get the base class's account dialog instead of the review form;
				// the same check guards both check-in buttons.
				if(SettingsAdapter.ReadGuest(context)){
					((PlaceProfileActivity)context).accGuestDialog.show();
				}else{
					 AlertDialog.Builder builder = new AlertDialog.Builder(PlaceProfileActivity.this);
						LayoutInflater inflater = getLayoutInflater();
						final View addReviewView = inflater.inflate(R.layout.add_review, null);
						FontAdapter.setupTextView((TextView)addReviewView.findViewById(R.id.add_review_title),"fonts/gothic.ttf");
						ImageButton closeDialog = (ImageButton) addReviewView.findViewById(R.id.closeDialog);
						final EditText addFeedbackET = (EditText) addReviewView.findViewById(R.id.etMessageText);
						//limits message size
						addFeedbackET.addTextChangedListener(new TextWatcher() {

							// previousText is the last text that was still under the limit and is
							// what the field rolls back to.
							private static final int MAX_LENGTH = 400;
							String previousText;
							@Override
				            public void onTextChanged(CharSequence s, int start,
				                    int before, int count) {
							}

				            @Override
							public void beforeTextChanged(CharSequence s,
				                    int start, int count, int after) {
                            }

				            @Override
							public void afterTextChanged(final Editable s) {

				                // Reaching 400 characters rolls the text back, so at most 399
				                // stay, e.g. 399 characters plus one typed gives 400 and restores
				                // the 399. The restore is posted rather than done in place so
				                // setText does not run inside this watcher call.
				                if (s.length() >= MAX_LENGTH) {
				                	// Send a delayed message that would be handled at a later
			                        // and unknown point in time
				                	addFeedbackET.post(new Runnable() {
				                		@Override
			                        	public void run() {
				                			addFeedbackET.setText(previousText);
											addFeedbackET.setSelection(addFeedbackET.getText().length());
				                		}
									});
									Toast.makeText(context, getString(R.string.length_of_message_body400), Toast.LENGTH_LONG).show();
				                } else {
				                	previousText = String.valueOf(s.toString());
				                }
				            }
				        });

						addFeedbackET.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
							public void onFocusChange(View v, boolean hasFocus) {
								// Hides the keyboard when the review field loses focus.
								if (!hasFocus){
									hideKeyboard(v);}
							}
						});
									
						final RatingBar addReviewRatingBar = (RatingBar) addReviewView.findViewById(R.id.add_review_rating_bar);
						FontAdapter.setupTextView(addFeedbackET,"fonts/gothic.ttf");
						Button addSendFeedback = (Button) addReviewView.findViewById(R.id.dlg_send_feedback);
						Button addCancelFeedback = (Button) addReviewView.findViewById(R.id.dlg_cancel_feedback);
						FontAdapter.setupTextView(addCancelFeedback,"fonts/gothicb.ttf");
						FontAdapter.setupTextView(addSendFeedback,"fonts/gothicb.ttf");
						FontAdapter.setupTextView((TextView) addReviewView.findViewById(R.id.rate_place), "fonts/gothic.ttf");
						
					
						final AlertDialog ad = builder.create();
						// The custom view is set with zero spacing so the inflated layout fills
						// the dialog.
						ad.setView(addReviewView, 0 , 0, 0 ,0);
						ad.show(); 
						// Text is left-aligned while typing and centred again once the field is
						// emptied.
						addFeedbackET.addTextChangedListener(new TextWatcher() {	
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								addFeedbackET.setGravity(Gravity.LEFT);	
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								if (addFeedbackET.getText().length()==0){
									addFeedbackET.setGravity(Gravity.CENTER_HORIZONTAL);	
								}
							}
						});
						addFeedbackET.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The cursor shows only while the field has focus.
								if (addFeedbackET.isFocused()){
									addFeedbackET.setCursorVisible(true);
								}else{
									addFeedbackET.setCursorVisible(false);
								}	
							}
						});

						addSendFeedback.setOnClickListener(new View.OnClickListener() {	
							@Override
							public void onClick(View v) {
								String comment = "";
								comment += ((EditText) addReviewView.findViewById(R.id.etMessageText)).getText().toString().trim();
								String vote = String.valueOf(addReviewRatingBar.getRating());
								// Both a non-blank comment (after trimming) and a rating of at
								// least one star are needed; the comment is checked first, so an
								// empty comment with no rating shows only the write-feedback
								// toast.
								if (comment.contentEquals("") || addReviewRatingBar.getRating() < 1.0f) {
									if (comment.contentEquals("")) {
										Toast.makeText(getApplicationContext(), getString(R.string.please_write_feedback), Toast.LENGTH_LONG).show();
									} else if (addReviewRatingBar.getRating() < 1.0f) {
										Toast.makeText(getApplicationContext(), getString(R.string.please_vote_feedback), Toast.LENGTH_LONG).show();
									}
								} else {
									// Without a service manager the dialog still closes but
									// nothing is sent.
									if(getOnlineServiceManager()!=null){
										// The vote is the rating as text, e.g. "4.0"; the server's
										// reply comes back as a "set_feedback" event.
										ModFeedback feed = new ModFeedback(place.sId, comment, vote, SettingsAdapter.generateNewFeedbackId(getApplicationContext()));
										getOnlineServiceManager().setFeedback(feed);
									}
									ad.dismiss();
								}
							}
						});
						addCancelFeedback.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {		
								ad.dismiss();
							}
						});
						closeDialog.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {		
								ad.dismiss();
							}
						});
				}
			}
		});
		btnPlaceChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The place is saved to the local database before any navigation.
				DBAdapter dba = new DBAdapter(context);
				dba.AddNewRoom(place);
				dba.Close();
				// Opened from a chat, the screen returns DONT_REFRESH and closes so that chat is
				// resumed rather than opened again; with no caller recorded it opens the place
				// chat; any other caller value leads to no navigation.
				if(fromWhichActivity.contentEquals(ChatActivity.class.getName())){
					setResult(ChatActivity.DONT_REFRESH);
					finish();
				}else if (fromWhichActivity.contentEquals("")){
					Intent toGeoChat = new Intent(context, ChatActivity.class).putExtra("ModRoom", ModRoom.modRoomToStringArr(place));
					AnalyticsUtils.SendScreen(PlaceProfileActivity.this, "Chat_Geo_Places");
					preventDisconnect = true;
					startActivityForResult(toGeoChat, 1123);
				}
			}
		});
		btnPhotoGallery.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent( context, PhotoGridViewActivity.class);
		        // The gallery receives every URL held in photos, top ones first.
		        intent.putExtra("photosUrls", photos);
                ((PlaceProfileActivity) context).startActivityForResult(intent,1123);
			}
		});
		btnSetCheckIn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(SettingsAdapter.ReadGuest(context)){
					((PlaceProfileActivity)context).accGuestDialog.show();
				}else{
					AlertDialog ad = new AlertDialog.Builder(context).create();
					ad.setTitle(R.string.checkin_alert_add_title);
					ad.setMessage(getResources().getString(R.string.checkin_alert_add_text));

					// Three choices: the negative button does nothing, the neutral one checks in
					// without a photo, and the positive one first takes a photo, after which
					// onActivityResult sends the check-in.
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.checkin_alert_add_btn3), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					ad.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.checkin_alert_add_btn2), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getOnlineServiceManager().setCheckIn(true, roomId, false);
						}
					});

					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.checkin_alert_add_btn1), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            System.out.println("asasasas");
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            createCameraFile();
                            // The camera starts only when a file Uri exists to receive the
                            // picture.
                            if (cameraUri != null) {
                            	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		                        startActivityForResult(cameraIntent, CAMERA_RESULT);
                            }
						}
					});
					ad.show();
					// Fonts are applied after show because AlertDialog creates its buttons only
					// when shown, so getButton would return null earlier.
					FontAdapter.setFontButton(ad.getButton(DialogInterface.BUTTON_NEGATIVE), "fonts/gothic.ttf");
					FontAdapter.setFontButton(ad.getButton(DialogInterface.BUTTON_NEUTRAL), "fonts/gothic.ttf");
					FontAdapter.setFontButton(ad.getButton(DialogInterface.BUTTON_POSITIVE), "fonts/gothic.ttf");
				}
			}
			
		});
		btnSetCheckInOff.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(SettingsAdapter.ReadGuest(context)){
					((PlaceProfileActivity)context).accGuestDialog.show();
				}else{
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setTitle(R.string.checkin_alert_del_title);
					ad.setMessage(R.string.checkin_alert_del_text);
					ad.setPositiveButton(R.string.checkin_alert_del_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sends a check-out; the reply arrives as a "setCheckIn" event that
							// flips the shown state.
							getOnlineServiceManager().setCheckIn(false, roomId, false);
						}
					});
					ad.setNegativeButton(R.string.checkin_alert_del_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ad.show();	
				}
			}
		});
	}

    /**
     * Counts this room's unread messages in the local database and shows or hides the badge and
     * icon to match.
     */
    private void notifyNewMess() {
    	DBAdapter dba = new DBAdapter(this);
    	if(roomId!=null){
    		int numberOfNewMessages = dba.getUnreadMessagesByRoom(roomId).size();
    		dba.Close();
    		if(numberOfNewMessages>0){
    			nummberOfMes.setVisibility(View.VISIBLE);
    			newMesNotify.setVisibility(View.VISIBLE);
    			// notifNumberAdapt writes the count into the badge text view.
    			NotificationUtils.getInstance(context).notifNumberAdapt(numberOfNewMessages,nummberOfMes,null,false);
    		}else{
    			nummberOfMes.setVisibility(View.INVISIBLE);
    			newMesNotify.setVisibility(View.INVISIBLE);
    		}
    	}
	}

	/**
	 * Splits friends into rows of four, padding the last row with Dummy items, e.g. 6 friends give
	 * two rows where the second holds friends 4 and 5 plus two dummies; an empty list gives no
	 * rows.
	 */
	private ArrayList<ModelMainScreenAdapterLVItem> adaptFriends(ArrayList<ModUser> friends){
		ArrayList<ModelMainScreenAdapterLVItem> result = new ArrayList<ModelMainScreenAdapterLVItem>();
		final int ITEMS_COUNT = 4;
		int friendsSize = friends.size();
		for (int i = 0; i < friendsSize; i+=ITEMS_COUNT){
			ModelMainScreenAdapterLVItem mainScreenLVItem = new ModelMainScreenAdapterLVItem(false);
			for (int j = i; j < (i + ITEMS_COUNT); j++){
				ModelMainScreenAdapterLVItem.MainScreenItem item = null;
				if (j != -1){
					if (j < friends.size()){
						item = friends.get(j);
					}else{
						item = new ModelMainScreenAdapterLVItem.Dummy();
					}
				}
				mainScreenLVItem.items.add(item);
			}
			result.add(mainScreenLVItem);
		}
		return result;
	}

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}

	@Override
	protected String getActName() {
		return "PLACE_PROFILE_ACTIVITY";
	}

	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return eventReceiver;
	}

	@Override
	protected void onServiceConnectedLogicConnectedServer() {
		onConnectedLogic();
		
	}

	private void onConnectedLogic() {
		try {
			// When getPlaceProfile returns false the cached place is loaded from the database
			// instead, and the screen closes if none is stored; when it returns true the profile
			// arrives later as a "RoomProfile" event.
			if( !getOnlineServiceManager().getPlaceProfile(new JSONObject().put("_id", roomId)) ){
				DBAdapter dba = new DBAdapter(this);
				place = dba.GetPlaceByID(roomId);
				dba.Close();
				if(place==null)
					finish();
				else {
					fillPlaceProfile();
				}
			}
		} catch (JSONException e) {}
		
		//get photo
		try {
				// Requests the first five photos, the friends list and the first feedback page;
				// replies come back as "Next" and "get_feedback" events. The catch is there
				// because put declares JSONException.
				getOnlineServiceManager().getNext(new JSONObject().put("room",roomId).put("type", "RoomPhoto").put("skip", 0).put("limit", 5));
				getOnlineServiceManager().getNext(new JSONObject().put("room",roomId).put("type", "RoomFriends").put("skip", 0));
                getOnlineServiceManager().getFeedback(roomId, skipFeedback, FEEDBACK_LIMIT);
		} catch (JSONException e) {}
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {
	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
	}

	/**
	 * true shows the check-in panel with an empty time; false shows the check-out panel with a
	 * "checked in" text followed by the time formatted from unixtime. Exactly one panel is visible
	 * afterwards.
	 */
	private void renderCheckinBtn(boolean state,  String unixtime) {
		if (state == false) {
			tvCheckinTime.setText(getResources().getString(R.string.eventTextCheckin_2)+" "+ Utils.generateLastMessageTimeString(this, unixtime));
			checkinLay.setVisibility(View.GONE);
			checkinLayOff.setVisibility(View.VISIBLE);
		}
		if (state == true) {
			tvCheckinTime.setText("");
			checkinLay.setVisibility(View.VISIBLE);
			checkinLayOff.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one avatar tile with a resized photo and name; tapping it opens that user's profile.
	 */
	private View getUserAvaView(String id, String photoURL, String name) {
		   View view = View.inflate(context, R.layout.user_ava, null);
		   final String finalPhotoURL = String.valueOf(photoURL);
		   String imageUrlResized = Utils.getImageUrlResized(this, photoURL, (int)getResources().getDimension(R.dimen.place_profile_user_size));
		   imageLoader.DisplayImage(imageUrlResized, (ImageView)view.findViewById(R.id.ava_field_p), true, null);
		   
		   ((TextView)view.findViewById(R.id.tvUserAvaName)).setText(name);
		   FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvUserAvaName),"fonts/gothic.ttf");
		   final String user_id = id;
		   view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = FriendProfileActivity.getFriendProfileIntent(
						PlaceProfileActivity.this,
						user_id,
						name,
						finalPhotoURL,
						-1,
						-1,
						-1,
						(int)PlaceProfileActivity.this.getResources().getDimension(R.dimen.place_profile_user_size));
				i.putExtra("Id", user_id);
				PlaceProfileActivity.this.context.startActivity(i);
			}
		});
		   return view;
	  }

    /**
     * Creates an empty temp file in the external storage root for the camera to write into; on
     * IOException it prints the trace and leaves cameraUri unchanged.
     */
    private void createCameraFile() {
        File file = null;
        try {
            file = File.createTempFile(CAMERA_FILE_NAME, CAMERA_FILE_EXT, Environment.getExternalStorageDirectory());
            if (file != null) {
                cameraUri = Uri.fromFile(file);
                cameraPath = file.getPath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the temp file if it exists and clears both camera fields.
     */
    private void destroyCameraFile(){
        if (cameraPath != null) {
            File f = new File(cameraPath);
            if (f.exists()) {
                f.delete();
            }
        }
        cameraUri = null;
        cameraPath = null;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A successful capture hands the file Uri to the service and then asks for a check-in with
        // the photo flag set; a cancelled capture deletes the temp file. Results for other request
        // codes are left to the superclass.
        if (requestCode == CAMERA_RESULT) {
            if(resultCode==RESULT_OK){
                getOnlineServiceManager().setFileUri(cameraUri);
                getOnlineServiceManager().setCheckIn(true, roomId, true);
            }else if (resultCode == RESULT_CANCELED) {
                destroyCameraFile();
            }
        }
    }

    /**
     * Inner class so it can reach the activity's fields; the event handlers below are independent
     * if-blocks keyed on the "event" extra, and extras are assumed present.
     */
    public class PlaceProfileReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra =  intent.getExtras();
			String event = extra.getString("event");
			
			float scale = getResources().getDisplayMetrics().density;
            // Density conversion with rounding: at density 2.0, 97dp gives (int)(194 + 0.5) = 194
            // px for thumbnail width.
            int dp_width = (int) (97 * scale + 0.5f);
            int dp_height = (int) (64 * scale + 0.5f);
            int dp_margin = (int) (6 * scale + 0.5f);
			
			if(event!=null){
				if( event.equals("auth") ){
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(PlaceProfileActivity.this);
					// A failed auth goes to the base class's error handling; a successful one
					// starts the data requests.
					boolean isAuthSucceed = extra.getBoolean("object",false);
					if(isAuthSucceed== false){
						handleAuthError(extra);
					}else{
						onConnectedLogic();
					}
				}
				if( event.equals("ServerError") ){
					handleServerError(extra);
				}
				// Only message events carrying a "mess_id" play the sound and refresh the badge.
				if( event.equals("mess")&& extra.containsKey("mess_id")  ){
					NotificationUtils.getInstance(getApplicationContext()).playSound("inc_mess_out_chat");
					notifyNewMess();
				}
				if( event.equals("timeout") ){
					NotificationUtils.getInstance(getApplicationContext()).reactOnTimeout();
					
				}
				if( event.equals("disconnect") ){
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerDisconnect(PlaceProfileActivity.this,extra);
					
				}
				if( event.equals("reconnect") ){
					NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(PlaceProfileActivity.this);
				}
                if( event.equals("get_feedback")){
                    // A zero offset means a first page or a reload after sending feedback, so old
                    // rows are cleared first.
                    if( skipFeedback == 0 ){
                        feedbacks.clear();
                    }
                    skipFeedback += FEEDBACK_LIMIT;
                    ArrayList<ModFeedback> result = (ArrayList<ModFeedback>)extra.getSerializable("object");
                    int size = 0;
                    if( extra.containsKey("feed_size") ) size = extra.getInt("feed_size",0);
                    if( result != null && result.size() > 0 ){
                        // A short page means no more exist, e.g. 7 results with a limit of 10
                        // turns pull-up off; a full page of 10 keeps it on.
                        if( result.size() < FEEDBACK_LIMIT )
                                feedbackLV.setPullUpOff();
                            else
                                feedbackLV.setPullUpOn();
                        feedbacks.addAll(result);
                        adapter.notifyDataSetChanged();
                        ((TextView)
                                feedbackLVHeader.findViewById(R.id.feedbacks_title_allinall)
                        )
                                .setText(
                                getString(R.string.feedbacks_all_in_all)
                                        +" "+
                                        String.valueOf(size)
                                );
						if(place!=null){
							DBAdapter dba = new DBAdapter(PlaceProfileActivity.this);
							// The newest feedback of this page is cached with the place's rating
							// in the local database.
							dba.UpdatePlaceRating(place.sId, place.rating, ModFeedback.getJSONStringByFeedback(result.get(0)));
							dba.Close();
						}
                    }
					firstStartActivity = false;
                }
				if( event.equals("set_feedback") ){
					AnalyticsUtils.SendFeedback(PlaceProfileActivity.this);
					Toast.makeText(PlaceProfileActivity.this, R.string.feedback_succesful_send, Toast.LENGTH_LONG).show();
					String response  = extra.getString("object");
					if (response != null) {
						try {
							JSONArray array = new JSONArray(response);
							JSONObject obj = array.getJSONObject(0);
							// optDouble returns NaN when "rating" is missing, in which case the
							// stored rating is kept.
							double rating = obj.optDouble("rating");
							if (!Double.isNaN(rating)) {
								place.rating = String.valueOf((float) rating);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reloads from the first page so the list shows the new feedback; place must
					// already be loaded here.
					skipFeedback = 0;
					getOnlineServiceManager().getFeedback(place.sId, skipFeedback, FEEDBACK_LIMIT);
				}
				//addapt check and friedns
				if( event.equals("RoomProfile") ){
					// The server copy of the place replaces the current one and the database copy,
					// then the check-in state is requested and comes back as "getCheckIn2".
					place  = (ModRoom) extra.getSerializable("object");
					DBAdapter dba = new DBAdapter(getApplicationContext());
					dba.UpdatePlace(place);
					dba.Close();
					fillPlaceProfile();
					getOnlineServiceManager().getCheckIn2(roomId, "CHECKIN_GET_USERS", 0, 0);
					System.out.println("GET_CHECKIN_2 - placeProf - EventExtras.ROOMPROFILE)");
				}
				if( event.equals("getCheckIn2") ){
					try {
						LinearLayout rlFriendsCheckin = (LinearLayout) findViewById(R.id.rlFriendsCheckin);
						JSONArray jArray = new JSONArray(extra.getString("object"));
						JSONObject jObj = jArray.getJSONObject(0);
						JSONArray jUsers = jObj.getJSONArray("users");
						boolean flag = jObj.getBoolean("flag");
						String myCheckTime = jObj.getString("checkTime");
						// flag true within CHECK_IN_DISTANCE shows the check-in button; flag false
						// shows the checked-in panel with the server time; flag true but too far
						// changes neither panel.
						if((place.distance<=Constants.CHECK_IN_DISTANCE)&(flag==true)){
							isUserCheckedAtPlace = false;
							renderCheckinBtn(true,"");
						}else if(flag==false){
	                         isUserCheckedAtPlace = true;
	                         renderCheckinBtn(false,myCheckTime);	                      
						}
						if(jUsers.length()>0){
							friendsCheckins.setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.tvYour_friends)).setText("");
						}
						// The friend avatars are rebuilt on each reply; each user's "img" field is
						// itself a JSON string holding "photo".
						rlFriendsCheckin.removeAllViews();

						for(int i=0;i<jUsers.length();i++) {
							tmp_view = getUserAvaView(((JSONObject) jUsers.get(i)).getString("_id"),new JSONObject(((JSONObject) jUsers.get(i)).getString("img")).getString("photo"),((JSONObject) jUsers.get(i)).getString("name"));
							rlFriendsCheckin.addView(tmp_view);
							tmp_view = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if( event.equals("setCheckIn") ){
					AnalyticsUtils.SendCheckin(PlaceProfileActivity.this);
					try {
						JSONArray jArray = new JSONArray(extra.getString("object"));
						JSONObject jObj = jArray.getJSONObject(0);
						// Only a "bool" of "true" counts as success; the state is flipped, so
						// going from not checked in to checked in shows the checked-in panel
						// stamped with the current Unix time in seconds.
						if((jObj.length()>0)&&(jObj.getString("bool").equals("true"))){
							isUserCheckedAtPlace = !isUserCheckedAtPlace;
							renderCheckinBtn(!isUserCheckedAtPlace,String.valueOf(System.currentTimeMillis()/1000));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if( event.equals("Next") ){
					try {
						JSONArray jArray = new JSONArray(extra.getString("object"));
						JSONObject jObj = jArray.getJSONObject(0);
						// Friend ids are resolved from the local database; ids not found there are
						// skipped, and results are appended to friends without clearing it.
						if(jObj.getString("type").equals("RoomFriends")){
							DBAdapter dba3 = new DBAdapter(context);
							for (int i=0; i<jObj.getJSONArray("arr").length(); i++){
								ModUser friend = dba3.GetUserBySID(jObj.getJSONArray("arr").getString(i));
								if(friend!=null){
									friends.add(friend);
								}
							}
							dba3.Close();
						}else if(jObj.getString("type").equals("RoomPhoto")){
							// Top photos are added only when the server's count differs from what
							// is held.
							if(jObj.getJSONArray("Top").length()!=TopPhotos.size()){
								for (int i=0; i<jObj.getJSONArray("Top").length(); i++){
									String url = (jObj.getJSONArray("Top").getString(i)).toString();
									TopPhotos.add(url);
									photos.add(url);
								 }
								TopImageFlipper = (ViewFlipper) feedbackLVHeader.findViewById(R.id.flipper1);
								gallery_dots = (LinearLayout) feedbackLVHeader.findViewById(R.id.place_gallery_dots);
								// One paginator dot per top photo, the first drawn active, each
								// given its index as id, alongside one centre-cropped image per
								// photo in the flipper.
								for( int b=0; b<TopPhotos.size(); b++ ){
									ImageView dot = new ImageView(context);
				                    int dp_side_size = (int) (10 * scale + 0.5f);
				                    LinearLayout.LayoutParams l_lp = new LinearLayout.LayoutParams(dp_side_size, dp_side_size);
			                        dot.setLayoutParams(l_lp);
			                        if(b==0) dot.setImageResource(R.drawable.ic_dot_paginator_active);
		                             else dot.setImageResource(R.drawable.ic_dot_paginator_normal);
			                        dot.setId(b);
			                        gallery_dots.addView(dot);
									ImageView image = new ImageView(context);
									image.setScaleType(ImageView.ScaleType.CENTER_CROP);
									TopImageFlipper.addView(image);
									String url = Utils.getImageUrlResized(PlaceProfileActivity.this, TopPhotos.get(b), (int)getResources().getDimension(R.dimen.place_profile_foto_size));
									imageLoader.DisplayImage(url, image, false, null);
								}
				                swipeListener = new OnSwipeTouchListener(context,TopImageFlipper, TopPhotos.size(), TopPhotos, feedbackLV);
								TopImageFlipper.setOnTouchListener(swipeListener);
								TopImageFlipper.setInAnimation(swipeListener.inFromRightAnimation());
								TopImageFlipper.setOutAnimation(swipeListener.outToLeftAnimation());
								// Photos change every 3000 ms, and only when there is more than
								// one.
								TopImageFlipper.setFlipInterval(3000);
								if( TopPhotos.size()>1 ) TopImageFlipper.startFlipping();
							}
							people_photo_gallery = (LinearLayout) feedbackLVHeader.findViewById(R.id.photo_box);
							// The thumbnail strip is emptied and rebuilt from photos on each
							// RoomPhoto reply.
							people_photo_gallery.removeAllViews();
							if(jObj.getJSONArray("Foto").length()>photos.size()-TopPhotos.size()){
								for (int i=0; i<jObj.getJSONArray("Foto").length(); i++){
									String urlSmall = (jObj.getJSONArray("Foto").getString(i));
									// Turns each small photo URL into its large variant by putting
									// "B" in front of the file name, e.g. ".../p/abc.jpg" becomes
									// ".../p/Babc.jpg". This runs only when the server lists more
									// photos than are already held besides the top photos.
									String url = urlSmall.substring(0,urlSmall.lastIndexOf("/")+1)+ "B" +urlSmall.substring(urlSmall.lastIndexOf("/")+1, urlSmall.length());
									photos.add(url);
								}
	
							}
							
							if(photos.size()>0 ) {
								gallery_ll.setVisibility(View.VISIBLE);
							}
							
							// Each thumbnail is tagged with its index so a tap opens the
							// full-screen viewer at that photo, with deleting disabled.
							for(int i=0; i<photos.size(); i++){	
								ImageView place_photo = new ImageView(PlaceProfileActivity.this.context);
								LinearLayout.LayoutParams l_lp = new LinearLayout.LayoutParams(dp_width, dp_height);
				                l_lp.setMargins(0, 0, dp_margin, 0);
				                place_photo.setTag(i);
								place_photo.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
								    	Intent intent = new Intent( PlaceProfileActivity.this.context, FullScreenImageFlipper.class);
				                        intent.putExtra("urls", photos);
				                        intent.putExtra("active_image_nummber", ((Integer)v.getTag()).intValue() );
				                        intent.putExtra("delete_button",false);
				                        startActivityForResult(intent,1123);
									}
								});
								place_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
								place_photo.setLayoutParams(l_lp);

								String photourl = Utils.getImageUrlResized(PlaceProfileActivity.this, photos.get(i), (int)getResources().getDimension(R.dimen.place_profile_foto_small_size));
								imageLoader.DisplayImage(photourl, place_photo, false, null);
								people_photo_gallery.addView(place_photo);
							}
							// The gallery button shows how many URLs photos holds.
							FontAdapter.setupTextView((TextView)findViewById(R.id.photo_gallery_button_text),"fonts/gothic.ttf").setText(String.valueOf(photos.size()));
							people_photo_gallery.invalidate();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
    }
	
	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	private void hideKeyboard(View view)
	{
		InputMethodManager inputMethodManager =
			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	
}
