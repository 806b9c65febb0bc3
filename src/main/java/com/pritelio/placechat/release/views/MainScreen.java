/*
 * Runs the home screen of a place-chat client: a pull-to-refresh list whose header holds a
 * swipeable carousel of nearby places and, below it, users grouped into distance bands.
 * RefreshPlacesList loads rooms and their feedback into parallel lists, builds one flipper page
 * per room, and fillMaskView draws the shared overlay for the active room. A timer flips the
 * carousel every few seconds; it pauses while the list scrolls or a page animates and restarts
 * afterwards. RefreshFriendsList merges pages of users, sorts them by distance and packs them into
 * colored blocks for the adapter. freeResources detaches listeners and the flipper, which makes
 * later place refreshes do nothing.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.Constants;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.OnSwipeToucListenerMainScreen;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.ListViewFriendsAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelFriendsDist;
import com.pritelio.placechat.release.models.ModelLocation;
import com.pritelio.placechat.release.models.ModelMainScreenAdapterLVItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

/**
 * Android View used as a controller: it inflates its layout into the given container and keeps
 * references to the inflated widgets instead of drawing anything itself.
 */
public class MainScreen extends View {

	/**
	 * Delay in milliseconds between automatic carousel flips; each startNormalFlipping call
	 * schedules one flip only.
	 */
	private static final int SCROLL_DELAY = 3000;
	private MainActivity act;
	private ImageLoader imgLoader;
	private View view;

	public PullToRefreshLV friendsLV;
	public static final String TAG = "MainScreen";

	private ListViewFriendsAdapter adapter;
	/**
	 * Rows handed to the adapter together with friendsM; the shown code only reads this list and
	 * never fills it.
	 */
	private ArrayList<ModelMainScreenAdapterLVItem> peopleM = new ArrayList<ModelMainScreenAdapterLVItem>();
	/**
	 * Blocks the adapter draws as the user list; RefreshFriendsList replaces its contents on every
	 * refresh.
	 */
	private ArrayList<ModelMainScreenAdapterLVItem> friendsM = new ArrayList<ModelMainScreenAdapterLVItem>();
	public static final String SCREEN_NAME = "Main";

	/**
	 * Index of the shown room, shared by arrayGeoRooms, arrayFeedbacks and viewHolders;
	 * RefreshPlacesList resets it to 0.
	 */
	public int activeRoom = 0;
	/**
	 * Set when a pull-up load starts, so that a scroll stopping during the load does not call
	 * notifyDataSetChanged.
	 */
	public boolean preventNotify = false;

	/**
	 * Attached to the add-friends button only while the button is faded in; see the scroll
	 * listener in init.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AnalyticsUtils.SendScreen(act, "Friends_Add_Main");
			Intent intent = new Intent(act, AddFriendsActivity.class);
			intent.putExtra("invite_from_which_place",
					"invite_friends_from_main_screen");
			act.startActivity(intent);
		}
	};

	/**
	 * Tracks whether the add-friends button is faded in, so that each scroll callback starts a
	 * fade only on a change of state.
	 */
	private boolean isButtonAddFriendsVisible = false;

	private FragmentManager fm;

	/**
	 * Rooms shown in the carousel; index i matches page i of the flipper, viewHolders.get(i) and
	 * arrayFeedbacks.get(i).
	 */
	private ArrayList<ModRoom> arrayGeoRooms = new ArrayList<ModRoom>();
	private ArrayList<ViewHolder> viewHolders = new ArrayList<ViewHolder>();

	/**
	 * Per-page widgets of one carousel page: the page root and its blurred background image, which
	 * is loaded lazily.
	 */
	public static class ViewHolder {
		public ImageView ivBlur;
		public CustomFlipperView rootLayout;
	}

	private ViewFlipper viewFlipper;
	private ImageView ivIcon;
	private OnSwipeToucListenerMainScreen listener;
	private Handler normalFlippingHandler;
	private View rlFeedbackOverlay;
	private RatingBar rbFeeedbackRating;
	private CustomFlipperView viewOverlay;
	private View lvHeader;
	private TextView tvFeedbackTitle;
	private TextView tvFeedbackBody;
	private TextView tvFeedbackTime;
	private ImageViewMasked ivFeedbackAva;
	private Button bFeedbackSend;

	private TextView tvPlaceName;
	private TextView tvPlaceAddress;
	private TextView tvPlaceCategory;
	private TextView tvPlaceRast;
	private TextView tvPlaceOnline;
	private TextView tvPeopleInRoom;
	private TextView tvFeedbackNoFeedbackYet;
	private RatingBar ratingBar;
	private View noFeedbackLayout;

