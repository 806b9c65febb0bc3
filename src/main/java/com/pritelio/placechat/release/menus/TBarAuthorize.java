/*
 * Header bar for the authorization flow, inflated into a given LinearLayout, with a title, three
 * step labels and progress markers beneath them. SetupStep switches title, fonts and colors to
 * match the step passed and records it in currentStep. The step values are 1, 2 and 4, matching
 * the tvStep4 and viewStep4 views of the last step. Any other value leaves both the bar and
 * currentStep unchanged.
 */
package com.pritelio.placechat.release.menus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

@SuppressLint("ViewConstructor")
public class TBarAuthorize extends View {

	// Steps
	public static final int FIRST_STEP = 1;
	public static final int SECOND_STEP = 2;
	/**
	 * THIRD_STEP equals 4, not 3, so callers must pass the constant; a literal 3 reaches the
	 * default branch and changes nothing.
	 */
	public static final int THIRD_STEP = 4;
	

	/**
	 * Stays 0 until SetupStep receives one of the three step constants.
	 */
	private int currentStep;

	Context context;

	private Resources res;
	private TextView title;
	private TextView tvStep1;
	private TextView tvStep2;
	private TextView tvStep4;
	private TextView viewStep1;
	private TextView viewStep2;
	private TextView viewStep4;
	/**
	 * Public; SetupStep hides steps and underscore in the first step for non-guests and shows them
	 * in the other two.
	 */
	public LinearLayout steps;
	public LinearLayout underscore;

	public TBarAuthorize(Context con, LinearLayout ll) {
		super(con);
		this.context = con;
		res = context.getResources();
		View view = View.inflate(context, R.layout.tbar_authorize, ll);

		title = (TextView) view.findViewById(R.id.tvTitleAuthorize);

		// setupTextView returns the view it styles, which is stored back into the field.
		title = FontAdapter.setupTextView(title,"fonts/gothic.ttf");

		tvStep1 = (TextView) view.findViewById(R.id.tvStep1);

		tvStep1 = FontAdapter.setupTextView(tvStep1,"fonts/gothic.ttf");

		tvStep2 = (TextView) view.findViewById(R.id.tvStep2);

		tvStep2 = FontAdapter.setupTextView(tvStep2,"fonts/gothic.ttf");

		tvStep4 = (TextView) view.findViewById(R.id.tvStep4);

		tvStep4 = FontAdapter.setupTextView(tvStep4,"fonts/gothic.ttf");

		viewStep1 = (TextView) view.findViewById(R.id.viewStep1);
		viewStep2 = (TextView) view.findViewById(R.id.viewStep2);
		viewStep4 = (TextView) view.findViewById(R.id.viewStep4);

		steps = (LinearLayout) view.findViewById(R.id.steps);
		underscore = (LinearLayout) view.findViewById(R.id.underscore);
	}

	public int getCurrentStep(){
		return currentStep;
	}
	
	public void SetupStep(int step) {

		switch (step) {
		case FIRST_STEP:
			currentStep = FIRST_STEP;

			// tvStep1 is set bold in this step, and tvStep2 is reset to the regular font that the
			// second step gave it. tvStep4 keeps its font, since step 1 never follows step 4.
			FontAdapter.setupTextView(tvStep1,"fonts/gothicb.ttf");
			FontAdapter.setupTextView(tvStep2,"fonts/gothic.ttf");

			title.setText(res.getString(R.string.TITLE_AUTHORIZE_AUTH));
			tvStep1.setTextColor(res.getColor(R.color.TBAR_STEP_ACTIVE));
			tvStep2.setTextColor(res.getColor(R.color.TBAR_STEP_NEXT));
			tvStep4.setTextColor(res.getColor(R.color.TBAR_STEP_NEXT));
			viewStep2.setBackgroundColor(res.getColor(R.color.TBAR_PROGRESS_NOACTIVE));
			viewStep4.setBackgroundColor(res.getColor(R.color.TBAR_PROGRESS_NOACTIVE));
			// Only non-guests get the step row and underline hidden; for guests their visibility
			// is left as it was, not forced visible.
			if (!SettingsAdapter.ReadGuest(context)) {
				steps.setVisibility(View.GONE);
				underscore.setVisibility(View.GONE);
			}
			break;
		case SECOND_STEP:
			currentStep = SECOND_STEP;

			// Step 2 takes the bold font from step 1 and gives it to step 2, leaving tvStep4's
			// font untouched.
			FontAdapter.setupTextView(tvStep1,"fonts/gothic.ttf");

			FontAdapter.setupTextView(tvStep2,"fonts/gothicb.ttf");


			title.setText(res.getString(R.string.TITLE_FILL_PROFILE_AUTH));
			tvStep1.setTextColor(res.getColor(R.color.TBAR_STEP_PASSED));
			tvStep2.setTextColor(res.getColor(R.color.TBAR_STEP_ACTIVE));
			tvStep4.setTextColor(res.getColor(R.color.TBAR_STEP_NEXT));
			viewStep2.setBackgroundColor(res.getColor(R.color.TBAR_PROGRESS_ACTIVE));
			viewStep4.setBackgroundColor(res.getColor(R.color.TBAR_PROGRESS_NOACTIVE));
			// Both rows are made visible again, since the first step may have hidden them.
			steps.setVisibility(View.VISIBLE);
			underscore.setVisibility(View.VISIBLE);
			break;
		case THIRD_STEP:
			currentStep = THIRD_STEP;

			// Step 3 bolds tvStep4 and sets tvStep2 back to regular; tvStep1 keeps the font it
			// already had.
			FontAdapter.setupTextView(tvStep4,"fonts/gothicb.ttf");

			FontAdapter.setupTextView(tvStep2,"fonts/gothic.ttf");

			title.setText(res.getString(R.string.FRIENDS));
			tvStep1.setTextColor(res.getColor(R.color.TBAR_STEP_PASSED));
			tvStep2.setTextColor(res.getColor(R.color.TBAR_STEP_PASSED));
			// The active label is WHITE in this step, not the TBAR_STEP_ACTIVE color used for the
			// active label in the other two steps.
			tvStep4.setTextColor(res.getColor(R.color.WHITE));
			viewStep2.setBackgroundColor(res.getColor(R.color.TBAR_PROGRESS_ACTIVE));
			viewStep4.setBackgroundColor(res.getColor(R.color.TBAR_PROGRESS_ACTIVE));
			steps.setVisibility(View.VISIBLE);
			underscore.setVisibility(View.VISIBLE);
			break;
		// Unknown step values leave every view and currentStep as they were.
		default:
			break;
		}
	}
}
