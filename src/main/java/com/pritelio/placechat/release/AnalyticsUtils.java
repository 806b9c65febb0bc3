package com.pritelio.placechat.release;

import android.app.Activity;
import android.content.Context;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.exception.ExceptionUtils;

	/**
	 * Reports each app event to the Google Analytics tracker, Localytics, Flurry and
	 * EvaAnalyticsBuilder. Each sender builds one name string and reuses it as the GA label and as
	 * the event name for the other three, so the same action shows under the same text in every
	 * report.
	 */
	public class AnalyticsUtils{

	    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

		public static final int FLURRY_SESSION_TIMEOUT = 60000;
		private static final String ID_USER = "id_user";
		/**
		 * Joins the parts of composed event names. For example, ENTER_STICKER_SHOP + "_" +
		 * FROM_SIDE_MENU gives "Enter_Sticker_Shop_from_side_menu".
		 */
		private static final String sign_ = "_";

		private static final String SEND_MESSAGE = "send_message";
		private static final String SEARCH_IN_FIELD = "search_in_place";

		private static final String SET_CHECKIN = "Set_Checkin";
		private static final String SET_FEEDBACK = "Set_Feedback";
		private static final String ENTER_CHAT = "enter_chat";
		public static final String ENTER_STICKER_SHOP = "Enter_Sticker_Shop";
		private static final String ENTER_FROM_PUSH = "Enter_Push";

		/**
		 * Values for the "from" argument of SendStickerEnter and SendCreditsShopEnter. They end up
		 * verbatim in reported names, so editing one starts a new event series.
		 */
		public static final String FROM_SET = "from_not_buyed_set";
		public static final String FROM_PLUSIK = "from_button_buy";
		public static final String FROM_SIDE_MENU = "from_side_menu";

		private static final String ENTER_SCREEN = "scr";

		/**
		 * True only when the stored server flag exactly matches the switcher_flag_moon string
		 * resource. The stored flag must not be null, because contentEquals is called on it.
		 */
		public static boolean isDebuggable(Context context) {
			String flag_server = SettingsAdapter.ReadServerFlag(context);
			return flag_server.contentEquals(context.getString(R.string.switcher_flag_moon));
		}

		/**
		 * Builds a new map on every call, holding only the id_user key. An empty stored id is
		 * reported as "unknown", so events never carry a blank user id.
		 */
		public static Map<String, String> getDefaultMap(Context context){
			Map<String, String> dataMap = new HashMap<String, String>();
			String id = SettingsAdapter.ReadId(context);
			if(id.contentEquals(""))id = "unknown";
			dataMap.put(ID_USER, String.valueOf(id));
			return dataMap;
		}

		public static void SendActivity(Activity activity) {
		}

		/**
		 * Google Analytics gets a fixed category and action with the error in the label.
		 * Localytics and Flurry get the error inside the event name, so each distinct error text
		 * becomes a separate event there.
		 */
		public static void sendGooglePlayServicesError(Activity activity, String error){
			// The Activity's Application must be a PlaceChatApplication, or this cast throws
			// ClassCastException. Every sender below relies on the same cast.
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("GooglePlayServicesError")
		    .setAction("GooglePlayServicesError")
		    .setLabel("GooglePlayServicesError : " + error)
		    .build());
			Localytics.tagEvent("GooglePlayServicesError : " + error, getDefaultMap(activity));
			FlurryAgent.logEvent("GooglePlayServicesError : " + error, getDefaultMap(activity));
		}

		/**
		 * setScreenName stays on the shared tracker, so later hits from APP_TRACKER carry this
		 * screen name until the next call. Flurry receives "scr_" + name, e.g. "scr_Main".
		 */
		public static void SendScreen(Activity activity, String name) {
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.setScreenName(name);
			mTracker.send(new HitBuilders.AppViewBuilder().build());
			FlurryAgent.logEvent(ENTER_SCREEN + sign_ + name, getDefaultMap(activity));
			Localytics.tagScreen(name);
			System.out.println("ANALITICS_SEND_SCREEN : " + name);


			EvaAnalyticsBuilder.create().addScreenField(name).buildAndSend(activity);
		}

		/**
		 * With from = FROM_PLUSIK the name is "Enter_Sticker_Shop_from_button_buy". This becomes
		 * the label, the Localytics and Flurry event, and the Eva event field.
		 */
		public static void SendStickerEnter(Activity activity, String from){
			String event_name = ENTER_STICKER_SHOP + sign_ + from;
			System.out.println("ENTER_STICKER_SHOP : " + event_name);
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("shop_events")
		    .setAction("enter_sticker_shop")
		    .setLabel(event_name)
		    .build());
			Localytics.tagEvent(event_name, getDefaultMap(activity));
			FlurryAgent.logEvent(event_name, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("shop_events").addActionField("enter_sticker_shop").addEventField(event_name).buildAndSend(activity);
		}

        /**
         * Same shape as SendStickerEnter, but with action "enter_credits_shop" and names like
         * "Enter_Credits_Shop_from_side_menu".
         */
        public static void SendCreditsShopEnter(Activity activity, String from){
            String event_name = "Enter_Credits_Shop" + sign_ + from;
            System.out.println("ENTER_STICKER_SHOP : " + event_name);
            Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("shop_events")
                    .setAction("enter_credits_shop")
                    .setLabel(event_name)
                    .build());
            Localytics.tagEvent(event_name, getDefaultMap(activity));
            FlurryAgent.logEvent(event_name, getDefaultMap(activity));
            EvaAnalyticsBuilder.create().addCategoryField("shop_events").addActionField("enter_credits_shop").addEventField(event_name).buildAndSend(activity);
        }

		/**
		 * Category "user_events" and action "set_checkin". The label and event name are the
		 * constant "Set_Checkin".
		 */
		public static void SendCheckin(Activity activity){
			System.out.println("GAUtils SEND_CHECKIN");
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("user_events")
		    .setAction("set_checkin")
		    .setLabel(SET_CHECKIN)
		    .build());
			Localytics.tagEvent(SET_CHECKIN, getDefaultMap(activity));
			FlurryAgent.logEvent(SET_CHECKIN, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("user_events").addActionField("set_checkin").addEventField(SET_CHECKIN).buildAndSend(activity);
		}

		public static void SendFeedback(Activity activity){
			System.out.println("GAUtils SEND_FEEDBACK");
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("user_events")
		    .setAction("set_feedback")
		    .setLabel(SET_FEEDBACK)
		    .build());
			FlurryAgent.logEvent(SET_FEEDBACK, getDefaultMap(activity));
			Localytics.tagEvent(SET_FEEDBACK, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("user_events").addActionField("set_feedback").addEventField(SET_FEEDBACK).buildAndSend(activity);
		}

		/**
		 * Only the exact, case-sensitive value "tetatet" yields "Enter_Chat_Tetatet". Any other
		 * string yields "Enter_Chat_Geo". A null type throws.
		 */
		public static void SendEnterInChat(Activity activity, String type){
			String enterInChat;
			if(type.contentEquals("tetatet")) enterInChat = "Enter_Chat" + sign_ + "Tetatet";
			else enterInChat = "Enter_Chat" + sign_ + "Geo";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("chat_events")
		    .setAction("enter_chat")
		    .setLabel(enterInChat)
		    .build());
			Localytics.tagEvent(enterInChat, getDefaultMap(activity));
			FlurryAgent.logEvent(enterInChat, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("chat_events").addActionField("enter_chat").addEventField(enterInChat).buildAndSend(activity);
			System.out.println("GAUtils enterInChat : " + enterInChat);
		}

		/**
		 * All five message senders share category "message_events" and action "send_message". Only
		 * the label suffix (Text, Image, Sticker, Geo, Tetatet) tells them apart, so GA reports
		 * must split by label.
		 */
		public static void SendTextMessageEvent(Activity activity){
			String sendMessageEvent = "Send_Message" + sign_ + "Text";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("message_events")
		    .setAction("send_message")
		    .setLabel(sendMessageEvent)
		    .build());
			Localytics.tagEvent(sendMessageEvent, getDefaultMap(activity));
			FlurryAgent.logEvent(sendMessageEvent, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("message_events").addActionField("send_message").addEventField(sendMessageEvent).buildAndSend(activity);
			System.out.println("GAUtils : " + sendMessageEvent);
		}

        public static void SendImgMessageEvent(Activity activity){
            String sendMessageEvent = "Send_Message" + sign_ + "Image";
            Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("message_events")
                    .setAction("send_message")
                    .setLabel(sendMessageEvent)
                    .build());
            Localytics.tagEvent(sendMessageEvent, getDefaultMap(activity));
            FlurryAgent.logEvent(sendMessageEvent, getDefaultMap(activity));
            EvaAnalyticsBuilder.create().addCategoryField("message_events").addActionField("send_message").addEventField(sendMessageEvent).buildAndSend(activity);
            System.out.println("GAUtils : " + sendMessageEvent);
        }

        public static void SendStickerMessageEvent(Activity activity){
            String sendMessageEvent = "Send_Message" + sign_ + "Sticker";
            Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("message_events")
                    .setAction("send_message")
                    .setLabel(sendMessageEvent)
                    .build());
            Localytics.tagEvent(sendMessageEvent, getDefaultMap(activity));
            FlurryAgent.logEvent(sendMessageEvent, getDefaultMap(activity));
            EvaAnalyticsBuilder.create().addCategoryField("message_events").addActionField("send_message").addEventField(sendMessageEvent).buildAndSend(activity);
            System.out.println("GAUtils : " + sendMessageEvent);
        }

		public static void SendGeoMessageEvent(Activity activity){
			String sendMessageEvent = "Send_Message" + sign_ + "Geo";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("message_events")
		    .setAction("send_message")
		    .setLabel(sendMessageEvent)
		    .build());
			Localytics.tagEvent(sendMessageEvent, getDefaultMap(activity));
			FlurryAgent.logEvent(sendMessageEvent, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("message_events").addActionField("send_message").addEventField(sendMessageEvent).buildAndSend(activity);
			System.out.println("GAUtils : " + sendMessageEvent);
		}

		public static void SendTetatetMessageEvent(Activity activity){
			String sendMessageEvent = "Send_Message" + sign_ + "Tetatet";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("message_events")
		    .setAction("send_message")
		    .setLabel(sendMessageEvent)
		    .build());
			Localytics.tagEvent(sendMessageEvent, getDefaultMap(activity));
			FlurryAgent.logEvent(sendMessageEvent, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("message_events").addActionField("send_message").addEventField(sendMessageEvent).buildAndSend(activity);
			System.out.println("GAUtils : " + sendMessageEvent);
		}

		/**
		 * Both search senders share category "search_events" and action "confirm_search". The
		 * label ends in "Places" or "People".
		 */
		public static void SendSearchPlacesEvent(Activity activity){
			String eventName = "Confirm_Search" + sign_ + "Places";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("search_events")
		    .setAction("confirm_search")
		    .setLabel(eventName)
		    .build());
			Localytics.tagEvent(eventName, getDefaultMap(activity));
			FlurryAgent.logEvent(eventName, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("search_events").addActionField("confirm_search").addEventField(eventName).buildAndSend(activity);
			System.out.println("GAUtils : " + eventName);
		}

		public static void SendSearchPeopleEvent(Activity activity){
			String eventName = "Confirm_Search" + sign_ + "People";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("search_events")
		    .setAction("confirm_search")
		    .setLabel(eventName)
		    .build());
			Localytics.tagEvent(eventName, getDefaultMap(activity));
			FlurryAgent.logEvent(eventName, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("search_events").addActionField("confirm_search").addEventField(eventName).buildAndSend(activity);
			System.out.println("GAUtils : " + eventName);
		}

		/**
		 * REG_SOCIAL_* values are intended for SendRegSocial. They are written verbatim into
		 * action and event names, so changing one breaks continuity with earlier data.
		 */
		public static final String REG_SOCIAL_VK = "vk";
		public static final String REG_SOCIAL_FB = "fb";
		public static final String REG_SOCIAL_TW = "tw";
		public static final String REG_SOCIAL_OK = "ok";
		public static final String REG_SOCIAL_GP = "gp";
		public static final String REG_SOCIAL_GUEST = "as_guest";

		public static final String BTN_REG_VK = "reg_vkontakte";
		public static final String BTN_REG_FB = "reg_facebook";
		public static final String BTN_REG_TW = "reg_twitter";
		public static final String BTN_REG_OK = "reg_odnoklassniki";
		public static final String BTN_REG_GP = "reg_google_plus";
		public static final String BTN_REG_GUEST = "reg_guest";

		/**
		 * The boolean is appended as text. Social "vk" with result true gives label
		 * "Registration_Social_vk_true" and action "registration_social_vk".
		 */
		public static void SendRegSocial(Activity activity, String social, boolean result){
			String eventName = "Registration" + sign_ + "Social" + sign_ + social + sign_ + result;
			String event = "registration_social_" + social;
			String category = "registration_events";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(event)
		    .setLabel(eventName)
		    .build());
			Localytics.tagEvent(eventName, getDefaultMap(activity));
			FlurryAgent.logEvent(eventName, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField(category).addActionField(event).addEventField(eventName).buildAndSend(activity);
			System.out.println("GAUtils " + eventName);
		}

		/**
		 * For example, from = "chat" gives "Enter_Push_chat". This is sent under category
		 * "user_events" and action "enter_push".
		 */
		public static void SendEnterFromPush(Activity activity, String from) {
			String event_name = ENTER_FROM_PUSH + sign_ + from;
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("user_events")
		    .setAction("enter_push")
		    .setLabel(event_name)
		    .build());
			FlurryAgent.logEvent(event_name, getDefaultMap(activity));
			Localytics.tagEvent(event_name, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("user_events").addActionField("enter_push").addEventField(event_name).buildAndSend(activity);
		}

		/**
		 * Sends the full stack trace text to Google Analytics only. Everything, including the
		 * Application cast, sits inside the try, so reporting a crash never throws a second
		 * exception to the caller.
		 */
		public static void SendException(Activity activity, Throwable throwable){
				try{
					Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.ExceptionBuilder()
							.setDescription(ExceptionUtils.getStackTrace(throwable))
							.build());
				}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Type INVITE_FROM_VK with result false gives label "Friends_Add_vk_false" and action
		 * "friends_add_vk".
		 */
		public static void SendInviteFriends(Activity activity, String type, boolean result){
			String eventName = "Friends_Add" + sign_ + type + sign_ + String.valueOf(result);
			String category = "friends_events";
			String event = "friends_add_" + type;
			System.out.println("GAUTILS : label : " + eventName);
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(event)
		    .setLabel(eventName)
		    .build());
			FlurryAgent.logEvent(eventName, getDefaultMap(activity));
			Localytics.tagEvent(eventName, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField(category).addActionField(event).addEventField(eventName).buildAndSend(activity);
		}

		/**
		 * These values are reported verbatim as the type part of friend-invite names. Keep them
		 * unchanged, including their spelling, or new events will not match earlier ones.
		 */
		public static final String INVITE_FROM_GOOGLE_PLUS = "goolge_plus";
		public static final String INVITE_FROM_VK = "vk";
		public static final String INVITE_FROM_FB = "fb";
		public static final String INVITE_FROM_TWITTER = "twitter";
		public static final String INVITE_FROM_MAIN_SCREEN = "invite_friends_from_main_screen";
		public static final String INVITE_FROM_SIDE_MENU = "invite_friends_from_sidemenu";
		public static final String INVITE_FRIENDS_POSITIVE = "sent";
		public static final String INVITE_FRIENDS_NEGATIVE = "not_sent";
		public static final String INVITE_FROM_ALL_FRIENDS = "invite_friends_from_friends_screen";
		public static final String INVITE_FROM_REGISTRATION = "invite_friends_from_registration";

		/**
		 * The label and event name are "press_btn_" + btn_name. For example, BTN_REG_VK gives
		 * "press_btn_reg_vkontakte".
		 */
		public static void sendPressBtn(Activity activity, String btn_name){
			System.out.println("SEND_PRESS_BTN " + btn_name);
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("custom_events")
		    .setAction("press_btn")
		    .setLabel("press_btn" + sign_ + btn_name)
		    .build());
			FlurryAgent.logEvent("press_btn" + sign_ + btn_name, getDefaultMap(activity));
			Localytics.tagEvent("press_btn" + sign_ + btn_name, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("custom_events").addActionField("press_btn").addEventField("press_btn" + sign_ + btn_name).buildAndSend(activity);
		}

		private static final String PRESS_BUTTON = "press_btn";
		private static final String SWITCH_PHOTO_MARKERS_ON_MAP = "Switch_Photos_Map";
		private static final String CUSTOMEVENTS = "custom_events";
		/**
		 * The names differ by target. The GA label and Localytics get "Switch_Photos_Map_true".
		 * The GA action, Flurry and Eva get "Switch_Photos_Maptrue", with no separator.
		 */
		public static void SendBtnSwitchPhoto(MainActivity activity, boolean show_map_with_photo) {
			String button = "Switch_Photos_Map" + show_map_with_photo;
			String button_map = "Switch_Photos_Map" + sign_ + show_map_with_photo;
			String category = "custom_events";
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(button)
		    .setLabel(button_map)
		    .build());
			Localytics.tagEvent(button_map, getDefaultMap(activity));
			FlurryAgent.logEvent("Switch_Photos_Map" + show_map_with_photo, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField(category).addActionField(button).addEventField("Switch_Photos_Map" + show_map_with_photo).buildAndSend(activity);
		}

		/**
		 * For a set named "cats" the name is "Buy_Sticker_cats", sent under "shop_events" /
		 * "buy_sticker".
		 */
		public static void sendStickerBuy(Activity activity, String stickerSetName){
			System.out.println("SEND_STICKER_NAME : " + stickerSetName);
			String button = "Buy_Sticker" + sign_ + stickerSetName;
			Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("shop_events")
		    .setAction("buy_sticker")
		    .setLabel(button)
		    .build());
			FlurryAgent.logEvent(button, getDefaultMap(activity));
			Localytics.tagEvent(button, getDefaultMap(activity));
			EvaAnalyticsBuilder.create().addCategoryField("shop_events").addActionField("buy_sticker").addEventField(button).buildAndSend(activity);
		}

        /**
         * creditsCount arrives as text. For example, "100" gives "Buy_Credits_100" under
         * "shop_events" / "buy_credits".
         */
        public static void sendCreditsBuy(Activity activity, String creditsCount){
            System.out.println("SEND_STICKER_NAME : " + creditsCount);
            String button = "Buy_Credits" + sign_ + creditsCount;
            Tracker mTracker = ((PlaceChatApplication) activity.getApplication()).getTracker(PlaceChatApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("shop_events")
                    .setAction("buy_credits")
                    .setLabel(button)
                    .build());
            FlurryAgent.logEvent(button, getDefaultMap(activity));
            Localytics.tagEvent(button, getDefaultMap(activity));
            EvaAnalyticsBuilder.create().addCategoryField("shop_events").addActionField("buy_credits").addEventField(button).buildAndSend(activity);
        }
	}
