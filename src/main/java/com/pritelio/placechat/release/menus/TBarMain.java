/*
 * Drives the main screen's top bar: the title, a left button, a search field, a search toggle and
 * a button for extra filter options. It is only ever built in code, and its own View is never
 * drawn: all work is done on the inflated layout and on shared MainActivity state such as
 * currentState, the sub-tabs and the online service manager. The search toggle works for the
 * people and places states. Entering search mode resets that state's SearchOptions and opens a
 * filter dialog. Typed text is then stored as the options' prefix and sent as an online search. A
 * global layout listener watches the soft keyboard height and pads the current list to match.
 * LoadActive resets the bar for each main tab.
 */
package com.pritelio.placechat.release.menus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.TouchUtils;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.TutorActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.SearchOptions;

import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

/**
 * The lint check for the standard View constructors is suppressed because the only constructor
 * takes a MainActivity and a container, so this class cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class TBarMain extends View {



	public TextView title;
	public EditText searchView;
	public ImageButton btnMenu;
	View chatOnPlacesHeader;
	LinearLayout placeForHeader;


	private MainActivity context;
	/**
	 * View.inflate with a non-null container attaches the layout to it and returns the container
	 * itself, so this is the container, and its tree observer and size are used below.
	 */
	private View view;
	private final View searchAdditionalSettings;
	private final Animation animationDropDown;
	private final Animation animationDropUp;
	View searchBtn;

	/**
	 * Opens the side menu. Search mode rebinds the left button to the search toggle, so
	 * setupSearchOff and setupSearchOffAnimLess restore this listener.
	 */
	private final View.OnClickListener defaultLeftMenuBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			context.menu.showMenu();
		}
	};
	/**
	 * Shared by the search button and, while in search mode, the left button, so either one
	 * toggles search on or off.
	 */
	private final View.OnClickListener searchBtnClickListener;





	public TBarMain(MainActivity activity, LinearLayout container) {
		super(activity);
		this.context = activity;
		view = View.inflate(context, R.layout.tbar_main, container);
		searchAdditionalSettings= view.findViewById(R.id.btnSearchAdditional);
		// setupTextView returns the view it styled, so the lookup, the font and the assignment
		// happen in one step.
		title = FontAdapter.setupTextView((TextView) view.findViewById(R.id.tvTitleMain),"fonts/gothic.ttf");
		searchView = (EditText) FontAdapter.setupTextView((EditText) view.findViewById(R.id.friends_search_field),"fonts/gothic.ttf");
		title.setText("PlaceChat");
		btnMenu = (ImageButton) view.findViewById(R.id.btnLeftMenu);
		animationDropDown = AnimationUtils.loadAnimation(context,
				R.anim.drop_down);
		animationDropUp = AnimationUtils.loadAnimation(context, R.anim.drop_up);
		searchBtn = view.findViewById(R.id.btnSearch);
		// Only the friends and places states react; in any other state a click does nothing.
		searchBtnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				//SEARCH ON PEOPLE STATE
				if(context.currentState == context.friendsState)
				{
					// setText("") runs afterTextChanged first, which clears a non-empty old prefix
					// and restores the normal list. The dialog is then built while the old
					// SearchOptions is still in place, so its widgets are filled from the previous
					// filters. setupSearchOnPeople replaces the field afterwards, and the dialog's
					// OK handler, which reads the field only when clicked, writes into the new
					// object.
					if (!isSearchMode) {
						searchView.setText("");
						prepareSearchAddAlertPeople();
						setupSearchOnPeople();
					}
					else {
						setupSearchOff();
					}
					// Runs whether search was switched on or off, so the people sub-tab layout
					// always comes back after a toggle.
					context.subTabPeople.turnOnTabsLayout();
				}
				//SEARCH ON PLACES STATE
				else if(context.currentState == context.placesState)
				{
					if (!isSearchMode) {
						searchView.setText("");
						prepareSearchAddAlertPlaces();
						setupSearchOnPlaces();

					} else {
						setupSearchOff();
					}
					context.subTabPlaces.turnOnTabsLayout();
				}

			}
		};
		searchBtn.setOnClickListener(searchBtnClickListener);

		// Registered once and never removed, so the keyboard check runs on every layout pass for
		// the life of the bar.
		checkKeyboardHeight();
		btnMenu.setOnClickListener(defaultLeftMenuBtnListener);

		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String prefix = editable.toString();
				// The contentEquals check skips a search when the prefix has not changed; for
				// example, setText("") over an already empty prefix does nothing. Typing "c" then
				// "ca" stores each prefix and sends a search for each, while deleting back to
				// empty restores the normal list instead of searching.
				if (context.currentState == context.friendsState && !peopleOptions.getPrefix().contentEquals(prefix)) {
					peopleOptions.setPrefix(prefix);
					if (prefix.length() == 0)
						context.allFriends.getAdapterCurrent()
								.restoreNormalView();
					else
						context.getOnlineServiceManager().searchUsers(
								peopleOptions);

				} else if (context.currentState == context.placesState && !placesOptions.getPrefix().contentEquals(prefix)) {
					placesOptions.setPrefix(prefix);
					if (prefix.length() == 0)
						context.geoChats.getAdapterCurrent()
								.restoreNormalView();
					else
						context.getOnlineServiceManager().searchPlaces(
								placesOptions);
				}

			}
		});

		// Reopens the filter dialog for the current tab without toggling search mode and without
		// resetting the options, so existing filters are kept.
		searchAdditionalSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(context.currentState == context.friendsState)
				{
					prepareSearchAddAlertPeople();
				}
				else if(context.currentState == context.placesState)
				{
					prepareSearchAddAlertPlaces();
				}
			}
		});
	}
	
	/**
	 * Although declared after the constructor, these initializers run before the constructor body,
	 * so the listeners above never see null here. Both objects are replaced on each entry into
	 * search mode, so callers should fetch them again rather than keep a reference.
	 */
	private SearchOptions peopleOptions = new SearchOptions();
	private SearchOptions placesOptions = new SearchOptions();
	
	public SearchOptions getPeopleOptions() {
		return peopleOptions;
	} 
	
	public SearchOptions getPlacesOptions() {
		return placesOptions;
	} 


	public boolean isSearchMode = false;

	/**
	 * Builds and shows the places filter dialog with sort buttons for popularity and distance and
	 * a category spinner. ModRoom.initBindModels runs before the options adapt the widgets.
	 */
	private void prepareSearchAddAlertPlaces() {
		final View additionalOptions = context.getLayoutInflater().inflate(R.layout.search_additional_options_places_layout, null);

        final RadioButton popBtn = (RadioButton) additionalOptions.findViewById(R.id.search_paramaters_by_popularity);
        final RadioButton distBtn = (RadioButton) additionalOptions.findViewById(R.id.search_paramaters_by_distance);
        
        final Spinner allCategory = (Spinner) additionalOptions.findViewById(R.id.search_paramaters_all_category);
        
        FontAdapter.setupTextView(popBtn,"fonts/gothic.ttf");
        FontAdapter.setupTextView(distBtn,"fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView) additionalOptions.findViewById(R.id.search_paramaters_people_title),"fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView) additionalOptions.findViewById(R.id.search_paramaters_category_title),"fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView) additionalOptions.findViewById(R.id.search_parameters_sort_method),"fonts/gothic.ttf");
        
        final Button okBtn = (Button) FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.okSearchButton),"fonts/gothicb.ttf");
        final Button cancelBtn = (Button) FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.cancelSearchButton),"fonts/gothicb.ttf");

        
        
        ModRoom.initBindModels(context);
        
        placesOptions.adaptPlacesSearchView(context,popBtn,distBtn,allCategory);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(additionalOptions);
		final AlertDialog alert = builder.create();
		// A back press on key-up that was not cancelled leaves search mode completely and closes
		// the dialog. Returning true consumes the key, so the dialog's default back handling does
		// not also run.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					searchOff();
					alert.dismiss();
					return true;
				}
				return false;
			}
		});

       
        // Copies the widget choices into placesOptions and runs the search. It then labels the
        // places sub-tab with the chosen category's name, using "" when no category is set, before
        // the lookup.
        okBtn.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						placesOptions.applyAdditionalSettingsPlaces(context,popBtn,distBtn,allCategory);
						
						
						context.getOnlineServiceManager().searchPlaces(placesOptions);
						
						
						 String categoryId = (String) placesOptions.getOption("category");
						 if(categoryId == null)
						 {
							 categoryId = "";
						 }
						 context.subTabPlaces.setAdditionalSearchOn(ModRoom.getCategoryName(categoryId, context));
						 AnalyticsUtils.SendSearchPlacesEvent(context );
						 alert.dismiss();
					}
				}
        		);
        cancelBtn.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Cancel leaves search mode completely, not just the dialog.
						searchOff();
						alert.dismiss();
					}
				}
        		);
        AnalyticsUtils.SendScreen(context, "Places_Find");
        alert.show();
        // Hides the keyboard after the dialog is shown, so the search field does not keep it open
        // behind the dialog.
        Utils.hideKeyboard(searchView);
       

	}
	
	
	
	/**
	 * Resets only the bar itself: the flag, the title, the search button, the left icon and its
	 * listener. The typed text and the options are left as they are, and the sub-tab layouts are
	 * restored by the callers.
	 */
	private void setupSearchOff() {
		isSearchMode = false;
		title.setVisibility(View.VISIBLE);
		searchBtn.setVisibility(View.VISIBLE);
		setLeftBtnMenuIconSettings();
		btnMenu.setOnClickListener(defaultLeftMenuBtnListener);
		Utils.hideKeyboard(searchView);

		animationDropUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

	}

	/**
	 * Builds and shows the people filter dialog with an age range, a sex choice and an online-only
	 * switch, each section behind its own checkbox.
	 */
	private void prepareSearchAddAlertPeople() {
        final View additionalOptions = context.getLayoutInflater().inflate(R.layout.search_additional_options_people_layout, null);
        final NumberPicker ageMinPicker = (NumberPicker) additionalOptions.findViewById(R.id.min_age_np);
        final NumberPicker ageMaxPicker = (NumberPicker) additionalOptions.findViewById(R.id.max_age_np);

        RadioGroup group = (RadioGroup) additionalOptions.findViewById(R.id.sex_chooser_radio_group);

        final RadioButton sexChooserRadioBtnMALE = (RadioButton) additionalOptions.findViewById(R.id.search_paramaters_sex_male_rb);
        final RadioButton sexChooserRadioBtnFEMALE = (RadioButton) additionalOptions.findViewById(R.id.search_paramaters_sex_female_rb);
        
        final CheckBox sexChooserCB = (CheckBox) additionalOptions.findViewById(R.id.sex_parameter_switch);
        final CheckBox ageChooserCB = (CheckBox) additionalOptions.findViewById(R.id.search_age_switcher);
        final CheckBox onlineChooserCB = (CheckBox) additionalOptions.findViewById(R.id.search_parameters_online_only);
        
        FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.search_age_tv_title),"fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.search_sex_tv_title),"fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.search_paramaters_people_title),"fonts/gothic.ttf");
        TextView from = FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.search_paramaters_people_age_from),"fonts/gothic.ttf");
        TextView to = FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.search_paramaters_people_age_to),"fonts/gothic.ttf");
        TextView years = FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.search_paramaters_people_age_years),"fonts/gothic.ttf");
        
        
        
        final Button okBtn = (Button) FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.okSearchButton),"fonts/gothicb.ttf");
        final Button cancelBtn = (Button) FontAdapter.setupTextView((TextView)additionalOptions.findViewById(R.id.cancelSearchButton),"fonts/gothicb.ttf");
        
        // Both pickers share the range AGE_MIN_LIMIT to AGE_MAX_LIMIT. The max picker starts at
        // the upper limit before adaptPeopleSearchView may apply stored values.
        ageMinPicker.setMinValue(SearchOptions.AGE_MIN_LIMIT);
        ageMinPicker.setMaxValue(SearchOptions.AGE_MAX_LIMIT);

        ageMaxPicker.setMinValue(SearchOptions.AGE_MIN_LIMIT);
        ageMaxPicker.setMaxValue(SearchOptions.AGE_MAX_LIMIT);
        ageMaxPicker.setValue(SearchOptions.AGE_MAX_LIMIT);
        
        peopleOptions.adaptPeopleSearchView(ageMinPicker, ageMaxPicker, sexChooserRadioBtnMALE, sexChooserRadioBtnFEMALE, from, to, years, 
	        		sexChooserCB, ageChooserCB, onlineChooserCB);
        FontAdapter.setupTextView(sexChooserCB,"fonts/gothic.ttf");
        FontAdapter.setupTextView(ageChooserCB,"fonts/gothic.ttf");
        FontAdapter.setupTextView(onlineChooserCB,"fonts/gothic.ttf");
        FontAdapter.setupTextView(sexChooserRadioBtnMALE,"fonts/gothic.ttf");
        FontAdapter.setupTextView(sexChooserRadioBtnFEMALE,"fonts/gothic.ttf");
        // The online-only label is read as HTML from resources, so it can carry inline markup.
        onlineChooserCB.setText(Html.fromHtml(getResources().getString(R.string.search_parameters_online_only)));

        // Enables the sex radio buttons only while the sex filter checkbox is ticked; the listener
        // reacts to later changes only.
        sexChooserCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				sexChooserRadioBtnMALE.setEnabled(isChecked);
		        sexChooserRadioBtnFEMALE.setEnabled(isChecked);
				
			}
		});

        // The age pickers and their "from", "to" and "years" labels follow the age checkbox
        // together, so the whole range looks disabled when age is not filtered.
        ageChooserCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				ageMinPicker.setEnabled(isChecked);
		        ageMaxPicker.setEnabled(isChecked);
		        
		        
		        additionalOptions.findViewById(R.id.search_paramaters_people_age_from).setEnabled(isChecked);
		        additionalOptions.findViewById(R.id.search_paramaters_people_age_to).setEnabled(isChecked);
		        additionalOptions.findViewById(R.id.search_paramaters_people_age_years).setEnabled(isChecked);
				
			}
		});
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(additionalOptions);
		final AlertDialog alert = builder.create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					searchOff();
					alert.dismiss();
					return true;
				}
				return false;
			}
		});
        
        okBtn.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						peopleOptions.applyAdditionalSettings(ageMinPicker, ageMaxPicker, sexChooserRadioBtnMALE,sexChooserRadioBtnFEMALE,onlineChooserCB);

						  // If the options are empty, there is nothing to filter, so search mode
						  // is left. Otherwise the search is sent and the people sub-tab shows the
						  // age range and sex; these casts expect ageMin and ageMax stored as
						  // Integer and sex as a String.
						  if(peopleOptions.isEmpty())
						  {
								searchOff();
						  }
						  else
						  {
						  context.getOnlineServiceManager().searchUsers(peopleOptions);
						  context.subTabPeople.setAdditionalSearchOn(
								  (Integer)peopleOptions.getOption("ageMin"),
								  (Integer)peopleOptions.getOption("ageMax"), 
								  (String)peopleOptions.getOption("sex"));
						  }
						  AnalyticsUtils.SendSearchPeopleEvent(context );
						  alert.dismiss();
					}
				}
        		);
        cancelBtn.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Unlike the places dialog, Cancel here restores only the people sub-tab
						// layout, though it still leaves search mode.
						setupSearchOff();
						context.subTabPeople.turnOnTabsLayout();
						alert.dismiss();
					}
				}
        		);
        alert.show();
        AnalyticsUtils.SendScreen(context, "People_Find");
        Utils.hideKeyboard(searchView);

	}

	/**
	 * Variant used when switching tabs or pausing. It also restores both sub-tab layouts, but
	 * leaves the search button's visibility to the caller, since LoadActive sets it per tab.
	 */
	private void setupSearchOffAnimLess() {
		Utils.hideKeyboard(searchView);
		isSearchMode = false;

		title.setVisibility(View.VISIBLE);
		setLeftBtnMenuIconSettings();
		btnMenu.setOnClickListener(defaultLeftMenuBtnListener);
		context.subTabPeople.turnOnTabsLayout();
		context.subTabPlaces.turnOnTabsLayout();
		animationDropUp.setDuration(100);


	}

	/**
	 * Leaves search mode when the activity pauses, so the bar comes back in its normal state.
	 */
	public void onPause() {
		setupSearchOffAnimLess();
	}

	/**
	 * Holds the last measured height difference, so list padding changes only when the keyboard
	 * state actually changes.
	 */
	private int previousHeightDiffrence = 0;
	private int keyboardHeight = 0;
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		@SuppressLint("NewApi")
		public void onGlobalLayout() {
			if (Build.VERSION.SDK_INT >= 16) {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			
			//try to enlarge touch zone of button
			title.getWidth();
			final int height = view.getHeight();
			final int width = view.getWidth();
			TouchUtils.enlargeTouchDelegateZone(btnMenu,width/2, height, TouchUtils.Gravity.LEFT);
			
		}
	};

	/**
	 * heightDifference is the root view height minus the bottom of the visible frame. For example,
	 * a root of 1920 with a visible bottom of 1200 gives 720, which is over 100, so the list gets
	 * 720 of top padding. A visible bottom of 1920 gives 0, so the padding goes back to the bottom
	 * menu height.
	 */
	private void checkKeyboardHeight() {

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						view.getWindowVisibleDisplayFrame(r);
						int screenHeight = view.getRootView().getHeight();
						int heightDifference = screenHeight - (r.bottom);
						
						final int height = view.getHeight();
			 			final int width = view.getWidth();
						// Widens the left button's touch area to half the bar's width and its full
						// height on every layout pass, so it stays right after size changes.
						TouchUtils.enlargeTouchDelegateZone(btnMenu,width/2, height, TouchUtils.Gravity.LEFT);
						// Computed and stored before the branch, so a change is applied once and
						// repeated layouts with the same difference are ignored.
						boolean isNeedChange= (previousHeightDiffrence != heightDifference);
						previousHeightDiffrence = heightDifference;
						// Stays null outside the friends and places states, so no list is padded
						// on the other tabs.
						PullToRefreshLV lv = null;

						if (context.currentState == context.friendsState)
							lv = context.allFriends.getCurrentListView();
						else if (context.currentState == context.placesState)
							lv = context.geoChats.getCurrentListView();

						// a large difference means the soft keyboard is shown
						if (heightDifference > 100) {
							keyboardHeight = heightDifference;
							if(isNeedChange && lv!=null)
							{
								lv.setFakePaddingUp(keyboardHeight);
							}
						} else {
							if(isNeedChange && lv !=null)
							{
								System.out.println(String.valueOf(lv==null) +
										" "+String.valueOf((int)getResources().getDimension(R.dimen.bottom_menu_height)));
								lv.setFakePaddingUp((int)getResources().getDimension(R.dimen.bottom_menu_height));
							}
						}
					}
				});
	}

	
	/**
	 * A fresh SearchOptions drops the previous prefix and filters, so each search session starts
	 * unfiltered.
	 */
	private void setupSearchOnPeople() {
		peopleOptions = new SearchOptions();
		searchView.setHint(getResources().getString(R.string.search_people_hint));
		setupSearchOnGeneral();
	}
	
	private void setupSearchOnPlaces() {
		placesOptions = new SearchOptions();
		searchView.setHint(getResources().getString(R.string.search_places_hint));
		setupSearchOnGeneral();
	}
	
	/**
	 * While searching, the left button runs the same toggle as the search button, so pressing it
	 * leaves search mode.
	 */
	private void setupSearchOnGeneral() {
		isSearchMode = true;
		animationDropDown.start();
		setLeftBtnMenuIconBack();
		btnMenu.setOnClickListener(searchBtnClickListener);
	}
		
	/**
	 * Opens the tutorial on the slide for the current tab: places 0, people 1, dialogs 2, map 3.
	 * Any other state falls back to 0. Request code 1123 is what the activity's result handler
	 * will receive.
	 */
	public void performTutorClick() {
		
		int[] contentArray={
				R.drawable.gr_tutor_main_slide_1,             //Places
				R.drawable.gr_tutor_main_slide_2,             //People
				R.drawable.gr_tutor_main_slide_3,             //Dialogs
				R.drawable.gr_tutor_main_slide_4};            //Map
		
		int openItem=0;
		
		if (context.currentState == context.placesState) {
			openItem=0;
		} else if (context.currentState == context.friendsState) {
			openItem=1;
		} else if (context.currentState == context.chatsState) {
			openItem=2;
		} else if (context.currentState == context.mapState) {
			openItem=3;
		}
		context.startActivityForResult(new Intent(context, TutorActivity.class)
				.putExtra("content", contentArray)
				.putExtra("first_item", openItem),
				1123);
	}

	/**
	 * States 0 to 5 each leave search mode first and then set the title, the search button's
	 * visibility and the left icon; any other value changes nothing. Only states 1 and 2 show the
	 * search button. State 5 shows the back icon, while the left button keeps the menu listener
	 * restored by setupSearchOffAnimLess.
	 */
	public void LoadActive(int state) {
		switch (state) {

		case 0:
			setupSearchOffAnimLess();
			searchBtn.setVisibility(View.INVISIBLE);

			title.setText("PlaceChat");
			setLeftBtnMenuIconSettings();
			break;

		// PLACES
		case 1:
			setupSearchOffAnimLess();
			searchBtn.setVisibility(View.VISIBLE);

			if (isSearchMode) {
				searchBtn.setSelected(true);
			}
			title.setText(R.string.TAB_MENU_PLACES);
			setLeftBtnMenuIconSettings();
			break;

		// PEOPLE
		case 2:
			setupSearchOffAnimLess();
			searchBtn.setVisibility(View.VISIBLE);
			if (isSearchMode) {
				searchBtn.setSelected(true);
			}
			title.setText(R.string.TAB_MENU_PEOPLE);
			setLeftBtnMenuIconSettings();
			break;

		// DIALOGS
		case 3:
			setupSearchOffAnimLess();
			System.out.println("SET INVISIBLE loadactive case 3");
			searchBtn.setVisibility(View.INVISIBLE);
			title.setText(R.string.TAB_MENU_CHATS);
			setLeftBtnMenuIconSettings();
			break;
		// MAP
		case 4:
			setupSearchOffAnimLess();
			System.out.println("SET INVISIBLE loadactive case 4");
			searchBtn.setVisibility(View.INVISIBLE);
			title.setText(R.string.TAB_MENU_MAP);
			setLeftBtnMenuIconSettings();
			break;
		// FRIENDS
		case 5:
			setupSearchOffAnimLess();
			System.out.println("SET INVISIBLE loadactive case 5");
			searchBtn.setVisibility(View.INVISIBLE);
			title.setText(R.string.FRIENDS);
			setLeftBtnMenuIconBack();
			break;
		}
	}
	
	private void setLeftBtnMenuIconBack() {
		btnMenu.setImageResource(R.drawable.ic_top_menu_back);

	}
	
	private void setLeftBtnMenuIconSettings() {
		btnMenu.setImageResource(R.drawable.top_menu_settings_back);

	}

	/**
	 * Guarded, since the title may be checked before it is assigned.
	 */
	public void setTitleText(String titleString) {
		if (title != null) {
			title.setText(titleString);
		}
	}

	/**
	 * Re-runs the current tab's search with its existing options, for example when a list is
	 * pulled up to load more.
	 */
	public void onPullUpPeopleFeature() {
		if(context.currentState == context.friendsState)
		{
			context.getOnlineServiceManager().searchUsers(peopleOptions);
		}
		else if (context.currentState == context.placesState)
		{
			context.getOnlineServiceManager().searchPlaces(placesOptions);
		}
	}
	/**
	 * Leaves search mode completely and brings back both sub-tab layouts, whichever tab is
	 * current.
	 */
	public void searchOff(){
		setupSearchOff();
		context.subTabPlaces.turnOnTabsLayout();
		context.subTabPeople.turnOnTabsLayout();
	}

}
