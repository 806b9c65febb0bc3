/*
 * Shows a grid of stickers from a list of SmilesLoader.StickerModel, each drawn from the drawable
 * resource in its id field. The constructor loads every drawable once into a list that runs
 * parallel to the model list. getView reuses recycled cells and forwards a tap to the
 * StickerClickListener along with that sticker's model.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.SmilesLoader;
import com.pritelio.placechat.release.activities.ChatActivity;

import java.util.ArrayList;

public class StickerAdapter extends BaseAdapter {

    private ChatActivity mContext;
    private StickerClickListener mListener;
    private ArrayList<SmilesLoader.StickerModel> stickers = new ArrayList<SmilesLoader.StickerModel>();

    public interface StickerClickListener{
        public void stickerClick(SmilesLoader.StickerModel model);
    }

    private LayoutInflater inflater;

    public StickerAdapter(ChatActivity context, StickerClickListener listener, ArrayList<SmilesLoader.StickerModel> model){
        mContext = context;
        mListener = listener;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stickers = model;
        // Every drawable is loaded up front, so building the adapter costs time in proportion to
        // the list. The model list is kept by reference.
        for (SmilesLoader.StickerModel item : model) {
            stickersDrawable.add(mContext.getResources().getDrawable(item.id));
        }
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor fills it; index i holds the drawable for stickers.get(i).
     */
    private ArrayList<Drawable> stickersDrawable = new ArrayList<Drawable>();

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {

        final SmilesLoader.StickerModel model;

        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.sticker_grid_item, null);
        }

        model = stickers.get(position);
        ImageView image = (ImageView)v.findViewById(R.id.item);
        // Any exception from setting the image is swallowed, and the cell keeps the image its
        // recycled view already had.
        try {
            image.setImageDrawable(stickersDrawable.get(position));
        } catch (Exception e){}

        // A new listener is attached on every bind, so a recycled cell always reports the model of
        // its current position.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.stickerClick(model);
            }
        });
        return v;
    }


    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
