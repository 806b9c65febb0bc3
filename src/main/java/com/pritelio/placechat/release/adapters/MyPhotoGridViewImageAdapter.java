/*
 * Supplies a grid whose cell at position 0 is an add-photo button and whose later positions each
 * show one entry of the URL list, shifted back by one. Each call to getView builds a new square
 * cell of imageWidth by imageWidth. Image cells load a resized copy of their URL through the
 * shared ImageLoader. Tapping an image starts FullScreenImageFlipper for a result, passing the
 * whole list and the index of the tapped entry.
 */
package com.pritelio.placechat.release.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FullScreenImageFlipper;
import com.pritelio.placechat.release.activities.PhotoGridViewActivity;

import java.util.ArrayList;

public class MyPhotoGridViewImageAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The constructor replaces this with the caller's list by reference, so the grid shows
     * whatever that list holds when it is next redrawn.
     */
    private ArrayList<String> imagesUrls = new ArrayList<String>();
    private int imageWidth;

    public MyPhotoGridViewImageAdapter(PhotoGridViewActivity activity,
                                       ArrayList<String> filePaths, int imageWidth) {
        this.activity = activity;
        this.imagesUrls = filePaths;
        this.imageWidth = imageWidth;
    }

    @Override
    public int getCount()
    {
        // One more than the URL count because position 0 is the button, so an empty list still
        // gives one cell.
        return imagesUrls.size() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        // Position 0 has no URL and returns null, and position n reads index n-1; position 3, for
        // example, returns the entry at index 2.
        return position == 0 ? null : imagesUrls.get(position-1);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        android.widget.ImageView imageView;

        // convertView is never reused, so each cell is built from scratch.
        if (position == 0)
        {

            ImageButton btn = new ImageButton(activity);
            imageView = btn;


            btn.setScaleType(ImageView.ScaleType.CENTER_CROP);
            btn.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.out.println("ADD PHOTO");

                }
            });
        }
        else
        {
            imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            ImageLoader imLoader = ImageLoader.getInstance(activity);
            imageView.setOnClickListener(new OnImageClickListener(imagesUrls.get(position-1)));
            // Only the displayed image uses the URL resized to 300. The click listener keeps the
            // unresized entry, because indexOf in the flipper intent must match the strings stored
            // in the list.
            final String url = Utils.getImageUrlResized(activity, imagesUrls.get(position-1), 300);
            imLoader.DisplayImage(url, imageView, false, null);

        }
        return imageView;

    }


    class OnImageClickListener implements View.OnClickListener{

        String imageUrl;
        // constructor
        public OnImageClickListener(String imageUrl){
            this.imageUrl = imageUrl;

        }


        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FullScreenImageFlipper.class);
            i.putExtra("urls", imagesUrls);
            // indexOf returns the first equal entry, so with duplicate URLs the flipper opens at
            // the first copy, and it gives -1 if the entry is no longer in the list.
            i.putExtra("active_image_nummber", imagesUrls.indexOf(imageUrl));
            i.putExtra("delete_button", true);
            // The activity's result handler recognises the flipper's reply by request code 1123.
            activity.startActivityForResult(i, 1123);
        }
    }

}
