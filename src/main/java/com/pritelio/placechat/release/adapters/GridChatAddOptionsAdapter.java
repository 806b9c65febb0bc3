/*
 * Supplies a fixed three-cell grid of options for ChatActivity: gallery at position 0, camera at 1
 * and a blank cell at 2. Each cell, the blank one included, reports its position to the
 * ChatAddOptionsClickListener given at construction.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.ChatActivity;

class GridChatAddOptionsAdapter extends BaseAdapter {
    private ChatActivity mContext;
    private ChatAddOptionsClickListener mListener;


    public GridChatAddOptionsAdapter(ChatActivity c, ChatAddOptionsClickListener listener) {
        mContext = c;
        mListener = listener;
    }

    /**
     * The third cell is kept but drawn invisible, so the count stays 3 although only two options
     * show.
     */
    public int getCount() {
        return 3;
    }


    public String getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are; every branch below sets visibility, so a cell
        // that was hidden becomes visible again when it is reused for position 0 or 1.
        View view = (convertView);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.grid_chat_add_options_item, null);
        }
        ImageView item = view.findViewById(R.id.item);
        TextView item_text = view.findViewById(R.id.item_text);

        FontAdapter.setupTextView(item_text, FontAdapter.MAIN_FONT);

        // Any exception while filling the cell is swallowed, which leaves the view as it was but
        // still attaches the click listener.
        try {
            switch (position)
            {
                case 0:
                    item.setVisibility(View.VISIBLE);
                    item_text.setVisibility(View.VISIBLE);
                    item.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chat_gallery));
                    item_text.setText(mContext.getString(R.string.SEND_FROM_GALLERY));
                    break;
                case 1:
                    item.setVisibility(View.VISIBLE);
                    item_text.setVisibility(View.VISIBLE);
                    item.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.ic_menu_camera));
                    item_text.setText(mContext.getString(R.string.BTN_SELECT_CAMERA));
                    break;
                default:
                    // INVISIBLE keeps the cell's space in the grid, unlike GONE.
                    item.setVisibility(View.INVISIBLE);
                    item_text.setVisibility(View.INVISIBLE);
                    break;
            }
        }catch (Exception e) {}

        // A new listener is attached on every bind and captures the final position, so a recycled
        // view reports its current position, not an earlier one. The hidden cell still reports 2
        // when tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.addOptionsClickedIndex(position);
            }
        });
        return view;
    }

    public interface ChatAddOptionsClickListener{
        void addOptionsClickedIndex(int number);
    }

}
