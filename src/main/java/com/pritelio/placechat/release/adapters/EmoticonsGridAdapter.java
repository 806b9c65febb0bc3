/*
 * Feeds the emoticon picker grid. getCount takes its size from SmilesLoader.NO_OF_EMOTICONS, while
 * getItem and getView index SmilesLoader.getInstance(context).smiles by position. That array must
 * therefore hold at least that many bitmaps. Each cell reports its position to the listener given
 * at construction.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.SmilesLoader;

/**
 * Grid of the emoticon images (assets emoticons/1.png to 48.png, loaded by SmilesLoader). A tap
 * passes the zero-based emoticon index to the listener, which inserts the emoticon's tag.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	/**
	 * index is the zero-based grid position, e.g. 0 for the first cell.
	 */
	public interface KeyClickListener {
		void keyClickedIndex(int index);
	}

	private final Context context;
	private final KeyClickListener listener;
	private final LayoutInflater inflater;

	public EmoticonsGridAdapter(Context context, KeyClickListener listener) {
		this.context = context;
		this.listener = listener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return SmilesLoader.NO_OF_EMOTICONS;
	}

	@Override
	public Object getItem(int position) {
		return SmilesLoader.getInstance(context).smiles[position];
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids because the set of emoticons is fixed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled cell gets a new image and click listener below, so it never keeps an earlier
		// position.
		if (view == null) {
			view = inflater.inflate(R.layout.emoticons_grid_item, parent, false);
		}
		ImageView image = (ImageView) view.findViewById(R.id.emoticon_item_image);
		image.setImageBitmap(SmilesLoader.getInstance(context).smiles[position]);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be null, and taps are then ignored.
				if (listener != null) {
					listener.keyClickedIndex(position);
				}
			}
		});
		return view;
	}
}
