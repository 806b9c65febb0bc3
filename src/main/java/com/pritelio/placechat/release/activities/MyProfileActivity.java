/*
 * Shows and edits the local user's profile. A list view carries a profile header, a slide-down
 * details panel, a status field and the user's check-in events, and an edit dialog changes name,
 * sex, birthday, about text and avatar. Data arrives as broadcasts handled by MessageReceiver:
 * "MyProfile" fills the views and photo strip, "getCheckIn2" fills the event list, and the avatar
 * events upload or reload the picture. A new avatar goes from camera or gallery through
 * onActivityResult, the optional askForCrop step and upload into the shared fields bitmap and
 * isNewAvatar. Saving writes it to ava.png on external storage and calls sendAvatar(0), and a
 * later "ReAvatar" event posts that file to the address the event carries.
 */
package com.pritelio.placechat.release.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.FileCache;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.ImageProcessor;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterEvents;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModEvent;
import com.pritelio.placechat.release.models.ModelUser;
import com.pritelio.placechat.release.models.ModelUserProfile;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugs into the PlacechatActivity base through the overrides near the end: it supplies its
 * receiver and name there, and it refreshes its data when the service reports a connected server.
 */
public class MyProfileActivity extends PlacechatActivity{
    /**
     * Request codes for PhotoGridViewActivity (4) and FullScreenImageFlipper (5). A RESULT_OK from
     * either one makes onActivityResult call refreshLogic, so deletions made in those screens show
     * up here.
     */
    public static final int RESULT_FROM_GRID = 4;
    public static final int RESULT_FROM_FLIPPER = 5;
    
