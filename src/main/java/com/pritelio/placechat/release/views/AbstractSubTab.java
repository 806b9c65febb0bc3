/*
 * Drives the entrance and exit animations of a sub tab whose header and header-button views come
 * from an inflated layout. Attaching to a window calls showTabs, which either drops the header
 * down and then fades the buttons in, or only fades the buttons in. startHide begins an exit
 * chain: the buttons fade out, the header drops up, and the activity is asked to remove the sub
 * view by its class number. Detaching calls hideTabs, which resets the flags and stops both
 * animations.
 */
package com.pritelio.placechat.release.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.MainActivity;

public abstract class AbstractSubTab  extends RelativeLayout {
	
	/**
	 * StartDropDownOn picks whether showTabs plays the header drop-down first; ExitDropUp is set
	 * by startHide and cleared by hideTabs.
	 */
	public boolean StartDropDownOn, ExitDropUp;

	protected final float tabHeight;
	public RelativeLayout header, headerButtons;

	private Animation filterTabAnimationDropDown;
	private Animation filterTabAnimationDropUp;
	private Animation filterTabAnimationFadeIn;
	public Animation filterTabAnimationFadeOut;

	private Animation scaleAnimation;

	private MainActivity context;
	private int classNumber;

	private ImageView topChats;

	AbstractSubTab(MainActivity context, View parent, int classNumber, int viewId, int headerId, int headerButtonsId) {

		super(context);
		// getDimension returns the value already converted to pixels for this screen.
		tabHeight = context.getResources().getDimension(R.dimen.tab_height);
		
		this.context = context;
		this.parent = parent;
		this.classNumber = classNumber;
		// The header ids must exist in the inflated layout, or the later calls on header and
		// headerButtons throw a NullPointerException.
		addView(inflate(context, viewId, null));
		header = (RelativeLayout) findViewById(headerId);
		headerButtons = (RelativeLayout) findViewById(headerButtonsId);
		
		// Only class number 1 looks up topChats; for other numbers it stays null, so every later
		// use repeats this check.
		if (classNumber == 1) {
			topChats = (ImageView)findViewById(R.id.topChats);
			topChats.setVisibility(View.INVISIBLE);
		}

		filterTabAnimationDropDown = AnimationUtils.loadAnimation(context, R.anim.drop_down);
		filterTabAnimationDropUp = AnimationUtils.loadAnimation(context, R.anim.drop_up);
		filterTabAnimationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
		filterTabAnimationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
		scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_anim);

		filterTabAnimationDropDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {  }

			@Override
			public void onAnimationEnd(Animation animation) {

				// Stops any pending animation on both views before resetting the header to its
				// resting offset.
				cancelAllAnimations();

				header.setTranslationY(0);
				header.setVisibility(VISIBLE);

				headerButtons.startAnimation(filterTabAnimationFadeIn);
				headerButtons.setVisibility(VISIBLE);
			}
		});

		filterTabAnimationDropUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {  }

			@Override
			public void onAnimationEnd(Animation animation) {

				// Last step of the exit chain started by startHide.
				AbstractSubTab.this.context.removeSubView(AbstractSubTab.this.classNumber);
			}
		});

		filterTabAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				if (AbstractSubTab.this.classNumber == 1) {
					topChats.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {  }

			@Override
			public void onAnimationEnd(Animation animation) {

				headerButtons.setVisibility(View.INVISIBLE);
				// Chains the exit: the buttons' fade-out ends, then the header drops up, whose end
				// removes the sub view.
				header.startAnimation(filterTabAnimationDropUp);
			}
		});
	}

	public boolean tabHided = false;
	View parent;

	@Override
	protected void onAttachedToWindow() {
		
		System.out.println("AbstractSubTab : onAttachedToWindow");
		// Each attach replays the entrance, so a re-added tab animates again.
		showTabs();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Resets flags and clears animations so a later attach starts from the header's resting
		// position.
		hideTabs();
		super.onDetachedFromWindow();
	}

	public MainActivity getActivity() {
		return context;
	}

	public void showTabs() {
		
		// Posts to the UI thread, so callers on other threads can use it.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				tabHided = false;

				if(StartDropDownOn)
				{
					header.startAnimation(filterTabAnimationDropDown);									
				}
				else
				{
					headerButtons.startAnimation(filterTabAnimationFadeIn);
					headerButtons.setVisibility(VISIBLE);
				}				
			}
		});
	}

	public void hideTabs() {
		
			tabHided = false;
			ExitDropUp = false;
					
			cancelAllAnimations();

			header.setTranslationY(0);
			headerButtons.setVisibility(INVISIBLE);
	}

	public void cancelAllAnimations() {

		headerButtons.clearAnimation();
		header.clearAnimation();
	}

	/**
	 * The sub view is removed only once the fade-out and drop-up have both finished.
	 */
	public void startHide() {				

		ExitDropUp = true;
		headerButtons.startAnimation(filterTabAnimationFadeOut);	
	}		
}
