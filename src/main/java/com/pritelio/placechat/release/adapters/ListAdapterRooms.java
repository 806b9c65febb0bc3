package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.SmilesLoader;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.views.Rooms;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class ListAdapterRooms extends BaseAdapter {

    public AdapterList<ModRoom> values;
    private int lastMessSize = 0;
    private int touch_region = 0;
    private int size = 0;
    private Resources res;
    public ImageLoader imageLoader;
    private ListView lv;
    private MainActivity context;
    private AdapterList<ModRoom> hiden;
    private Rooms rooms;

    public ListAdapterRooms(MainActivity context, AdapterList<ModRoom> values, ListView lv, Rooms rooms) {
        this.rooms = rooms;
        this.context = context;
        this.values = values;
        this.hiden = new AdapterList<>();
        this.res = context.getResources();
        this.touch_region = (int) res.getDimension(R.dimen.touch_region);
        this.size = (int) res.getDimension(R.dimen.chat_list_item_ava_size);
        this.lastMessSize = (int) res.getDimension(R.dimen.chat_list_item_last_mess_ava_size);
        this.imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        this.lv = lv;
        dens = context.getResources().getDisplayMetrics().density;
        // Field initializers run before this body even though swipeDp is declared further down, so
        // it is already 80 here. The result is negative, so an open row slides left; at density
        // 2.0 the offset is -160 px.
        swipePx = (int) -(swipeDp * dens);
    }

    /**
     * -1 marks "rebind after a data change" and is the only state that loads images. Fling and
     * touch scroll show placeholders, and any other state leaves whatever image the recycled row
     * already had.
     */
    public int currentScrollState = -1;

    float touchX1;
    float touchX2;

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;

        final ModRoom room = values.get(position);
        String sid = room.sId;
        final
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.chat_list_item, null);

            holder = new ViewHolder(rowView);
            holder.notificationIV.setVisibility(View.INVISIBLE);
            holder.notificationTV.setVisibility(View.INVISIBLE);
            holder.sid = sid;
            holder.open = false;
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Reassigned on every bind because recycled rows change rooms. changeOnlineStatusOfFriend
        // matches visible rows by this value.
        holder.sid = sid;

        int unreadCount = 0;
        if (room.unreadMessages != 0)
            unreadCount = room.unreadMessages;
        if (unreadCount != 0) {
            holder.notificationIV.setVisibility(View.VISIBLE);
            holder.notificationTV.setVisibility(View.VISIBLE);

            NotificationUtils.getInstance(context).notifNumberAdapt(unreadCount, holder.notificationTV, holder.notificationIV, false);
        } else {
            holder.notificationIV.setVisibility(View.INVISIBLE);
            holder.notificationTV.setVisibility(View.INVISIBLE);
        }

        String urlIcon = Utils.getImageUrlResizedWidth(context, room.img, size, 0);
        // Skipping network loads while scrolling keeps binds cheap. Real images arrive only after
        // notifyDataSetChanged resets the state to -1.
        if (currentScrollState == OnScrollListener.SCROLL_STATE_FLING || currentScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            holder.ivRoomAva.setImageResource(R.drawable.gr_list_place_avatar_bg);
        } else if (currentScrollState == -1) {
            imageLoader.DisplayImage(urlIcon, holder.ivRoomAva, true, null);
        }

        holder.tvRoomName.setText(room.name);

        String onlineString = res.getString(R.string.chat_list_item_online);

        switch (room.type) {
            case "tetatet":
                holder.tvSubscribers.setVisibility(View.GONE);
                holder.ivOnline.setVisibility(View.INVISIBLE);

                if (room.online == 1) {
                    holder.tvOnline.setText(onlineString);
                } else {
                    holder.tvOnline.setText("");
                }

                break;
            case "geo":
                holder.tvSubscribers.setVisibility(View.VISIBLE);
                holder.ivOnline.setVisibility(View.VISIBLE);

                holder.tvSubscribers.setText(String.valueOf(String.valueOf(room.userCount)) + " ");
                holder.tvOnline.setText("/ " + String.valueOf(room.online) + " " + onlineString);
                break;
        }

        boolean isNewMessage = false;
        ModMessageFull mess = room.lastMessage;
        // The cloud is highlighted when there are unread messages, or when the last message has an
        // empty sId and was sent by someone other than the stored user id.
        if( mess!=null && ( room.unreadMessages!=0
                        || (mess.sId.contentEquals("") && !mess.user.contentEquals(SettingsAdapter.ReadId(context)))) ){
            isNewMessage = true;
        }

        if (mess != null) {
            holder.rlCloud.setVisibility(View.VISIBLE);
            holder.ivLastMessageAvatar.setVisibility(View.VISIBLE);

            String urlAva;
            // With no sender image, the current user's own avatar from settings is shown instead.
            if (mess.userIMG != null && !mess.userIMG.contentEquals("")) {
                urlAva = mess.userIMG;
            } else {
                urlAva = SettingsAdapter.ReadAvatar(context);
            }


            urlAva = Utils.getImageUrlResizedWidth(context, urlAva, lastMessSize, 0);
            if (currentScrollState == OnScrollListener.SCROLL_STATE_FLING || currentScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                holder.ivLastMessageAvatar.setImageDrawable(null);
            } else if (currentScrollState == -1) {
                imageLoader.DisplayImage(urlAva, holder.ivLastMessageAvatar, false, null);
            }

            // An empty image field means a text or sticker message. Any other value is rendered as
            // a photo preview line.
            if (mess.image.contentEquals("")) {
                if(isNewMessage) {
                    holder.ivCloudCorner.setImageDrawable(res.getDrawable(R.drawable.gr_chat_list_last_msg_new));
                    holder.tvLastMessageText.setBackgroundColor(res.getColor(R.color.CHAT_LIST_ITEM_CLOUD_NEW_COLOR));
                    holder.tvLastMessageText.setTextColor(res.getColor(R.color.CHATS_LIST_LAST_MESSAGE_NEW));
                } else {
                    holder.ivCloudCorner.setImageDrawable(res.getDrawable(R.drawable.gr_chat_list_last_msg));
                    holder.tvLastMessageText.setBackgroundColor(res.getColor(R.color.CHAT_LIST_ITEM_CLOUD_UNREAD_COLOR));
                    holder.tvLastMessageText.setTextColor(res.getColor(R.color.CHATS_LIST_LAST_MESSAGE_OLD));
                }

                // Messages containing inline smiley images are kept to one line. Plain text may
                // wrap to two.
                if (room.lastMessage.taggedMessage.contains("<img src")) {
                    holder.tvLastMessageText.setSingleLine(true);
                } else {
                    holder.tvLastMessageText.setSingleLine(false);
                    holder.tvLastMessageText.setLines(2);
                }
                if (!mess.isSticker) {
                    holder.tvLastMessageText.setText(Html.fromHtml(Utils.generateLastMessageString(room.lastMessage.taggedMessage, room.lastMessage.userName), new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            // Smiley file names are turned into a 1-based index into
                            // smilesDrawables. For example, "i012.png" becomes "12", which maps to
                            // index 11. Any parse or range failure is caught and returns null, so
                            // Html renders no image for that tag.
                            String s = source.replaceAll(".png", "");
                            s = s.replaceAll("[i][0]+", "");
                            Drawable d = null;
                            try {
                                Integer index = Integer.parseInt(s);
                                d = SmilesLoader.getInstance(context).smilesDrawables[index - 1];
                            } catch (Exception e) {
                                System.out.println("IMAGE_GETTER_PARTAK");
                                e.printStackTrace();
                            }

                            return d;
                        }
                    }, null));
                } else {
                    holder.tvLastMessageText.setText(Html.fromHtml(Utils.generateLastMessageStringSticker(res, room.lastMessage.userName)));
                }
            } else {
                if(isNewMessage) {
                    holder.ivCloudCorner.setImageDrawable(res.getDrawable(R.drawable.gr_chat_list_last_msg_new));
                    holder.tvLastMessageText.setBackgroundColor(res.getColor(R.color.CHAT_LIST_ITEM_CLOUD_NEW_COLOR));
                    holder.tvLastMessageText.setTextColor(res.getColor(R.color.CHATS_LIST_LAST_MESSAGE_NEW));
                } else {
                    holder.ivCloudCorner.setImageDrawable(res.getDrawable(R.drawable.gr_chat_list_last_msg));
                    holder.tvLastMessageText.setBackgroundColor(res.getColor(R.color.CHAT_LIST_ITEM_CLOUD_UNREAD_COLOR));
                    holder.tvLastMessageText.setTextColor(res.getColor(R.color.CHATS_LIST_LAST_MESSAGE_PHOTO_OLD));
                }

                holder.tvLastMessageText.setText(Html.fromHtml(Utils.generateLastMessageString(res, room.lastMessage.userName)));
            }
            holder.tvLastMessageTime.setText(Utils.generateLastMessageTimeString(context.getApplicationContext(), mess.unixtime));
        } else {
            holder.ivLastMessageAvatar.setImageDrawable(null);
            holder.tvLastMessageText.setText("");
            holder.tvLastMessageTime.setText("");
            holder.rlCloud.setVisibility(View.GONE);
            holder.ivLastMessageAvatar.setVisibility(View.GONE);
        }

        holder.ivRoomAva.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both branches use request code 1123, the same code the chat screen is opened
                // with.
                if (room.type.equals("geo")) {
                    context.startActivityForResult(
                            new Intent(context, PlaceProfileActivity.class)
                                    .putExtra("place_id", room.sId),
                            1123);
                }
                if (room.type.equals("tetatet")) {
                    Intent intent = FriendProfileActivity.getFriendProfileIntent(context, room.sId, room.name, room.img, room.distance, -1, -1, size);
                    intent.putExtra("Id", room.sId);
                    context.startActivityForResult(
                            intent,
                            1123);
                }
            }
        });

        // Alternates row backgrounds by position, so it must be set on every bind, not only at
        // inflation.
        if (position % 2 == 1) {
            holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_odd);
            holder.rlItemBack.setBackgroundColor(context.getResources().getColor(R.color.CHAT_LV_BG_RED_1));
        } else {
            holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_even);
            holder.rlItemBack.setBackgroundColor(context.getResources().getColor(R.color.CHAT_LV_BG_RED_2));
        }

        // Listeners are re-set on every bind, so the captured position and room match this row's
        // current binding. Removing the sId drops the room's swiped-open state so a reused row
        // opens closed.
        holder.deleteChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rooms.removeView(position);
                rooms.redraw();
                delButtonItems.remove(room.sId);
            }
        });

        holder.rlFakeDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rooms.removeView(position);
                rooms.redraw();
                delButtonItems.remove(room.sId);
            }
        });

        setLocalListeners(room, holder);

        return rowView;
    }

    private float dens;
    private int swipeDp = 80;
    private int swipePx;

    /**
     * Builds a 200 ms slide of rlItem to swipePx (open) or 0 (closed). The end listener sets
     * the room's entry in delButtonItems from isReverse, so repeated animations leave the
     * state matching the row position.
     */
    private ObjectAnimator getAnimation(final ModRoom room, final ViewHolder h, final boolean isReverse){
        ObjectAnimator oAnim;
        if (!isReverse) {
            oAnim = ObjectAnimator.ofFloat(h.rlItem, "x", swipePx);
        } else {
            oAnim = ObjectAnimator.ofFloat(h.rlItem, "x", 0);
        }

        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // While a row is open, its parent view is registered as ignored with context.menu
                // and is unregistered when it closes. The listeners are then swapped so the next
                // tap or long press acts on the new state.
                if (!isReverse && !delButtonItems.contains(room.sId)) {
                    delButtonItems.add(room.sId);
                    context.menu.addIgnoredView((View) h.rlItem.getParent());
                } else if (isReverse && delButtonItems.contains(room.sId)) {
                    delButtonItems.remove(room.sId);
                    context.menu.removeIgnoredView((View) h.rlItem.getParent());
                }

                setLocalListeners(room, h);
            }
        };
        oAnim.removeAllListeners();
        oAnim.addListener(animatorListener);
        oAnim.setDuration(200);

        return oAnim;
    }

    /**
     * Row position and listeners come from delButtonItems, keyed by room sId rather than by view.
     * Because of this, swiped-open state survives view recycling and follows the room.
     */
    private void setLocalListeners(final ModRoom room, final ViewHolder holder) {
        View.OnLongClickListener longClose = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The vibration is posted to the handler's looper rather than called inline. It
                // uses the vibrator service, so the app needs the vibrate permission.
                handler.post(new Runnable() {
                    public void run() {
                        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                    }
                });
                // A long press on a closed row slides it open to reveal the delete control.
                getAnimation(room, holder, false).start();

                return true;
            }
        };

        View.OnLongClickListener longOpen = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // On an open row, a long press or a tap slides it closed instead of opening the
                // chat.
                getAnimation(room, holder, true).start();

                return true;
            }
        };

        // A tap on a closed row opens the chat, passing the room serialized through
        // ModRoom.modRoomToStringArr.
        View.OnClickListener clickClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.SendScreen(context, "Chat_Geo_Chats");
                context.startActivityForResult(
                        new Intent(context, ChatActivity.class).putExtra("ModRoom", ModRoom.modRoomToStringArr(room)),
                        1123);
            }
        };

        View.OnClickListener clickOpen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnimation(room, holder, true).start();
            }
        };

        if (delButtonItems.contains(room.sId)) {
            ViewHelper.setX(holder.rlItem, swipePx);
            holder.rlItem.setOnLongClickListener(longOpen);
            holder.rlItem.setOnClickListener(clickOpen);
            // On API 11 and below, nineoldandroids view offsets are visual only and the touch area
            // stays put. The overlay therefore catches taps meant for the delete control.
            if (Build.VERSION.SDK_INT <= 11) {
                holder.rlFakeDelButton.setVisibility(View.VISIBLE);
            }
        } else {
            ViewHelper.setX(holder.rlItem, 0);
            holder.rlItem.setOnLongClickListener(longClose);
            holder.rlItem.setOnClickListener(clickClose);
            holder.rlFakeDelButton.setVisibility(View.INVISIBLE);
        }
    }

    void setAllViewsPressed(ViewHolder holder, boolean state) {
        holder.rlItem.setPressed(state);
    }

    /**
     * Created when the adapter is constructed, so it posts to that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Holds the sIds of rooms whose rows are currently swiped open. Membership is changed only by
     * animation end and cleared by deletion.
     */
    private ArrayList<String> delButtonItems = new ArrayList<>();

    /**
     * Caches the row's child views and applies the custom fonts once per inflated row, not once
     * per bind.
     */
    static public class ViewHolder {
            public final ImageView ivRoomAva;
            public final ImageView ivLastMessageAvatar;
            final ImageView notificationIV;
            final ImageView ivCloudCorner;
            final ImageView deleteChat;
            final RelativeLayout rlFakeDelButton;
            final RelativeLayout rlItem;
            final RelativeLayout rlItemBack;
            final TextView tvRoomName;
            final TextView tvLastMessageText;
            final TextView tvLastMessageTime;
            final TextView tvOnline;
            final TextView notificationTV;
            final TextView tvSubscribers;
            final RelativeLayout rlCloud;
            final ImageView ivOnline;
            public String sid;
            boolean open;

            ViewHolder(View rowView) {
                rlItem = (RelativeLayout) rowView.findViewById(R.id.chat_list_item_rlItem);
                rlFakeDelButton = (RelativeLayout) rowView.findViewById(R.id.chat_list_item_rlFakeDelButton);
                rlItemBack = (RelativeLayout) rowView.findViewById(R.id.chat_list_item_rlItemBack);
                ivRoomAva = (ImageView) rowView.findViewById(R.id.chat_list_item_ava);
                tvRoomName = (TextView) rowView.findViewById(R.id.chat_list_item_chat_name);
                deleteChat = (ImageView) rowView.findViewById(R.id.chat_list_item_ivDeleteChat);
                tvOnline = (TextView) rowView.findViewById(R.id.chat_list_item_online_number);
                rlCloud = (RelativeLayout) rowView.findViewById(R.id.chat_list_item_last_mess_cloud);
                tvSubscribers = (TextView) rowView.findViewById(R.id.chat_list_item_number_subscribers);

                ivLastMessageAvatar = (ImageView) rowView.findViewById(R.id.chat_list_item_last_mess_user_ava);
                tvLastMessageText = (TextView) rowView.findViewById(R.id.chat_list_item_last_mess_body);
                tvLastMessageTime = (TextView) rowView.findViewById(R.id.chat_list_item_last_mess_date);
                notificationTV = (TextView) rowView.findViewById(R.id.chat_list_item_new_messages_field);
                notificationIV = (ImageView) rowView.findViewById(R.id.chat_list_item_new_messages_back);
                ivCloudCorner = (ImageView) rowView.findViewById(R.id.chat_list_item_last_mess_cloud_corner);
                ivOnline = (ImageView) rowView.findViewById(R.id.chat_list_item_user_count);

                FontAdapter.setupTextView(notificationTV, "fonts/gothic.ttf");
                FontAdapter.setupTextView(tvLastMessageText, "fonts/gothic.ttf");
                FontAdapter.setupTextView(tvLastMessageTime, "fonts/gothic.ttf");
                FontAdapter.setupTextView(tvRoomName, "fonts/gothicb.ttf");
                FontAdapter.setupTextView(tvOnline, "fonts/gothic.ttf");
                FontAdapter.setupTextView(tvSubscribers, "fonts/gothic.ttf");
            }
        }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public ModRoom getItem(int position) {
        return values.get(position);
    }

    /**
     * Ids are positions, so they are not stable when rooms are removed or reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void notifyNewMess(String sid) {
    }

    /**
     * Updates only the currently visible row for this sid, then the model in roomIdMap so later
     * rebinds show the same status. Rows that are off screen pick up the change only from the
     * model.
     */
    public void changeOnlineStatusOfFriend(String sid, int online) {
        int childCountLV = lv.getChildCount();
        for (int i = 0; i < childCountLV; i++) {
            View child = lv.getChildAt(i);
            ViewHolder holder = (ViewHolder) child.getTag();

            if (holder != null) {
                String tagId = holder.sid;

                if ((tagId != null) && (tagId.contentEquals(sid))) {
                    ImageView ivOnline = ((ImageView) child.findViewById(R.id.chat_list_item_user_count));
                    TextView tvOnline = ((TextView) child.findViewById(R.id.chat_list_item_online_number));
                    if(online == 1) {
                        String onlineString = res.getString(R.string.chat_list_item_online);
                        tvOnline.setText(onlineString);
                        ivOnline.setVisibility(View.VISIBLE);
                        tvOnline.setVisibility(View.VISIBLE);
                    } else {
                        ivOnline.setVisibility(View.INVISIBLE);
                        tvOnline.setText("");
                    }
                    // At most one visible row is expected per sid.
                    break;
                }
            }
        }
        ModRoom roomFromMap = rooms.roomIdMap.get(sid);
        if(roomFromMap!=null){
            roomFromMap.online = online;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        currentScrollState = -1;
        super.notifyDataSetChanged();
    }
}
