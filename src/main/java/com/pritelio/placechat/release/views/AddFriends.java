/*
 * Builds the friend-invite screen by inflating a layout into the given container, styling its text
 * and wiring one button per social network to launch a matching activity. Each network button
 * starts its activity with an action extra; some also pass where the invite came from. The Next
 * button is hidden inside MainActivity, and elsewhere it only acts when the context is a
 * RegistrationActivity. After layout, a pulsing highlight is placed behind the button chosen by
 * setGreenBgPosition.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.GooglePlusActivity;
import com.pritelio.placechat.release.activities.LoginFBActivity;
import com.pritelio.placechat.release.activities.LoginVKnewActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.activities.TwitterActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class AddFriends extends View {

	/**
	 * Highlighted button index: 1 Facebook, 2 VK, 3 Twitter, 4 Google Plus; 0 or any other value
	 * shows no highlight.
	 */
	private int btn_num_green = 0;
	public static final int REQUEST_VK_FRIEND = 5;
	public WaitView waitView;
	private View view;
	private Context context;
	private TextView tvAddFriends;
	/**
	 * Intent extra key that carries where the invite came from.
	 */
	public static final String INVITE_FROM_WHICH_PLACE = "invite_from_which_place";
	private Button btnAddFB;
	private Button btnAddVK;
	private Button btnAddTW;
	private Button btnAddGP;	
	private Button btnNext;
	private String fromWhichPlace = "";
	private RelativeLayout rlBtn_add_friends;
	private float dens;
	private static final String SCREEN_NAME = "Registration_Friends";

	public AddFriends(Context c,
			AttributeSet attrs) {
		super(c, attrs);

	}
	/**
	 * The context must be an Activity, since it is cast to one for the analytics call; another
	 * context type throws ClassCastException.
	 */
	public AddFriends(final Context c, RelativeLayout rl, String fromWhichPlace) {
		super(c);
		this.fromWhichPlace = fromWhichPlace;
		view = inflate(c, R.layout.registration_step4, rl);
		context = c;
		AnalyticsUtils.SendScreen((Activity) context, SCREEN_NAME);
		tvAddFriends = FontAdapter.setupTextView(
				(TextView) view.findViewById(R.id.tvAddFriends),
				"fonts/gothic.ttf");
		btnAddVK = (Button) FontAdapter.setupTextView(
				(Button) view.findViewById(R.id.btnAddFriendsVK),
				"fonts/gothic.ttf");
		btnAddFB = (Button) FontAdapter.setupTextView(
				(Button) view.findViewById(R.id.btnAddFriendsFB),
				"fonts/gothic.ttf");
		btnAddTW = (Button) FontAdapter.setupTextView(
				(Button) view.findViewById(R.id.btnAddFriendsTW),
				"fonts/gothic.ttf");
		btnAddGP = (Button) FontAdapter.setupTextView(
				(Button) view.findViewById(R.id.btnAddFriendsGPlay),
				"fonts/gothic.ttf");
		
		btnNext = (Button) FontAdapter.setupTextView(
				(Button) view.findViewById(R.id.btnOk),
				"fonts/gothicb.ttf");

		
		btnAddVK.setText(Html.fromHtml(getResources().getString(R.string.BTN_ADD_FRIENDS_VK)));
		btnAddFB.setText(Html.fromHtml(getResources().getString(R.string.BTN_ADD_FRIENDS_FB)));
		btnAddTW.setText(Html.fromHtml(getResources().getString(R.string.BTN_ADD_FRIENDS_TW)));
		btnAddGP.setText(Html.fromHtml(getResources().getString(R.string.BTN_ADD_FRIENDS_GP)));
		
		rlBtn_add_friends = (RelativeLayout) view.findViewById(R.id.rlBtn_add_friends);
		// Inside MainActivity the button is hidden and gets no listener.
		if (context instanceof MainActivity) btnNext.setVisibility(View.GONE);
		else
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (context instanceof RegistrationActivity) {
					((RegistrationActivity) context).ToMainScreen();
				}
				
		
			}
		});
		
		btnAddFB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LoginFBActivity.class);
				// This button uses the key "Action" with a capital A, unlike the other buttons'
				// "action", and sends a fixed origin instead of fromWhichPlace.
				intent.putExtra("Action", "Friends");	
				intent.putExtra(INVITE_FROM_WHICH_PLACE, "invite_friends_from_registration");				
				context.startActivity(intent);
				

			}
		});
		
		btnAddVK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The VK button sends no INVITE_FROM_WHICH_PLACE extra.
				Intent i = new Intent (context, LoginVKnewActivity.class);
				i.putExtra("action", "action_notify_people");	
				context.startActivity(i);

			}
		});
		
		btnAddTW.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent (context, TwitterActivity.class);
				i.putExtra("action", "action_notify_people");
				i.putExtra(INVITE_FROM_WHICH_PLACE, fromWhichPlace);
				context.startActivity(i);

			}
		});
		
		btnAddGP.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent (context, GooglePlusActivity.class);
				i.putExtra("action", "action_notify_people");
				i.putExtra(INVITE_FROM_WHICH_PLACE, fromWhichPlace);
				context.startActivity(i);
				
			}
		});
		
	    // Screen density, used to turn the highlight offset from dp into pixels.
	    dens = getResources().getDisplayMetrics().density;
	    // Posted so it runs after layout, when getY and the sizes are real; btn_num_green is read
	    // only at that moment, so setGreenBgPosition must be called before the runnable runs.
	    btnAddFB.post(new Runnable() {
	        @Override
	        public void run() {
	        	float y = 0;
	        	// Lifts the highlight 3 dp above the button; at density 2 this is 6 px, so a
	        	// button at y = 120 puts the highlight at y = 114.
	        	float highlightOffset = 3 * dens;
	        	float bgwidth, bgheight;
	        	if (btn_num_green == 1) {
	        		y = btnAddFB.getY();
	        		bgwidth = btnAddFB.getWidth();
	        		bgheight = btnAddFB.getHeight();
	        	}
	        	else if (btn_num_green == 2) {
	        		y = btnAddVK.getY();
	        		bgwidth = btnAddVK.getWidth();
	        		bgheight = btnAddVK.getHeight();
	        	}
	        	else if(btn_num_green == 3) {
	        		y = btnAddTW.getY();
	        		bgwidth = btnAddTW.getWidth();
	        		bgheight = btnAddTW.getHeight();
	        	}
	        	else if(btn_num_green == 4) {
	        		y = btnAddGP.getY();
	        		bgwidth = btnAddGP.getWidth();
	        		bgheight = btnAddGP.getHeight();
	        	}
	
	        	// Index 0 leaves y at 0, so no highlight is shown; a chosen button laid out at
	        	// exactly y = 0 is skipped as well.
	        	if (y > 0) {
					ViewHelper.setY(rlBtn_add_friends, y - highlightOffset);
					rlBtn_add_friends.setVisibility(View.VISIBLE);
					// The alpha pulses from 1 to 0 and back, 500 ms each way, until the highlight
					// leaves the window, as it does when the invite screen closes.
					final ObjectAnimator anim = ObjectAnimator.ofFloat(rlBtn_add_friends, "alpha", 1f, 0f);
					anim.setDuration(500);
					anim.setRepeatCount(ObjectAnimator.INFINITE);
					anim.setRepeatMode(ObjectAnimator.REVERSE);
					anim.start();
					// The animator repeats forever, so it is cancelled here once the highlight
					// view is detached.
					rlBtn_add_friends.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
						@Override
						public void onViewAttachedToWindow(View v) {
						}

						@Override
						public void onViewDetachedFromWindow(View v) {
							anim.cancel();
						}
					});

	        	}
	        }
	    });
	}

	/**
	 * Takes effect only if it is called before the posted highlight runnable runs.
	 */
	public void setGreenBgPosition(int i)
	{
		btn_num_green = i;
	}
}
