/*
 * Models a chat room or place that comes from server JSON, from a 13-element string array, or is
 * built by hand, and turns it back into ContentValues rows or a string array. Two static lists map
 * category ids to localized names and map-marker drawables. initBindModels fills these lists from
 * a Context. The static lookup helpers read only those lists, so initBindModels has to run before
 * they give real results. The nested classes are the list entries: one whose getId returns the id
 * and which carries a marker, and one whose getId returns the display name. Instance equality and
 * hashing use name and sId together.
 */
package com.pritelio.placechat.release.models;

import android.content.ContentValues;
import android.content.Context;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.DBAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModRoom implements Serializable, Mappable{
    public static class CategoryBindModelAlt implements Mappable{

        public String categoryId;
        public String categoryName;

        public CategoryBindModelAlt(String categoryId, String categoryName) {
            this.categoryId = categoryId;
            this.categoryName = categoryName;
        }

        @Override
        public Object getId() {
            // Returns the display name, not the id, so lookups in the alternate list take a name;
            // getIndexCat turns an id into its name before searching.
            return categoryName;
        }



    }

    /**
     * Entry of the main category list: the category id, its localized name and the drawable
     * resource used as its map marker.
     */
    public static class CategoryBindModel implements Mappable{

        public String categoryId;
        public String categoryName;
        public int markerId;

        public CategoryBindModel(String categoryId, String categoryName, int markerId) {
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.markerId = markerId;
        }

        @Override
        public Object getId() {
            return categoryId;
        }

    }

    //Ключи для JSON модели
    private static final String _ID = "_id";
    private static final String USER = "user";
    private static final String RAST = "rast";
    private static final String ONLINE = "onl";
    private static final String CAT_NAME = "cat_name";
    private static final String PC_CATEGORY = "pc_category";
    private static final String ADRESS = "adress";
    private static final String NAME = "name";
    private static final String LON = "lon";
    private static final String LAT = "lat";
    private static final String VOTE = "vote";
    private static final String IMG = "img";
    private static final String CONTACT_ID = "contactId";
    private static final String PHOTO = "photo";
    private static final String TYPE_ROOM = "typeRoom";

    /**
     * Shared by all rooms and replaced as a whole by initBindModels; until then each holds the
     * empty list created when the class loads.
     */
    static AdapterList<CategoryBindModel> bindModels = new AdapterList<>();

    static AdapterList<CategoryBindModelAlt> bindModelsAlts = new AdapterList<>();

    /**
     * Rebuilds both lists with strings read from this context, so the names follow the context's
     * language; calling it again replaces the previous lists instead of adding to them.
     */
    public static void initBindModels(Context context){
        bindModels = getListBindModel(context);
        bindModelsAlts = getListBindModelAlt(context);
    }




    private static final long serialVersionUID = 1L;

    // Предопределенные категории
    public static final String FOOD = "food";
    public static final String PARKS_OUTDOORS = "parks_outdoors";
    public static final String RESIDENCE = "building";
    public static final String TRAVEL = "travel";
    public static final String NIGHTLIFE = "nightlife";
    public static final String EDUCATION = "education";
    public static final String ARTS_ENTERTAINMENT = "arts_entertainment";
    public static final String SHOPS = "shops";
    public static final String EVENT = "event";
    public static final String OTHER = "other";
    /**
     * Used as the room type for one-to-one chats, not as a category: neither category list
     * contains it.
     */
    public static final String TET_A_TET = "tetatet";


    public static AdapterList<CategoryBindModel> getBindModels(){
        return bindModels;
    }

    public static AdapterList<CategoryBindModelAlt> getBindModelsAlt(){
        return bindModelsAlts;
    }

    public static int getMarkerIdCat(String categoryId){
        // The generic marker is the fallback, and OTHER also maps to it, so an unknown id and
        // OTHER get the same marker.
        int res = R.drawable.ic_map_marker_professional;

        try {
            // If the lookup yields null, reading markerId throws a NullPointerException, and the
            // catch turns it into the fallback marker; any other exception is handled the same
            // way.
            res = bindModels.getFromMap(categoryId).markerId;

        }catch (Exception ignored){
            res = R.drawable.ic_map_marker_professional;
        }

        return res;
    }


    /**
     * Falls back to the all-categories string when the lookup returns null, for example for
     * TET_A_TET, which neither list contains.
     */
    public static String getCategoryName(String categoryId, Context context){
        CategoryBindModel res = bindModels.getFromMap(categoryId);

        if(res != null){
            return res.categoryName;
        } else {
            return context.getString(R.string.search_parameters_all_category);
        }

    }

    /**
     * The id is first turned into its display name, because lookups in the alternate list take a
     * name. An unknown id gives the all-categories text, which is also the name of the leading
     * alternate entry, so it lands on that entry. FOOD gives index 4, one more than its place in
     * the main list, because of that leading entry.
     */
    public static int getIndexCat(String categoryId, Context context){
        CategoryBindModelAlt res = bindModelsAlts.getFromMap(getCategoryName(categoryId, context));

        return ModRoom.bindModelsAlts.indexOf(res);
    }

    /**
     * Builds the labels in alternate-list order, with all-categories first, so a label's position
     * equals the index getIndexCat returns.
     */
    public static String [] getStringArrayCategory(String categoryId){
        String res [] = new String [bindModelsAlts.size()];
        for (int i = 0; i < bindModelsAlts.size(); i++) {
            res[i] = bindModelsAlts.get(i).categoryName;
        }
        return res;
    }

    /**
     * Ten entries, covering every predefined category except TET_A_TET; OTHER comes last and
     * shares the generic marker.
     */
    private static AdapterList<CategoryBindModel> getListBindModel(Context context){


        AdapterList<CategoryBindModel> res = new AdapterList<>();

        res.add(new CategoryBindModel(ARTS_ENTERTAINMENT, context.getString(R.string.cat_arts_entertainment), R.drawable.ic_map_marker_arts));
        res.add(new CategoryBindModel(EDUCATION, context.getString(R.string.cat_education), R.drawable.ic_map_marker_college));
        res.add(new CategoryBindModel(EVENT, context.getString(R.string.cat_event), R.drawable.ic_map_marker_events));
        res.add(new CategoryBindModel(FOOD, context.getString(R.string.cat_food), R.drawable.ic_map_marker_food));
        res.add(new CategoryBindModel(NIGHTLIFE, context.getString(R.string.cat_nightlife), R.drawable.ic_map_marker_nightlife));
        res.add(new CategoryBindModel(PARKS_OUTDOORS, context.getString(R.string.cat_parks), R.drawable.ic_map_marker_outdoors));
        res.add(new CategoryBindModel(RESIDENCE, context.getString(R.string.cat_building), R.drawable.ic_map_marker_residence));
        res.add(new CategoryBindModel(SHOPS, context.getString(R.string.cat_shops), R.drawable.ic_map_marker_shop));
        res.add(new CategoryBindModel(TRAVEL, context.getString(R.string.cat_travel), R.drawable.ic_map_marker_travel));
        res.add(new CategoryBindModel(OTHER, context.getString(R.string.cat_other), R.drawable.ic_map_marker_professional));

        return res;
    }

    private static AdapterList<CategoryBindModelAlt> getListBindModelAlt(Context context){


        AdapterList<CategoryBindModelAlt> res = new AdapterList<>();

        // The leading entry has an empty id and stands for no category filter. Its name is the
        // same string getCategoryName returns for unknown ids, which lets getIndexCat map those
        // ids to this entry.
        res.add(new CategoryBindModelAlt("", context.getString(R.string.search_parameters_all_category)));
        res.add(new CategoryBindModelAlt(ARTS_ENTERTAINMENT, context.getString(R.string.cat_arts_entertainment)));
        res.add(new CategoryBindModelAlt(EDUCATION, context.getString(R.string.cat_education)));
        res.add(new CategoryBindModelAlt(EVENT, context.getString(R.string.cat_event)));
        res.add(new CategoryBindModelAlt(FOOD, context.getString(R.string.cat_food)));
        res.add(new CategoryBindModelAlt(NIGHTLIFE, context.getString(R.string.cat_nightlife)));
        res.add(new CategoryBindModelAlt(PARKS_OUTDOORS, context.getString(R.string.cat_parks)));
        res.add(new CategoryBindModelAlt(RESIDENCE, context.getString(R.string.cat_building)));
        res.add(new CategoryBindModelAlt(SHOPS, context.getString(R.string.cat_shops)));
        res.add(new CategoryBindModelAlt(TRAVEL, context.getString(R.string.cat_travel)));
        res.add(new CategoryBindModelAlt(OTHER, context.getString(R.string.cat_other)));

        return res;
    }


    //Идентификатор модели
    public String sId;
    //Название комнаты
    public String name = "";
    //Категория комнаты
    public String catname;
    //Тип комнаты
    public String type;
    //Адрес комнаты
    public String adress;
    //Изображение комнаты
    public String img;
    //Координаты
    public String lon;
    public String lat;
    //Последний пользователь в комнате
    public String userInRoom;
    //Количество пользователей в комнате
    public int userCount;
    //Расстояине
    public int distance;
    //Количество пользователей в комнате онлайн
    public int online;
    //PC категория
    public String pcCat;
    //Количество не прочитанных сообщений
    public int unreadMessages = 0;
    //Полученное сообщение
    public ModMessageFull lastMessage;
    //Рейтинг комнаты
    public String rating;

    /**
     * Raw text of the JSON the room was parsed from, kept so getFeedback can parse it again and
     * ConvertPlacesCV can store it; empty for rooms built from a string array or by the
     * no-argument constructor.
     */
    private String jsonFeedback = "";


    /**
     * Text fields start empty and counts start at -1, the same value the JSON constructor uses for
     * a missing count; rating stays null, which getRating reads as 0.
     */
    public ModRoom() {
        this.sId = "";
        this.name = "";
        this.catname = "";
        this.type = "";
        this.adress = "";
        this.img = "";
        this.lon = "";
        this.lat = "";
        this.userInRoom = "";
        this.userCount = -1;
        this.distance = -1;
        this.online = -1;
        this.pcCat = "";
        this.jsonFeedback = "";
        this.CountPhoto = -1;
        this.CountFriends = -1;
        this.TopPhotos = new ArrayList<>();
        this.Likes = -1;
    }

    /**
     * Takes every value as given, nulls included; the photo, friend and like counters and
     * TopPhotos keep their Java defaults here, 0 and null.
     */
    public ModRoom(String sId, String name, String catname, String type, String adress, String img, String lon, String lat, String userInRoom, int userCount, int distance, int online, String rating, String pcCat, String feedback) {
        this.sId = sId;
        this.name = name;
        this.catname = catname;
        this.type = type;
        this.adress = adress;
        this.img = img;
        this.lon = lon;
        this.lat = lat;
        this.userInRoom = userInRoom;
        this.userCount = userCount;
        this.distance = distance;
        this.online = online;
        this.rating = rating;
        this.pcCat = pcCat;
        this.jsonFeedback = feedback;
    }

    /**
     * Missing or JSON-null keys become empty strings, -1 counts or rating "0". A JSONException,
     * for example from getInt on a non-numeric value, stops parsing at that key: fields read
     * earlier keep their values and later ones keep their field defaults.
     */
    public ModRoom(JSONObject jsonObj, Context context) {

        if(jsonObj != null){
            // The whole object is kept, not only a feedback part, so getFeedback later parses the
            // full room JSON.
            jsonFeedback = jsonObj.toString();
        }

        try {
            if (jsonObj.isNull(_ID)) this.sId = "";
            else this.sId = jsonObj.getString(_ID);
            if (jsonObj.isNull(this.NAME)) this.name = "";
            else
                this.name = jsonObj.getString(this.NAME);
            if (jsonObj.isNull(this.CAT_NAME)) this.catname = "";
            else
                this.catname = jsonObj.getString(this.CAT_NAME);
            if (jsonObj.isNull(this.TYPE_ROOM)) this.type = "";
            else
                this.type = jsonObj.getString(this.TYPE_ROOM);
            if (jsonObj.isNull(this.ADRESS)) this.adress = "";
            else
                this.adress = jsonObj.getString(this.ADRESS);
            if (jsonObj.isNull(this.PC_CATEGORY)) this.pcCat = "";
            else
                this.pcCat = jsonObj.getString(this.PC_CATEGORY);

            String imgStr = "";
            boolean isContactExist;

            // img may be an object or a plain string; optJSONObject returns null for the string
            // form, which sends it to the else branch.
            JSONObject imgObj = jsonObj.optJSONObject(this.IMG);
            if (imgObj != null) {

                if (imgObj != null) {
                    imgStr = imgObj.optString(this.CONTACT_ID, "");

                    // A non-empty contactId is kept as the image only when ImageLoader confirms
                    // the contact image; otherwise, and when contactId is empty or absent, photo
                    // is used. For example {"contactId":"","photo":"a.jpg"} gives "a.jpg".
                    if (!imgStr.contentEquals("")) {
                        isContactExist = ImageLoader.checkContactImgExists(imgStr, context);
                        if (!isContactExist) {
                            imgStr = imgObj.optString(this.PHOTO, "");
                        }
                    } else {
                        imgStr = imgObj.optString(this.PHOTO, "");
                    }
                }

            } else {
                imgStr = jsonObj.optString(this.IMG, "");
            }

            this.img = imgStr;


            if (jsonObj.isNull(this.LON)) this.lon = "";
            else
                this.lon = jsonObj.getString(this.LON);
            if (jsonObj.isNull(this.LAT)) this.lat = "";
            else
                this.lat = jsonObj.getString(this.LAT);

            // getInt also accepts a numeric string such as "12"; any other text throws and ends
            // the parse.
            if (jsonObj.isNull(this.USER)) this.userCount = -1;
            else
                this.userCount = jsonObj.getInt(this.USER);

            if (jsonObj.isNull(this.RAST)) this.distance = -1;
            else
                this.distance = jsonObj.getInt(this.RAST);

            // optInt is used here, so a non-numeric online value gives 0 instead of ending the
            // parse the way the other counts do.
            if (jsonObj.isNull(this.ONLINE)) this.online = -1;
            else
                this.online = jsonObj.optInt(this.ONLINE);

            // A missing vote becomes "0" instead of an empty string, so getRating parses it to 0
            // without an exception.
            if (jsonObj.isNull(this.VOTE)) this.rating = "0";
            else
                this.rating = jsonObj.getString(this.VOTE);
            // Not read from the JSON, so it is empty for every room parsed without error.
            this.userInRoom = "";
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads the positional layout produced by modRoomToStringArr, so the two must change together.
     * An array shorter than 13 elements throws ArrayIndexOutOfBoundsException, and a non-numeric
     * distance, online or user count throws NumberFormatException. userInRoom stays null and
     * jsonFeedback stays empty.
     */
    public ModRoom(String[] roomStrings) {
        //name		sId		catName		adress	dist	img		lat	lon	online	type	userCount rating pc_cat

        this.name = roomStrings[0];
        this.sId = roomStrings[1];
        this.catname = roomStrings[2];
        this.adress = roomStrings[3];
        this.distance = Integer.parseInt(roomStrings[4]);
        this.img = roomStrings[5];
        this.lat = roomStrings[6];
        this.lon = roomStrings[7];
        this.online = Integer.parseInt(roomStrings[8]);
        this.type = roomStrings[9];
        this.userCount = Integer.parseInt(roomStrings[10]);
        this.rating = roomStrings[11];
        this.pcCat = roomStrings[12];
    }






    //Создание пустой комнаты
    public static ModRoom generateEmptyRoom(String sid, String roomType) {
        // Counts start at 0 here, unlike the -1 of the no-argument constructor, and rating is
        // empty, which getRating reads as 0.
        return new ModRoom(sid, "", "", roomType, "", "", "", "", "", 0, 0, 0, "", "", "");
    }

    //Конвертация модели сообщения в комнату. Только для чата 1-1
    public static ModRoom convertMessageToRoom(ModMessageFull message, Context context) {
        // The message's room type is passed in but is overwritten by TET_A_TET below.
        ModRoom room = generateEmptyRoom(message.room, message.roomType);
        room.lastMessage = message;
        room.userCount = 2;
        room.name = message.userName;
        room.type = ModRoom.TET_A_TET;
        DBAdapter dba = new DBAdapter(context);
        // The unread count is the size of the list DBAdapter returns for this room id, so it comes
        // from the local database, not from the message.
        room.unreadMessages = dba.getUnreadMessagesByRoom(room.sId).size();
        room.img = message.userIMG;
        return room;
    }

    /**
     * Starts from a feedback with six empty strings and keeps it when the stored text is not valid
     * JSON. This happens with the empty string left by the array and no-argument constructors,
     * where the JSONObject constructor throws.
     */
    public ModFeedback getFeedback(){
        ModFeedback res = new ModFeedback("", "", "", "", "", "");
        try {
            JSONObject jsonObj = new JSONObject(this.jsonFeedback);

            if(jsonObj != null){
                res = ModFeedback.parseOne(jsonObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Room-table columns carry a rooms_ prefix. Unlike ConvertPlacesCV, this leaves out the stored
     * JSON, and neither method stores unreadMessages or lastMessage.
     */
    public ContentValues ConvertRoomsCV() {
        ContentValues Places = new ContentValues();
        Places.put("rooms_sId", this.sId);
        Places.put("rooms_name", this.name);
        Places.put("rooms_catname", this.catname);
        Places.put("rooms_pc_cat", this.pcCat);
        Places.put("rooms_type", this.type);
        Places.put("rooms_adress", this.adress);
        Places.put("rooms_img", this.img);
        Places.put("rooms_lon", this.lon);
        Places.put("rooms_lat", this.lat);
        Places.put("rooms_users_count", this.userCount);
        Places.put("rooms_users_inroom", this.userInRoom);
        Places.put("rooms_distance", this.distance);
        Places.put("rooms_room_vote", this.rating);
        Places.put("rooms_online", this.online);
        return Places;
    }

    /**
     * Writes the same fields as ConvertRoomsCV under unprefixed column names, plus the raw JSON
     * text in place_feedback.
     */
    public ContentValues ConvertPlacesCV() {
        ContentValues Places = new ContentValues();
        Places.put("sId", this.sId);
        Places.put("name", this.name);
        Places.put("catname", this.catname);
        Places.put("pc_cat", this.pcCat);
        Places.put("type", this.type);
        Places.put("adress", this.adress);
        Places.put("img", this.img);
        Places.put("lon", this.lon);
        Places.put("lat", this.lat);
        Places.put("users_count", this.userCount);
        Places.put("users_inroom", this.userInRoom);
        Places.put("distance", this.distance);
        Places.put("room_vote", this.rating);
        Places.put("online", this.online);
        Places.put("place_feedback", this.jsonFeedback);

        return Places;
    }

    public float getRating(){
        float res = 0.0F;

        try {
            // null gives 0 directly. Text such as "4.5" gives 4.5, while "" or other non-numeric
            // text throws NumberFormatException and falls back to 0.
            res = this.rating == null ? 0.0F : Float.valueOf(this.rating);
        }catch (NumberFormatException e){
            res = 0.0F;
            e.printStackTrace();
        }

        return res;
    }

    /**
     * The order is name, sId, catname, adress, distance, img, lat, lon, online, type, userCount,
     * rating, pcCat, matching the String[] constructor; here lat comes before lon, the reverse of
     * the ContentValues methods.
     */
    public static String [] modRoomToStringArr(ModRoom modRoom){
        return new String [] {modRoom.name, modRoom.sId, modRoom.catname, modRoom.adress, String.valueOf(modRoom.distance), modRoom.img,
                modRoom.lat, modRoom.lon, String.valueOf(modRoom.online), modRoom.type,
                String.valueOf(modRoom.userCount), modRoom.rating, modRoom.pcCat};
    }

    /**
     * Hashes the same two fields equals compares, name and sId, so equal rooms share a hash; rooms
     * with the same id but different names are unequal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((sId == null) ? 0 : sId.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ModRoom other = (ModRoom) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (sId == null) {
            if (other.sId != null)
                return false;
        } else if (!sId.equals(other.sId))
            return false;
        return true;
    }

    /**
     * Returns only the room id, whereas equals also compares the name.
     */
    @Override
    public Object getId() {
        return this.sId;
    }

    /**
     * Set only by the no-argument constructor; the other constructors leave them at 0 and null.
     */
    private int CountPhoto;
    private int CountFriends;
    private ArrayList<String> TopPhotos;
    private int Likes;
}
