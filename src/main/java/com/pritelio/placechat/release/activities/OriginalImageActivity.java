/*
 * Shows one image full screen with pinch zoom. The image comes from a URL, a contact id, a file
 * path or a content URI in the extras, tried in that order, or from a bitmap passed directly. A
 * spinner runs until the image is in place. Runnable r stops and hides it; it is passed to the
 * loader for URL loads and run directly once a bitmap or contact photo is set. Tapping the image
 * or the back button leaves the screen.
 */
package com.pritelio.placechat.release.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.views.imagezoom.ImageViewTouch;
import com.pritelio.placechat.release.views.imagezoom.ImageViewTouchBase;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;

public class OriginalImageActivity extends PlacechatNoServiceNeededActivity {

	private ProgressWheel pw;
	private ImageLoader imageLoader;
	private String url;
	private String path;
	private String uri;
	private ImageViewTouch img;
	private Boolean needLoadBig;

	final private static String SCREEN_NAME = "Photo_Full";

	@Override
	protected void onResume() {
		super.onResume();
	    AnalyticsUtils.SendScreen(this, SCREEN_NAME);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.original_image);
		// The result is set before anything can fail, so any exit returns
		// MainActivity.RESULT_CODE.
		setResult(MainActivity.RESULT_CODE, new Intent());
		pw = (ProgressWheel) findViewById(R.id.pw_spinner);

		pw.setSpinSpeed(5);
		pw.spin();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				pw.stopSpinning();
				pw.setVisibility(View.INVISIBLE);
			}
		};
		imageLoader = ImageLoader.getInstance(this);
		// Each extra is read in its own try, so one failure leaves only that field null.
		try {
			url = getIntent().getExtras().getString("url");
		} catch (Exception e) {
		}
		try {
			path = getIntent().getExtras().getString("path");
		} catch (Exception e) {
		}
		try {
			uri = getIntent().getExtras().getString("uri");
		} catch (Exception e) {
		}

		// A missing needLoadBig extra reads as false.
		needLoadBig = getIntent().getExtras().getBoolean("needLoadBig");
		img = (ImageViewTouch) findViewById(R.id.ivOriginalImage);
		img.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final String contactid = getIntent().getExtras().getString("contact");
		Bitmap bitmap = getIntent().getParcelableExtra("bitmap");

		if (needLoadBig) {
			if (url != null) {
				// The URL is split at its last slash and the file name gets a "B" prefix, e.g.
				// "a/b/c.jpg" becomes "a/b/Bc.jpg".
				String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
				String link = url.substring(0, url.length() - fileName.length());
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				String bigLink = link + "B" + fileName;
				imageLoader.DisplayImage(bigLink, img, false, r);
			} else if (contactid != null) {
				// This differs from the non-big branch only in its last argument, true here.
				imageLoader.loadPhotoFromContactBook(contactid, img, false, false, true);
				// The spinner is stopped immediately rather than when the contact photo arrives.
				r.run();
			} else if (path != null) {
				File file = new File(path);
				bitmap = imageLoader.decodeFile(file);
			} else if (uri != null) {
				bitmap = imageLoader.decodeFromUri(uri, this);
			}
			// Path and URI loads replace the bitmap from the extra; after a URL or contact load, a
			// bitmap passed in the extra is still set on the view.
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
				r.run();
			}
		} else {
			if (url != null) {
				imageLoader.DisplayImage(url, img, false, r);
			} else if (contactid != null) {
				imageLoader.loadPhotoFromContactBook(contactid, img, false, false, false);
				r.run();
			} else if (path != null) {
				File file = new File(path);
				bitmap = imageLoader.decodeFile(file);
			} else if (uri != null) {
				bitmap = imageLoader.decodeFromUri(uri, this);
			}
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
				r.run();
			}
		}

		findViewById(R.id.btn_photo_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Behaves the same as the system back key.
				onBackPressed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getActName() {
		return "OriginalImageActivity";
	}
}
