/*
 * Collects the string names shared by event-passing and server-request code in a class with no
 * behaviour. Each field is a static final String set from a constant expression, so it is a
 * compile-time constant. javac copies the value into every class that reads it, and the field can
 * serve as a case label in a switch over strings. A changed value therefore reaches callers only
 * when they are recompiled. Matching uses String equality, so spelling and case must stay exactly
 * as written.
 */
package com.pritelio.placechat.release.adapters;

public final class EventExtras {
    /**
     * Values mix snake_case and camelCase; a lookup with different casing, such as "Room_id",
     * matches nothing, so use these constants rather than retyping the strings.
     */
    public static final String ROOM_ID              = "room_id";
    public static final String MESS                 = "mess";
    public static final String MESS_ID              = "mess_id";
    public static final String EVENT                = "event";
    public static final String DISCONNECT           = "disconnect";
    public static final String RECONNECT            = "reconnect";
    public static final String CONNECTED            = "connected";
    public static final String REGISTER_RECONNECT   = "reg_reconnect";
    public static final String USER_SID             = "user_sid";
    public static final String FROM_GUEST_TO_USER   = "from_guest_to_user";
    /**
     * STATUS_CHANGED and USER_STATUS_CHANGED hold different strings, "status_changed" and
     * "userStatusChanged", so code comparing against one never matches the other.
     */
    public static final String STATUS_CHANGED       = "status_changed";
    public static final String USER_STATUS_CHANGED  = "userStatusChanged";
    public static final String LOCATION_CHANGED     = "loc_changed";
    public static final String REFRESH_VK_FRIENDS   = "refresh_vk_friends";
    public static final String SERVER_RESPONSE      = "server_response";
    public static final String OBJECT               = "object";
    public static final String USER                 = "user";
    public static final String LIKE                 = "like";
    public static final String USER_ONLINE_STATUS   = "user_online";
    public static final String USER_LAST_VISIT      = "user_last_visit";
    public static final String CREDIT_TRANSACTION   = "credit_transaction";
    public static final String PRODUCT_BILL         = "product_bill";
    public static final String PRODUCT_LIST         = "productList";
    public static final String LIKE_BALANCE         = "likeBalance";
    /**
     * Every value in the class is distinct, so none shadows another in a switch. A new value that
     * repeats an existing one would make any switch using both fail to compile with a duplicate
     * case label.
     */
    public static final String FRIENDS_ALL          = "getFriends";
    public static final String FRIEND_PROFILE       = "FriendProfile";
    public static final String ROOMPROFILE          = "RoomProfile";
    public static final String MYPROFILE            = "MyProfile";
    public static final String REAVATAR             = "ReAvatar";
    public static final String NEXT                 = "Next";
    public static final String UPLOAD               = "UploadFile";
    public static final String REFRIEND             = "ReFriend";
    public static final String TIMEOUT              = "timeout";
    public static final String ERROR_MESSAGE        = "error_message";
    public static final String SERVER_ERROR         = "ServerError";
    /**
     * These and the CHECKIN_ values, like EMIT_ID, are upper-case strings equal to their own field
     * names, unlike most entries here.
     */
    public static final String AUTH_ERROR           = "AUTH_ERROR";
    public static final String CODE_ERROR           = "CODE_ERROR";
    public static final String CHECKIN_GET_ROOMS    = "CHECKIN_GET_ROOMS";
    public static final String CHECKIN_GET_FRIENDS    = "CHECKIN_GET_FRIENDS";
    public static final String CHECKIN_GET_USERS    = "CHECKIN_GET_USERS";
    public static final String EXP                  = "exp";
    public static final String TIMEOUT_ATTR         = "timeout_attr";
    public static final String STICKER              = "Sticker";
    /**
     * Concatenating two constants is still a constant expression, giving "StickersLoaded";
     * changing STICKER changes this value too.
     */
    public static final String STICKER_LOADED       = STICKER + "sLoaded";
    public static final String AUTH                 = "auth";
    public static final String REG                  = "reg";
    public static final String DISPACH              = "Dispach";
    public static final String UPDATE_AVATAR        = "UpdateAvatar";
    public static final String PEOPLE_ALL           = "getPeople";
    public static final String PLACES_OBJ           = "places_obj";
    public static final String PLACES_FEED_OBJ      = "places_feed_obj";
    /**
     * The value is just "chat", so code receiving it compares against that string, not against the
     * field name.
     */
    public static final String GEO_CHAT_HISTORY     = "chat";
    public static final String ALL_ROOMS            = "getRooms";
    public static final String ACTIVE_ROOMS         = "getActiveRooms";
    public static final String GEO_ROOMS            = "getPositionRoom";
    public static final String SEARCH_PLACES        = "SearchRoom";
    public static final String SEARCH_USERS         = "SearchUser";
    public static final String FEEDBACKS_SIZE       = "feed_size";
    public static final String GET_FEEDBACK         = "get_feedback";
    public static final String ADDITIONAL           = "additional";
    public static final String SET_FEEDBACK         = "set_feedback";
    public static final String GET_USERS            = "getUsers";
    public static final String SET_CHECKIN          = "setCheckIn";
    public static final String GET_CHECKIN_2        = "getCheckIn2";
    public static final String NEW_MESS             = "new_mess";
    public static final String MY_MESS_ID           = "my_mess_id";
    public static final String GOOGLE_PLUS_KEY_ERROR = "Google_Plus_Key_Error";
    public static final String USER_PANICS          = "user_panics";
    public static final String PROFILE_PHOTO        = "profilePhoto";
    public static final String PHOTO_PROFILE_ACTION_DELETE = "del";
    public static final String PHOTO_PROFILE_ACTION_ADD = "add";
    public static final String SOCIAL_NET           = "social_network";
    public static final String GET_TW_TOKEN         = "getTWToken";
    public static final String VERSION              = "version";
    public static final String PHOTO_UPLOADED                   = "photo_uploaded";
    public static final String PHOTO_UPLOADED_PHOTO_SENT_ID     = "photo_sent_id";
    public static final String PHOTO_GEO_CHAT_UPLOADED          = "photo_geo_chat_uploaded";
    public static final String GROUP_EMIT           = "GroupEmit";
    public static final String EMIT_ID              = "EMIT_ID";
}
