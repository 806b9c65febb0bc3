/*
 * Builds a profile header from the place_profile_header layout, applies the gothic font to its
 * eight labels, and fills the sex, birthday, city and about values from a ModelUserProfile. The
 * header is attached to the given LinearLayout and slides down only when a user is supplied.
 * AnimateClose plays the slide-up animation, and UpdateData rewrites three of the value fields in
 * place.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.models.ModelUserProfile;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProfileData extends View{

	private TextView tvTitleSex;
	private TextView tvTitleBirthday;
	private TextView tvTitleCity;
	private TextView tvTitleAbout;
	private TextView tvSex;
	private TextView tvBirthday;
	private TextView tvCity;
	private TextView tvAbout;
	
	private Activity context;
	private View view;
	
	public ProfileData(Activity context, LinearLayout ll, ModelUserProfile user) {
		super(context);		
		this.context = context;
		// Inflated with no parent, so it appears on screen only through the addView call below.
		view = LayoutInflater.from(context).inflate(R.layout.place_profile_header, null);
		
		tvTitleSex = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvTitleUserSex), "fonts/gothic.ttf");
		tvTitleBirthday = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvTitleUserBirthday), "fonts/gothic.ttf");
		tvTitleCity = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvTitleUserCity), "fonts/gothic.ttf");
		tvTitleAbout = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvTitleUserAbout), "fonts/gothic.ttf");
		
		tvSex = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvUserSex), "fonts/gothic.ttf");
		tvBirthday = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvUserBirthday), "fonts/gothic.ttf");
		tvCity = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvUserCity), "fonts/gothic.ttf");
		tvAbout = FontAdapter.setupTextView((TextView)view.findViewById(R.id.tvUserAbout), "fonts/gothic.ttf");
		
		if (user != null) {
			// Code 0 shows the male string and 1 the female string; any other value leaves the
			// layout's own text.
			switch (user.UserSex) {
			case 0:
				tvSex.setText(context.getResources().getString(R.string.TEXT_PROFILE_MALE));
				break;
			case 1:
				tvSex.setText(context.getResources().getString(R.string.TEXT_PROFILE_FEMALE));
				break;
			}
			// Two-digit day and month and a four-digit year, separated by dots; Locale.US keeps
			// the digits ASCII whatever the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.US);
			tvBirthday.setText(sdf.format(user.UserDate));
			tvCity.setText(user.city);
			tvAbout.setText(user.about);
			
			ll.addView(view);
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
		}
	}
	
	/**
	 * Only plays the slide-up animation; the header stays in its parent layout afterwards.
	 */
	public void AnimateClose() {
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
	}
	
	/**
	 * City is left unchanged, and the strings are shown as given, with no sex-code mapping or date
	 * formatting.
	 */
	public void UpdateData(String newSex, String newBirthday, String newAbout) {
		tvBirthday.setText(newBirthday);
		tvSex.setText(newSex);
		tvAbout.setText(newAbout);
	}
}