	/**
	 * Null until the first "MyProfile" broadcast arrives. The photo, avatar and edit handlers do
	 * nothing while it is null, and the edit dialog's own handlers rely on that check having
	 * passed.
	 */
	private ModelUserProfile userData;
	/**
	 * Set while the save handler shortens the displayed name. It is reset after "..." has been
	 * appended once.
	 */
	private boolean flag_short;
    private TextView tvName, tvAbout, tvTitleAbout, tvTitleCity, tvTitleSex, tvTitleBirthday, tvSex, tvCity, tvBirthday, tvMySex, tvMyProfTitle;
    private TextView tvMyStatusTitle, tvMyprofPhotosCount, tvEventNumber;
    private ImageButton btnShowProfileData, btnHideProfileData, btnBack, btnShowPhotos;
    private ImageView ivAva, ivAvaBlur;
    private Button ivProfileEdit, btnNoSave, btnSave, btnMale, btnFemale, btnBirthday;
    private EditText etName, etAbout, etStatus;
    /**
     * Holds the status length watcher, so it is attached only on the first "MyProfile" event even
     * when profile data arrives again.
     */
    private TextWatcher statusWatcher;
    private RelativeLayout myProfileData;
    private ScrollView mainScrollView;
    private ImageView ivAvaEdit, ivAvaEditNew;
    /**
     * The edit dialog, built once in onCreate. Whether it is showing decides where a freshly
     * chosen avatar goes: into the dialog preview, or straight into a save task.
     */
    private Dialog dialog;
    /**
     * progressDialog covers the "ReAvatar" file upload, and progressSaving covers profile saves
     * and image decoding. Both are handed to reactOnTimeout when a "timeout" event arrives.
     */
    private ProgressDialog progressDialog, progressSaving;
    private LinearLayout people_photo_gallery;
    /**
     * Pixel sizes of the photo strip thumbnails, computed from dp values in the "MyProfile"
     * handler.
     */
    private int dp_width, dp_height, dp_margin;
    private ImageLoader imageLoader;
    //--------------------------------------------------crop and camera-------------------------------
    private Bitmap bitmap;
    /**
     * File the camera app writes its full-size photo into. Used by the crop and upload steps, and
     * removed by destroyCameraFile.
     */
    File cameraFile;
    /**
     * Output file of the crop activity. onActivityResult decodes it for CROP_RESULT, and
     * destroyCropTempFile removes it.
     */
    File tempFile;
    private Uri cameraUri;
    /**
     * Request codes 1 to 5 must stay distinct.
     */
    private final int CAMERA_RESULT = 1;
    private final int CROP_RESULT = 2;
    private final int RESULT_LOAD_IMAGE = 3;
    /**
     * List of photo URLs. It is rebuilt from scratch, avatar first, each time it is used.
     */
    private ArrayList<String> urls;
    private ListView lvMyProfile;
    private ListAdapterEvents eventAdapter;
    /**
     * Passed to eventAdapter when the adapter is created. The code only changes it in place
     * (clear, add, remove) and calls notifyDataSetChanged after each change.
     */
    private ArrayList<ModEvent> eventsArray = new ArrayList<ModEvent>();
    private static final int CHECKIN_GET_ROOMS = 1;
    private View eventHeader;
    boolean isShowingProfileData = false;
	private Context context;
	/**
	 * 0 means male and 1 means female. It stays -1 until setSex runs when the edit dialog opens.
	 * Save sends "male" only for 0, so any other value is sent as "female".
	 */
	private int selectedSex  = -1;
	private static final String SCREEN_NAME = "My Profile Screen";
	/**
	 * Birthday picker callback, created each time the edit dialog opens.
	 */
	private DatePickerDialog.OnDateSetListener onBirthdaySet;
    private String s;
    /**
     * True once bitmap holds a newly chosen avatar. The save tasks write ava.png only while it is
     * true, and the dialog's cancel button clears it.
     */
    private boolean isNewAvatar = false;
    ModelUser user;
    /**
     * Screen name reported to analytics each time the edit dialog is opened.
     */
    public static final String PROFILE_CHANGE = "Profile_My_Change";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_profile);
		// The result is set up front, so the calling activity gets MainActivity.RESULT_CODE on
		// every way out of this screen.
		this.setResult(MainActivity.RESULT_CODE, new Intent());
		context = this;
		
		lvMyProfile = (ListView) findViewById(R.id.lvMyProfileMain);
		lvMyProfile.setDividerHeight(0);
		
		// Tapping empty space in the main header hides the soft keyboard, for example after typing
		// in the status field.
		View mainHeader = getLayoutInflater().inflate(R.layout.my_profile_header, null);
		mainHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				View focused = getCurrentFocus();
				
				// dismiss the soft keyboard if available
				if (focused != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}
			}
		});
		
		// Both headers are added before setAdapter, which older Android versions require.
		lvMyProfile.addHeaderView(mainHeader);
		eventHeader = getLayoutInflater().inflate(R.layout.event_header_layout, null);
		// INVISIBLE keeps the event header's space in the list. It becomes visible once
		// "getCheckIn2" delivers at least one event.
		eventHeader.findViewById(R.id.eventHeaderLay).setVisibility(View.INVISIBLE);
		lvMyProfile.addHeaderView(eventHeader);
		
		eventAdapter = new ListAdapterEvents(this, eventsArray, getResources().getDisplayMetrics().density);
		lvMyProfile.setAdapter(eventAdapter);
		
        progressSaving = new ProgressDialog(this);
		progressSaving.setTitle(getString(R.string.saving_data));
		progressSaving.setMessage(getString(R.string.please_wait));
		

		imageLoader = ImageLoader.getInstance(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.saving_data));
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        tvMyprofPhotosCount = (TextView) findViewById(R.id.tvMyprofPhotosCount);
		tvMyProfTitle = (TextView) findViewById(R.id.tvMyProfTitle);
		FontAdapter.setupTextView(tvMyStatusTitle, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvMyProfTitle, "fonts/gothic.ttf");

		myProfileData = (RelativeLayout) findViewById(R.id.my_profile_data);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both ways back, this button and onBackPressed, call setPreventDisconnect(true)
				// before the activity closes.
				setPreventDisconnect(true);
				finish();
			}
		});
		//-------------------------------tv setup-------------------------------------------------------
		tvTitleSex = FontAdapter.setupTextView((TextView) findViewById(R.id.tvTitleUserSex), "fonts/gothic.ttf");
		tvTitleBirthday = FontAdapter.setupTextView((TextView) findViewById(R.id.tvTitleUserBirthday), "fonts/gothic.ttf");
		tvTitleCity = FontAdapter.setupTextView((TextView) findViewById(R.id.tvTitleUserCity), "fonts/gothic.ttf");
		tvTitleAbout = FontAdapter.setupTextView((TextView) findViewById(R.id.tvTitleUserAbout), "fonts/gothic.ttf");

		tvMySex = FontAdapter.setupTextView((TextView) findViewById(R.id.tvUserSex), "fonts/gothic.ttf");
		tvBirthday = FontAdapter.setupTextView((TextView) findViewById(R.id.tvUserBirthday), "fonts/gothic.ttf");
		tvCity = FontAdapter.setupTextView((TextView) findViewById(R.id.tvUserCity), "fonts/gothic.ttf");
		tvAbout = FontAdapter.setupTextView((TextView) findViewById(R.id.tvUserAbout), "fonts/gothic.ttf");

		btnShowProfileData = (ImageButton) findViewById(R.id.btnShowProfileData);
		btnHideProfileData = (ImageButton) findViewById(R.id.btnHideProfileData);

		btnShowPhotos = (ImageButton) findViewById(R.id.btnMyprofShowPhotos);
		tvEventNumber = (TextView) findViewById(R.id.tvEventNumber);
		FontAdapter.setupTextView((TextView) findViewById(R.id.tvEventsLabel), "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvEventNumber, "fonts/gothic.ttf");
		// The listener returns true on ACTION_DOWN so that the later ACTION_UP reaches it. The
		// panel slides in only when the finger is lifted.
		btnShowProfileData.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnShowProfileData.setPressed(true);
					return true;
				case MotionEvent.ACTION_UP:
					btnShowProfileData.setPressed(false);
					btnShowProfileData.setVisibility(View.GONE);
					myProfileData.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
					myProfileData.setVisibility(View.VISIBLE);
					return true;
				}
				return false;
			}
		});
		btnHideProfileData.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnHideProfileData.setPressed(true);
					return true;
				case MotionEvent.ACTION_UP:
					btnHideProfileData.setPressed(false);
					myProfileData.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
					// The 150 ms delay lets slide_up play on the still-visible panel. Setting GONE
					// at once would remove the panel before the animation could be seen.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							myProfileData.setVisibility(View.GONE);
							btnShowProfileData.setVisibility(View.VISIBLE);	
						}
					}, 150);
					return true;
				}
				return false;
			}
		});
		//-----------------------------------photos button----------------------------------
		btnShowPhotos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userData != null){	
					Intent intent = new Intent(context, PhotoGridViewActivity.class);
					// The avatar URL read from SettingsAdapter comes first, followed by the
					// profile photos. For example, two photos give a list of three with the avatar
					// at index 0.
					urls = new ArrayList<String>();
					urls.add(SettingsAdapter.ReadAvatar(getApplicationContext()));
					for (int i = 0; i < userData.userFotos.size(); i++){
						urls.add(userData.userFotos.get(i));
					}
	        		intent.putExtra("photosUrls", urls);
					intent.putExtra("my_profile", true);
					((MyProfileActivity) context).startActivityForResult(intent, RESULT_FROM_GRID);
				}
			}
		});
		//-----------------------------main photo on click-------------------------------------
        ivAva = (ImageView) findViewById(R.id.ivAva);
        // Tapping the avatar offers camera or gallery. The edit dialog's two avatar views offer
        // the same choice, and all of them end in onActivityResult.
        ivAva.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userData != null){
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
			        ad.setTitle(context.getString(R.string.TEXT_SELECT_AVATAR));
			        ad.setIcon(R.drawable.ic_new_avatar);
			        ad.setPositiveButton(context.getString(R.string.BTN_SELECT_CAMERA), new DialogInterface.OnClickListener(){

			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	try {
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The temp file sits at the root of external storage. Its URI is
								// passed as EXTRA_OUTPUT, so the camera writes the full photo
								// there rather than returning it in the intent.
								cameraFile = File.createTempFile("camera_tmp", "jpg",
										Environment.getExternalStorageDirectory());
								cameraUri = Uri.fromFile(cameraFile); // save to the private variable
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
								startActivityForResult(cameraIntent, CAMERA_RESULT);
							} catch (ActivityNotFoundException
									| IOException e) {
								Toast.makeText(MyProfileActivity.this.context,
										getResources().getString(R.string.your_device_doesnt_support_capturing_images),
										Toast.LENGTH_SHORT).show();
							}
			            }
			        });
			        ad.setNegativeButton(context.getString(R.string.BTN_SELECT_GALERY), new DialogInterface.OnClickListener(){

			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	Intent i = new Intent(Intent.ACTION_PICK,
				                     android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
				             startActivityForResult(i, RESULT_LOAD_IMAGE); 
			            }
			        });
			       // This local dialog hides the activity's edit dialog field. Fonts are applied
			       // after show() because the title and button views exist only from then on.
			       final AlertDialog dialog = ad.show();
			       dialog.setCanceledOnTouchOutside(true);
			        TextView dialogTitel = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
					TextView posButtonTitel = (TextView) dialog.findViewById(android.R.id.button1);
					TextView negButtonTitel = (TextView) dialog.findViewById(android.R.id.button2);
					FontAdapter.setupTextView(dialogTitel, "fonts/gothic.ttf");
					FontAdapter.setupTextView(posButtonTitel, "fonts/gothic.ttf");
					FontAdapter.setupTextView(negButtonTitel, "fonts/gothic.ttf");
				}
			}
		});
        ivAvaBlur = (ImageView) findViewById(R.id.ivAvaBlurMyProf);
		etStatus = (EditText) findViewById(R.id.etStatus);
        FontAdapter.setupTextView(etStatus, "fonts/gothic.ttf");
        // Two lines with wrapping instead of horizontal scrolling, so a long status stays readable
        // in place.
        etStatus.setLines(2);
        etStatus.setHorizontallyScrolling(false);
        etStatus.setHorizontalScrollBarEnabled(false);
        etStatus.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the field loses focus and the keyboard closes. The status is then stored
                // in SettingsAdapter whether or not it was sent.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    etStatus.clearFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
                    try
                    {
                    	// send the status only when it has changed
                    	if(userData == null || !etStatus.getText().toString().equals(userData.status))
                        {
                        getOnlineServiceManager().sendStatus(new JSONObject().put("status", etStatus.getText().toString()));
                        }
                        SettingsAdapter.WriteStatus(getApplicationContext(),
                            etStatus.getText().toString());
                    }catch(JSONException ex){}

                    return true;
                }
                return false;
            };
        });
        //-------------------------------------dialog-----------------------------------
        dialog = new Dialog(this) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// if we have a focused view
				View focused = getCurrentFocus();
				
				// dismiss the soft keyboard if available
				if (focused != null) {
					InputMethodManager inputManager = (InputMethodManager) MyProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}
				return true;
			}			
		};
	    // requestFeature has to come before setContentView further down, or the window throws.
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// This call replaces the mode set just above. The window resizes when the keyboard opens,
		// and setListenerToRootView detects that resize.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// With FLAG_WATCH_OUTSIDE_TOUCH, touches outside the dialog reach onTouchEvent above as
		// ACTION_OUTSIDE events.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.my_profile_edit);
		mainScrollView = (ScrollView) dialog.getWindow().getDecorView()
			    .findViewById(android.R.id.content).findViewById(R.id.main_scroll_layout_my_profile);
	    

        ivProfileEdit  = (Button) findViewById(R.id.editProfile);
        FontAdapter.setupTextView(ivProfileEdit, "fonts/gothic.ttf");
        // Every time the dialog opens, its views are looked up again, listeners are attached again
        // and values are reloaded from userData. Fields such as etName, btnBirthday and btnMale
        // are null until this runs the first time.
        ivProfileEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userData != null){
					AnalyticsUtils.SendScreen(MyProfileActivity.this, PROFILE_CHANGE);
    
			        ivAvaEdit = (ImageView) dialog.findViewById(R.id.ivAvaEdit);
			        ivAvaEditNew = (ImageView) dialog.findViewById(R.id.ivAvaEditNew); 
			        
			        btnNoSave = (Button) dialog.findViewById(R.id.btnNoSaveUserProfile);
			        FontAdapter.setupTextView(btnNoSave, "fonts/gothic.ttf");
			        // Cancel forgets any chosen avatar by clearing isNewAvatar. Text edits are
			        // discarded because the next opening reloads from userData.
			        btnNoSave.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (dialog.isShowing())
								dialog.dismiss();
							isNewAvatar = false;
						}
					});
			        
			      //------------------change avatar-----------------------
					ivAvaEditNew.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							if (userData != null){
								AlertDialog.Builder ad = new AlertDialog.Builder(context);
						        ad.setTitle(context.getString(R.string.TEXT_SELECT_AVATAR));
						        ad.setIcon(R.drawable.ic_new_avatar);
						        ad.setPositiveButton(context.getString(R.string.BTN_SELECT_CAMERA), new DialogInterface.OnClickListener(){
		
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						            	try {
											Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											cameraFile = File.createTempFile("camera_tmp", "jpg",
											Environment.getExternalStorageDirectory());
											cameraUri = Uri.fromFile(cameraFile); // save to the private variable
											cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
											startActivityForResult(cameraIntent, CAMERA_RESULT);
										} catch (ActivityNotFoundException
												| IOException e) {
											Toast.makeText(MyProfileActivity.this.context,
													getResources().getString(R.string.your_device_doesnt_support_capturing_images),
													Toast.LENGTH_SHORT).show();
										}
						            }
						        });
						        ad.setNegativeButton(context.getString(R.string.BTN_SELECT_GALERY), new DialogInterface.OnClickListener(){
		
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						            	Intent i = new Intent(Intent.ACTION_PICK,
						                     android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
						             startActivityForResult(i, RESULT_LOAD_IMAGE); 
						            }
						        });
						       final AlertDialog dialog = ad.show();
						       dialog.setCanceledOnTouchOutside(true);
						        TextView dialogTitel = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
								TextView posButtonTitel = (TextView) dialog.findViewById(android.R.id.button1);
								TextView negButtonTitel = (TextView) dialog.findViewById(android.R.id.button2);
								FontAdapter.setupTextView(dialogTitel, "fonts/gothic.ttf");
								FontAdapter.setupTextView(posButtonTitel, "fonts/gothic.ttf");
								FontAdapter.setupTextView(negButtonTitel, "fonts/gothic.ttf");
							}
						}
					});
			        
			        ivAvaEdit.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							if (userData != null){
								AlertDialog.Builder ad = new AlertDialog.Builder(context);
						        ad.setTitle(context.getString(R.string.TEXT_SELECT_AVATAR));
						        ad.setIcon(R.drawable.ic_new_avatar);
						        ad.setPositiveButton(context.getString(R.string.BTN_SELECT_CAMERA), new DialogInterface.OnClickListener(){
		
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						            	try {
											Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											cameraFile = File.createTempFile("camera_tmp", "png",
													Environment.getExternalStorageDirectory());
											cameraUri = Uri.fromFile(cameraFile); // save to the private variable
											cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
											startActivityForResult(cameraIntent, CAMERA_RESULT);
										} catch (ActivityNotFoundException
												| IOException e) {
											Toast.makeText(MyProfileActivity.this.context,
													getResources().getString(R.string.your_device_doesnt_support_capturing_images),
													Toast.LENGTH_SHORT).show();
										}
						            }
						        });
						        ad.setNegativeButton(context.getString(R.string.BTN_SELECT_GALERY), new DialogInterface.OnClickListener(){
		
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						            	Intent i = new Intent(Intent.ACTION_PICK,
						                     android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
						             startActivityForResult(i, RESULT_LOAD_IMAGE); 
						            }
						        });
						       final AlertDialog dialog = ad.show();
						       dialog.setCanceledOnTouchOutside(true);
						        TextView dialogTitel = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
								TextView posButtonTitel = (TextView) dialog.findViewById(android.R.id.button1);
								TextView negButtonTitel = (TextView) dialog.findViewById(android.R.id.button2);
								FontAdapter.setupTextView(dialogTitel, "fonts/gothic.ttf");
								FontAdapter.setupTextView(posButtonTitel, "fonts/gothic.ttf");
								FontAdapter.setupTextView(negButtonTitel, "fonts/gothic.ttf");
							}
						}
					});
			        
					btnSave = (Button) dialog.findViewById(R.id.btnSaveUserProfile);
					FontAdapter.setupTextView(btnSave, "fonts/gothic.ttf");
					btnSave.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The name is trimmed before the check, so a name of spaces only gets
							// the "type name" toast and nothing is sent.
							String name = etName.getText().toString().trim();
							if(!name.contentEquals("")){
								
					    		JSONObject jsonObj = new JSONObject();
					    		// Sex is stored in userData at once, as 0 or 1, together with the
					    		// JSON value.
					    		if (selectedSex == 0){
					    			try {
					    				jsonObj.put("sex", "male");
					    			} catch (JSONException e) {
					    	            e.printStackTrace();
					    			}
					    			userData.UserSex = 0;
					    		}else{
					    			try {
					    				jsonObj.put("sex", "female");
					    			} catch (JSONException e) {
					    	            e.printStackTrace();
					    			}
					    			userData.UserSex = 1;
					    		}
					    		if(!name.contentEquals(""))
					    			try {
					    	            jsonObj.put("name", name);
					    	        } catch (JSONException e) {
					    	            e.printStackTrace();
					    	        }
					    		
					    		try {
				    	            jsonObj.put("birthday", btnBirthday.getText().toString());
				    	        } catch (JSONException e) {
				    	            e.printStackTrace();
				    	        }
					    		try {
				    	            jsonObj.put("about", etAbout.getText().toString());
				    	        } catch (JSONException e) {
				    	            e.printStackTrace();
				    	        }
					    		// The request carries sex, name, the birthday button's text in
					    		// dd.MM.yyyy form, and the about text. The local copies are
					    		// updated after it has been sent.
					    		getOnlineServiceManager().sendUserProfile(jsonObj);
								try {
									// Parses the same text back. For example, "05.03.1990" gives 5
									// March 1990. If parsing fails, UserDate keeps its old value.
									userData.UserDate = new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(btnBirthday.getText().toString());
								} catch (ParseException e) {
								}
								
								userData.about = etAbout.getText().toString();
								userData.name = etName.getText().toString();
								// The label shows the date followed by Utils.getAge in brackets,
								// the same format the "MyProfile" handler uses.
								tvBirthday.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(userData.UserDate) + " (" + Utils.getAge(userData.UserDate, getApplicationContext()) + ")");
								FlurryAgent.setAge(Utils.getAgeInt(userData.UserDate));
								SettingsAdapter.WriteName(getApplicationContext(), etName.getText().toString());
								SettingsAdapter.WriteSex(getApplicationContext(), userData.UserSex);
								SettingsAdapter.WriteAbout(getApplicationContext(), userData.about);
								SettingsAdapter.WriteAge(getApplicationContext(), btnBirthday.getText().toString());
								setupSexTV();
								tvAbout.setText(etAbout.getText().toString());
								
								// Saves the avatar off the UI thread. The task returns true only
								// if isNewAvatar was set and ava.png was written without an
								// IOException. The edit dialog stays open until the task finishes.
								new AsyncTask<Void, Void, Boolean>(){
									
									@Override
									protected void onPreExecute() {
										if(progressSaving != null && !progressSaving.isShowing()){
											progressSaving.show();
										}
									}

									@Override
									protected Boolean doInBackground(Void... params) {
										boolean goodToGo = false;
										FileOutputStream fileOut = null;
										ByteArrayOutputStream pngOut = null;
										try {
							                if (isNewAvatar) {
							                	pngOut = new ByteArrayOutputStream();
							                	// For PNG the quality value is ignored, because PNG
							                	// compression is lossless.
							                	bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
							                	// Fixed path, overwritten on each save. The
							                	// "ReAvatar" handler posts this same file to the
							                	// server.
							                	File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ava.png");
							                    f.createNewFile();
							                    fileOut = new FileOutputStream(f);
							                    fileOut.write(pngOut.toByteArray());
							                    goodToGo = true;
											}
										} catch (IOException e) {
											e.printStackTrace();
										}finally{
											// Closes both streams on success and on failure. A
											// failed close is only logged.
											if(pngOut!=null){
												try {
													pngOut.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
											if(fileOut!=null){
												try {
													fileOut.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
						                }
										return goodToGo;
									}
									
									@Override
									protected void onPostExecute(Boolean result) {
										if (dialog.isShowing())
											dialog.dismiss(); 
										if(progressSaving != null && progressSaving.isShowing()){
											progressSaving.dismiss();
										}
										// The round avatar is shown and sendAvatar(0) is called
										// only for a successful write. Without a new avatar, the
										// dialogs are simply dismissed.
										if (result){
											ivAva.setImageBitmap(ImageProcessor.CropCenterAndRound(bitmap));
											getOnlineServiceManager().sendAvatar(0);
										}
									}
									
								}.execute();
								
								// shorten the displayed name until it fits
								s = userData.name;
								float nameWidth = mPaint.measureText(s, 0, s.length());
			                	while(nameWidth >= 750){
			                		s = s.substring(0, s.length() - 1);
			        	    	    nameWidth = mPaint.measureText(s, 0, s.length());
			        	    	    flag_short = true;
			                	}
			                	if(flag_short) {
			                		s = s + "...";
			                		flag_short = false;
			                	}
			                	tvName.setText(s);
							}else Toast.makeText(MyProfileActivity.this.context, MyProfileActivity.this.getResources().getString(R.string.type_name), Toast.LENGTH_SHORT).show();
						}
					});
					
					btnMale  = (Button) dialog.findViewById(R.id.btnSetMale);
					btnFemale  = (Button) dialog.findViewById(R.id.btnSetFemale);
					// Shows the current sex. Any value other than 1 marks male as selected.
					setSex(userData.UserSex);
					btnMale.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Both the pending choice and userData.UserSex change as soon as the
							// button is tapped, before Save is pressed.
							selectedSex  = 0;
							userData.UserSex = 0;
							btnMale.setBackgroundResource(R.drawable.btn_male_selected);
							btnFemale.setBackgroundResource(R.drawable.btn_female);
						}
					});
					
					btnFemale.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							selectedSex  = 1;
							userData.UserSex = 1;
							btnMale.setBackgroundResource(R.drawable.btn_male);
							btnFemale.setBackgroundResource(R.drawable.btn_female_selected);
						}
					});
					
					tvSex = (TextView) dialog.findViewById(R.id.tvSexTitleEdit);
					FontAdapter.setupTextView(tvSex, "fonts/gothic.ttf");
					
					// The chosen date goes into myCalendar, which also seeds the next picker, and
					// into the button text, which Save sends and parses.
					onBirthdaySet = new DatePickerDialog.OnDateSetListener() {

			            @Override
			            public void onDateSet(DatePicker view, int year, int monthOfYear,
			                    int dayOfMonth) {
			                myCalendar.set(Calendar.YEAR, year);
			                myCalendar.set(Calendar.MONTH, monthOfYear);
			                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			                
			                btnBirthday.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(myCalendar.getTime()));
			            }
			        };
					btnBirthday  = (Button) dialog.findViewById(R.id.btnBirthdayEdit);
					FontAdapter.setupTextView(btnBirthday, "fonts/gothic.ttf");
					btnBirthday.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(userData.UserDate));
					btnBirthday.setOnClickListener(new OnClickListener() {
						
						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							// The picker opens on myCalendar's date. The "MyProfile" handler sets
							// that date to the user's birthday.
							DatePickerDialog dateDialog = new DatePickerDialog(context, onBirthdaySet, 
					                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
					                myCalendar.get(Calendar.DAY_OF_MONTH));
							
							// the user has to be at least 13 years old
							Calendar cal = Calendar.getInstance();
					        // The upper limit is today shifted by Constants.MAX_YEAR_DATE_PICKER
					        // years. setMaxDate exists only from API 11 (HONEYCOMB), which is why
					        // the version check and @SuppressLint are there.
					        cal.add( Calendar.YEAR, Constants.MAX_YEAR_DATE_PICKER );
					        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
							dateDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
							dateDialog.show();
						}
					});
					etAbout = (EditText) dialog.findViewById(R.id.etAboutEdit);
					FontAdapter.setupTextView(etAbout, "fonts/gothic.ttf");
					etAbout.setText(userData.about);
					etAbout.addTextChangedListener(new TextWatcher() {
						private static final int MAX_LENGTH = 100;
						// Last text seen under the limit. It is still null if the very first text
						// set already had 100 or more characters; setText(null) then leaves the
						// field empty.
						String previousText;
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							// Reaching 100 characters restores the last shorter text, so at most
							// 99 are kept, and the cursor goes to the end. The
							// restore is posted so that setText does not run inside this callback.
							if (s.length() >= MAX_LENGTH) {
								etAbout.post(new Runnable() {

									@Override
									public void run() {
										etAbout.setText(previousText);
										etAbout.setSelection(etAbout.getText().length());
									}
								});
								Toast.makeText(MyProfileActivity.this.context, getString(R.string.length_of_message_body100), Toast.LENGTH_LONG).show();
							}
							else {
								previousText = String.valueOf(s.toString());
							}
						}
					});
					etName = (EditText) dialog.findViewById(R.id.etNameEdit);
					// Returns false for Done, so the default handling such as closing the keyboard
					// still happens. Every other action is consumed.
					etName.setOnEditorActionListener(new OnEditorActionListener() {
				        @Override
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            return actionId != EditorInfo.IME_ACTION_DONE;
				        };
				    });
					
					etName.addTextChangedListener(new TextWatcher() {
						private static final int MAX_LENGTH = 40;
						String previousText;
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							// With no earlier text, for example a 40-character paste into an empty
							// field, the first 39 characters are kept. That setText runs the
							// watcher again with 39 characters, which then become previousText.
							// Otherwise the last shorter text is restored in a posted runnable, as
							// for the about field.
							if (s.length() >= MAX_LENGTH) {
								if (previousText == null || previousText.length() == 0){
									/**
									 * when user paste msgBox overflow previous text insert 1st MAX_LENGHT symbols
									 */
									previousText = s.toString().substring(0, MAX_LENGTH - 1);
									etName.setText(previousText);
								}else{
									/**
									 * when user continues to type char by char in while box or stay in filed full text 
									 * we have to display text that he trying to type
									 */
									etName.post(new Runnable() {

										@Override
										public void run() {
											etName.setText(previousText);
											/**
											 * we do not allow to insert text in the middle of box overflow
											 * we require user to clear texts manually and only after that he can insert in the middle
											 */
											etName.setSelection(etName.getText().length());
										}
									});
									Toast.makeText(MyProfileActivity.this.context, getString(R.string.length_of_message_body40), Toast.LENGTH_LONG).show();
								}
							}
							else {
								previousText = String.valueOf(s.toString());
							}
						}
					});
					
					FontAdapter.setupTextView(etName, "fonts/gothic.ttf");
					etName.setText(userData.name);
					// Watches the dialog's height so keyboard open and close can be detected.
					setListenerToRootView();
			        dialog.show();
					// Queued on the view, so the avatar load starts after dialog.show() has
					// returned.
					ivAvaEdit.post(new Runnable() {

						@Override
						public void run() {
							imageLoader.DisplayImage(userData.img,ivAvaEdit, false, null);
						}
					});
				};
			}
		});
	}
	
	/**
	 * A value of 1 selects female; any other value, including 0 and -1, selects male. selectedSex
	 * is set to match. This needs btnMale and btnFemale, so it runs only after the edit dialog's
	 * views have been looked up.
	 */
	void setSex(int s){
		if (s==1){
			selectedSex  = 1;
			btnMale.setBackgroundResource(R.drawable.btn_male);
			btnFemale.setBackgroundResource(R.drawable.btn_female_selected);
		}else{
			selectedSex  = 0;
			btnMale.setBackgroundResource(R.drawable.btn_male_selected);
			btnFemale.setBackgroundResource(R.drawable.btn_female);
		}
	}
	
	/**
	 * Birthday picker state. The "MyProfile" handler sets it from UserDate, and onDateSet changes
	 * it.
	 */
	private final Calendar myCalendar = Calendar.getInstance();
	
	private void scrollToButtons() {
	}

	/**
	 * Paint used only to measure the displayed name in the save handler.
	 */
	private Paint mPaint = new Paint();
	/**
	 * Height of the dialog content at the previous layout pass, starting at 0.
	 */
	private float oldHeight = 0;
	boolean isOpened = false;
	/**
	 * Compares the dialog content height with the previous layout pass. A drop of more than 100 px
	 * counts as the keyboard opening; for example, 1800 to 1000 gives heightDiff 800, so isOpened
	 * becomes true. A rise of more than 100 px sets it back to false. On the first pass oldHeight
	 * is 0, so any height over 100 counts as closed.
	 */
	public void setListenerToRootView(){
		final View activityRootView = dialog.getWindow().getDecorView()
			    .findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = (int) (oldHeight - activityRootView.getHeight());
						float otherHeight = activityRootView.getHeight();
						final float minHeightDiff = 100;
						if((heightDiff >= 0) && Math.abs(heightDiff)>minHeightDiff){
							isOpened = true;
							scrollToButtons();
						}else if((heightDiff < 0) && Math.abs(heightDiff)>minHeightDiff){
							isOpened = false;
						}
						oldHeight=otherHeight;
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtils.SendScreen(this, SCREEN_NAME);
		if (getOnlineServiceManager() != null){
			getOnlineServiceManager().setActivityBoundName(MyProfileActivity.class.getName());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (getOnlineServiceManager() != null){
			getOnlineServiceManager().setActivityBoundName("");
    }
	}
	
	@Override
	public void onBackPressed() {
		setPreventDisconnect(true);
		super.onBackPressed();
	}

	/**
	 * The fields are cleared only when the file still exists. A file that is already gone leaves
	 * cameraFile and cameraUri set.
	 */
	private void destroyCameraFile() {
		if (cameraFile != null && cameraFile.exists()){
			cameraFile.delete();
			cameraUri = null;
			cameraFile = null;
		}
	}
	private void destroyCropTempFile() {
		if (tempFile != null && tempFile.exists()){
			tempFile.delete();
			tempFile = null;
		}
	}
	
	/**
	 * Only RESULT_OK is handled, and each request code has its own branch. Camera photos go to
	 * askForCrop, crop output is decoded from tempFile, and gallery picks go to askForCrop or are
	 * used directly.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (result == RESULT_OK) {
			if (request == CAMERA_RESULT) { 
				try {
					askForCrop(data, true);
				} catch (ActivityNotFoundException e) {
					// If askForCrop throws ActivityNotFoundException, the photo is decoded
					// straight from cameraUri with size 1280. It is then previewed if the edit
					// dialog is open, or saved at once if not.
					BitmapFactory.Options options = new BitmapFactory.Options();
		    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    		bitmap = Utils.GetBmpFromUri(getApplicationContext(), cameraUri.toString(), 1280);
		    		if(dialog.isShowing()){
		    			ivAvaEdit.setImageBitmap(bitmap);
		    		}else{
		    			new AsyncTask<Void, Void, Boolean>(){
							
							@Override
							protected void onPreExecute() {
								if(progressSaving != null && !progressSaving.isShowing()){
									progressSaving.show();
								}
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								boolean goodToGo = false;
								FileOutputStream fileOut = null;
								ByteArrayOutputStream pngOut = null;
								try {
					                if (isNewAvatar) {
					                	pngOut = new ByteArrayOutputStream();
					                	bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
					                	File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ava.png");
					                    f.createNewFile();
					                    fileOut = new FileOutputStream(f);
					                    fileOut.write(pngOut.toByteArray());
					                    goodToGo = true;
									}
								} catch (IOException e) {
									e.printStackTrace();
								}finally{
									if(pngOut!=null){
										try {
											pngOut.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									if(fileOut!=null){
										try {
											fileOut.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
				                }
								return goodToGo;
							}
							
							@Override
							protected void onPostExecute(Boolean result) {
								if (dialog.isShowing())
									dialog.dismiss(); 
								if(progressSaving != null && progressSaving.isShowing()){
									progressSaving.dismiss();
								}
								if (result){
									ivAva.setImageBitmap(ImageProcessor.CropCenterAndRound(bitmap));
									getOnlineServiceManager().sendAvatar(0);
								}
							}
							
						}.execute();
		    		}
		            isNewAvatar = true;
					destroyCropTempFile();
		            destroyCameraFile();
				}
			}
			// Decodes the cropped PNG as ARGB_8888. If tempFile is null, bitmap keeps its previous
			// value. Without the edit dialog open, the crop is saved and sent at once, as when the
			// avatar was tapped on the main screen.
			if (request == CROP_RESULT) {
				BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    		if (tempFile != null){
	    			bitmap = BitmapFactory.decodeFile(tempFile.getPath(), options);
	    		}
	    		isNewAvatar = true;
	    		if(dialog.isShowing()){
	    			ivAvaEdit.setImageBitmap(bitmap);
	    		}else{
	    			new AsyncTask<Void, Void, Boolean>(){
						
						@Override
						protected void onPreExecute() {
							if(progressSaving != null && !progressSaving.isShowing()){
								progressSaving.show();
							}
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							boolean goodToGo = false;
							FileOutputStream fileOut = null;
							ByteArrayOutputStream pngOut = null;
							try {
				                if (isNewAvatar) {
				                	pngOut = new ByteArrayOutputStream();
				                	bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
				                	File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ava.png");
				                    f.createNewFile();
				                    fileOut = new FileOutputStream(f);
				                    fileOut.write(pngOut.toByteArray());
				                    goodToGo = true;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}finally{
								if(pngOut!=null){
									try {
										pngOut.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if(fileOut!=null){
									try {
										fileOut.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
			                }
							return goodToGo;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							if (dialog.isShowing())
								dialog.dismiss(); 
							if(progressSaving != null && progressSaving.isShowing()){
								progressSaving.dismiss();
							}
							if (result){
								ivAva.setImageBitmap(ImageProcessor.CropCenterAndRound(bitmap));
								getOnlineServiceManager().sendAvatar(0);
							}
						}
						
					}.execute();
	    		}
				//deleting files in temp and camera
				destroyCropTempFile();
				destroyCameraFile();
			}
			if (request == RESULT_LOAD_IMAGE) {
	            // A picker that returns a content URI goes through the crop question. One that
	            // returns only a Bitmap in the "data" extra has that bitmap used directly, with a
	            // toast saying crop is not available.
	            if (data.getData() != null) {
	            	askForCrop(data, false);
	            }else{
	            	bitmap = data.getExtras().getParcelable("data");
	            	isNewAvatar = true;
	            	ivAvaEdit.setImageBitmap(bitmap);
	            	Toast.makeText(this, getResources().getString(R.string.your_device_doesnt_support_the_crop_action), Toast.LENGTH_SHORT).show();	
				}
	        }
			
			// Photos may have been deleted in the grid or flipper screen, so profile and check-ins
			// are loaded again.
			if (request == RESULT_FROM_GRID || request == RESULT_FROM_FLIPPER){
				refreshLogic();
			}
		}
	}


	/**
	 * Asks whether to crop. "Yes" rotates a camera photo with Utils.rotateCameraFile and stops
	 * after cleanup if that fails. It then starts the crop intent with a 1:1 aspect ratio and PNG
	 * output into a new tempFile. If the temp file cannot be made or no crop activity exists, it
	 * uploads the uncropped image instead. "No" rotates camera photos in the same way, deletes the
	 * camera file for gallery picks, and uploads.
	 */
	private void askForCrop(final Intent data, final boolean isFromCamera) {
		try { 
        	AlertDialog.Builder ad = new AlertDialog.Builder(context);
	        ad.setTitle(context.getString(R.string.crop_photo));
	        ad.setIcon(R.drawable.ic_new_avatar);
	        ad.setPositiveButton(context.getString(R.string.crop_photo_yes), new DialogInterface.OnClickListener(){

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	if (context instanceof MyProfileActivity){
		            	if(isFromCamera){
		            		// Rotation works on cameraFile itself. Its result decides whether the
		            		// photo is used at all.
		            		boolean isSuccesfulRotate = Utils.rotateCameraFile(cameraFile, MyProfileActivity.this);
		            		if(!isSuccesfulRotate){
		            			FileCache fileCache = new FileCache(getApplicationContext());
		                		fileCache.checkCacheSize();
		                		destroyCameraFile();
		                    	destroyCropTempFile();
					        	dialog.dismiss();
					        	return;
		            		}
		            	}
		            	try{
		            		Intent intent = new Intent("com.android.camera.action.CROP");
			        		try {
								tempFile = File.createTempFile("crop", "png",
								Environment.getExternalStorageDirectory());
							} catch (IOException e1) {
								e1.printStackTrace();
								// tempFile is set to null before upload, so upload uses cameraFile
								// if there is one, or else the gallery URI in data.
								tempFile = null;
								upload(data);
								return;
							}
				            Uri tempUri = Uri.fromFile(tempFile);
				            if(!isFromCamera)
				            	intent.setData(data.getData());
				            else
				            	intent.setDataAndType(Uri.fromFile(cameraFile), "image/*");
				            intent.putExtra("crop", "true");
				            intent.putExtra("aspectX", 1);
				            intent.putExtra("aspectY", 1);
			                intent.putExtra(MediaStore.EXTRA_OUTPUT,tempUri);
					        intent.putExtra("outputFormat",Bitmap.CompressFormat.PNG.toString());
							// onActivityResult then reads the cropped PNG from tempFile.
							startActivityForResult(intent, CROP_RESULT);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							tempFile = null;
							upload(data);
						}
	            	}
		        }
	        });
	        ad.setNegativeButton(context.getString(R.string.crop_photo_no), new DialogInterface.OnClickListener(){

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	if (context instanceof MyProfileActivity){
	            		if(isFromCamera){
		            		boolean isSuccesfulRotate = Utils.rotateCameraFile(cameraFile, MyProfileActivity.this);
		            		if(!isSuccesfulRotate){
		            			FileCache fileCache = new FileCache(getApplicationContext());
		                		fileCache.checkCacheSize();
		                		destroyCameraFile();
		                    	destroyCropTempFile();
					        	dialog.dismiss();
					        	return;
		            		}
		            	}else{
		            		destroyCameraFile();
		            	}
		            	destroyCropTempFile();
		            	upload(data);	
					}
	            }
	        });
	       final AlertDialog dialog = ad.show();
	       dialog.setCanceledOnTouchOutside(true);
	        TextView dialogTitel = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
			TextView posButtonTitel = (TextView) dialog.findViewById(android.R.id.button1);
			TextView negButtonTitel = (TextView) dialog.findViewById(android.R.id.button2);
			FontAdapter.setupTextView(dialogTitel, "fonts/gothic.ttf");
			FontAdapter.setupTextView(posButtonTitel, "fonts/gothic.ttf");
			FontAdapter.setupTextView(negButtonTitel, "fonts/gothic.ttf");
		} catch (ActivityNotFoundException e) {			
			Toast.makeText(this, getResources().getString(R.string.your_device_doesnt_support_the_crop_action), Toast.LENGTH_SHORT).show();					
		}
	}


	/**
	 * Decodes the chosen image into bitmap off the UI thread. With neither cameraFile nor tempFile
	 * set, it decodes the URI in data at size 1280, copies it to ava_TEMP.png, rotates it by the
	 * source's EXIF data, and deletes the copy. Otherwise it decodes cameraFile, or tempFile if
	 * there is no camera file, then deletes both files. onPostExecute previews the result or saves
	 * it.
	 */
	private void upload(final Intent data) {
		boolean isFromFile = false;
		if (cameraFile != null  ||  tempFile != null){
			isFromFile = true;
		}
		final boolean isFromFileFinal = isFromFile;
		AsyncTask<Void, Void, Void> bitmapTask =  new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				if(progressSaving != null && !progressSaving.isShowing()){
					progressSaving.show();
				}
			};

			@Override
			protected Void doInBackground(Void... params) {
				String uri = "";
			    if (!isFromFileFinal && data!=null && data.getData() != null){	    	
			    	File temp = new File(Environment.getExternalStorageDirectory() + File.separator + "ava_TEMP.png");
			        try {
						temp.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	Uri uriData = data.getData();
			    	uri = uriData.toString();
		    		bitmap = Utils.GetBmpFromUri(getApplicationContext(), uri, 1280);
		    		if (temp != null && temp.exists()){
				        Utils.putBitmapToFile(MyProfileActivity.this, bitmap, temp);
		        		
		        		
		        		// A null result keeps the unrotated bitmap. Otherwise the old bitmap is
		        		// recycled before being replaced, so only the rotated one stays in memory.
		        		Bitmap possiblyRotated = Utils.rotateFile(temp,Utils.GetExif(uri, MyProfileActivity.this), MyProfileActivity.this);
		        		if(possiblyRotated != null){
		        		bitmap.recycle();
		        		bitmap=possiblyRotated;
		        		}
		        		temp.delete();
		        	}
		        }else{
		        	
		        	// cameraFile takes priority over tempFile. If neither is set, uri stays "" and
		        	// that is what gets decoded.
		        	if (cameraFile != null){
			    		Uri uriData = Uri.fromFile(cameraFile);
				    	uri = uriData.toString();
			    	}
			    	else
			    	if(tempFile != null)
			    	{
			    		Uri uriData = Uri.fromFile(tempFile);
				    	uri = uriData.toString();
			    	}
		        	bitmap = Utils.GetBmpFromUri(getApplicationContext(), uri, 1280);
		        	destroyCameraFile();	
					destroyCropTempFile();
		        }
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try{
				progressSaving.dismiss();
	            }catch(Exception e){}
				// The new image counts as pending from here on. With the edit dialog open it only
				// appears in the preview until Save is pressed; otherwise the nested task saves it
				// and calls sendAvatar(0).
				isNewAvatar = true;	 
				if(dialog.isShowing()){
	    			try{ivAvaEdit.setImageBitmap(bitmap);
	    		}catch(Exception e){}}else{
	    			
	    			new AsyncTask<Void, Void, Boolean>(){
						
						@Override
						protected void onPreExecute() {
							try{
							if(progressSaving != null && !progressSaving.isShowing()){
								progressSaving.show();
							}
							}catch(Exception e){}
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							boolean goodToGo = false;
							FileOutputStream fileOut = null;
							ByteArrayOutputStream pngOut = null;
							try {
				                if (isNewAvatar) {
				                	pngOut = new ByteArrayOutputStream();
				                	bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
				                	File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ava.png");
				                    f.createNewFile();
				                    fileOut = new FileOutputStream(f);
				                    fileOut.write(pngOut.toByteArray());
				                    goodToGo = true;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}finally{
								if(pngOut!=null){
									try {
										pngOut.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if(fileOut!=null){
									try {
										fileOut.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
			                }
							return goodToGo;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							try{
							if (dialog.isShowing())
								dialog.dismiss(); 
							if(progressSaving != null && progressSaving.isShowing()){
								progressSaving.dismiss();
							}
							}catch(Exception e){}
							if (result){
								try{ivAva.setImageBitmap(ImageProcessor.CropCenterAndRound(bitmap));}catch(Exception e){}
								getOnlineServiceManager().sendAvatar(0);
							} 
						}
						
					}.execute();
	    		}
			}};
		 bitmapTask.execute();
		 }

	/**
	 * Hooks read by the PlacechatActivity base: this activity is not the launcher, it names itself
	 * "MY_PROFILE_ACTIVITY", and it supplies eventReceiver as its broadcast receiver.
	 */
	@Override
	protected boolean isLauncherActivity() {
		return false;
	}
	@Override
	protected String getActName() {
		return "MY_PROFILE_ACTIVITY";
	}
	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return eventReceiver;
	}
	private MessageReceiver eventReceiver = new MessageReceiver();
	/**
	 * Dispatches on the "event" string extra. Each branch is a separate if, and a null event is
	 * ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();
			String event = extra.getString("event");
			if (event!=null){
			JSONArray jsonObj;
			// After auth the connection notice is shown. On failure the extras go to
			// handleAuthError; on success the screen reloads its data.
			if (event.equals("auth")){
				NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(MyProfileActivity.this);
				boolean isAuthSucceed = extra.getBoolean("object", false);
				if(!isAuthSucceed){
					handleAuthError(extra);
				}else{
					refreshLogic();
				}
			}
			// Incoming messages that carry "mess_id" play a sound. The user's own message reloads
			// the profile only when "photo_geo_chat_uploaded" is true.
			if (event.equals("mess")){
				if (extra.containsKey("mess_id")){
					NotificationUtils.getInstance(getApplicationContext()).playSound("inc_mess_out_chat");
				}else{
					if (extra.containsKey("my_mess_id")){
						if (extra.getBoolean("photo_geo_chat_uploaded", false)){
							refreshLogic();
						}
					}
				}
			}
			if (event.equals("ServerError")){
				handleServerError(extra);
    		}
			
			if (event.equals("MyProfile")){	
				if (extra.containsKey("object")){
				// Replaces the whole profile with the serialized object. tvName is looked up here,
				// so it stays null until the first profile arrives.
				userData = (ModelUserProfile) extra.getSerializable("object");
				if(userData!=null){
					tvName = (TextView) findViewById(R.id.tvMyProfileName);
					FontAdapter.setupTextView(tvName, "fonts/gothicb.ttf");
					etStatus.setText(userData.status);
					
					if (statusWatcher == null) etStatus.addTextChangedListener(statusWatcher = new TextWatcher() {
						private static final int MAX_LENGTH = 40;
						String previousText;
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							if (s.length() >= MAX_LENGTH) {
								etStatus.post(new Runnable() {

									@Override
									public void run() {
										etStatus.setText(previousText);
										etStatus.setSelection(etStatus.getText().length());
									}
								});
								Toast.makeText(MyProfileActivity.this, getString(R.string.length_of_message_body40), Toast.LENGTH_LONG).show();
							}
							else {
								previousText = String.valueOf(s.toString());
							}
						}
					});
					
					
            	// Unlike the save handler, this shows the full name without shortening it.
            	s = userData.name;
            	tvName.setText(s);
					// The size comes from the ava_profile_size string resource and is parsed with
					// Integer.parseInt, so that resource must hold a plain integer.
					String urlAva = Utils.getImageUrlResized(MyProfileActivity.this, userData.img,
						Integer.parseInt(getResources().getString(R.string.ava_profile_size)), 0);
			        imageLoader.DisplayImage(urlAva, ivAva, true, null);
			        setupSexTV();
			        tvBirthday.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(userData.UserDate) + " (" + Utils.getAge(userData.UserDate, getApplicationContext()) + ")");
			        myCalendar.setTime(userData.UserDate);
			        SettingsAdapter.WriteAbout(getApplicationContext(), userData.about);
			        SettingsAdapter.WriteCity(getApplicationContext(), userData.city);
			        tvCity.setText(userData.city);
			        tvAbout.setText(userData.about);
			        myCalendar.setTime(userData.UserDate);

					// Converts dp to pixels with rounding. At density 2.0, 97 dp gives (int)(194 +
					// 0.5) = 194 px, and 6 dp gives 12 px.
					final float scale = getResources().getDisplayMetrics().density;
					dp_width = (int) (97 * scale + 0.5f);
					dp_height = (int) (64 * scale + 0.5f);
					dp_margin = (int) (6 * scale + 0.5f);

					people_photo_gallery = (LinearLayout) findViewById(R.id.photo_box);
					final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp_width, dp_height);
					// Old thumbnails are removed first, so repeated "MyProfile" events do not
					// stack duplicates.
					people_photo_gallery.removeAllViews();
					layoutParams.setMargins(0, 0, dp_margin, 0);
					urlAva = Utils.getImageUrlResized(MyProfileActivity.this, userData.img,
						Integer.parseInt(getResources().getString(R.string.ava_profile_back_size)),
						Integer.parseInt(getResources().getString(R.string.ava_profile_back_blur_size)));
					// The strip-building runnable is passed to the blurred-background DisplayImage
					// call. It lists userData.img first and then the photos, and tags each
					// thumbnail with its index into finalUrls. A tap opens the flipper on that
					// index, with delete enabled.
					imageLoader.DisplayImage(urlAva, ivAvaBlur, false,
						new Runnable() {
							@Override
							public void run() {
								urls = new ArrayList<String>();
								urls.add(userData.img);
								for (int i = 0; i < userData.userFotos.size(); i++){
									urls.add(userData.userFotos.get(i));
							}
							
							// A copy taken at build time, so later reassignment of urls does not
							// change what the taps send.
							final ArrayList<String> finalUrls = new ArrayList<String>(urls);
							for (int i = 0; i < urls.size(); i++) {
								ImageView place_photo = new ImageView(MyProfileActivity.this);
								place_photo.setTag(i);
								place_photo.setScaleType(ScaleType.CENTER_CROP);
								place_photo.setLayoutParams(layoutParams);
								final String photourl = Utils.getImageUrlResized(MyProfileActivity.this, urls.get(i),
									Integer.parseInt(getResources().getString(R.string.ava_profile_size)));
								imageLoader.DisplayImage(photourl, place_photo, false, null);
								place_photo.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(MyProfileActivity.this.context, FullScreenImageFlipper.class);
										intent.putExtra("urls", finalUrls);
										intent.putExtra("active_image_nummber", ((Integer)v.getTag()).intValue());
										intent.putExtra("delete_button", true);
										startActivityForResult(intent, RESULT_FROM_FLIPPER);
										
									}
								});
								people_photo_gallery.addView(place_photo);
								}
								// The count includes the avatar. For example, three photos show
								// "4".
								tvMyprofPhotosCount.setText(String.valueOf(urls.size()));
				}});
					}
			        	}
				}
			
			if (event.equals("timeout")){
				// Both progress dialogs are handed over so a timeout can deal with whichever one
				// is showing.
				NotificationUtils.getInstance(getApplicationContext()).reactOnTimeout(progressDialog, progressSaving);
			}
			
			if (event.equals("disconnect")){
				NotificationUtils.getInstance(getApplicationContext()).reactOnServerDisconnect(MyProfileActivity.this, extra);
			}
			
			if (event.equals("reconnect")){
				NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(MyProfileActivity.this);
	        }
			
			// The object is a JSON array whose first element holds "ServerIp". ava.png, written by
			// a save task, is posted there, and the callback dismisses progressDialog.
			if (event.equals("ReAvatar")) {
				try {
					progressDialog.show();
					jsonObj = new JSONArray(extra.getString("object"));
					String urlForPostFile = ((JSONObject) jsonObj.get(0)).getString("ServerIp");
					
					File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ava.png");
					if (f.exists()){
						Utils.postAvatarFile(f, urlForPostFile, new Runnable() {
									
							@Override
							public void run() {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
							}
						}, MyProfileActivity.this, MyProfileActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
			
			if (event.equals("UpdateAvatar")){
				// Reloads the avatar and blurred background from the URL stored in
				// SettingsAdapter. userData must already be set when this event arrives.
				final String urlBack;
				urlBack = Utils.getImageUrlResized(MyProfileActivity.this, SettingsAdapter.ReadAvatar(getApplicationContext()), 1000, 60);
				userData.img = SettingsAdapter.ReadAvatar(getApplicationContext());
				imageLoader.DisplayImage(userData.img, ivAva, true, null);
				imageLoader.DisplayImage(urlBack, ivAvaBlur, false, null);	
			}
			//обработчики событий checkin logic
			if (event.equals("getCheckIn2")){
			// The object is a JSON array whose first element is the array of events. The list is
			// cleared before refilling. A parse error is only logged and leaves whatever was added
			// up to that point.
			eventsArray.clear();
			eventAdapter.setUserSex(SettingsAdapter.ReadSex(context));
			try {
				JSONArray jArr = new JSONArray(extra.getString("object")).getJSONArray(0);
				if (jArr.length()>0){
					findViewById(R.id.footerGrey).setVisibility(View.VISIBLE);
					eventHeader.findViewById(R.id.eventHeaderLay).setVisibility(View.VISIBLE);
					tvEventNumber.setText(getResources().getString(R.string.eventLabelNumber) + " " + jArr.length());
				}
				for (int i = 0; i < jArr.length(); i++) {
					eventsArray.add(new ModEvent((JSONObject)jArr.get(i)));
				}
			} catch (Exception e) {e.printStackTrace();}
			eventAdapter.notifyDataSetChanged();
				}
			
			}
	        }
	 }

	@Override
	protected void onServiceConnectedLogicConnectedServer() {
		refreshLogic();	
	}
	
	/**
	 * Asks the service for the profile and for this user's check-ins, with tag "CHECKIN_GET_ROOMS"
	 * and both remaining arguments 0. It also marks this activity as bound.
	 */
	private void refreshLogic(){
		getOnlineServiceManager().getProfileData();
		getOnlineServiceManager().setActivityBoundName(MyProfileActivity.class.getName());
		getOnlineServiceManager().getCheckIn2(SettingsAdapter.ReadId(getBaseContext()),
				"CHECKIN_GET_ROOMS", 0, 0);
	}
	
	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {
	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
	}
	
	/**
	 * 0 shows the male label and 1 the female label. Any other value leaves the label unchanged.
	 */
	private void setupSexTV(){
		switch (userData.UserSex){
		case 0:tvMySex.setText(context.getResources().getString(R.string.TEXT_PROFILE_MALE));
		break;
		case 1:tvMySex.setText(context.getResources().getString(R.string.TEXT_PROFILE_FEMALE));
		break;
		default:
		break;
		};
	}
	
	/**
	 * Removes events with the given checkId and hides the header once the list is empty; otherwise
	 * it updates the count. The check-in is then cancelled on the service with setCheckIn(false,
	 * place_id, false).
	 */
	public void deleteCheckin(String checkId, String place_id){
		for(int i = 0; i < eventsArray.size(); i++){
			if (eventsArray.get(i).checkId.equals(checkId))
				eventsArray.remove(i);
		}
		if (eventsArray.size() == 0)
			eventHeader.findViewById(R.id.eventHeaderLay).setVisibility(View.INVISIBLE);
		else
			((TextView)eventHeader.findViewById(R.id.tvEventNumber)).setText(getResources().getString(R.string.eventLabelNumber) + " " + eventsArray.size());
		eventAdapter.notifyDataSetChanged();
		getOnlineServiceManager().setCheckIn(false, place_id, false);
	}


}
