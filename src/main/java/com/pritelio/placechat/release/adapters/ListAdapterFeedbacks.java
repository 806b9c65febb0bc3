/*
 * Shows place feedback for PlaceProfileActivity, one feedback_layout row per ModFeedback: star
 * rating, text, author name trimmed to a fixed pixel width, relative time and avatar. Tapping the
 * avatar opens MyProfileActivity when the author id equals the stored own id, and
 * FriendProfileActivity otherwise. Both are started for a result with request code 1123, so the
 * place activity receives what they return. Rows are recycled through a ViewHolder kept in the
 * view tag.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.views.ImageViewMasked;

import java.util.ArrayList;

public class ListAdapterFeedbacks extends ArrayAdapter<ModFeedback> {
    @Override
    public int getCount() {
        // The count comes from the live list, not from the ArrayAdapter's own copy.
        return feedbacks.size();
    }

    private ArrayList<ModFeedback> feedbacks;
    private PlaceProfileActivity activity;
    private LayoutInflater inflater;
    /**
     * The inflater is taken once from the activity and reused for every row.
     */
    public ListAdapterFeedbacks(PlaceProfileActivity activity, ArrayList<ModFeedback> feedbacks ) {
        super(activity, R.layout.feedback_layout, feedbacks);

        this.feedbacks = feedbacks;
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();

        this.imgLoader = ImageLoader.getInstance(activity.getApplicationContext());

    }
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView== null)
        {
            // Typefaces are set only when a row is inflated, because a recycled row keeps the ones
            // it already has.
            convertView = inflater.inflate(R.layout.feedback_layout, parent,false);
            viewHolder = new ViewHolder();
            viewHolder.feedbackBody       = (TextView) convertView.findViewById(R.id.feedback_body);
            viewHolder.feedbackName    = (TextView) convertView.findViewById(R.id.feedback_title);
            viewHolder.feedbackTime       = (TextView) convertView.findViewById(R.id.feedback_time);
            viewHolder.ava = (ImageViewMasked) convertView.findViewById(R.id.ava_field);
            viewHolder.rating = (RatingBar)convertView.findViewById(R.id.feedback_ratingbar);
            FontAdapter.setupTextView(viewHolder.feedbackBody, "fonts/gothic.ttf");
            FontAdapter.setupTextView(viewHolder.feedbackName, "fonts/gothic.ttf");
            FontAdapter.setupTextView(viewHolder.feedbackTime, "fonts/gothic.ttf");

            convertView.setTag(viewHolder);

        }
        else
            viewHolder = (ViewHolder) convertView.getTag();

        final ModFeedback feedback = feedbacks.get(position);
        // A null entry returns the row without binding it, so a recycled row keeps its earlier
        // content.
        if (feedback == null)
            return convertView;

        viewHolder.rating.setRating(Float.valueOf(feedback.vote));
        viewHolder.feedbackBody.setText(feedback.text);
        // Measures with a bare Paint at 64 px in the default typeface, not the TextView's own font
        // or size, so the cut point does not depend on the real display width.
        android.graphics.Paint mPaint = new android.graphics.Paint();
        mPaint.setTextSize(64.0f);
        // Shorten the name until it fits, then mark it with an ellipsis
        String text = feedback.name;
        float widthTest = mPaint.measureText(text, 0, text.length());
        // Drops one trailing character per pass until the width falls below 750: a name measuring
        // 800 loses characters until it measures under 750. An empty name measures 0 and never
        // enters the loop.
        while ( widthTest >= 750.0f){
            text = text.substring(0,text.length()-1);
            widthTest = mPaint.measureText(text, 0, text.length());
            flag_short = true;
        }
        // flag_short is reset here so the next row starts out unshortened.
        if (flag_short){
            text += "...";
            flag_short=false;
        }

        viewHolder.feedbackName.setText(text);
        viewHolder.feedbackTime.setText(Utils.generateLastMessageTimeString(activity.getApplicationContext(), feedback.unixtime));
        // getDimension returns pixels as a float, and the cast truncates them.
        String resizedUrl = Utils.getImageUrlResized(activity, feedback.ava, (int)activity.getResources().getDimension(R.dimen.main_screen_feedback_ava_size));
        imgLoader.DisplayImage(resizedUrl,viewHolder.ava,true,null);

        viewHolder.ava.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Compares the author's id against the id SettingsAdapter stored for this user.
                if (feedback.userId.contentEquals(SettingsAdapter.ReadId(activity))){
                    intent = new Intent(activity,MyProfileActivity.class);
                    activity.startActivityForResult(intent,1123);
                }else{
                    // The "Id" extra is added on top of the intent that getFriendProfileIntent
                    // builds.
                    intent = FriendProfileActivity.getFriendProfileIntent(activity, feedback.userId, feedback.name, feedback.ava, -1,-1,
                            -1, (int)activity.getResources().getDimension(R.dimen.main_screen_feedback_ava_size));
                    activity.startActivityForResult(intent.putExtra("Id", feedback.userId), 1123);
                }
            }
        });
        return convertView;
    }

    /**
     * A field, not a local, that is meaningful only within a single getView call.
     */
    private boolean flag_short;

    private static class ViewHolder {


        TextView feedbackBody;
        TextView feedbackName;
        TextView feedbackTime;
        ImageViewMasked ava;
        RatingBar rating;
    }

    private ImageLoader imgLoader;
}