	/**
	 * Fires a single left swipe through the touch listener; runOnUiThread makes sure the flip runs
	 * on the UI thread whichever looper the Handler was made on.
	 */
	private Runnable flippingRunnable = new Runnable() {
		@Override
		public void run() {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (listener != null)
						listener.onSwipeLeft();
				}
			});
		}
	};
	/**
	 * Stops startNormalFlipping from scheduling anything; RefreshPlacesList sets it when only one
	 * room exists, so a single page never auto-flips.
	 */
	public boolean forceStopFlipping = false;
	/**
	 * Attached to a carousel page. When a page animation starts, the overlay is hidden and the
	 * timer stops; when it ends, the neighbour of the new page in the swipe direction is preloaded
	 * and the overlay is refilled.
	 */
	public CustomFlipperView.TrueAnimationListener animationListener = new CustomFlipperView.TrueAnimationListener() {

		@Override
		public void onAnimationStart() {
			invisibilizeViewFLipperOverlay();
			stopNormalFlipping();
		}

		@Override
		public void onAnimationEnd() {

			// Picks the page after the new one in the direction of travel, with wrap-around. For 5
			// pages: moving from 4 to 0 loads 1, from 0 to 4 loads 3, from 1 to 2 loads 3, from 3
			// to 4 loads 0 and from 2 to 1 loads 0. If the index did not change, the current page
			// is loaded.
			int gallery_size = MainScreen.this.viewHolders.size();

			int needToLoad = activeRoom;

			if (needToLoad == 0 && previousActiveRoom == gallery_size - 1)
				needToLoad = needToLoad + 1;
			else if (needToLoad == gallery_size - 1 && previousActiveRoom == 0)
				needToLoad = needToLoad - 1;
			else if (needToLoad > previousActiveRoom) {
				if (needToLoad < gallery_size - 1)
					needToLoad = needToLoad + 1;
				else
					needToLoad = 0;
			} else if (needToLoad < previousActiveRoom)
				if (needToLoad > 0)
					needToLoad = needToLoad - 1;
				else
					needToLoad = gallery_size - 1;

			// The blur URL uses the static blurSize, which is set either by the constructor or by
			// setupPhotoSizes.
			final ModRoom room = arrayGeoRooms.get(needToLoad);

			int size = (int) getResources().getDimension(
					R.dimen.main_screen_place_round_img_size);

			final String urlBlur = Utils.getImageUrlResized(act, room.img,
					blurSize, 15);

			// The blurred image is fetched only once per page; a page that already has a drawable
			// is left untouched.
			if (viewHolders.get(needToLoad).ivBlur.getDrawable() == null) {
				imgLoader.DisplayImage(urlBlur, viewHolders.get(needToLoad).ivBlur, false,
						new Runnable() {

							@Override
							public void run() {

							}
						});
			}

			// The round icon is drawn first; the overlay text is filled only after that image has
			// loaded, and it is animated in.
			final ModRoom modRoom = arrayGeoRooms.get(activeRoom);
			final ModFeedback modFeedback = arrayFeedbacks.get(activeRoom);
			String modurl = Utils.getImageUrlResized(act, modRoom.img, size);

			imgLoader.DisplayImage(modurl, ivIcon, true, new Runnable() {

				@Override
				public void run() {
					fillMaskView(modRoom, modFeedback, true, false);
				}
			});

		}
	};
	/**
	 * Feedback for each room, indexed in parallel with arrayGeoRooms, so it must hold an entry for
	 * every room.
	 */
	private ArrayList<ModFeedback> arrayFeedbacks = new ArrayList<ModFeedback>();
	private boolean placesDrawn = false;
	/**
	 * Static pixel sizes are shared by all instances and are set by setupPhotoSizes from the
	 * screen density.
	 */
	public static int iconSize = 0;
	private static int blurSize = 0;
	private static int iconFeedSize = 0;
	public static final int BLUR_DEFAULT_SIZE = 140;

	/**
	 * The View is built on the application context, while the activity is kept in act for dialogs,
	 * inflaters and starting activities. After this the static blurSize equals the display width
	 * in pixels, until setupPhotoSizes is called again.
	 */
	public MainScreen(MainActivity activity, RelativeLayout ll) {
		super(activity.getApplicationContext());
		this.act = activity;
		imgLoader = act.imageLoader;

		Display display = activity.getWindowManager().getDefaultDisplay();
		blurSize = display.getWidth();
		Log.d("msDebug",
				"number of views in mainlayout: "
						+ String.valueOf(ll.getChildCount()));

		init(activity, ll);

	}

	public Activity getActivity() {
		return act;
	}

	public ImageLoader getImageLoader() {
		return imgLoader;
	}

	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}

	public CustomGridView getFriendsGridView() {
		return null;
	}

	/**
	 * Maps the screen density to fixed image sizes; any density not listed falls back to the
	 * medium values. Because blurSize is static, this and the constructor overwrite each other,
	 * and whichever runs last wins.
	 */
	public static void setupPhotoSizes(Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;

		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
			iconFeedSize = 36;
			iconSize = 55;
			blurSize = 155;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			iconFeedSize = 56;
			iconSize = 85;
			blurSize = 230;
			break;
		case DisplayMetrics.DENSITY_TV:
			iconFeedSize = 73;
			iconSize = 110;
			blurSize = 305;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			iconFeedSize = 83;
			iconSize = 160;
			blurSize = 340;
			break;
		case DisplayMetrics.DENSITY_400:
			iconFeedSize = 100;
			iconSize = 170;
			blurSize = 400;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			iconFeedSize = 83;
			iconSize = 160;
			blurSize = 440;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			iconFeedSize = 100;
			iconSize = 180;
			blurSize = 400;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			iconFeedSize = 120;
			iconSize = 220;
			blurSize = 440;
			break;
		default:
			iconFeedSize = 56;
			iconSize = 85;
			blurSize = 230;
			break;
		}

	}

	/**
	 * Inflates the screen, wires the header, the pull handlers, the adapter and the scroll
	 * behaviour. The adapter starts with one block that holds only an invite entry, so the list is
	 * never empty before the first friends load.
	 */
	public void init(MainActivity activity, RelativeLayout ll) {

		view = View.inflate(activity, R.layout.main_screen, ll);

		friendsLV = (PullToRefreshLV) view.findViewById(R.id.friendsListView);
		// The carousel and the feedback widgets live in a separate header layout that is added to
		// the list, so they scroll away with it.
		lvHeader = act.getLayoutInflater().inflate(
				R.layout.main_screen_lv_header, null);

		viewFlipper = (ViewFlipper) lvHeader
				.findViewById(R.id.main_screen_flipper);

		tvFeedbackTitle = (TextView) lvHeader.findViewById(R.id.feedback_title);

		tvFeedbackBody = (TextView) lvHeader.findViewById(R.id.feedback_body);
		tvFeedbackTime = (TextView) lvHeader.findViewById(R.id.feedback_time);

		bFeedbackMore = (ImageView) lvHeader
				.findViewById(R.id.feedback_more_button);

		TextView mainTitle1 = (TextView) lvHeader
				.findViewById(R.id.main_screen_places_title);
		TextView mainTitle2 = (TextView) lvHeader
				.findViewById(R.id.main_screen_places_title_2);

		final View addFriendsBtn = view.findViewById(R.id.add_friends_button);
		rlFeedbackOverlay = lvHeader.findViewById(R.id.feedback_overlay);
		bFeedbackSend = (Button) lvHeader.findViewById(R.id.send_feedback);

		ivFeedbackAva = (ImageViewMasked) lvHeader.findViewById(R.id.ava_field);
		rbFeeedbackRating = (RatingBar) lvHeader
				.findViewById(R.id.feedback_ratingbar);

		noFeedbackLayout = lvHeader.findViewById(R.id.no_feedback_layout);

		tvFeedbackNoFeedbackYet = (TextView) lvHeader
				.findViewById(R.id.no_feedback_textview);

		FontAdapter.setupTextView(mainTitle1, "fonts/gothicb.ttf");
		FontAdapter.setupTextView(mainTitle2, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvFeedbackNoFeedbackYet, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvFeedbackTitle, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvFeedbackBody, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvFeedbackTime, "fonts/gothic.ttf");
		FontAdapter.setupTextView(bFeedbackSend, "fonts/gothic.ttf");

		Utils.setupPullToRefreshLV(friendsLV, act);

		ivIcon = (ImageView) lvHeader
				.findViewById(R.id.ivChatsOnPlacesNearestIcon);

		friendsLV.addHeaderView(lvHeader);

		// Pulling down reruns the home action of the bottom menu.
		friendsLV
				.setOnPullDownUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {

					@Override
					public void onUpdateStart() {
					}

					@Override
					public void updateBackground() {
					}

					@Override
					public void updateUI() {
						act.bottomMenu.homeClick();
					}
				});

		// Pulling up loads the next page of 20 users, starting at the current skip offset and
		// using the location stored in settings.
		friendsLV
				.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
					@Override
					public void onUpdateStart() {
						preventNotify = true;

					}

					@Override
					public void updateBackground() {
					}

					@Override
					public void updateUI() {
						System.out.println("UPDATE MAINSCREEN");

						ModelLocation location = SettingsAdapter
								.ReadLocation(getContext());
						if (act.getOnlineServiceManager() != null)
							act.getOnlineServiceManager()
									.getUsers(location.Latitude,
											location.Longitude, 0, false,
											act.mainScreen.getSkip(), 20,
											Constants.ALL_PEOPLE, "", 0);
					}
				});
		fm = activity.getSupportFragmentManager();
		// Must run before the adapter is created: the adapter receives friendsM and starts with
		// the invite block already in it.
		makeVoidList();

		adapter = new ListViewFriendsAdapter(this, friendsM, peopleM);
		friendsLV.setAdapter(adapter);

		// The add-friends button starts fully transparent; the scroll listener fades it in once
		// the header has scrolled out of view.
		ViewHelper.setAlpha(addFriendsBtn, 0);

		friendsLV.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view,
					int scrollState) {
				adapter.currentScrollState = scrollState;
				// The carousel timer pauses while the list moves and restarts when the list comes
				// to rest; the adapter is refreshed at that point unless a pull-up load is
				// running.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					startNormalFlipping();
					if (!preventNotify)
						adapter.notifyDataSetChanged();
				} else {

					stopNormalFlipping();
				}
			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				// Item 0 is the header. At the top the button fades out over 400 ms and its click
				// handler is removed; once the list scrolls down, the button fades in and the
				// handler is attached again.
				if (isButtonAddFriendsVisible && firstVisibleItem == 0) {
					ViewPropertyAnimator.animate(addFriendsBtn).alpha(0)
							.setDuration(400).start();
					addFriendsBtn.setOnClickListener(null);
					addFriendsBtn.setClickable(false);
					isButtonAddFriendsVisible = false;
				} else if (!isButtonAddFriendsVisible && firstVisibleItem != 0) {
					ViewPropertyAnimator.animate(addFriendsBtn).alpha(1)
							.setDuration(400).start();
					addFriendsBtn.setClickable(true);
					addFriendsBtn.setOnClickListener(addClickListener);
					isButtonAddFriendsVisible = true;
				}
			}
		});

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * Builds the placeholder block with only an invite entry, using the current block color.
	 */
	private void makeVoidList() {
		ModelMainScreenAdapterLVItem blck = new ModelMainScreenAdapterLVItem(
				isBlockOdd);

		blck.add(new ModelMainScreenAdapterLVItem.InviteWrapper());
		friendsM.add(blck);
	}

	public ArrayList<ModRoom> getGeoRooms() {
		return arrayGeoRooms;
	}

	public ArrayList<ViewHolder> getViewHolders() {
		return viewHolders;
	}

	private ImageView bFeedbackMore;

	/**
	 * Looks up the overlay widgets in the header and sets their fonts; RefreshPlacesList calls it
	 * before and after building pages.
	 */
	private void initViewsInViewFlipper() {
		viewOverlay = (CustomFlipperView) lvHeader
				.findViewById(R.id.viewFlipperOverlay);
		tvPlaceName = (TextView) lvHeader
				.findViewById(R.id.tvChatsOnPlacesNearestName);
		tvPlaceAddress = (TextView) lvHeader
				.findViewById(R.id.tvChatsOnPlacesNearestAdress);
		tvPlaceCategory = (TextView) lvHeader
				.findViewById(R.id.tvChatsOnPlacesNearestCatName);
		tvPlaceRast = (TextView) lvHeader.findViewById(R.id.tvRast);
		tvPlaceOnline = (TextView) lvHeader.findViewById(R.id.tvOnline);
		tvPeopleInRoom = (TextView) lvHeader
				.findViewById(R.id.tvNumberOfPeopleInRoom);
		ratingBar = (RatingBar) lvHeader.findViewById(R.id.ratingbar);

		FontAdapter.setupTextView(tvPlaceName, "fonts/gothicb.ttf");
		FontAdapter.setupTextView(tvPlaceAddress, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvPlaceCategory, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvPlaceRast, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvPlaceOnline, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvPeopleInRoom, "fonts/gothic.ttf");
	}

	/**
	 * Hides the overlay at once and cancels any fade-in that prepareToFriendsRequest started.
	 */
	void invisibilizeViewFLipperOverlay() {
		ViewHelper.setAlpha(viewOverlay, 0);

		if (animation != null)
			animation.cancel();
	}

	private ViewPropertyAnimator animation;

	/**
	 * Fills the overlay with the room's details and its latest feedback. When the feedback's
	 * userId is empty, the overlay instead shows a prompt to write a review. With a null room or
	 * feedback it only goes on to prepareToFriendsRequest, which fades the overlay in and, on a
	 * first load, requests users.
	 */
	void fillMaskView(final ModRoom room, final ModFeedback feedback,
			final boolean isNeedToAnimate, boolean isFirstLoad) {

		if (room != null && feedback != null) {

			tvPlaceName.setText(room.name.toUpperCase());

			// The literal string "false" means there is no address; in that case the field is
			// cleared.
			if (!room.adress.equals("false"))
				tvPlaceAddress.setText(room.adress);
			else
				tvPlaceAddress.setText("");
			tvPlaceCategory.setText("(" + room.catname + ")");
			Utils.getDistanceString(room.distance, tvPlaceRast);

			// A count of zero shows nothing instead of an online count of zero.
			if (room.online == 0)
				tvPlaceOnline.setText("");
			else
				tvPlaceOnline.setText(getResources().getString(
						R.string.WORD_ONLINE)
						+ " " + room.online);
			tvPeopleInRoom.setText(String.valueOf(room.userCount));
			ratingBar.setRating(room.getRating());

			// Tapping the feedback area opens the place's profile and waits for its result under
			// request code 1123.
			rlFeedbackOverlay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					act.startActivityForResult(new Intent(act,
							PlaceProfileActivity.class).putExtra("place_id",
							room.sId), 1123);

				}
			});

			// A non-empty userId marks real feedback: show the author, rating, text and relative
			// time, and hide the prompt for new feedback.
			if (!feedback.userId.contentEquals("")) {

				rlFeedbackOverlay.setVisibility(View.VISIBLE);

				noFeedbackLayout.findViewById(R.id.no_feedback_layout)
						.setVisibility(View.INVISIBLE);
				tvFeedbackNoFeedbackYet.setVisibility(View.INVISIBLE);
				bFeedbackSend.setVisibility(View.INVISIBLE);

				String url = Utils.getImageUrlResizedWidth(act,
						feedback.ava,
						(int) getResources().getDimension(
								R.dimen.main_screen_feedback_ava_size));

				// The flip timer is re-armed only after the author's avatar has loaded, so a page
				// is not flipped away before its overlay is complete.
				imgLoader.DisplayImage(url, ivFeedbackAva, false,
						new Runnable() {

							@Override
							public void run() {
								startNormalFlipping();

								if (isNeedToAnimate) {
									viewOverlay
											.setTrueOnAnimationListener(new CustomFlipperView.TrueAnimationListener() {

												@Override
												public void onAnimationStart() {

													stopNormalFlipping();
												}

												@Override
												public void onAnimationEnd() {

													startNormalFlipping();
													animation = null;
												}
											});
								}
							}
						});

				// The vote arrives as a string and is parsed to a float; a value that is not a
				// number throws NumberFormatException here.
				rbFeeedbackRating.setRating(Float.valueOf(feedback.vote));
				tvFeedbackBody.setText(feedback.text);
				tvFeedbackTitle.setText(feedback.name);
				tvFeedbackTime.setText(Utils.generateLastMessageTimeString(
						act.getApplicationContext(), feedback.unixtime));
			} else {
				// No feedback yet: show the prompt and the send button. The timer is restarted
				// right away because there is no avatar to wait for.
				startNormalFlipping();

				noFeedbackLayout.setVisibility(View.VISIBLE);
				rlFeedbackOverlay.setVisibility(View.INVISIBLE);
				tvFeedbackNoFeedbackYet.setVisibility(View.VISIBLE);
				bFeedbackSend.setVisibility(View.VISIBLE);
				bFeedbackSend.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Guest accounts get the account dialog instead of the review form.
						if (SettingsAdapter.ReadGuest(act)) {
							act.accGuestDialog.show();
						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(act);
							LayoutInflater inflater = act.getLayoutInflater();
							View addReviewView = inflater.inflate(
									R.layout.add_review, null);
							FontAdapter.setupTextView(
									(TextView) addReviewView
											.findViewById(R.id.add_review_title),
									"fonts/gothic.ttf");
							final ImageButton closeDialog = (ImageButton) addReviewView
									.findViewById(R.id.closeDialog);

							final EditText addFeedbackET = (EditText) addReviewView
									.findViewById(R.id.etMessageText);

							// Limits the review to under 400 characters. previousText keeps the
							// last accepted text. When the length reaches 400, the restore is
							// posted rather than done inline, because calling setText inside
							// afterTextChanged would run this watcher again while it is still
							// running.
							addFeedbackET.addTextChangedListener(new TextWatcher() {
								private static final int MAX_LENGTH = 400;
								String previousText;

								@Override
								public void onTextChanged(CharSequence s,
										int start, int before, int count) {

								}

								@Override
								public void beforeTextChanged(CharSequence s,
										int start, int count, int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {
									// defines when to stop
									if (s.length() >= MAX_LENGTH) {

										addFeedbackET.post(new Runnable() {
											@Override
											public void run() {
												// restore previous text and
												// reset cursor position
												addFeedbackET
														.setText(previousText);
												// Example: 399 characters plus one keystroke gives
												// 400, so the 399-character text comes back with the
												// cursor at min(399, 399) = 399, which is the end.
												addFeedbackET
														.setSelection(Math.min(MAX_LENGTH - 1,
																addFeedbackET.length()));
											}
										});

										Toast.makeText(act,
												act.getString(R.string.length_of_message_body400),
												Toast.LENGTH_LONG).show();

									} else {
										// Only texts below the limit are remembered, so the
										// restore always goes back to a valid length.
										previousText = s.toString();
									}
								}
							});

							final RatingBar addReviewRatingBar = (RatingBar) addReviewView
									.findViewById(R.id.add_review_rating_bar);
							FontAdapter.setupTextView(addFeedbackET,
									"fonts/gothic.ttf");
							final Button addSendFeedback = (Button) addReviewView
									.findViewById(R.id.dlg_send_feedback);
							final Button addCancelFeedback = (Button) addReviewView
									.findViewById(R.id.dlg_cancel_feedback);

							FontAdapter.setupTextView(addCancelFeedback,
									"fonts/gothicb.ttf");
							FontAdapter.setupTextView(addSendFeedback,
									"fonts/gothicb.ttf");
							FontAdapter.setupTextView(
									(TextView) addReviewView
											.findViewById(R.id.rate_place),
									"fonts/gothic.ttf");

							final AlertDialog ad = builder.create();

							ad.setView(addReviewView, 0, 0, 0, 0);
							ad.show();

							addSendFeedback
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// Before sending, the text is trimmed and the rating
											// must be at least 1. An empty body is reported before
											// a missing rating; when both are missing, only the
											// body message is shown.
											String body = "";
											body += addFeedbackET.getText()
													.toString().trim();
											String vote = String
													.valueOf(addReviewRatingBar
															.getRating());
											if (!body.contentEquals("")
													&& addReviewRatingBar
															.getRating() >= 1) {
												if (act.getOnlineServiceManager() != null) {
													ModFeedback feed = new ModFeedback(
															room.sId, body,
															vote,
															SettingsAdapter
																	.generateNewFeedbackId(act));
													// Flags that places need reloading before the
													// feedback is sent, so the new review shows up on
													// the next places refresh.
													UpdateReminder
															.getInstance()
															.setPlaces(true);
													act.getOnlineServiceManager()
															.setFeedback(feed);
												}
												// The dialog closes after valid input even when
												// there is no service manager and nothing was sent.
												ad.dismiss();

											} else if (body.contentEquals("")) {
												Toast.makeText(
														act,
														act.getString(R.string.please_write_feedback),
														Toast.LENGTH_LONG)
														.show();
											} else if (addReviewRatingBar
													.getRating() < 1) {
												Toast.makeText(
														act,
														act.getString(R.string.please_vote_feedback),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									});
							addCancelFeedback
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											ad.dismiss();
										}
									});

							closeDialog.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									ad.dismiss();
								}
							});

						}

					}
				});

			}

			// Animates the overlay: the timer stops while the animation runs and starts again when
			// it ends.
			if (isNeedToAnimate)
				viewOverlay
						.setTrueOnAnimationListener(new CustomFlipperView.TrueAnimationListener() {

							@Override
							public void onAnimationStart() {
								Log.d("viewOverlayAnim", "animation stop");
								stopNormalFlipping();
							}

							@Override
							public void onAnimationEnd() {
								Log.d("viewOverlayAnim", "animation stop");
								startNormalFlipping();
								animation = null;
							}
						});
		}
		// Runs for every call, including a null room, so the overlay fade-in and the first users
		// request still happen when there are no places.
		prepareToFriendsRequest(isFirstLoad);
	}

	/**
	 * Cancels the pending flip and drops the Handler, so a later start always schedules exactly
	 * one fresh flip.
	 */
	public void stopNormalFlipping() {
		Log.d("ImageViewTest", "stopNormalFlipping");
		if (normalFlippingHandler != null) {
			normalFlippingHandler.removeCallbacks(flippingRunnable);
			normalFlippingHandler = null;
		}
	}

	/**
	 * Replaces any pending flip with a new one in SCROLL_DELAY ms; it does nothing while
	 * forceStopFlipping is set.
	 */
	void startNormalFlipping() {
		if (forceStopFlipping == false) {
			stopNormalFlipping();
			Log.d("ImageViewTest", "startNormalFlipping");
			normalFlippingHandler = new Handler();
			normalFlippingHandler.postDelayed(flippingRunnable, SCROLL_DELAY);
		}

	}

	/**
	 * Slides a view in from one parent width to the right to its place in 200 ms, speeding up as
	 * it goes; the other three helpers below work the same way in the other directions.
	 */
	public Animation inFromRightAnimation(Animation.AnimationListener listener) {

		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		if (listener != null)
			inFromRight.setAnimationListener(listener);
		return inFromRight;
	}

	public Animation outToLeftAnimation(Animation.AnimationListener listener) {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		if (listener != null)
			outtoLeft.setAnimationListener(listener);
		return outtoLeft;
	}

	public Animation inFromLeftAnimation(Animation.AnimationListener listener) {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		if (listener != null)
			inFromLeft.setAnimationListener(listener);
		return inFromLeft;
	}

	public Animation outToRightAnimation(Animation.AnimationListener listener) {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		if (listener != null)
			outtoRight.setAnimationListener(listener);
		return outtoRight;
	}

	/**
	 * Rebuilds the carousel from copies, because RefreshPlacesList clears arrayGeoRooms and
	 * arrayFeedbacks before adding from its arguments, and passing the fields themselves would
	 * empty them.
	 */
	public void refreshFlipper() {
		ArrayList<ModRoom> rooms = new ArrayList<ModRoom>(arrayGeoRooms);
		ArrayList<ModFeedback> feeds = new ArrayList<ModFeedback>(
				arrayFeedbacks);
		stopNormalFlipping();
		RefreshPlacesList(rooms, feeds, false);
	}

	/**
	 * Rebuilds the carousel from the given lists. isNew marks a first load, which lets
	 * prepareToFriendsRequest fetch users afterwards. Nothing happens once freeResources has set
	 * viewFlipper to null.
	 */
	public void RefreshPlacesList(ArrayList<ModRoom> rooms,
			ArrayList<ModFeedback> feedbacks, boolean isNew) {
		if (viewFlipper != null) {
			System.out.println("REFRESH_PLACES_LIST : " + rooms.size());
			if (isNew) {
				placesDrawn = false;
			}

			// The header is removed first and added back only when there are rooms, so an empty
			// result hides the carousel entirely.
			try {
				friendsLV.removeHeaderView(lvHeader);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (viewFlipper != null)
				viewFlipper.removeAllViews();

			if (rooms != null && !rooms.isEmpty()) {

				friendsLV.addHeaderView(lvHeader);

				arrayFeedbacks.clear();
				arrayFeedbacks.addAll(feedbacks);
				arrayGeoRooms.clear();
				arrayGeoRooms.addAll(rooms);
				viewHolders.clear();
				forceStopFlipping = false;
				// Each rebuild starts again at the first room with the timer allowed, and any
				// pages from before are cleared.
				activeRoom = 0;
				viewFlipper.stopFlipping();
				viewFlipper.removeAllViews();

				LayoutInflater inflater = act.getLayoutInflater();

				initViewsInViewFlipper();
				if (rooms.isEmpty()) {
					act.waitView.dismiss();
				}

				ArrayList<CustomFlipperView> views = new ArrayList<CustomFlipperView>();
				// Makes one page per room. Only the first room's round icon is loaded now, and
				// only the blurred images of the first two pages and the last page, so a swipe in
				// either direction from page 0 finds its image ready. Other pages are filled later
				// by animationListener.
				for (int i = 0; i < arrayGeoRooms.size(); i++) {

					final ModRoom room = arrayGeoRooms.get(i);

					CustomFlipperView newView = (CustomFlipperView) inflater
							.inflate(R.layout.main_screen_place_image_layout,
									viewFlipper, false);

					views.add(newView);

					ViewHolder holder = new ViewHolder();
					holder.rootLayout = newView;

					holder.ivBlur = (ImageView) newView
							.findViewById(R.id.iv_blur);
					viewHolders.add(holder);

					try {

						// start download images

						int size = (int) getResources().getDimension(
								R.dimen.main_screen_place_round_img_size);

						final String urlBlur = Utils.getImageUrlResized(act,
								room.img, blurSize, 15);

						final String url = Utils.getImageUrlResized(act,
								room.img, size);

						if (i == 0)
							imgLoader.DisplayImage(url, ivIcon, true, null);

						if ((i >= 0 && i < 2)
								|| i == arrayGeoRooms.size() - 1) {

							imgLoader.DisplayImage(urlBlur, holder.ivBlur, false,
									new Runnable() {

										@Override
										public void run() {
											act.waitView.dismiss();

										}
									});
						}

					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}

				}
				int mySize = iconFeedSize;
				Utils.getImageUrlResized(act,
						SettingsAdapter.ReadAvatar(act), mySize);
				// A new swipe listener is bound to this screen each time the flipper is rebuilt.
				if (listener != null) {
					listener = null;
				}
				for (CustomFlipperView view : views) {
					viewFlipper.addView(view);
				}
				listener = new OnSwipeToucListenerMainScreen(this);
				viewFlipper.setOnTouchListener(listener);
				viewFlipper.stopFlipping();
				// The default transition slides the new page in from the right and the old one out
				// to the left, which matches a left swipe.
				viewFlipper.setInAnimation(inFromRightAnimation(null));
				viewFlipper.setOutAnimation(outToLeftAnimation(null));
				initViewsInViewFlipper();
				invisibilizeViewFLipperOverlay();

				ModRoom room = null;
				ModFeedback feed = null;
				if (arrayGeoRooms.size() > 0) {

					room = arrayGeoRooms.get(0);
					feed = arrayFeedbacks.get(0);

					// Only with two or more rooms does the first page get the neighbour-loading
					// listener and the timer; a single room sets forceStopFlipping instead.
					if (arrayGeoRooms.size() > 1) {

						CustomFlipperView flipperView = viewHolders
								.get(activeRoom).rootLayout;
						flipperView
								.setTrueOnAnimationListener(animationListener);
						startNormalFlipping();
					} else
						forceStopFlipping = true;

				}
				fillMaskView(room, feed, true, isNew);

			} else {
				// No rooms: the overlay fields are left as they are, and only the fade-in and the
				// first-load users request run.
				fillMaskView(null, null, true, isNew);
			}
		}

	}

	/**
	 * Merges a page of users into the list. A page with skip 0 restarts the list; later pages add
	 * to it. Users already seen, by id, only have their distance updated, so paging never shows
	 * duplicates. An empty first page leaves the blocks unchanged and just refreshes the adapter.
	 */
	public void RefreshFriendsList(final ArrayList<ModUser> friends) {

		if (friends.size() == 20 || !friends.isEmpty() || skip != 0) {

			if (skip == 0) {
				this.friends.clear();
				usersById.clear();
			}

			for (ModUser user : friends) {

				ModUser userFromMap = usersById.get(user.id);

				if (userFromMap == null) {
					this.friends.add(user);
					usersById.put(user.id, user);
				} else {
					userFromMap.distance = user.distance;
				}
			}

			ArrayList<ModUser> all = new ArrayList<ModUser>();
			all.addAll(this.friends);
			all.addAll(people);

			// Sorts by distance, nearest first; for example distances 600, 120 and 300 come out as
			// 120, 300, 600.
			Collections.sort(all, new Comparator<ModUser>() {

				@Override
				public int compare(ModUser lhs, ModUser rhs) {
					return rhs.distance > lhs.distance ? -1
							: (rhs.distance == lhs.distance ? 0 : 1);
				}
			});

			friendsM.clear();
			friendsM.addAll(adaptFriends(all, true));
			RefreshFPList();

		} else {
			RefreshFPList();
		}

	}

	/**
	 * Resets the block color so that the next adaptFriends run starts with the same color as this
	 * one did.
	 */
	private void RefreshFPList() {
		isBlockOdd = true;
		friendsLV.invalidate();
		adapter.refreshAdapter(friendsM, peopleM);
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	/**
	 * skip is the offset of the next users page; pull-up and first-load requests read it, and a
	 * value of 0 makes RefreshFriendsList start over.
	 */
	public void incrementSkip(int incr) {
		skip += incr;
	}

	/**
	 * Width in distance units of each band used to group users.
	 */
	private static final int DISTANCE_STEP = 250;
	/**
	 * Index of the users in friends by id, used to detect duplicates across pages; cleared
	 * together with friends.
	 */
	private HashMap<String, ModUser> usersById = new HashMap<String, ModUser>();

	private int skip = 0;
	private ArrayList<ModUser> friends = new ArrayList<ModUser>();
	private ArrayList<ModUser> people = new ArrayList<ModUser>();

	// FLAG для чередования блоков
	private boolean isBlockOdd = true;
	/**
	 * Index of the page shown before the current one; animationListener compares it with
	 * activeRoom to work out the swipe direction.
	 */
	public int previousActiveRoom = 0;

	/**
	 * Packs users sorted by distance into blocks. A block is closed when it is full or when the
	 * distance band changes, and each closed block flips the color. An invite entry always ends
	 * the last block. Afterwards, any block whose band equals the one before it gets distance -1,
	 * which marks it as continuing that band; for example bands 250, 250, 500 become 250, -1, 500.
	 */
	private ArrayList<ModelMainScreenAdapterLVItem> adaptFriends(
			ArrayList<ModUser> friends, boolean isFriends) {

		ArrayList<ModelMainScreenAdapterLVItem> result = new ArrayList<ModelMainScreenAdapterLVItem>();

		// An empty list still gives one block, holding only the invite entry, and a single user
		// shares its block with the invite.
		if (friends.size() == 0) {
			ModelMainScreenAdapterLVItem blck = new ModelMainScreenAdapterLVItem(
					isBlockOdd);

			blck.add(new ModelMainScreenAdapterLVItem.InviteWrapper());
			addModel(result, blck);
		} else if (friends.size() == 1) {
			ModelMainScreenAdapterLVItem blck = new ModelMainScreenAdapterLVItem(
					isBlockOdd);
			blck.add(friends.get(0));
			blck.add(new ModelMainScreenAdapterLVItem.InviteWrapper());
			blck.setDistance(getDistSegment(friends.get(0)));
			addModel(result, blck);
		} else {
			ModelMainScreenAdapterLVItem blck = new ModelMainScreenAdapterLVItem(
					isBlockOdd);
			// Starting at 0 makes the first user always count as a new band, because
			// getDistSegment returns at least 250 for non-negative distances.
			int previousSegmnetRast = 0;
			for (int i = 0; i < friends.size(); i++) {

				if (blck.getItemFull()) {
					addModel(result, blck);
					changeBlockColor();
					blck = new ModelMainScreenAdapterLVItem(isBlockOdd);
				}

				ModUser currentUser = friends.get(i);

				int currentSegmentRast = getDistSegment(currentUser);
				ModUser prevUser = (i - 1) > 0 ? friends.get(i - 1) : null;

				// обрбатываем начало нового сегмента
				if (previousSegmnetRast != currentSegmentRast) {

					// A new band starts a new block unless the current block is still empty.
					previousSegmnetRast = currentSegmentRast;

					if (!blck.getItemEmpty()) {
						addModel(result, blck);
						changeBlockColor();
						blck = new ModelMainScreenAdapterLVItem(isBlockOdd);
						add_current_usr(blck, currentUser);

					} else {
						add_current_usr(blck, currentUser);
					}
				} else {
					if (blck.getItemFull()) {
						addModel(result, blck);
						changeBlockColor();
						blck = new ModelMainScreenAdapterLVItem(isBlockOdd);
					}
					add_current_usr(blck, currentUser);
				}
			}

			// If the last block is full, the invite goes into a new block of the other color.
			if (blck.getItemFull()) {
				addModel(result, blck);
				changeBlockColor();
				blck = new ModelMainScreenAdapterLVItem(isBlockOdd);
			}
			blck.add(new ModelMainScreenAdapterLVItem.InviteWrapper());
			addModel(result, blck);

			// -2 cannot match any band, so the first block always keeps its distance.
			int previousDist = -2;
			for (ModelMainScreenAdapterLVItem block : result) {
				// sign of block merging
				if (block.getDistance() == previousDist) {
					block.setDistance(-1);
				} else {
					previousDist = block.getDistance();
				}
			}
		}
		return result;
	}

	private void addModel(ArrayList<ModelMainScreenAdapterLVItem> result,
			ModelMainScreenAdapterLVItem blck) {
		result.add(blck);
	}

	private void changeBlockColor() {
		isBlockOdd = !isBlockOdd;
	}

	private void add_current_usr(ModelMainScreenAdapterLVItem blck,
			ModUser currentUser) {
		blck.add(currentUser);
		blck.setDistance(getDistSegment(currentUser));
	}

	/**
	 * Rounds a distance down to a multiple of 250 and adds one step, giving the upper edge of its
	 * band: 0 and 249 give 250, 250 gives 500, and 600 gives 750.
	 */
	private int getDistSegment(ModUser currentUser) {
		return (currentUser.distance / DISTANCE_STEP) * DISTANCE_STEP
				+ DISTANCE_STEP;
	}

	/** Fake data generator */
	private ArrayList<ModelFriendsDist> makeFakeList(ModUser friend) {

		ArrayList<ModelFriendsDist> result = new ArrayList<ModelFriendsDist>();
		// Distance is raised before use, so the four groups are 500, 750, 1000 and 1250, holding
		// 4, 3, 9 and 2 copies of the given user.
		int firstDistance = 250;

		for (int i = 0; i < 4; i++) {
			firstDistance += 250;
			ArrayList<ModUser> users = new ArrayList<ModUser>();

			int numberOfFriends = 0;
			switch (i) {
			case 0:
				numberOfFriends = 4;
				break;
			case 1:
				numberOfFriends = 3;
				break;
			case 2:
				numberOfFriends = 9;
				break;
			case 3:
				numberOfFriends = 2;
				break;
			}
			for (int j = 0; j < numberOfFriends; j++) {
				ModUser item = new ModUser(friend.id, friend.name, friend.img,
						friend.friend, friend.distance, friend.online,
						friend.lat, friend.lon, friend.lastVisit,
						friend.UserSex, friend.status);

				users.add(item);
			}
			result.add(new ModelFriendsDist(firstDistance, users));

		}

		return result;

	}

	/**
	 * Turns off pull-up paging once there is nothing more to load.
	 */
	public void setNoData() {
		friendsLV.setPullUpOff();
	}

	/**
	 * An empty id refreshes every row; any other id is passed to the adapter so that only that
	 * entry is updated.
	 */
	public void notifyNewMessage(String id) {
		if (adapter != null) {
			if (id.contentEquals("")) {
				friendsLV.invalidate();
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyNewMessage(id);
			}
		}
	}

	public void notifyNewFriendRequest(String id) {
		if (adapter != null) {
			adapter.notifyNewFriendRequest(id);
		}
	}

	/**
	 * Releases the screen step by step. Each step sits in its own try so that one failure does not
	 * skip the rest. Setting viewFlipper to null makes later RefreshPlacesList and
	 * prepareToFriendsRequest calls do nothing.
	 */
	public void freeResources() {

		if (getViewFlipper() != null)
			act.menu.removeIgnoredView(getViewFlipper());

		friendsLV.setOnPullUpUpdateTask(null);

		friendsLV.setOnScrollListener(null);
		listener = null;
		try {
			stopNormalFlipping();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (animation != null) {
				animation.cancel();
				animation = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (viewOverlay != null)
				viewOverlay.removeTrueOnAnimationListener();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			for (ViewHolder holder : viewHolders) {
				holder.rootLayout.removeTrueOnAnimationListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewHolders.clear();

		try {
			if (viewFlipper != null) {
				viewFlipper.stopFlipping();
				viewFlipper.setOnTouchListener(null);
				viewFlipper.removeAllViews();
				viewFlipper = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Queued on the flipper's message queue, so it runs after the current UI work. The overlay
	 * fades in over 500 ms, and only a first load then requests the first 20 users at the current
	 * skip offset. Without an overlay, that request is made straight away.
	 */
	private void prepareToFriendsRequest(final boolean isFirstLoad) {
		if (viewFlipper != null)
			viewFlipper.post(new Runnable() {

				@Override
				public void run() {
					if (viewOverlay != null) {

						animation = ViewPropertyAnimator.animate(viewOverlay)
								.alpha(1).setDuration(500);
						animation.start();
						animation.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animator) {
							}

							@Override
							public void onAnimationRepeat(Animator animator) {
							}

							@Override
							public void onAnimationEnd(Animator animator) {

								if (viewFlipper != null)
									viewFlipper.post(new Runnable() {

										@Override
										public void run() {
											// Later refreshes leave users already loaded in place;
											// new users come in through pull-up or an explicit
											// request.
											if (isFirstLoad) {
												// if people are already loaded
												// don't
												// reload them!
												ModelLocation location = SettingsAdapter
														.ReadLocation(act);
												act.getOnlineServiceManager()
														.getUsers(
																location.Latitude,
																location.Longitude,
																0,
																false,
																skip,
																20,
																Constants.ALL_PEOPLE,
																"", 0);
											}
										}
									});
								animation.setListener(null);
							}

							@Override
							public void onAnimationCancel(Animator animator) {

							}
						});

					} else {
						// Same first-load request as above, made without the fade when the overlay
						// has not been found yet.
						if (viewFlipper != null)
							viewFlipper.post(new Runnable() {

								@Override
								public void run() {
									if (isFirstLoad) {
										// if people are already loaded
										// don't
										// reload them!
										ModelLocation location = SettingsAdapter
												.ReadLocation(act);
										act.getOnlineServiceManager()
												.getUsers(location.Latitude,
														location.Longitude, 0,
														false, skip, 20,
														Constants.ALL_PEOPLE,
														"", 0);
									}
								}
							});
					}
				}
			});
	}
}
