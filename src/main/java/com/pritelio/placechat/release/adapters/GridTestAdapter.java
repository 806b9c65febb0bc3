/*
 * Fills a grid with one Button per entry of a fixed array of labels, reusing Buttons the grid
 * passes back.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

class GridTestAdapter extends BaseAdapter {
    private Context mContext;

    public GridTestAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        // Follows the array length, so adding or removing labels resizes the grid.
        return filenames.length;
    }


    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on convertView coming from this adapter, which holds because it has one
        // view type and creates only Buttons.
        Button btn = convertView == null ? new Button(mContext) : (Button) convertView;

        btn.setText(filenames[position]);
        btn.setTextColor(Color.WHITE);
        // The id equals the position, so a click handler can tell which entry was pressed; labels
        // repeat, so the text alone cannot.
        btn.setId(position);

        return btn;
    }

    private String[] filenames = new String[]{
            "File 1",
            "File 2",
            "Roflcopters",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
            "File 3",
            "File 4",
            "Roflcopters2",
    };

}
