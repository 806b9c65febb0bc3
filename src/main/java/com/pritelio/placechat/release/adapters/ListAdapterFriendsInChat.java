/*
 * Builds rows for friends in a chat from ModUser entries: the avatar comes through ImageLoader and
 * the name is set in the bold typeface. The online status icon and text are hidden for users whose
 * online value is 0. Each call inflates a fresh row, so no state carries over from one row to the
 * next.
 */
package com.pritelio.placechat.release.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.models.ModUser;

import java.util.ArrayList;

class ListAdapterFriendsInChat extends ArrayAdapter<ModUser> {
    private Activity context;
    private ArrayList<ModUser> values;
    private ArrayList<ModUser> hiden;
    private Resources res;
    private ImageLoader imageLoader;
    private ListView lv;

    /**
     * Keeps the caller's list, starts hiden as an empty list, and caches resources and the shared
     * image loader.
     */
    public ListAdapterFriendsInChat(Activity context, ArrayList<ModUser> values, ListView lv) {
        super(context, R.layout.friends_in_chat_item, values);
        this.context = context;
        this.values = values;
        hiden = new ArrayList<ModUser>();
        res = context.getResources();
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        this.lv = lv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder is new on every call and is never stored in a tag, so every child view is
        // looked up again for each row.
        ViewHolder holder = new ViewHolder();

        View rowView = convertView;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is overwritten, so recycled rows are never reused.
        rowView = inflater.inflate(R.layout.friends_in_chat_item, null);
        // Only online == 0 hides the status views; any other value leaves them as the layout
        // defines. Because the row is freshly inflated, nothing needs resetting.
        if (values.get(position).online == 0){
            holder.ivOnline = (ImageView)rowView.findViewById(R.id.ivStatusOnline);
            holder.ivOnline.setVisibility(View.INVISIBLE);
            holder.tvOnline = (TextView)rowView.findViewById(R.id.tvStatusOnline);
            holder.tvOnline.setVisibility(View.INVISIBLE);
        }
        holder.toFriendProfile = (RelativeLayout)rowView.findViewById(R.id.friendProfile);
        holder.ivIcon = (ImageView)rowView.findViewById(R.id.ivFriendAva);
        imageLoader.DisplayImage(values.get(position).img, holder.ivIcon,true,null);

        holder.tvFriendName = (TextView)rowView.findViewById(R.id.tvFriendName);
        FontAdapter.setupTextView(holder.tvFriendName, "fonts/gothicb.ttf");
        holder.tvFriendName.setText(values.get(position).name);

         holder.rlItem = (RelativeLayout)rowView.findViewById(R.id.rlFriendsAll);
        holder.ivIconBack = (ImageView)rowView.findViewById(R.id.ivFriendAvaBack);

        return rowView;
    }
 /**
  * A plain field holder for one row's child views.
  */
 static class ViewHolder{
        public ImageView ivIcon;
        public RelativeLayout toFriendProfile;
        public TextView tvFriendName;
        public TextView tvOnline;
        public ImageView ivOnline;
        public RelativeLayout rlItem;
     public ImageView ivIconBack;
 }
}
