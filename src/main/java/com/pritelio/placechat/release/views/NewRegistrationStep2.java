/*
 * Runs the profile step of sign-up. It inflates its layout into a given container, collects a
 * name, a birthday from a date picker and a sex choice, and lets the user pick an avatar through
 * the hosting RegistrationActivity. Watchers and click handlers update each field's status icon
 * and call checkIfAllFieldsFilled, which decides when activateNextButton or scrollDown restyles
 * the Next button. Outside code can prefill fields through the set methods. Next checks the fields
 * in order, then the stored location, then doRegistrationSubmit builds a JSON object and hands it
 * to the activity's Step4.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageProcessor;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModelLocation;
import com.flurry.android.FlurryAgent;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRegistrationStep2 extends View{

	/**
	 * Holds the value View.inflate returns. When a parent is given, that is the parent container
	 * itself, so the later findViewById calls search all of aRlMain.
	 */
	private View view;
	/**
	 * Backs the date picker. It starts at the current time and is replaced by the user's chosen
	 * date or by a prefilled birthday, so the picker reopens on the last date.
	 */
	private Calendar myCalendar = Calendar.getInstance();
	private ScrollView mScrollView;
	private EditText etName;
	private Button etBirthday;
	private DatePickerDialog.OnDateSetListener onBirthdaySet;
	private TextView tvStep1Label1;
	private TextView tvStep1Label2;
	private TextView tvSelectSex;
	private Button btnMale;
	private Button btnFemale;
	private ImageView ivAvatarBack;
	private ImageView ivAvatar;
	private ImageView ivAvaFilter;
	private Button btnNext;
	private ImageView imgUnderNext;
	private ImageView ivNameStatus;
	private ImageView ivDOBStatus;
	private ImageView ivSexStatus;
	private Context context;
	
	/**
	 * Holds -1 until a choice is made, then 0 for male and 1 for female. Every completeness check
	 * tests for a value below 0.
	 */
	private int selectedSex = -1;
	private boolean haveAvatar = false;
	/**
	 * Holds the URL string of an avatar loaded by SetAvatar. It is cleared when the user picks a
	 * local photo instead.
	 */
	public String url_photo = null;
	/**
	 * This object is reused across submits, and setSex writes UserSex into it before any submit,
	 * so keys from earlier calls stay until they are overwritten.
	 */
	private JSONObject jsonObj = new JSONObject();
	public static final String SOCIAL_NETWORK_TAG="SocialIntegrationMain.SOCIAL_NETWORK_TAG";
    private final static String SCREEN_NAME = "Registration_Profile";
	MultiStateToggleButton btnSex;
	int sex;

	@SuppressWarnings("deprecation")
	public NewRegistrationStep2(final Activity activity, RelativeLayout aRlMain){
		super(activity);
		
		AnalyticsUtils.SendScreen(activity, SCREEN_NAME);
		context = activity;
		view = View.inflate(activity, R.layout.new_registration_step2, aRlMain);
		mScrollView = (ScrollView)view.findViewById(R.id.ScrollView1);
		etName = (EditText) FontAdapter.setupTextView( (EditText)view.findViewById(R.id.etName), "fonts/gothic.ttf");
		etBirthday = (Button) FontAdapter.setupTextView((Button) view.findViewById(R.id.etBirthday), "fonts/gothic.ttf");
		onBirthdaySet = new DatePickerDialog.OnDateSetListener() {
		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		        myCalendar.set(Calendar.YEAR, year);
		        myCalendar.set(Calendar.MONTH, monthOfYear);
		        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		        // The birthday is kept only as this text, in dd.MM.yyyy form. For example, a pick
		        // of year 1990, month index 6 and day 4 shows "04.07.1990", because Calendar
		        // months count from 0.
		        etBirthday.setText(( new SimpleDateFormat("dd.MM.yyyy",Locale.US).format(myCalendar.getTime())));
		    }
		};
		
		// Get labels with Custom Font
		tvStep1Label1 = FontAdapter.setupTextView( ((TextView)view.findViewById(R.id.tvStep1Label1)), "fonts/gothic.ttf");
		tvStep1Label2 = FontAdapter.setupTextView( ((TextView)view.findViewById(R.id.tvStep1Label2)), "fonts/gothic.ttf");
		
		// Get Sex select label
		tvSelectSex = FontAdapter.setupTextView( ((TextView)view.findViewById(R.id.tvSelectSex)),  "fonts/gothic.ttf");
		
		// Get male/female buttons
		btnMale = (Button)view.findViewById(R.id.btnMale);
		btnFemale = (Button)view.findViewById(R.id.btnFemale);
		
		ivAvatarBack = (ImageView)view.findViewById(R.id.avaBack);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAva);
		ivAvaFilter = (ImageView) view.findViewById(R.id.ivAvaFilter);
		btnNext = (Button)view.findViewById(R.id.btnNext2);
		// Next starts with the disabled text colour. It only turns white once every field is
		// filled.
		btnNext.setTextColor(getResources().getColor(R.color.REG_BTN_NEXT_DISABLE));
		imgUnderNext = (ImageView)view.findViewById(R.id.imgIndicatorNext2);
		FontAdapter.setupTextView( btnNext, "fonts/gothicb.ttf");
		
		ivNameStatus = (ImageView) view.findViewById(R.id.ivNameStatus);
		ivDOBStatus = (ImageView) view.findViewById(R.id.ivDOBStatus);
		ivSexStatus = (ImageView) view.findViewById(R.id.ivSexStatus);
		
		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for Done lets the default action run, which closes the keyboard.
				// Returning true consumes every other editor action, so it has no effect.
				if(actionId == EditorInfo.IME_ACTION_DONE)
	                return false;
	            return true;
			}
			
		});
		etName.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etName.setCursorVisible(true);
				// Passing null for the button makes checkEditBackground check the text field
				// branch.
				checkEditBackground(etName,null,ivNameStatus);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				etName.setCursorVisible(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = etName.getText().toString().trim();
				// Clear input that consists of whitespace only
				if (etName.getText().toString().length()!=0 && name.contentEquals("")) {
					etName.post(new Runnable() {
						public void run() {
							etName.setText("");
						}
					});
				}

				// An empty name returns Next to its disabled look. Clearing the birthday or sex
				// does not do this; only this branch resets it.
				if(name.equals("")){
					btnNext.setBackgroundResource(R.drawable.btn_auth_next_disabled);
					btnNext.setTextColor(getResources().getColor(R.color.REG_BTN_NEXT_DISABLE));
					imgUnderNext.setVisibility(View.INVISIBLE);
					imgUnderNext.clearAnimation();
				}else{
					if(checkIfAllFieldsFilled()){
						activateNextButton();	
					}
				}
			}
		});
		
		etBirthday.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditBackground(null, etBirthday, ivDOBStatus);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

			@Override
			public void afterTextChanged(Editable s) {
				// The birthday has no way to become empty again from the picker. So once all three
				// fields are filled, the button is enabled and the page scrolls to the bottom.
				if(checkIfAllFieldsFilled()){
					scrollDown();
				}
			}
		});
		
		etBirthday.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
	    	 	DatePickerDialog dateDialog = new DatePickerDialog(context, onBirthdaySet,
		            myCalendar.get(Calendar.YEAR),
		            myCalendar.get(Calendar.MONTH),
		            myCalendar.get(Calendar.DAY_OF_MONTH));
	    	 	
	    	 	// Users must be at least 13 years old
	    	 	Calendar cal = Calendar.getInstance();
	    	 	// The latest date that can be chosen is today minus 13 years. For example, if
	    	 	// today is 10.05 of some year Y, the cap is 10.05 of year Y-13.
	    	 	cal.add(Calendar.YEAR, -13);
	    	 			
	    	 	// DatePickerDialog.getDatePicker and setMaxDate exist only from API level 11. On
	    	 	// older systems the age cap is not applied in the picker.
	    	 	if (Build.VERSION.SDK_INT >= 11) {
	    	 		dateDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
	    	 	}
	          
		        dateDialog.show();
		        
		        // The window exists only after show(), so the soft input mode must be set after
		        // that call.
		        dateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			}
			
		});
		
		btnMale.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The male button sets the selection to 0 and the female button sets it to 1. Each
				// button also resets the other button's background, so only one looks selected.
				selectedSex = 0;
				btnMale.setBackgroundResource(R.drawable.btn_male_selected);
				btnFemale.setBackgroundResource(R.drawable.btn_female);
				ivSexStatus.setImageResource(R.drawable.ic_auth_profile_input_good_xml);
				tvSelectSex.setTextColor(getResources().getColor(R.color.REG_RIGHT_COLOR_GREY));
				
				if(checkIfAllFieldsFilled()){
					scrollDown();
				}
			
			}
			
		});
		
		btnFemale.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				selectedSex = 1;
				btnMale.setBackgroundResource(R.drawable.btn_male);
				btnFemale.setBackgroundResource(R.drawable.btn_female_selected);
				ivSexStatus.setImageResource(R.drawable.ic_auth_profile_input_good_xml);
				tvSelectSex.setTextColor(getResources().getColor(R.color.REG_RIGHT_COLOR_GREY));
				if(checkIfAllFieldsFilled()){
					scrollDown();
				}
			}
			
		});
		
		ivAvaFilter.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad=new AlertDialog.Builder(context);
				ad.setTitle(context.getString(R.string.TEXT_SELECT_AVATAR)); 
				ad.setIcon(R.drawable.ic_new_avatar);

				ad.setPositiveButton(context.getString(R.string.BTN_SELECT_CAMERA), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// Starting the camera or gallery is left to the hosting activity. The
						// picked image is expected to come back through
						// SetAvatarFromCameraOrGallery.
						if (context instanceof RegistrationActivity) {							
							((RegistrationActivity)context).StartCamera();
						}
					}
				});
				
				ad.setNegativeButton(context.getString(R.string.BTN_SELECT_GALERY), new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int arg1) {
			        	if (context instanceof RegistrationActivity) {
			        		((RegistrationActivity)context).StartGallery();
			        	}
			        }
				});		
				
				ad.show();
			}	
		});

		btnNext.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only the first missing field is reported, in the order name, birthday, sex. This
				// check uses the untrimmed name, but the watcher clears whitespace-only input, so
				// that text ends up empty as well.
				if (etName.getText().toString().equals(""))
				{
				    etName.setBackgroundResource(R.drawable.input_text_bg_grey_error);
					Toast.makeText(context, getResources().getString(R.string.type_name), Toast.LENGTH_SHORT).show();
				}
				else if(etBirthday.getText().toString().equals(""))
				{
					etBirthday.setBackgroundResource(R.drawable.input_text_bg_grey_error);
					Toast.makeText(context, getResources().getString(R.string.type_your_birthday), Toast.LENGTH_SHORT).show();
				}else if (selectedSex < 0){
					Toast.makeText(context, getResources().getString(R.string.type_your_gender), Toast.LENGTH_SHORT).show();
				}else {
					ModelLocation location = SettingsAdapter.ReadLocation(context);
					// Submission is blocked until a usable location has been saved in settings,
					// because the request includes latitude and longitude.
					if (!location.CheckLocation()) {
						Toast.makeText(context, getResources().getString(R.string.can_not_define_yours_GPS_coord), Toast.LENGTH_SHORT).show();										 
					} else {
					    doRegistrationSubmit ();
					    // Next is disabled for 3000 ms after a submit, so taps within that window
					    // do not send the request again.
					    setBtnNextClickableDelayed ();
					}
				}
		}});
		
		RelativeLayout holeLayout = (RelativeLayout)view.findViewById(R.id.reg_step_2_layout);
	    holeLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					// Any tap on empty space in the layout hides the soft keyboard, if some view
					// currently has focus.
					View view = ((RegistrationActivity)context).getCurrentFocus();
					if (view != null) {					
						InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(view.getWindowToken(), 
						                                     0);
					}
				}
		});
	}

	public void setBtnNextClickableDelayed () {
	  btnNext.setClickable(false);
	  btnNext.postDelayed(new Runnable() {
	    @Override
	    public void run() {
	      btnNext.setClickable(true);
	    }
	  }, 3000);
	}
	
	/**
	 * The guest flag is written as false first. The stored location is read again here, not passed
	 * in from the click handler. Nothing is sent unless the context is a RegistrationActivity.
	 */
	public void doRegistrationSubmit () {
	  SettingsAdapter.WriteGuest(context, false);
	  ModelLocation  location = SettingsAdapter.ReadLocation(context);        
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
	    if (context instanceof RegistrationActivity) {
	    	try{
	    		DateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	    		// The birthday text is parsed back from dd.MM.yyyy to report an age to Flurry. If
	    		// parsing fails, only the age report is skipped and the submit goes on.
	    		int age = Utils.getAgeInt(df.parse(etBirthday.getText().toString()));
	    		FlurryAgent.setAge(age);
	    	}catch(ParseException pe){
	    		pe.printStackTrace();
	    	}

	    	// ReadGuest is read after the WriteGuest(context, false) call above. When it reports
	    	// false, the name, sex and birthday are also saved to settings.
	    	if(!SettingsAdapter.ReadGuest(context)){
	    		storeUserDataToSetAd();
	    	}
	    	try{
				jsonObj.put("UserName", etName.getText().toString().trim() );
				// Any value other than 0 or 1 adds no UserSex here. The Next handler only calls
				// this method once selectedSex is 0 or more.
				switch(selectedSex){
					case 0: jsonObj.put("UserSex", "male"); break;
					case 1: jsonObj.put("UserSex", "female");break;
				}
		    	jsonObj.put("UserDate", etBirthday.getText().toString() );
		    	jsonObj.put("lon", location.Longitude);
		    	jsonObj.put("lat", location.Latitude);

				JSONObject device = new JSONObject();
				String vers = Build.VERSION.RELEASE;
				// A null or empty release string is sent as "unknown". The platform field is
				// always "Android".
				if(vers!=null && !vers.isEmpty())
					device.put("version", vers);
				else device.put("version", "unknown");
				device.put("platform", "Android");
				
				String manu = Build.MANUFACTURER;
				String model = Build.MODEL;
				StringBuilder mdl = new StringBuilder();
				// The model string joins the manufacturer and the model with a space, using
				// "unknown" for either part that is missing. For example, an empty model gives
				// "<manufacturer> unknown".
				if(manu!=null && !manu.isEmpty())
					mdl.append(manu);
				else mdl.append("unknown");
				if(model!=null && !model.isEmpty())
					mdl.append(" ").append(model);
				else mdl.append(" unknown");
				
				device.put("model", mdl.toString());
				jsonObj.put("device", device);
			} catch (JSONException e) {}
	    	
	    	((RegistrationActivity) context).Step4(jsonObj);
	    }
	}

	/**
	 * Stores the same values that are submitted: the trimmed name, the selectedSex code, and the
	 * birthday text in dd.MM.yyyy form.
	 */
	public void storeUserDataToSetAd () {	
		SettingsAdapter.WriteSex(context, selectedSex);
		SettingsAdapter.WriteName(context, etName.getText().toString().trim());
		SettingsAdapter.WriteAge(context, etBirthday.getText().toString().trim());
	}
		
	/**
	 * Only one of etField and btn is used, and etField wins when both are given. The name is
	 * trimmed before the empty check but the button text is not. The ivField argument must not be
	 * null, because both branches set its image.
	 */
	private void checkEditBackground(EditText etField, Button btn, ImageView ivField)
	{
		if (etField!=null)
		{
			if(etField.getText().toString().trim().equals("")){
				if(etField.getBackground() != context.getResources().getDrawable(R.drawable.input_text_bg_grey_error)){
					etField.setBackgroundResource(R.drawable.input_text_bg_grey_error);
				}
				
				if(ivField.getBackground() != context.getResources().getDrawable(R.drawable.ic_auth_profile_input_error_xml)){
					ivField.setImageResource(R.drawable.ic_auth_profile_input_error_xml);
				}
			}else{
				if(etField.getBackground() != context.getResources().getDrawable(R.drawable.input_text_bg_grey_normal)){
					etField.setBackgroundResource(R.drawable.input_text_bg_grey_normal);
				}
				
				if(ivField.getBackground() != context.getResources().getDrawable(R.drawable.ic_auth_profile_input_good_xml)){
					ivField.setImageResource(R.drawable.ic_auth_profile_input_good_xml);
				}
			}
		}else if(btn!=null){
			if(btn.getText().toString().equals("")){
				if(btn.getBackground() != context.getResources().getDrawable(R.drawable.input_text_bg_grey_error)){
					btn.setBackgroundResource(R.drawable.input_text_bg_grey_error);
				}
				
				if(ivField.getBackground() != context.getResources().getDrawable(R.drawable.ic_auth_profile_input_error_xml)){
					ivField.setImageResource(R.drawable.ic_auth_profile_input_error_xml);
				}
			}else{
				if(btn.getBackground() != context.getResources().getDrawable(R.drawable.input_text_bg_grey_normal)){
					btn.setBackgroundResource(R.drawable.input_text_bg_grey_normal);
				}
				
				if(ivField.getBackground() != context.getResources().getDrawable(R.drawable.ic_auth_profile_input_good_xml)){
					ivField.setImageResource(R.drawable.ic_auth_profile_input_good_xml);
				}
			}
		}
	}

	private boolean checkIfAllFieldsFilled()
	{
		// All three fields must be set: a non-empty birthday text, a selected sex, and a name that
		// is not just whitespace.
		if(etBirthday.getText().toString().equals("") ||
		   selectedSex < 0 || etName.getText().toString().trim().equals(""))
		{
			return false;
		}else {
			return true;
		}
	}
	
	public String getName(){
		return etName.getText().toString().trim();
	}
	public String getBirthday(){
		return etBirthday.getText().toString();
	}
	public int getSex(){
		return selectedSex;
	}
	
	/**
	 * Setting the text also fires the name watcher, which updates the status icon and the Next
	 * button look.
	 */
	public void setName(String name){
		etName.setText(name, TextView.BufferType.EDITABLE);
		if(checkIfAllFieldsFilled()){
			scrollDown();
		}
	}
	
	public void setBirthday(String b){
        try {
        	if(b != null){
        		// The input uses the same dd.MM.yyyy pattern and is lenient, so out-of-range parts
        		// roll over. For example, "31.02.2000" is read as 2 March 2000 and shown as
        		// "02.03.2000".
        		DateFormat date = new SimpleDateFormat("dd.MM.yyyy");
        		date.setLenient(true);
        		DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        	
        		Date date2 = date.parse(b);
        		etBirthday.setText(formatter.format(date2), TextView.BufferType.EDITABLE);
        		// The picker then reuses the formatter's calendar object as its starting date, in
        		// place of the old myCalendar.
        		myCalendar = formatter.getCalendar();
        	}
        	if(checkIfAllFieldsFilled()){
				scrollDown();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void setBirthdayFb(String b){

        try {
        	if(b != null){
        		
        		// This setter reads a month-first date. For example, "07/04/1990" is parsed as 4
        		// July 1990 and shown as "04.07.1990".
        		DateFormat date = new SimpleDateFormat("MM/dd/yyyy");
        		DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        		
        		date.setLenient(true);
        		Date date2 = date.parse(b);
        		etBirthday.setText(formatter.format(date2), TextView.BufferType.EDITABLE);
        		myCalendar = formatter.getCalendar();
        	}
        	if(checkIfAllFieldsFilled()){
				scrollDown();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void setBirthdayOk(String b){
        try {
        	// This setter reads a year-first date. For example, "1990-07-04" becomes "04.07.1990".
        	// If parsing fails, the field keeps its old text and the completeness check is
        	// skipped.
        	SimpleDateFormat m = new SimpleDateFormat("yyyy-MM-dd");
        	SimpleDateFormat p = new SimpleDateFormat("dd.MM.yyyy");
        	if(b != null)
        	{
        		Date d = m.parse(b);
        		etBirthday.setText(p.format(d), TextView.BufferType.EDITABLE);
        		myCalendar = p.getCalendar();
        	}
        	if(checkIfAllFieldsFilled()){
				scrollDown();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a different code from selectedSex: 1 means female and maps to 1, and 2 means male and
	 * maps to 0. Any other value leaves the selection unchanged. UserSex is also written into
	 * jsonObj right away.
	 */
	public void setSex(int s){
		if(s == 1){	//female
			selectedSex = 1;
			btnMale.setBackgroundResource(R.drawable.btn_male);
			btnFemale.setBackgroundResource(R.drawable.btn_female_selected);
			tvSelectSex.setTextColor(getResources().getColor(R.color.REG_RIGHT_COLOR_GREY));
			try {
				jsonObj.put("UserSex", "female");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ivSexStatus.setImageResource(R.drawable.ic_auth_profile_input_good_xml);	
		}else if(s == 2){	//male
			selectedSex = 0;
			btnMale.setBackgroundResource(R.drawable.btn_male_selected);
			btnFemale.setBackgroundResource(R.drawable.btn_female);
			tvSelectSex.setTextColor(getResources().getColor(R.color.REG_RIGHT_COLOR_GREY));
			try {
				jsonObj.put("UserSex", "male");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ivSexStatus.setImageResource(R.drawable.ic_auth_profile_input_good_xml);
		}
		if(checkIfAllFieldsFilled()){
			scrollDown();
		}
	}
	
	public void SetAvatarFromCameraOrGallery(Bitmap bitmap){
		// The sharp image is cropped and rounded for the avatar, and a blurred copy fills the
		// backdrop. The local photo uses a blur value of 38, where SetAvatar uses 30.
		ivAvatar.setImageBitmap(ImageProcessor.CropCenterAndRound(bitmap));
		
        ivAvatarBack.setImageBitmap(ImageProcessor.fastblur(bitmap, 38, getContext()));

        haveAvatar = true;
        // A locally chosen photo replaces any earlier URL avatar, so url_photo is cleared.
        if(url_photo != null){
        	url_photo = null;
        }
	}
	
	public void SetAvatar(Bitmap bitmap, URL url){
		// Calls url.toString(), so url must not be null.
		url_photo = url.toString();
		
		ivAvatar.setImageBitmap(ImageProcessor.CropCenterAndRound(bitmap));

		Bitmap bm = ImageProcessor.fastblur(bitmap, 30, getContext());
        ivAvatarBack.setImageBitmap(bm);

        haveAvatar = true;
	}
	
	/**
	 * Enables Next in the same way as activateNextButton and also scrolls to the bottom. The work
	 * is posted to the scroll view so it runs after the current layout pass.
	 */
	public void scrollDown(){
		mScrollView.post(new Runnable() {
			
	        @Override
	        public void run() {
	        	btnNext.setBackgroundResource(R.drawable.btn_auth_next_normal);
				btnNext.setTextColor(getResources().getColor(R.color.WHITE));
				imgUnderNext.setVisibility(View.VISIBLE);
				imgUnderNext.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_anim));
	            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
	}

	/**
	 * Styles Next as enabled and restarts its indicator animation without scrolling. The name
	 * watcher uses it so the page does not jump while the user types.
	 */
	public void activateNextButton(){
		mScrollView.post(new Runnable() {
			
	        @Override
	        public void run() {
	        	btnNext.setBackgroundResource(R.drawable.btn_auth_next_normal);
				btnNext.setTextColor(getResources().getColor(R.color.WHITE));
				imgUnderNext.setVisibility(View.VISIBLE);
				imgUnderNext.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_anim));
	        }
	    });
	}
}
