/*
 * Shows each sticker file name in its list as a grid image and, on tap, asks the hosting
 * ChatActivity to send that sticker from the current set. Rows are recycled through a ViewHolder
 * kept in the row's tag. The ImageView's own tag holds the full file path it should show, built
 * from stickerSetPath and the name. LoadImage decodes that file on a background thread and checks
 * the tag again before drawing, so a recycled row never gets the wrong image. getView reads the
 * set name and path on every bind, so the setters take effect for rows bound after they are
 * called.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.ChatActivity;

import java.util.ArrayList;

public class StickerAdapterAssets extends ArrayAdapter<String>{

	private Context context;
	private ArrayList<String> values;
	private LayoutInflater inflater;
	private ArrayList<String> fileNames = new ArrayList<String>();
	private String stickerSetName = "";
	private String stickerSetPath ="";

	/**
	 * @param c context
	 * @param v array 1 list sticker set
	 */
	public StickerAdapterAssets(Context c, ArrayList<String> v) {
		super(c, R.layout.sticker_grid_item, v);
		context = c;
		values = v;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		if (view == null) {

			view = inflater.inflate(R.layout.sticker_grid_item, null, false);
			holder = new ViewHolder(view);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Clear the old drawable first so a recycled row shows nothing, not the previous sticker,
		// while the new one loads.
		holder.stickerImage.setImageDrawable(null);
		// The tag must be set before LoadImage is built, because its constructor reads the path
		// from this tag.
		holder.stickerImage.setTag(stickerSetPath + "/" + values.get(position));	
		new LoadImage(holder.stickerImage).execute();


		// A new listener is attached on each bind and captures this position; the context must be
		// a ChatActivity or the cast fails on tap.
		holder.stickerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatActivity) context).sendSticker(stickerSetName, values.get(position));
			}
		});

		return view;
	}

	public void setStickerSetName(String setName) {
		stickerSetName = setName;
	}

	public void setStickerSetPath(String setPath) {
		stickerSetPath = setPath;
	}

	class LoadImage extends AsyncTask<String, Void, Void> {

		private ImageView stickerImage;
		private String fullPathToFile;
		private Drawable drawable;

		LoadImage(ImageView img) {
			this.stickerImage = img;
			fullPathToFile = stickerImage.getTag().toString();

		}

		@Override
		protected Void doInBackground(String... strings) {
			try {
				// createFromPath yields null when the file cannot be decoded, and any exception is
				// swallowed, so in both cases drawable stays null and the row stays empty.
				drawable = Drawable.createFromPath(fullPathToFile);
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Example: a row bound to "set/a.png" is rebound to "set/b.png" before this task ends;
			// the tag no longer matches, so the late "a" image is dropped.
			if(stickerImage.getTag().toString().equals(fullPathToFile)) {
				if(drawable != null) stickerImage.setImageDrawable(drawable);
			}
		}
	}


	class ViewHolder {
		final ImageView stickerImage;

		ViewHolder(final View view) {
			stickerImage = (ImageView) view.findViewById(R.id.item);
		}
	}
}
