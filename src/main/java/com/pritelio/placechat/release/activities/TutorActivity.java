/*
 * Runs a paged tutorial. The caller passes an int array of page content under CONTENT_ARRAY and an
 * optional start index under FIRST_ITEM. onResume builds an adapter that makes one TutorFragment
 * per entry, hooks it to the pager and a dot indicator, and sets a result for MainActivity. Arrow
 * buttons step the pager one page at a time. A page-change listener shows or hides the arrows from
 * currentItem and maxItems. maxItems is written by the adapter constructor, so the adapter must
 * exist before the arrows and listener read it.
 */
package com.pritelio.placechat.release.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.views.TutorFragment;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

public class TutorActivity extends PlacechatNoServiceNeededActivity 
{
	private static final String SCREEN_NAME = "Tutor Screen";
	
	private TutorFragmentAdapter mAdapter;
	private ViewPager mPager;
	private IconPageIndicator mIndicator;
	public static final String TAG = "TUTOR_ACTIVITY";
	/**
	 * currentItem follows the page on screen and is updated by the page listener; maxItems is set
	 * by TutorFragmentAdapter's constructor.
	 */
	private int currentItem = 0, maxItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutor);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		AnalyticsUtils.SendScreen(this , SCREEN_NAME);
		
		// Set on every resume so the caller sees back_from_chat equal to TAG, whichever way the
		// screen closes.
		setResult(MainActivity.RESULT_CODE, new Intent().putExtra("back_from_chat", TAG));
		
		int firstNumber = getIntent().getIntExtra(FIRST_ITEM, 0);
		
		// A new adapter is built on every resume, which also resets maxItems to the array length.
		mAdapter = new TutorFragmentAdapter(getSupportFragmentManager(), getIntent().getIntArrayExtra(CONTENT_ARRAY));
        
		mPager = (ViewPager)findViewById(R.id.tutor_pager);
        mPager.setAdapter(mAdapter);

        
       mIndicator = (IconPageIndicator)findViewById(R.id.tutor_indicator);
       mIndicator.setViewPager(mPager);
       
       //adjust arrows
       	findViewById(R.id.left_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.right_button).setVisibility(View.VISIBLE);
		
		// The initial arrows assume page 0; with exactly one page there is nowhere to go, so both
		// are hidden.
		if(maxItems==1)
		{
			findViewById(R.id.left_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_button).setVisibility(View.INVISIBLE);
		}
		
       mIndicator.setOnPageChangeListener(new OnPageChangeListener() 
       {
			
			@Override
			public void onPageSelected(int pos) 
			{
				// With 3 pages: position 0 hides left and shows right, position 2 shows left and
				// hides right, and position 1 shows both.
				currentItem = pos;
				if(currentItem==0)
				{
					findViewById(R.id.left_button).setVisibility(View.INVISIBLE);
					findViewById(R.id.right_button).setVisibility(View.VISIBLE);
				}
				else if(currentItem == maxItems-1)
				{
					findViewById(R.id.left_button).setVisibility(View.VISIBLE);
					findViewById(R.id.right_button).setVisibility(View.INVISIBLE);
				}
				else
				{
					findViewById(R.id.left_button).setVisibility(View.VISIBLE);
					findViewById(R.id.right_button).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int pos, float arg1, int arg2) 
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int pos) 
			{
			}
		});
       
       findViewById(R.id.exit_from_tutor).setOnClickListener(new OnClickListener() 
       {
		
		@Override
		public void onClick(View v) 
		{
			onBackPressed();
		}
	});
       
       findViewById(R.id.right_button).setOnClickListener(new OnClickListener() 
       {
		
		@Override
		public void onClick(View v) 
		{
			// Moves forward only while the target is below maxItems, with animation; currentItem
			// itself is changed by the page listener, not here.
			int futureItem = currentItem+1;
			if(futureItem < maxItems)
				mPager.setCurrentItem(futureItem, true);
			}
		});
       
       findViewById(R.id.left_button).setOnClickListener(new OnClickListener() 
       {
		
		@Override
		public void onClick(View v) 
		{
			// Stops at page 0 so the pager is never given a negative index.
			int futureItem = currentItem-1;
			if(futureItem >= 0)
				mPager.setCurrentItem(futureItem, true);
			}
		});
       
       // Set before moving the pager, so the arrow buttons step from the start page; FIRST_ITEM
       // defaults to 0.
       currentItem = firstNumber;
       mPager.setCurrentItem(firstNumber);
       
	}

	/**
	 * An inner, non-static class, so its constructor can write the activity's maxItems.
	 */
	class TutorFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    	int[] CONTENT, ICONS;
        private int mCount;
        
        public TutorFragmentAdapter(FragmentManager fm, int[] contentArray)
        {
            super(fm);
            CONTENT = contentArray;
            maxItems = CONTENT.length;
            mCount = CONTENT.length;
            
            // Every page gets the same dot icon; the indicator tells them apart only by position.
            ICONS = new int[maxItems];
            for(int i = 0; i< maxItems; i++)
            	ICONS[i] = R.drawable.ic_dot_paginator;
            
        }
        
        @Override
        public Fragment getItem(int position) 
        {
        	// The modulo keeps the index inside the array; for positions below getCount it is the
        	// position itself.
        	return(TutorFragment.newInstance(CONTENT[position % CONTENT.length]));
        }

        @Override
        public int getCount() 
        {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) 
        {
        	return("");
        }

        @Override
        public int getIconResId(int index) 
        {
          return(ICONS[index % ICONS.length]);
        }

        /**
         * Accepts only 1 to 10 and ignores other values; it changes the page count but not
         * maxItems.
         */
        public void setCount(int count) 
        {
            if (count > 0 && count <= 10) 
            {
                mCount = count;
                notifyDataSetChanged();
            }
        }
    }

	public static final String FIRST_ITEM = "first_item";

	public static final String CONTENT_ARRAY = "content";

	@Override
	protected String getActName() {
		return "TutorActivity";
	}
	
}
