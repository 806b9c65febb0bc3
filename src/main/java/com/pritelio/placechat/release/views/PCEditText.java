/*
 * Extends EditText so that its hint disappears when tapped and comes back on focus change, while
 * callers can still attach their own click and focus listeners. init installs internal listeners
 * through super. The overridden setters only store the caller's listener, and the internal
 * listeners forward to it after adjusting the hint.
 */
package com.pritelio.placechat.release.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class PCEditText extends EditText {
	
	private String savedHint = "";
	
	public PCEditText(Context context) {
		super(context);
		init(context);
	}
	public PCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public PCEditText(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// Calls super directly because this class overrides the setter to only store a listener;
		// going through the override would leave no internal listener installed.
		super.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ((getHint() != null) && (!getHint().toString().contentEquals("")))
					savedHint = getHint().toString();
				
				((EditText)v).setHint("");
				if (cClickListener!=null)
					cClickListener.onClick(v);
			}
		});
		super.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ((getHint() != null) && (!getHint().toString().contentEquals("")))
					savedHint = getHint().toString();
				((EditText)v).setHint(savedHint);
				System.out.println("EDIT_TEXT_ON_FOCUS_CHANGE");
				if (cOnFocusChangeListener!=null)
					cOnFocusChangeListener.onFocusChange(v, hasFocus);
			}
		});
	}
	
	private OnFocusChangeListener cOnFocusChangeListener;
	private OnClickListener cClickListener;
	@Override
	public void setOnFocusChangeListener(
			android.view.View.OnFocusChangeListener l) {
		cOnFocusChangeListener = l;
	}
	
	@Override
	public void setOnClickListener(
			android.view.View.OnClickListener l) {
		cClickListener = l;
	}
}
