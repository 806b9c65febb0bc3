/*
 * Feeds a people list that has three pages (all, friends and offers), picking the row layout from
 * the page state held by the AllFriends view. getView maps that state to one of this adapter's
 * state objects, which binds either a plain row (getViewAll) or an offer row with accept and
 * reject buttons (getViewOffers); during a search every page uses the plain row. Search results
 * replace or extend values, while the pre-search list is parked in tempValues until
 * restoreNormalView brings it back. notif updates the empty-list placeholders before refreshing,
 * and the refresh resets currentScrollState so avatars load again. changeOnlineStatusOfFriend
 * patches on-screen rows in place and the matching user in values.
 */
package com.pritelio.placechat.release.adapters;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelNotificationMessage;
import com.pritelio.placechat.release.models.SearchOptions;
import com.pritelio.placechat.release.views.AllFriends;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapterAllFriends extends BaseAdapter {

	/**
	 * Holds the list saved by the first setSearchResult call; restoreNormalView rebuilds values
	 * from it and then clears it.
	 */
	public AdapterList<ModUser> tempValues = new AdapterList<ModUser>();
	
	/**
	 * Rows currently shown. setSearchResult and restoreNormalView can swap in a new AdapterList,
	 * so a reference taken earlier through getValues may no longer be the one being drawn.
	 */
	public AdapterList<ModUser> values;
	
	private MainActivity context;
	
	/**
	 * True from the first setSearchResult until restoreNormalView; it makes the offers page use
	 * the plain layout and makes notif hide every placeholder.
	 */
	private boolean isSearchState = false;
	
	/**
	 * Avatar edge in pixels, used to build the resized image URL and passed on to the profile
	 * screen.
	 */
	public int sizeIcon = 0;
	
	private Resources res;
	
	private ListView lv;
	
	public ImageLoader imageLoader;

	/**
	 * Filled once in the constructor with one entry per unread message, so the same user id can
	 * appear more than once.
	 */
	private ArrayList<String> newMessagesUserId = new ArrayList<String>();

	private int count;

	private AllFriends allFriends;

	/**
	 * A value of -1 means avatars are loaded when rows bind; fling or touch scroll puts in the
	 * placeholder image; any other value leaves the image view as it was. notifyDataSetChanged
	 * sets it back to -1.
	 */
	public int currentScrollState = -1;

	/**
	 * These ids are compared against both allFriends.currentState.getState() and
	 * subTabPeople.currentPage.
	 */
	public static final int ALL_STATE = 1;

	public static final int FRIENDS_STATE = 2;

	public static final int OFFERS_STATE = 3;
	

	
	/** main window state object*/
	public AllFriendsState allState = new AllFriendsState() {
		
		@Override
		public int getState() {
			return ALL_STATE;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewAll(position, convertView);
		}
	};
	
	/** friends state */
	private AllFriendsState friendsState = new AllFriendsState() {
		
		@Override
		public int getState() {
			return FRIENDS_STATE;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The friends page shares the plain row with the all page; only the offers state has
			// its own layout.
			return getViewAll(position, convertView);
		}
	};
	
	/** offers state */
	public AllFriendsState offersState = new AllFriendsState() {
		
		@Override
		public int getState() {
			return OFFERS_STATE;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Search results are drawn with the plain row even on the offers page, since they are
			// not offers.
			return isSearchState ? getViewAll(position, convertView) : getViewOffers(position, convertView);
		}
	};

	
	
	
	
	 /**
	  * Builds the unread-message user set once from the database; the shown code never reads it
	  * again or refreshes it.
	  */
	 public ListAdapterAllFriends(MainActivity context, AdapterList<ModUser> values, ListView lv, AllFriends allFriendsView) {

	    this.allFriends = allFriendsView;
	    this.context = context;
		this.values = values;
		this.res = context.getResources();
		// getDimension returns a float in pixels, and the cast drops the fraction, e.g. 56.7
		// becomes 56.
		this.sizeIcon = (int)(res.getDimension(R.dimen.list_view_ava_size));
		imageLoader = ImageLoader.getInstance(context.getApplicationContext());
		this.lv = lv;

		final DBAdapter dba = new DBAdapter(context);

		final ArrayList<ModelNotificationMessage> messages = dba.getUnreadMessagesAll();
		
		for (int i = 0; i < messages.size(); i++)
			newMessagesUserId.add(messages.get(i).user);
	}
	 
	/**
	 * Example: with 20 normal users, a first search of 10 results saves the 20 in tempValues and
	 * shows 10; an additional page of 10 more shows 20 and moves the skip from 10 to 20. A later
	 * search does not overwrite tempValues, because isSearchState is already true.
	 */
	public void setSearchResult(ArrayList<ModUser> searchResult) {
		if (!isSearchState) {
			tempValues = new AdapterList<ModUser>(values);
			isSearchState = true;
		}
		
		// ok, now check if this is an additional result...  
		SearchOptions options = context.tbarMain.getPeopleOptions();
		
		// The toolbar's people options decide whether this batch continues the previous search or
		// starts a new one.
		if (options.isAdditionalResults()) {
			values.addAll(searchResult);  // adding values to the list
		} else {
			values = new AdapterList<ModUser>(searchResult); // or create new
		}
		// The skip grows by the batch size even when the batch is empty, in which case it stays
		// unchanged.
		options.incrementSkip(searchResult.size()); // in either case, increase the skip attribute
		
		notif(true);
	}
	
	/**
	 * Does nothing when no search is active.
	 */
	public void restoreNormalView() {
		if(isSearchState){
			isSearchState = false;
			System.out.println("setSearchResult : search off");
			// values is rebuilt from tempValues before tempValues is cleared, so the saved list is
			// read while it is still filled.
			values = new AdapterList<ModUser>(tempValues);
			tempValues.clear();
			notif(true);
		}
	}


	/**
	 * Unknown ids fall back to allState, e.g. 0 or 4 yield the all-page state.
	 */
	public AllFriendsState getStateById(int stateId) {
		final AllFriendsState allFriendsState;
		switch (stateId) {
		case ALL_STATE:
			allFriendsState = allState;
			break;

		case FRIENDS_STATE:
			allFriendsState = friendsState;
			break;

		case OFFERS_STATE:
			allFriendsState = offersState;
			break;
			
		default:
			  allFriendsState = allState;
		}
		
		return allFriendsState;
	}

	/**
	 * A recycled row is reused only if it was inflated for the current page state and has the
	 * offers block. A plain-layout row has a null rlOffers, so it is replaced by a fresh
	 * offer-layout row.
	 */
	private View getViewOffers(final int position, View convertView) throws IndexOutOfBoundsException {
		View rowView = convertView;
		final ViewHolder holder;
		final ModUser user = values.get(position);
		
		if (rowView != null && (rowView != null && ((ViewHolder) rowView.getTag()).type == allFriends.currentState.getState()) && ((ViewHolder) rowView.getTag()).rlOffers != null) {

			holder = (ViewHolder)rowView.getTag();
		
		} else {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService
				      (Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.friends_all_list_item_offer_new, null);
				
				holder = new ViewHolder(rowView);
				holder.type = allFriends.currentState.getState(); 
				rowView.setTag(holder);
		}
		// Reset on every bind because a recycled row may have had the marker hidden for a user
		// without distance.
		holder.locationMarker.setVisibility(View.VISIBLE);
		if(user != null)
		{
			// While scrolling, the placeholder is shown instead of starting image loads for rows
			// that fly past.
			if (currentScrollState == SCROLL_STATE_FLING || currentScrollState == SCROLL_STATE_TOUCH_SCROLL) {
				holder.ivIconNew.setImageResource(R.drawable.gr_list_avatar_bg);
			} else if(currentScrollState == -1) {

		    	imageLoader.DisplayImage(Utils.getImageUrlResizedWidth(context, user.img, sizeIcon), holder.ivIconNew, true, null);
			}

			if (holder.tvFriendNameNew != null) {
				holder.tvFriendNameNew.setText(user.name);
			}


			if(position != -1)
			{
				// Position 3 gets the odd row background with a white offer block; position 4 gets
				// the even background with a grey one.
				if(position % 2 == 1)
				{
					holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_odd);
					holder.rlOffers.setBackgroundResource(R.drawable.gr_invite_block_bg_white);
				}
				else
				{
					holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_even);
					holder.rlOffers.setBackgroundResource(R.drawable.gr_invite_block_bg_grey);
				}
			}

			// Captures the user bound now, so a tap opens the profile of the user shown at bind
			// time.
			rowView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent friendProfileIntent = FriendProfileActivity.getFriendProfileIntent(context, user.id, user.name, user.img, user.distance, user.UserSex, user.friend, sizeIcon);
					context.startActivityForResult(friendProfileIntent.putExtra("Id", user.id), 1123);
				}
			});

			holder.user = user;

			count = 0;

			visualChangeOnlineStatus(user, holder.tvLastTimeOnline, holder.ivOnlineNew);


			// getDistanceString also writes into tvFriendRast; an empty result hides the marker.
			if(Utils.getDistanceString(user.distance, holder.tvFriendRast).equals(""))
				holder.locationMarker.setVisibility(View.GONE);
			
			// friend value 3 is shown as an outgoing offer with only the reject button; 4 as an
			// incoming offer that can also be accepted. Other values leave the buttons and title
			// as the recycled row had them.
			if(user.friend == 3){
				holder.btnAdd.setVisibility(View.INVISIBLE);
				holder.btnDelete.setText(R.string.REJECT_FRIEND2);
				holder.tvTitle.setText(context.getString(R.string.outgoing_offer));
			}
			else if(user.friend == 4) {

				holder.btnAdd.setVisibility(View.VISIBLE);
				holder.btnDelete.setText(R.string.REJECT_FRIEND2);
				holder.tvTitle.setText(context.getString(R.string.incoming_offer));
				
			}

			// Accepting drops the user from values first, then sends operation 2. Only when the
			// send reports success are the stored friend notification deleted and the bottom and
			// side menus updated; the list is refreshed either way.
			holder.btnAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					values.removeFromMap(user.id);

					try {
						if(context.getOnlineServiceManager().sendReFriend(new JSONObject().put("_id", user.id).put("operation", 2))) {
							DBAdapter dba = new DBAdapter(context);

							dba.deleteNotificationFriend(user.id);
							context.bottomMenu.notifyNewFriend();

							dba.Close();

							if(context.sideMenuAdapter != null)
								context.sideMenuAdapter.notifyFriendAndMessages();
						}

						notif(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Posted to the list's queue so the sub-tabs are shown again after the current
					// refresh has been handled.
					allFriends.getCurrentListView().post(new Runnable() {

						@Override
						public void run() {
							if(context.subTabPeople.tabHided) {
								context.subTabPeople.showTabs();
							}
						}
					});
				}
			});
			
			// Rejecting removes the user and the stored notification and updates the menus before
			// anything is sent, so these happen even when no service manager exists and nothing is
			// sent with operation 3.
			holder.btnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					values.removeFromMap(user.id);
					DBAdapter dba = new DBAdapter(context);
					dba.deleteNotificationFriend(user.id);
					dba.Close();

					if(context.sideMenuAdapter != null)
						context.sideMenuAdapter.notifyFriendAndMessages();

					context.bottomMenu.notifyNewFriend();

				try {
					if(context.getOnlineServiceManager() != null) {
						context.getOnlineServiceManager().sendReFriend(new JSONObject().put("_id", user.id).put("operation", 3));
					}

					notif(true);
				} catch (JSONException e) {
				}

				allFriends.getCurrentListView().post(new Runnable() {

					@Override
					public void run() {
						if(context.subTabPeople.tabHided) {
							context.subTabPeople.showTabs();
						}
					}
				});
				}
			});
		}
		
    	// Reads the id by position at tap time, while the other profile fields come from the user
    	// captured at bind time. Any exception, such as a position past the end after rows were
    	// removed, is caught and the tap does nothing.
    	holder.rlItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				try{
				
				String userid = values.get(position).id;
				Log.d("GridDebug", "onClick: userid: " + userid);


				Intent friendProfileIntent = FriendProfileActivity.getFriendProfileIntent(context, user.id, user.name, user.img, user.distance, user.UserSex, user.friend, sizeIcon);
				context.startActivityForResult(friendProfileIntent.putExtra("Id", userid), 1123);
				
			    }catch(Exception ex)
			    {
			    }
			    
			}
		});
		return rowView;
	}

		/**
		 * Same recycling rule as getViewOffers minus the offers-block check, so any row inflated
		 * for the current page state is reused.
		 */
		private View getViewAll(final int position, View convertView) throws IndexOutOfBoundsException {
			View rowView = convertView;
			final ViewHolder holder;
			final ModUser user = values.get(position);
			
			if (rowView != null && (rowView != null && ((ViewHolder) rowView.getTag()).type == allFriends.currentState.getState())) {

				holder = (ViewHolder)rowView.getTag();
				
			} else {
				
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService
					      (Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.friends_all_list_item_new, null);
					
					holder = new ViewHolder(rowView);
					holder.type = allFriends.currentState.getState(); 
					rowView.setTag(holder);
					
			}

			// Reset on each bind, since a recycled row may have hidden the marker.
			holder.locationMarker.setVisibility(View.VISIBLE);

			if(user != null)
			{
				Utils.getImageUrlResizedWidth(context, user.img, sizeIcon);

				if (currentScrollState == SCROLL_STATE_FLING || currentScrollState == SCROLL_STATE_TOUCH_SCROLL) {
					holder.ivIconNew.setImageResource(R.drawable.gr_list_avatar_bg);
				} else if (currentScrollState == -1) {

					imageLoader.DisplayImage(Utils.getImageUrlResizedWidth(context, user.img, sizeIcon), holder.ivIconNew, true, null);

				}

				holder.tvFriendNameNew.setText(user.name);
				

				// Alternates odd and even backgrounds by position; position 0 gets the even one.
				if(position != -1)
				{
					if(position % 2 == 1)
					{
						holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_odd);
					}
					else
					{
						holder.rlItem.setBackgroundResource(R.drawable.geo_item_back_even);
					}
				}


				// Opens the profile of the user bound now; the result comes back under request
				// code 1123.
				rowView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent friendProfileIntent = FriendProfileActivity.getFriendProfileIntent(context, user.id, user.name, user.img, user.distance, user.UserSex, user.friend, sizeIcon);
						context.startActivityForResult(friendProfileIntent.putExtra("Id", user.id), 1123);
					}
				});

				holder.user = user;

				count = 0;

				visualChangeOnlineStatus(user, holder.tvLastTimeOnline, holder.ivOnlineNew);


				if(Utils.getDistanceString(user.distance, holder.tvFriendRast).equals(""))
					holder.locationMarker.setVisibility(View.GONE);
			}

			holder.rlItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String userid = values.get(position).id;
					Log.d("GridDebug", "onClick: userid: " + userid);


					Intent friendProfileIntent = FriendProfileActivity.getFriendProfileIntent(context, user.id, user.name, user.img, user.distance, user.UserSex, user.friend, sizeIcon);
					context.startActivityForResult(friendProfileIntent.putExtra("Id", userid), 1123);


				}
			});

			return rowView;

	}

	/**
	 * Looks up every child view once per inflated row. Views the layout lacks stay null, e.g.
	 * rlOffers in the plain layout. type records the page state the row was inflated for, and user
	 * is the bound user that changeOnlineStatusOfFriend reads.
	 */
	public static class ViewHolder {
		public int type;
		final RelativeLayout rlItem;
		public final ImageView ivIconNew;
		final TextView tvFriendNameNew;
		final Button btnAdd;
		final Button btnDelete;
		final ImageView ivOnlineNew;
		final RelativeLayout rlOffers;
		final TextView tvNewUserMessage;
		final TextView tvFriendRast;
		final ImageView locationMarker;
		final TextView tvLastTimeOnline;
		final TextView tvTitle;

		public ModUser user;
		
	    ViewHolder(View rowView) {

			rlItem = (RelativeLayout)rowView.findViewById(R.id.friends_all_list_item_rlItem);

			ivIconNew = (ImageView)rowView.findViewById(R.id.friends_all_list_item_ava);
			
			tvFriendNameNew = (TextView)rowView.findViewById(R.id.friends_all_list_item_chat_name);
			
			btnAdd = (Button)rowView.findViewById(R.id.friends_all_list_item_offer_accept);
			btnDelete = (Button)rowView.findViewById(R.id.friends_all_list_item_offer_cancel);
			
			ivOnlineNew = (ImageView)rowView.findViewById(R.id.friends_all_list_item_online_iv);
			rlOffers = (RelativeLayout)rowView.findViewById(R.id.friends_all_list_item_offer_rl);
			
			tvFriendRast= (TextView)rowView.findViewById(R.id.friends_all_list_item_rast_tv);
			locationMarker = (ImageView)rowView.findViewById(R.id.friends_all_list_item_rast_tv_icon);
			
			tvNewUserMessage = (TextView)rowView.findViewById(R.id.friends_all_list_item_new_messages_field);
			
			tvTitle = (TextView) rowView.findViewById(R.id.friends_all_list_item_offer_title);
			
			tvLastTimeOnline = (TextView)rowView.findViewById(R.id.friends_all_list_item_online);
			
			// Fonts are set once when the row is created, not on each bind.
			FontAdapter.setupTextView(tvLastTimeOnline, "fonts/gothic.ttf");
			
			FontAdapter.setupTextView(tvFriendRast, "fonts/gothic.ttf");
			
			FontAdapter.setupTextView(tvNewUserMessage, "fonts/gothic.ttf");
			
			FontAdapter.setupTextView(tvFriendNameNew, "fonts/gothicb.ttf");
			FontAdapter.setupTextView(btnAdd, "fonts/gothicb.ttf");
			FontAdapter.setupTextView(btnDelete, "fonts/gothicb.ttf");
			
	    }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are drawn by this adapter's own state object for the page shown, so while the two
		// lists slide, the outgoing one keeps drawing its own values.
		return getStateById(allFriends.currentState.getState()).getView(position, convertView, parent);
	}

	/**
	 * ListView children are only the rows on screen, so other users change only through the map
	 * lookup below. Visible rows are skipped while the offers page is current, but the map entry
	 * is still updated. A null lastVisit keeps the previous value.
	 */
	public void changeOnlineStatusOfFriend(String sid, int online, String lastVisit) {
		

		int childCountLV = lv.getChildCount();
		for (int i = 0; i < childCountLV; i++) {
			final View child = lv.getChildAt(i);
			
			final Object tag = child.getTag();
			
			ModUser user = null;
			
			if(tag != null)
			 user = ((ViewHolder)child.getTag()).user;
			
			// Matches the full id string, so a child whose tag is not a holder with a user is
			// skipped.
			if (user != null && user.id.contentEquals(sid) && allFriends.currentState != this.offersState) {

				user.online = online;
				if(lastVisit != null)
					user.lastVisit = lastVisit;

				final TextView tvLastTimeOnline = (TextView) child.findViewById(R.id.friends_all_list_item_online);
				final ImageView ivOnline = (ImageView) child.findViewById(R.id.friends_all_list_item_online_iv);
				visualChangeOnlineStatus(user, tvLastTimeOnline, ivOnline);
			}
		}

		ModUser userFromMap = values.getFromMap(sid);
		if(userFromMap != null) {
			userFromMap.online = online;
			if (lastVisit != null)
				userFromMap.lastVisit = lastVisit;

		}

	}
	
	/**
	 * Does nothing unless both views exist. Offline (online 0): a grey icon only for friend value
	 * 2, otherwise the icon is hidden, and the text is a sex-specific last-seen prefix followed by
	 * the formatted lastVisit time. Any nonzero online value: online color, a blue icon for friend
	 * value 2 or the generic online icon otherwise, and a capitalized online label.
	 */
	private void visualChangeOnlineStatus(ModUser user, TextView tvLastTimeOnline, ImageView ivOnline) {
		
		if(tvLastTimeOnline != null && ivOnline != null)
		{
		if (user.online == 0) 
			{

			if(user.friend == 2) {
				ivOnline.setVisibility(View.VISIBLE);
				ivOnline.setImageDrawable(res.getDrawable(R.drawable.ic_list_people_friend_grey));
			} else {
				ivOnline.setVisibility(View.GONE);
			}
			
			tvLastTimeOnline.setTextColor(res.getColor(R.color.FRIENDS_LIST_WAS_ONLINE_COLOR));
			
			String wasOnlineString = context.getResources().getString(R.string.LAST_TIME_ONLINE_M);
			
			// 1 is female
			if(user.UserSex==1)
				wasOnlineString = context.getResources().getString(R.string.LAST_TIME_ONLINE_F);
			
			String time = wasOnlineString + Utils.generateLastMessageTimeString(context, user.lastVisit);
			
			tvLastTimeOnline.setText(time);

			} else 
			{
				tvLastTimeOnline.setTextColor(res.getColor(R.color.BOTTOM_MENU_CIRCLE));
				ivOnline.setVisibility(View.VISIBLE);
				if(user.friend == 2)
				    ivOnline.setImageDrawable(res.getDrawable(R.drawable.ic_list_people_friend_blue));
				else
					ivOnline.setImageDrawable(res.getDrawable(R.drawable.ic_online_status));
				tvLastTimeOnline.setText(WordUtils.capitalize(context.getString(R.string.chat_list_item_online)));
			}
		}
	
	}

	public AdapterList<ModUser> getValues() {
		return values;
	}

	/**
	 * Replaces the list without a refresh; rows change only after notif or notifyDataSetChanged.
	 */
	public void setValues(AdapterList<ModUser> values) {
		this.values = values;
	}

	/**
	 * During a search every placeholder is hidden. Otherwise an empty friends page shows the
	 * no-friends view, an empty offers page shows the no-offers view, and anything else hides them
	 * through hideNoFriends.
	 */
	public void notif(final boolean isPrimary)
	{
		if (!isSearchState) {


		if(context.subTabPeople.currentPage == friendsState.getState()) {

			if(values.isEmpty()) {
				allFriends.showNoFriends();
			}
			else {
				allFriends.hideNoFriends();
			}

		} else if(context.subTabPeople.currentPage == offersState.getState()) {

			if(values.isEmpty()) {
				allFriends.showNoOffers();
			}
			else {
				allFriends.hideNoFriends();
			}

		} else {
			allFriends.hideNoFriends();
		}

		} else {
			allFriends.hideNoFriends();
		}

		notifyDataSetChanged();

	}

	/**
	 * Resetting to -1 before the base refresh makes the redrawn rows load their avatars even if
	 * the last scroll state had been fling.
	 */
	@Override
	public  void notifyDataSetChanged(){
		currentScrollState = -1;
		super.notifyDataSetChanged();
	}

	/**
	 * Each page has one implementation; getStateById maps a page id to it.
	 */
	public interface AllFriendsState {
		int getState();

		View getView(int position, View convertView, ViewGroup parent);
	}


	/**
	 * Counts search results while searching, since values holds them then.
	 */
	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	/**
	 * The id is just the position, so it moves when rows are removed; BaseAdapter's default
	 * hasStableIds is false.
	 */
	@Override
	public long getItemId(int position) {

		return position;
	}
}
