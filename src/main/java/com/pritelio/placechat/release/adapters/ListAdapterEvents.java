/*
 * Binds check-in events to list rows, one event_layout row per ModEvent, showing the place avatar,
 * title, category, a "was here" line with the check-in time and an optional check-in photo. The
 * constructor checks once which activity hosts the list and stores it in currenFlag, which later
 * decides whether each row's menu button shows. setUserSex picks the gendered wording for rows
 * bound after the call. Taps on the avatar open PlaceProfileActivity, taps on the photo open
 * OriginalImageActivity, and the menu button opens a confirmation dialog that calls deleteCheckin
 * on MyProfileActivity.
 */
package com.pritelio.placechat.release.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.OriginalImageActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.models.ModEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListAdapterEvents extends ArrayAdapter<ModEvent> {
    private Context context;
    /**
     * Raw list, so each read casts its item to ModEvent.
     */
    private ArrayList events;
    private ImageLoader imgLoader;
    /**
     * dens is the screen density used to turn the 48 dp avatar size into pixels, and userSex
     * starts at 0, which selects the masculine wording.
     */
    public ListAdapterEvents(Context context, ArrayList<ModEvent> events, float dens){
        super(context, R.layout.event_layout,events);
        this.events = events;
        this.context = context;
        this.imgLoader = ImageLoader.getInstance(context);
        this.dens = dens;
        this.userSex = 0;
        // Any other context leaves currenFlag at its default 0, which equals MY_PROF_FLAF, so the
        // menu button is then shown.
        if(context instanceof MyProfileActivity){
            currenFlag = MY_PROF_FLAF;
        }else if(context instanceof FriendProfileActivity){
            currenFlag = USER_PROF_FLAG;
        }

        // A second loader taken from the application context; it draws only the check-in photo,
        // while imgLoader draws the avatar.
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
    }



    @Override
    public View getView(final int position, View view, final ViewGroup group) {
        ViewHolder viewHolder;
        if (view == null) {
            // The cast requires the adapter's context to be an Activity.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.event_layout, group, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.event_title);
            viewHolder.image = (ImageView) view.findViewById(R.id.ava_field);
            viewHolder.text = (TextView) view.findViewById(R.id.event_text);
            viewHolder.cat = (TextView) view.findViewById(R.id.tv_event_cat);
            viewHolder.eventButton = (Button) view.findViewById(R.id.ibEventMenu);
            viewHolder.checkinFoto = (ImageView) view.findViewById(R.id.ivCheckinFoto);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        // event is a field that each call overwrites, so outside getView it holds whichever row
        // was bound last.
        event = (ModEvent) events.get(position);
        String eventStr="";

        // 0 selects word_was_m and any other value selects word_was_f; both are followed by
        // word_here.
        if (userSex == 0){
            eventStr ="" + context.getResources().getString(R.string.word_was_m) +" " + context.getResources().getString(R.string.word_here);
        }
        else{
            eventStr ="" + context.getResources().getString(R.string.word_was_f) +" " + context.getResources().getString(R.string.word_here);
        }

        viewHolder.text.setText(eventStr+" "+ Utils.generateLastMessageTimeString(context, event.checkin_time)) ;
        viewHolder.name.setText(event.name);
        viewHolder.cat.setText(event.category);
        // Converts 48 dp to pixels, rounding to nearest: at dens 2.0 this is 96.5, which gives 96;
        // at 1.33 it is 64.34, which gives 64.
        String url = Utils.getImageUrlResized((Activity) context, event.img, (int) (48*dens+0.5f));
        imgLoader.DisplayImage(url, viewHolder.image, true, null);
        // The listeners read events.get(pos) at click time, so they act on whatever item sits at
        // that index when tapped.
        final int pos = position;
        viewHolder.image.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context,PlaceProfileActivity.class)
                        .putExtra("place_id", ((ModEvent) events.get(pos)).place_id));
            }
        });

        // Typefaces are reapplied on every bind, recycled rows included.
        FontAdapter.setupTextView(viewHolder.name, "fonts/gothicb.ttf");
        FontAdapter.setupTextView(viewHolder.text, "fonts/gothic.ttf");
        FontAdapter.setupTextView(viewHolder.cat, "fonts/gothic.ttf");

        // Visibility is set on each bind because rows are recycled; INVISIBLE still keeps the
        // button's space in the layout.
        if(currenFlag == MY_PROF_FLAF){
            viewHolder.eventButton.setVisibility(View.VISIBLE);
        }else if(currenFlag == USER_PROF_FLAG){
            viewHolder.eventButton.setVisibility(View.INVISIBLE);
        }

        // An empty checkFoto hides the photo with GONE, so it takes no space; a null checkFoto
        // would throw here.
        if(!event.checkFoto.equals("")){
            viewHolder.checkinFoto.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(event.checkFoto, viewHolder.checkinFoto, false, null);

            viewHolder.checkinFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // needLoadBig asks OriginalImageActivity for the full-size image at the stored
                    // URL.
                    context.startActivity(
                            new Intent((Activity)context, OriginalImageActivity.class)
                                    .putExtra("url",((ModEvent)events.get(pos)).checkFoto)
                                    .putExtra("needLoadBig",true)
                                                    );
                }
            });
        }else{
            viewHolder.checkinFoto.setVisibility(View.GONE);
        }
        // Confirming calls deleteCheckin with the row's checkId and place_id. The cast requires
        // that this adapter was built with a MyProfileActivity; Cancel only closes the dialog.
        viewHolder.eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder ad;
                ad=new AlertDialog.Builder(context);
                ad.setTitle(R.string.checkin_alert_del_title);
                ad.setMessage(R.string.checkin_alert_del_text);
                ad.setPositiveButton(R.string.checkin_alert_del_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        ((MyProfileActivity)context).deleteCheckin(((ModEvent)events.get(pos)).checkId,((ModEvent)events.get(pos)).place_id);
                    }
                });
                ad.setNegativeButton(R.string.checkin_alert_del_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
                ad.show();
            }
        });
        return view;
    }


    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }


    @Override
    public int getCount() {
        // The count is read from the live list, so changes to it show up on the next layout pass.
        return events.size();
    }
    /**
     * Multiplies Unix seconds by 1000 to get milliseconds and formats day.month.year in the
     * default time zone with no padding; the month is Calendar.MONTH as returned, which counts
     * January as 0.
     */
    private String getDate(String unixtime){
        // A non-numeric string throws NumberFormatException here.
        long llt = Long.valueOf(unixtime);
        Date date = new Date(llt * 1000);
        Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
        calendar.setTime(date);   // assigns calendar to given date
        String str_date = "" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "." +
                String.valueOf(calendar.get(Calendar.MONTH)) + "."+String.valueOf(calendar.get(Calendar.YEAR));

        return str_date;
    }
    /**
     * Same conversion as getDate, but reads Calendar.HOUR, which is the 12-hour field with no
     * AM/PM marker, and pads nothing: a check-in at 14:05 gives "2:5".
     */
    private String getTime(String unixtime){

        long llt = Long.valueOf(unixtime);
        Date date = new Date(llt * 1000);
        Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
        calendar.setTime(date);   // assigns calendar to given date
        String str_date = "" + String.valueOf(calendar.get(Calendar.HOUR)) + ":" +
                String.valueOf(calendar.get(Calendar.MINUTE));
        return str_date;
    }
    /**
     * Takes effect only for rows bound after the call.
     */
    public void setUserSex(int s){
        userSex = s;
    }
    /**
     * Caches the row's six child views in the view tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView image;
        TextView name;
        TextView text;
        TextView cat;
        Button eventButton;
        ImageView checkinFoto;
    }

    private ModEvent event;
    /**
     * Plain static ints compared by value against currenFlag.
     */
    private  static int MY_PROF_FLAF = 0;
    private static int USER_PROF_FLAG = 1;
    private int currenFlag;
    private ImageLoader imageLoader;

    private float dens;
    private int userSex;
}
