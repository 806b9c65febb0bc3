/*
 * Full-screen, swipeable viewer for a list of image URLs passed in the intent, starting at a given
 * index. onCreate builds one zoomable image view per URL inside a ViewFlipper and loads only the
 * starting image; a shared swipe listener gets touches from the flipper and from each image. When
 * delete mode is on, the delete button asks for confirmation and sends a delete request through
 * the online service manager. The broadcast Receiver then handles the server's answer by recording
 * the deleted index in the result intent and either moving on or closing.
 */
package com.pritelio.placechat.release.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.CopyOfOnSwipeTouchListener;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.views.imagezoom.ImageViewTouch;
import com.pritelio.placechat.release.views.imagezoom.ImageViewTouchBase;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.json.JSONObject;

public class FullScreenImageFlipper extends PlacechatActivity {
	private static final String SCREEN_NAME = "Full Screen Image Screen";
	public ArrayList<String> urls;
	public int activeImage;
	public ImageLoader imageLoader;
	private ProgressWheel pw;
	private ViewFlipper iView;
	private Intent returnedIntent;
	private ArrayList<Integer> deletedPhotos = new ArrayList<Integer>();
	public ImageButton deleteButton;
	CopyOfOnSwipeTouchListener swipeListener;
	private Receiver eventReceiver = new Receiver();
	private boolean myProfile;
	private ImageViewTouch imgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.full_screen_image_flipper);
deleteButton = (ImageButton) findViewById(R.id.btn_photo_del);
		
		pw = (ProgressWheel) findViewById(R.id.spinner);
		pw.setSpinSpeed(5);
		pw.spin();
		
		findViewById(R.id.btn_photo_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FullScreenImageFlipper.this.onBackPressed();

					}
				});
		
		
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteImage();

			}
		});

		returnedIntent = new Intent();
		imageLoader = ImageLoader.getInstance(this);
		// Both extras are required: a missing active_image_nummber fails when it is unboxed, and
		// its value must be a valid index into urls.
		urls = (ArrayList<String>) getIntent().getExtras().get("urls");
		activeImage = (Integer) getIntent().getExtras().get(
				"active_image_nummber");
		myProfile = false;
		// Delete mode needs the delete_button extra to be present and true.
		if (getIntent().getExtras().containsKey("delete_button")
				&& getIntent().getExtras().getBoolean("delete_button"))
			myProfile = true;

		
		
		// The image at index 0 never shows the delete button, even in delete mode.
		if (myProfile && activeImage != 0)
			deleteButton.setVisibility(View.VISIBLE);
		else
			deleteButton.setVisibility(View.GONE);
		iView = (ViewFlipper) findViewById(R.id.full_screen_flipper);

		swipeListener = new CopyOfOnSwipeTouchListener(FullScreenImageFlipper.this,iView,urls.size(),myProfile);

		// One child per URL keeps each child index equal to its URL index, which
		// getChildAt(activeImage) below depends on.
		for (int i=0; i < urls.size();i++){
			
			ImageViewTouch image = new ImageViewTouch(this);
			image.setScaleType(ImageView.ScaleType.MATRIX);
			image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			iView.addView(image);
			// Each image passes touches to the swipe listener but returns false, so the event is
			// not consumed and the image's own zoom handling still runs.
			image.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (swipeListener != null){
						swipeListener.onTouch(v, event);	
					}
					return false;
				}
			});

		}
		// Only the starting image is loaded here, and the other children stay empty at this point.
		imgView = (ImageViewTouch) iView.getChildAt(activeImage);
		imageLoader.DisplayImage(urls.get(activeImage),
				imgView, false,null);
		
		iView.setDisplayedChild(activeImage);
		iView.setOnTouchListener(swipeListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtils.SendScreen(this, SCREEN_NAME);
	}

	@Override
	protected void onDestroy() {
		// Any failure in stopSpinning is printed, so super.onDestroy still runs.
		if (pw != null) {
			try {
				pw.stopSpinning();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		super.onDestroy();
	}

	/**
	 * The three service hooks need no action on this screen.
	 */
	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {}

	@Override
	protected void onServiceConnectedLogicConnectedServer() {}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {}

	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return eventReceiver;
	}

	/**
	 * Only a profilePhoto event whose JSON has action del and bool true counts as a confirmed
	 * deletion. Malformed JSON or missing keys throw inside the try and are dropped without
	 * notice.
	 */
	class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();

			String event = extra.getString("event");
			if (event != null) {

				if (event.equals("profilePhoto")) {

					try {
						JSONObject jsonObj = new JSONObject(
								extra.getString("object"));
						if (jsonObj.getString("action").equals("del")) {
							if (jsonObj.getBoolean("bool")) {
								// The whole list goes back in the result after each deletion, so
								// the caller sees every index deleted during this visit.
								deletedPhotos.add(activeImage);
								returnedIntent.putExtra("deleted_photos",
										deletedPhotos);
								FullScreenImageFlipper.this.setResult(RESULT_OK, returnedIntent);
								if (urls.size() == 0) {
									finish();
								} else {
									// toDel keeps the deleted image's index as it was before the
									// swipe, so the removal targets that child.
									int toDel = activeImage;
									swipeListener.onSwipeRight();
									swipeListener.removeElmenetAt(toDel);
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}



	@Override
	protected String getActName() {
		return "FullScreenImageFlipper";
	}

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}
	
	/**
	 * Only OK sends the delete request. The view changes later, when the Receiver gets the
	 * server's answer.
	 */
	private void deleteImage (){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_delete_image))
        .setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
              	 String originalUrl = urls.get(activeImage).substring(urls.get(activeImage).lastIndexOf("http://"),urls.get(activeImage).length());
              	
              	 getOnlineServiceManager().profilePhoto("del", "", originalUrl); 
  							
               }
           })
        .setNegativeButton(getString(R.string.BTN_CANCEL), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
               }
           });
        
        builder.create().show();
	}

}
