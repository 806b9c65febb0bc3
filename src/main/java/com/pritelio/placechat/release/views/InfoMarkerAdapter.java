/*
 * Builds custom Google Maps info windows from a marker-to-MarkerData map, with separate layouts
 * for friends, the user's own marker and places. getInfoWindow returns a full window, so the map
 * consults getInfoContents only when it returns null. That also returns null, so unknown marker
 * types get the map's default window. Photos load through the map fragment's image loader, and
 * text views get a bundled font.
 */
package com.pritelio.placechat.release.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pritelio.placechat.release.MarkerData;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

class InfoMarkerAdapter implements GoogleMap.InfoWindowAdapter {

	private Context context;
	/**
	 * Created empty here and only read by this class; entries must be added by other code in the
	 * package.
	 */
	HashMap<Marker, MarkerData> markersHashMap;

	private LayoutInflater inflater = null;
	/**
	 * Supplies the image loader, resources and activity used while building windows.
	 */
	private CustomMapFragmentLight mapFragment;

	Marker lastOpened = null;
	Marker currentOpened = null;

	public InfoMarkerAdapter(Context mContext, LayoutInflater mInflater, CustomMapFragmentLight mapFrag) {
		context = mContext;
		inflater = mInflater;
		mapFragment = mapFrag;
		markersHashMap = new HashMap<Marker, MarkerData>();
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Holding view to finally return
		MarkerData mData = markersHashMap.get(marker);
		View infoWindowView = null;
		switch (mData.type) {
		case "friend": {
			infoWindowView = inflater.inflate(R.layout.map_friend_info_window, null);
			// Getting reference to the TextView to set the title
			TextView title = (TextView) infoWindowView.findViewById(R.id.info_title);
			TextView distanceView = (TextView) infoWindowView.findViewById(R.id.rast);
			FontAdapter.setupTextView(title, "fonts/gothic.ttf");
			FontAdapter.setupTextView(distanceView, "fonts/gothic.ttf");
			if (mData != null) {
				// An IllegalStateException, such as Fragment.getResources throws when the fragment
				// is not attached, stops filling early; the window is still returned with whatever
				// was set before it.
				try {
					final ImageView image = (ImageView) infoWindowView.findViewById(R.id.info_image);
					String photoString = mData.imageUrl;
					// A photo string that parses as a long is treated as a contact-book id;
					// anything else is treated as a URL resized to map_screen_image_size.
					if (Utils.tryParseLong(photoString) != null)
						mapFragment.imgLoader.loadPhotoFromContactBook(photoString, image, true, false, false);
					else {
						String url = Utils.getImageUrlResized(mapFragment.getActivity(), mData.imageUrl, (int) mapFragment.getResources()
								.getDimension(R.dimen.map_screen_image_size));
						mapFragment.imgLoader.DisplayImageAtOnce(url, image, true, null);
					}

					title.setText(mData.name);
					// Distance is stored as a string of whole meters and parsed to an int for
					// formatting.
					int meters = Integer.parseInt(mData.distance);
					Utils.getDistanceString(meters, distanceView);

				} catch (IllegalStateException e) {
				}
			}
			break;
		}
		case "you": {
			// The user's own window shows only the photo; its title view gets the font but no
			// text.
			infoWindowView = inflater.inflate(R.layout.map_my_info_window, null);
			// Getting reference to the TextView to set the title
			TextView mTextView = (TextView) infoWindowView.findViewById(R.id.info_title);
			FontAdapter.setupTextView(mTextView, "fonts/gothic.ttf");
			if (mData != null) {
				try {
					final ImageView image = (ImageView) infoWindowView.findViewById(R.id.info_image);

					String url = Utils.getImageUrlResized(mapFragment.getActivity(), mData.imageUrl, (int) mapFragment.getResources().getDimension(
							R.dimen.map_screen_image_size));

					mapFragment.imgLoader.DisplayImageAtOnce(url, image, true, null);
				} catch (IllegalStateException e) {
				}
			}
			break;
		}
		case "place": {
			infoWindowView = inflater.inflate(R.layout.map_place_info_window, null);
			// Getting reference to the TextView to set the title
			TextView mTextViewTitle = (TextView) infoWindowView.findViewById(R.id.info_title);
			TextView mTextViewAdress = (TextView) infoWindowView.findViewById(R.id.info_adress);
			TextView mTextViewCategory = (TextView) infoWindowView.findViewById(R.id.info_category);
			FontAdapter.setupTextView(mTextViewTitle, "fonts/gothic.ttf");
			FontAdapter.setupTextView(mTextViewAdress, "fonts/gothic.ttf");
			FontAdapter.setupTextView(mTextViewCategory, "fonts/gothic.ttf");
			RatingBar rating = (RatingBar) infoWindowView.findViewById(R.id.mapratingbar);
			if (mData != null) {
				// The rating is set outside the try, so it shows even if loading the image throws.
				rating.setRating(mData.rating);

				final ImageView image = (ImageView) infoWindowView.findViewById(R.id.info_image);
				try {
					// Unlike the other cases, this casts the adapter's own context to Activity, so
					// the adapter must have been built with an Activity context.
					String url = Utils.getImageUrlResized((Activity) context, mData.imageUrl, (int) mapFragment.getResources().getDimension(
							R.dimen.map_screen_image_size));
					mapFragment.imgLoader.DisplayImageAtOnce(url, image, true, null);

					// Category and address are made visible only when non-empty; otherwise they
					// keep the layout's visibility.
					if (mData.catName != null && !mData.catName.contentEquals("")) {
						mTextViewCategory.setVisibility(View.VISIBLE);
						mTextViewCategory.setText(mData.catName);
					}

					if (mData.adress != null && !mData.adress.contentEquals("")) {
						mTextViewAdress.setVisibility(View.VISIBLE);
						mTextViewAdress.setText(mData.adress);
					}
					mTextViewTitle.setText(mData.name);
					mTextViewAdress.setText(mData.adress);

				} catch (IllegalStateException e) {
				}
			}
			break;
		}
		default:
			// Null makes the map fall back to getInfoContents and then to its default window.
			return null;
		}

		return infoWindowView;
	}
}
