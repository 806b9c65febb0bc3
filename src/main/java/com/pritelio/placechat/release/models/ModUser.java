/*
 * Models a user received from the server and writes it out for local tables. Two JSON readers
 * build users. The static getUserFromJSON takes img as a plain string and returns null on a
 * JSONException. The constructor takes img as an object with contactId and photo, and keeps a
 * partly filled user on error. Three converters produce different column sets as ContentValues,
 * ConvertToTetatetRoom turns the user into a one-to-one ModRoom, and equality and hashing use only
 * the id.
 */
package com.pritelio.placechat.release.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.pritelio.placechat.release.ImageLoader;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModUser extends ModelMainScreenAdapterLVItem.MainScreenItem implements Serializable, Mappable {
    private static final long serialVersionUID = 1L;
    private static final String _ID = "_id";
    private static final String NAME = "name";
    private static final String RAST = "rast";
    private static final String IMG = "img";
    private static final String PHOTO = "photo";
    private static final String CONTACT_ID = "contactId";
    private static final String ONLINE = "Online";
    private static final String STATUS = "status";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String NEW_FRIEND = "NewFriend";
    private static final String USER_SEX = "UserSex";
    private static final String LAST_VISIT = "LastVisit";
    private static final String MALE_STRING ="male";
    public static final String FEMALE_STRING ="female";
    private static final String OUTGOING = "out";
    /**
     * UserSex holds one of these two codes; both JSON readers map "male" to MALE and any other
     * text to FEMALE.
     */
    private final static int MALE = 0;
    public final static int FEMALE = 1;
    public String id;
    public String name ;
    public String img;
    public int friend;
    public int distance;
    public int online;
    public String lat;
    public String lon;
    public int UserSex;
    public String lastVisit;
    public String status;

    /**
     * Builds a new user from the fields of the given one. A null text field stays null in the
     * copy. A null user makes the copy throw, and the catch then returns null.
     */
    public static ModUser clone(ModUser user){
        ModUser res = null;
        try {
            res = new ModUser(
                    user.id, user.name, user.img, user.friend,
                    user.distance, user.online, user.lat, user.lon,
                    user.lastVisit, user.UserSex, user.status);
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    public ModUser(String id, String name, String img, int friend, int distance, int online, String lat, String lon, String lastVisit, int UserSex, String status){
        this.id=id;
        this.name=name;
        this.img=img;
        this.friend=friend;
        this.distance=distance;
        this.online=online;
        this.lat=lat;
        this.lon=lon;
        this.UserSex=UserSex;
        this.lastVisit=lastVisit;
        this.status=status;
    }

    private ModUser(){

    }

    /**
     * Missing or JSON-null keys become empty strings, -1 distance or 0 online. A JSONException on
     * any key, such as a non-boolean Online value, discards the partial user and returns null.
     */
    public static ModUser getUserFromJSON(JSONObject json){
        ModUser modelUser = new ModUser();
        try {
            if (json.isNull(_ID)) modelUser.id = "";
            else
                modelUser.id = json.getString(_ID);
            if (json.isNull(NAME)) modelUser.name = "";
            else
                modelUser.name = json.getString(NAME);
            // Read as a plain string, unlike the constructor, which expects an object holding
            // contactId and photo.
            if (json.isNull(IMG)) modelUser.img = "";
            else
                modelUser.img = json.getString(IMG);

            if (json.isNull(RAST)) modelUser.distance = -1;
            else
                modelUser.distance = json.getInt(RAST);
            // A missing NewFriend value counts as 1, and so does a non-numeric one through optInt.
            modelUser.friend = json.optInt(NEW_FRIEND, 1);

            // A missing sex defaults to "male"; "female" and any other text, including a
            // differently cased "Male", give FEMALE.
            if (json.optString(USER_SEX, MALE_STRING).equals(MALE_STRING))
                modelUser.UserSex = MALE;
            else
                modelUser.UserSex = FEMALE;
            modelUser.lastVisit = json.optString(LAST_VISIT, "");
            if (json.isNull(STATUS)) modelUser.status = "";
            else
                modelUser.status = json.getString(STATUS);
            // getBoolean accepts true/false or the strings "true"/"false", and the flag is stored
            // as 1 or 0.
            if (json.isNull(ONLINE)) modelUser.online = 0;
            else
                modelUser.online = (json.getBoolean(ONLINE)) ? 1 : 0;
            if (json.isNull(LAT)) modelUser.lat = "";
            else
                modelUser.lat = json.getString(LAT);
            if (json.isNull(LON)) modelUser.lon = "";
            else
                modelUser.lon = json.getString(LON);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return modelUser;
    }

    /**
     * Unlike getUserFromJSON, errors here are only logged: fields after the failing key keep their
     * Java defaults, null or 0, and the object is still built. img is set only when the value is
     * an object, so a plain string img leaves it null.
     */
    public ModUser(JSONObject modUser,  Context context){
        try {
            if (modUser.isNull(_ID)) this.id = "";
            else
                this.id = modUser.getString(_ID);
            if (modUser.isNull(NAME)) this.name = "";
            else
                this.name = modUser.getString(NAME);

            // A non-empty contactId is used only when ImageLoader confirms the contact image
            // exists; otherwise photo is used, or "" when photo is also missing.
            JSONObject imgObj = modUser.optJSONObject(IMG);
            if (imgObj != null) {
                String imgStr = imgObj.optString(CONTACT_ID, "");

                if (!imgStr.contentEquals("")) {
                    boolean isContactExist = ImageLoader.checkContactImgExists(imgStr, context);
                    if (!isContactExist) {
                        imgStr = imgObj.optString(PHOTO, "");
                    }
                } else {
                    imgStr = imgObj.optString(PHOTO, "");
                }
                this.img = imgStr;
            }


            if (modUser.isNull(RAST)) this.distance = -1;
            else
                this.distance = modUser.getInt(RAST);
            this.friend = modUser.optInt(NEW_FRIEND, 1);
            if(modUser.optString(USER_SEX, MALE_STRING).equals(MALE_STRING))
                this.UserSex = MALE;
            else
                this.UserSex = FEMALE;
            this.lastVisit = modUser.optString(LAST_VISIT, "");

            if (modUser.isNull(STATUS)) this.status = "";
            else
                this.status = modUser.getString(STATUS);
            if (modUser.isNull(ONLINE)) this.online = 0;
            else
                this.online = (modUser.getBoolean(ONLINE))?1:0;
            if (modUser.isNull(LAT)) this.lat = "";
            else
                this.lat = modUser.getString(LAT);
            if (modUser.isNull(LON)) this.lon = "";
            else
                this.lon = modUser.getString(LON);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Only the id is hashed, matching equals, so users with the same id count as one in sets and
     * maps whatever their other fields hold.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        ModUser other = (ModUser) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Column set with all display fields except the friend flag, which ConvertFriendCV writes
     * separately.
     */
    public ContentValues ConvertUserCV() {
        ContentValues Users= new ContentValues();
        Users.put("sid", this.id);
        Users.put("img", this.img);
        Users.put("name", this.name);
        Users.put("distance", this.distance);
        Users.put("online", this.online);
        Users.put("lat", this.lat);
        Users.put("lon", this.lon);
        Users.put("lastVisit", this.lastVisit);
        Users.put("sex", this.UserSex);
        Users.put("status", this.status);
        return Users;
    }

    /**
     * A view_page of 0 leaves the column out of the values instead of storing 0.
     */
    public ContentValues ConvertPagedUserCV(int view_page) {
        ContentValues Users= new ContentValues();
        Users.put("user_id", this.id);
        Users.put("img", this.img);
        Users.put("name", this.name);
        Users.put("dist", this.distance);
        Users.put("online", this.online);
        Users.put("lat", this.lat);
        Users.put("lon", this.lon);
        Users.put("last_visit", this.lastVisit);
        // The status column here receives the friend flag, not the status text.
        Users.put("status", this.friend);
        Users.put("sex", this.UserSex);
        if(view_page != 0) Users.put("view_page", view_page);
        return Users;
    }
    public ContentValues ConvertFriendCV() {
        ContentValues New_Friends= new ContentValues();

        New_Friends.put("sid", this.id);
        New_Friends.put("friend", this.friend);

        return New_Friends;
    }

    /**
     * The room reuses the user's id as both its sId and its userInRoom. Fields not copied keep the
     * no-argument ModRoom defaults, for example userCount -1 and a null rating.
     */
    public ModRoom ConvertToTetatetRoom(Activity activity) {
        ModRoom r = new ModRoom();
        r.sId = this.id;
        r.img = this.img;
        r.distance = this.distance;
        r.name = this.name;
        r.type = ModRoom.TET_A_TET; // 1 - 1
        r.userInRoom = this.id;
        r.online = this.online;
        r.lat = this.lat;
        r.lon = this.lon;
        return r;
    }


    @Override
    public Object getId() {
        return this.id;
    }
}
