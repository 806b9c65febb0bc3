/*
 * Lists place chat rooms (ModRoom) for MainActivity and switches between the normal list and
 * search results. setSearchResult saves the normal list in tempValues when search starts, appends
 * or replaces results according to the toolbar's SearchOptions, and advances their skip count;
 * restoreNormalView puts the saved list back. Both calls tell context.geoChats which update task
 * to run. currentScrollState, set from outside, decides whether a row loads its icon or shows a
 * placeholder, and notifyDataSetChanged resets it to -1.
 */
package com.pritelio.placechat.release.adapters;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.SearchOptions;

import java.util.ArrayList;

public class ListAdapterGeoChats extends BaseAdapter {
    /**
     * Looks up the views and applies typefaces once per inflated row. room and position record
     * what the row currently shows, so code holding the row view can find its room.
     */
    public static class ViewHolder{
        public final RelativeLayout rlItem;
        public final ImageView ivIcon;
        public final TextView tvPlaceName;
        public final TextView tvPlaceAdress;
        public final TextView tvPlaceCategory;
        public final TextView tvPlaceRast;
        public final TextView tvPlaceOnline;
        public final ImageView ivPlaceOnline;
        public final TextView tvPlaceSubscribers;
        public final RatingBar rating;
        public ModRoom room;
        public int position;
        public ViewHolder(View rowView) {
            rlItem = (RelativeLayout) rowView.findViewById(R.id.geo_chat_list_item_rlItem);
            ivIcon = (ImageView) rowView.findViewById(R.id.geo_chat_list_item_ava);
            tvPlaceName = (TextView) rowView.findViewById(R.id.geo_chat_list_item_chat_name);
            tvPlaceAdress = (TextView) rowView.findViewById(R.id.geo_chat_list_item_address);
            tvPlaceCategory = (TextView) rowView.findViewById(R.id.geo_chat_list_item_category_name);
            tvPlaceRast = (TextView) rowView.findViewById(R.id.geo_chat_list_item_rast_tv);
            tvPlaceOnline = (TextView) rowView.findViewById(R.id.geo_chat_list_item_online_number);
            ivPlaceOnline = (ImageView) rowView.findViewById(R.id.geo_chat_list_item_user_count);
            tvPlaceSubscribers = (TextView) rowView.findViewById(R.id.geo_chat_list_item_number_subscribers);
            rating = (RatingBar)rowView. findViewById(R.id.geo_chat_list_item_place_ratingbar);
            FontAdapter.setupTextView(tvPlaceName, "fonts/gothicb.ttf");
            FontAdapter.setupTextView(tvPlaceAdress, "fonts/gothic.ttf");
            FontAdapter.setupTextView(tvPlaceCategory, "fonts/gothic.ttf");
            FontAdapter.setupTextView(tvPlaceRast, "fonts/gothic.ttf");
            FontAdapter.setupTextView(tvPlaceOnline, "fonts/gothic.ttf");
            FontAdapter.setupTextView(tvPlaceSubscribers, "fonts/gothic.ttf");



        }
    }
    /**
     * Search and restore replace this list rather than mutating it, so a reference taken earlier
     * through getValues may no longer be the list on screen.
     */
    public ArrayList<ModRoom> values = new ArrayList<ModRoom>();
    public ArrayList<ModRoom> tempValues = new ArrayList<ModRoom>();
    private MainActivity context;
    private Resources res;
    private boolean isSearchState=false;
    private LayoutInflater inflater;
    private int touch_region = 0;

