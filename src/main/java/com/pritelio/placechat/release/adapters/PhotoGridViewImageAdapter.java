/*
 * Feeds a grid of square photo cells in one of two modes fixed at construction. In own-profile
 * mode an add-photos cell takes position 0 and photos shift by one, and otherwise positions map
 * straight onto the URL list. Each photo cell inflates a layout holding an image and a progress
 * bar, loads a resized image through the shared ImageLoader and hides the bar from the loader's
 * completion callback. Tapping a photo starts FullScreenImageFlipper for a result, passing the
 * list, the tapped index and whether to show a delete button; tapping the add cell calls
 * PhotoGridViewActivity.addPhoto.
 */
package com.pritelio.placechat.release.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FullScreenImageFlipper;
import com.pritelio.placechat.release.activities.PhotoGridViewActivity;

import java.util.ArrayList;

public class PhotoGridViewImageAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list is public and is the caller's own list, so the activity, removePicture and the grid
     * all work on one list; the grid redraws only after the adapter is notified.
     */
    public ArrayList<String> imagesUrls = new ArrayList<String>();
    private int imageWidth;
    /**
     * Sets both the count offset and the delete-button extra sent to the flipper.
     */
    private boolean myProfile = false;

    public PhotoGridViewImageAdapter(PhotoGridViewActivity activity, ArrayList<String> filePaths, int imageWidth, boolean myProfile) {
        this.activity = activity;
        this.myProfile = myProfile;
        this.imagesUrls = filePaths;
        this.imageWidth = imageWidth;
    }

    @Override
    public int getCount()
    {
        // With 3 URLs, own-profile mode gives 4 cells with the add cell first, and the other mode
        // gives 3.
        return myProfile ? imagesUrls.size() + 1 : imagesUrls.size();
    }

    @Override
    public Object getItem(int position)
    {
        if (myProfile)
        {
            // Position 0 is the add cell, which has no URL.
            return position == 0 ? null : imagesUrls.get(position - 1);
        }
        return imagesUrls.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View currentImage;
        ImageLoader imLoader = ImageLoader.getInstance(activity);
        if (myProfile)
        {
            if (position == 0)
            {
                currentImage = View.inflate(activity, R.layout.my_profile_add_photos_btn, null);

                currentImage.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
                TextView text = (TextView) currentImage.findViewById(R.id.addPhotos);
                text.setText(activity.getResources().getString(R.string.add_photo));
                FontAdapter.setupTextView(text, "fonts/gothic.ttf");
                // The cast to PhotoGridViewActivity holds because the constructor accepts only
                // that type.
                currentImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((PhotoGridViewActivity)activity).addPhoto();
                    }
                });

            }
            else
            {
                currentImage = View.inflate(activity, R.layout.profile_grid_photos_lay, null);

                currentImage.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
                final ImageView mImage = (ImageView) currentImage.findViewById(R.id.profileImageGrid);
                final ProgressBar mProgressBar = (ProgressBar) currentImage.findViewById(R.id.progressBarAdding);
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImage.setOnClickListener(new OnImageClickListener(imagesUrls.get(position-1), true));
                // The target size comes from a string resource parsed with Integer.parseInt, so
                // that resource must hold a plain integer or this line throws
                // NumberFormatException.
                final String url = Utils.getImageUrlResized(activity, imagesUrls.get(position-1), Integer.parseInt(activity.getResources().getString(R.string.ava_profile_size)));
                // The loader runs this Runnable when loading ends; the bar is captured through a
                // final local because the callback outlives this call.
                imLoader.DisplayImage(url, mImage, false, new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
        else {
            currentImage = View.inflate(activity, R.layout.profile_grid_photos_lay, null);

            currentImage.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            final ImageView mImage = (ImageView) currentImage.findViewById(R.id.profileImageGrid);
            final ProgressBar mProgressBar = (ProgressBar) currentImage.findViewById(R.id.progressBarAdding);
            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Passing false means the flipper shows no delete button when the grid is not in
            // own-profile mode.
            mImage.setOnClickListener(new OnImageClickListener(imagesUrls.get(position), false));
            final String url = Utils.getImageUrlResized(activity, imagesUrls.get(position), Integer.parseInt(activity.getResources().getString(R.string.ava_profile_size)));
            imLoader.DisplayImage(url, mImage, false, new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
        return currentImage;
    }

    public void removePicture(int pos) {
        // Positions that are negative, past the end, or on an empty list are ignored. pos is a
        // list index, not a grid position, so in own-profile mode grid cell p corresponds to pos
        // p-1.
        if (pos >= 0 && pos <= imagesUrls.size() - 1) {
            imagesUrls.remove(pos);
        }
    }

    class OnImageClickListener implements View.OnClickListener{

        String imageUrl;
        /**
         * Hides the adapter's field of the same name, so each listener carries the flag it was
         * built with.
         */
        boolean myProfile;
        // constructor
        public OnImageClickListener(String imageUrl, boolean myProfile){
            this.imageUrl = imageUrl;
            this.myProfile = myProfile;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FullScreenImageFlipper.class);
            i.putExtra("urls", imagesUrls);
            // indexOf finds the first equal entry, or -1 if the URL has since been removed.
            i.putExtra("active_image_nummber", imagesUrls.indexOf(imageUrl));
            i.putExtra("delete_button", myProfile);
            activity.startActivityForResult(i, PhotoGridViewActivity.RESULT_FROM_FLIPPER);
        }
    }

}