    public ListAdapterGeoChats(MainActivity con, ArrayList<ModRoom> values) {
        this.context = con;
        this.values = values;
        res = context.getResources();
        touch_region = (int)res.getDimension(R.dimen.touch_region);
        iconSize = (int)res.getDimension(R.dimen.list_view_ava_size);
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    /**
     * Does nothing unless a search is active.
     */
    public   void restoreNormalView(){
         if(isSearchState){
             isSearchState = false;
             System.out.println("setSearchResult : search off");
             // The copy is made before tempValues is cleared, so clearing leaves the restored list
             // intact.
             values = new ArrayList<ModRoom>(tempValues);
             tempValues.clear();
             notifyDataSetChanged();
             context.geoChats.setUpdateTask();
         }

    }

    public void setSearchResult(ArrayList<ModRoom> searchResult){
        // On the first call, tempValues takes the same list object that values held; later calls
        // in the same search keep it.
        if(!isSearchState){
            tempValues = values;
            isSearchState = true;
        }
        SearchOptions options = context.tbarMain.getPlacesOptions();
        // Additional results are appended to the current list; otherwise the list is replaced by a
        // copy of the results.
        if(options.isAdditionalResults()){
            values.addAll(searchResult);
        }else{
            values = new ArrayList<ModRoom>(searchResult);
        }
        // Advances the options' skip count by the number of results received: 20 results raise it
        // by 20.
        options.incrementSkip(searchResult.size());
        notifyDataSetChanged();
        context.geoChats.setUpdateTaskEmpty();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder holder;
        // Inflates with no parent and tags the new holder so later calls can reuse the row.
        if(rowView==null){
            rowView = inflater.inflate(R.layout.geo_chat_list_item, null);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        }else{
            holder = (ViewHolder)rowView.getTag();
        }
        holder.position = position;
        ModRoom room = values.get(position);
        holder.room = room;
        // Reset to visible on every bind because the view may be recycled.
        holder.ivIcon.setVisibility(View.VISIBLE);
        // While the list is scrolling only a placeholder is shown instead of loading the icon
        if (currentScrollState==SCROLL_STATE_TOUCH_SCROLL ||
                currentScrollState==SCROLL_STATE_FLING)
            holder.ivIcon.setImageResource(R.drawable.gr_list_place_avatar_bg);
        else if (currentScrollState==-1)
        {
            // -1, which notifyDataSetChanged sets, is the only state that loads the icon, resized
            // to iconSize pixels wide. SCROLL_STATE_IDLE (0) matches neither branch and leaves the
            // icon as it is.
            String urlIcon = Utils.getImageUrlResizedWidth(context, room.img, iconSize, 0);
            imageLoader.DisplayImage(urlIcon, holder.ivIcon,true,null);
        }

        holder.tvPlaceName.setText(room.name);
        // A literal "false" address is shown as an empty field.
        if(!room.adress.equals("false"))
             holder.tvPlaceAdress.setText(room.adress);
        else
             holder.tvPlaceAdress.setText("");
        holder.tvPlaceCategory.setText(room.catname);
        // getDistanceString writes the distance into the TextView itself.
        Utils.getDistanceString(room.distance, holder.tvPlaceRast);
        // Both branches set visibility because recycled rows may carry the previous room's state.
        if (room.userCount==0){
            holder.ivPlaceOnline.setVisibility(View.INVISIBLE);
            holder.tvPlaceOnline.setVisibility(View.INVISIBLE);
            holder.tvPlaceSubscribers.setVisibility(View.INVISIBLE);
        }else{
            holder.ivPlaceOnline.setVisibility(View.VISIBLE);
            holder.tvPlaceOnline.setVisibility(View.VISIBLE);
            holder.tvPlaceSubscribers.setVisibility(View.VISIBLE);
        }
        String onlineString = res.getString(R.string.chat_list_item_online);
        // With userCount 12 and online 3, the two fields read "12 " and "/ 3 " followed by the
        // online word.
        holder.tvPlaceSubscribers.setText(new StringBuilder().append(room.userCount).append(" ").toString());
        holder.tvPlaceOnline.setText("/ " + String.valueOf(room.online) + " " + onlineString);
        // Odd positions get the odd background and even positions the even one: position 3 gives
        // 1, so it is odd.
        int pos = position%2;
        if(pos==1){
            holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_odd);
        }else{
            holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_even);
        }
        // Guarded because findViewById returns null when the layout has no rating bar.
        if(holder.rating!=null){
                holder.rating.setRating(room.getRating());
        }
        return rowView;
    }

    public ArrayList<ModRoom> getValues() {
        return values;
    }

    /**
     * Sets the pressed state on rlItem only.
     */
    static void setAllViewsPressed(ViewHolder holder,
                                   boolean state)
    {
        holder.rlItem.setPressed(state);
    }

    /**
     * Resetting to -1 makes the next binds load icons instead of placeholders.
     */
    public void notifyDataSetChanged(){
        currentScrollState = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }
    @Override
    public Object getItem(int position) {
        return values.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    public int iconSize = 0;
    /**
     * -1 means "load icons"; any other value comes from the scroll state that outside code
     * assigns.
     */
    public int currentScrollState = -1;
    public ImageLoader imageLoader ;
}
