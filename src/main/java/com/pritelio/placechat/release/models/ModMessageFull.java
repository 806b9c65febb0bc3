/*
 * A chat message with extra fields for previews: sender name and image, room type, sticker flag,
 * in-place flag and smiley-transformed text. It can be built from explicit values, from a server
 * JSON object, or empty. Both filling constructors compute taggedMessage through SmilesLoader and
 * set isSticker only when the sticker set and file are both non-empty. GetUserCV and ConvertCV
 * flatten it into database row values: the sender as a user row and the message as a message row.
 */
package com.pritelio.placechat.release.models;

import android.content.ContentValues;
import android.content.Context;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.SmilesLoader;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModMessageFull extends ModMessage implements Serializable {

    private static final long serialVersionUID = -4554413100944728814L;

    // additional for preview messages
    public String userName;
    public String userIMG;
    public String taggedMessage = "";
    public String roomType = "";
    /**
     * Needs both sticker_set and sticker_file to be non-empty; sticker_url is not checked.
     */
    public boolean isSticker = false;
    /**
     * 1 means the message was sent from the place and 0 that it was not; ConvertCV writes it as
     * t_mes_in_place.
     */
    public int inPlace=1;

    /**
     * sticker_set and sticker_file must not be null, because equals is called on them. With this
     * constructor inPlace stays 1 and roomType stays "".
     */
    public ModMessageFull(String sId, String mId, int status, String body, String img, String video, String user,
            String unix, String room, String userName, String userIMG, Context context, String sticker_set,
            String sticker_file, String sticker_url) {
        super();
        this.sId = sId;
        this.mId = mId;
        this.text = body;
        this.image = img;
        this.video = video;
        this.user = user;
        this.status = status;
        this.unixtime = unix;
        this.room = room;
        this.userName = userName;
        this.userIMG = userIMG;

        this.sticker_set = sticker_set;
        this.sticker_file = sticker_file;
        this.sticker_url = sticker_url;
        if (!sticker_set.equals("") && !sticker_file.equals(""))
            this.isSticker = true;
        // The transformed copy is derived from the body; text itself keeps the raw string.
        taggedMessage = SmilesLoader.getInstance(context).transform(this.text);
    }

    /**
     * Each key falls back to "" (status to -1) when it is absent or JSON null. A JSONException
     * partway through stops parsing, so later fields keep their defaults: "" or -1 from
     * ModMessage, and null for userName and userIMG.
     */
    public ModMessageFull(JSONObject jsonObj, Context context) {
        super();
        try {
            if (!jsonObj.isNull("_id"))
                this.sId = jsonObj.getString("_id");
            else
                this.sId = "";
            if (!jsonObj.isNull("messId"))
                this.mId = jsonObj.getString("messId");
            else
                this.mId = "";
            if (!jsonObj.isNull("text"))
                this.text = jsonObj.getString("text");
            else
                this.text = "";
            if (!jsonObj.isNull("image"))
                this.image = jsonObj.getString("image");
            else
                this.image = "";
            if (!jsonObj.isNull("video"))
                this.video = jsonObj.getString("video");
            else
                this.video = "";
            // The dispach key holds the send status; a value getInt cannot read as a number throws
            // and ends parsing here.
            if (!jsonObj.isNull("dispach"))
                this.status = jsonObj.getInt("dispach");
            else
                this.status = -1;
            if (!jsonObj.isNull("UnixTime"))
                this.unixtime = jsonObj.getString("UnixTime");
            else
                this.unixtime = "";
            if (!jsonObj.isNull("sender"))
                this.user = jsonObj.getString("sender");
            else
                this.user = "";
            if (!jsonObj.isNull("typeRoom"))
                this.roomType = jsonObj.getString("typeRoom");
            else
                this.roomType = "";
            if (!jsonObj.isNull("room"))
                this.room = jsonObj.getString("room");
            else
                this.room = "";
            // this flag means that message was sent from this place
            boolean placeFlag = jsonObj.optBoolean("inplace", true);
            // optBoolean gives true when inplace is missing or unreadable, so inPlace becomes 1.
            this.inPlace = placeFlag ? 1 : 0;
            // get tagged messages
            taggedMessage = SmilesLoader.getInstance(context).transform(this.text);
            
            // sender name
            if (!jsonObj.isNull("namesender"))
                this.userName = jsonObj.getString("namesender");
            else
                this.userName = "";
            
            // userIMG is set only when a photo object is present; otherwise it stays null.
            JSONObject imgObj =  jsonObj.optJSONObject("photo");
            if(imgObj!=null)
            {
            	String imgString=imgObj.optString("contactId","");
            	if(!imgString.contentEquals(""))
            	{
            		// Example: for {contactId:"42", photo:"p.jpg"}, userIMG becomes "42" when
            		// checkContactImgExists returns true and "p.jpg" when it returns false.
            		boolean isContactExist= ImageLoader.checkContactImgExists(imgString,context);
            		// use the contact image if it exists, else the server photo
            		if(!isContactExist)
            			imgString=imgObj.optString("photo","");
            	}
            	else
            	{// no contact id: use the photo the server sent
            		imgString=imgObj.optString("photo","");	
            	}
            	this.userIMG=imgString;
            }
            // sticker data part
            if (!jsonObj.isNull("sticker")) {
                // getJSONObject throws when sticker is not an object, which ends parsing with the
                // sticker fields at "" and isSticker false.
                JSONObject jSticker = jsonObj.getJSONObject("sticker");
                // set name
                if (!jSticker.isNull("set_name"))
                    this.sticker_set = jSticker.getString("set_name");
                else
                    this.sticker_set = "";
                // sticker name
                if (!jSticker.isNull("sticker_name"))
                    this.sticker_file = jSticker.getString("sticker_name");
                else
                    this.sticker_file = "";
                // sticker url
                if (!jSticker.isNull("sticker_url"))
                    this.sticker_url = jSticker.getString("sticker_url");
                else
                    this.sticker_url = "";

                if (!this.sticker_file.equals("") && !this.sticker_set.equals(""))
                    this.isSticker = true;
            } else {
                // With no sticker key all three fields are cleared, so isSticker stays false.
                this.sticker_set = "";
                this.sticker_file = "";
                this.sticker_url = "";
            }
        } catch (JSONException e) {
            // malformed message: keep the fields parsed so far
        }

    }

    /**
     * Gives an empty message: every string field is "" and status is -1. No smiley transformation
     * runs and no Context is needed.
     */
    public ModMessageFull() {
        super();
        mId = "";
        text = "";
        image = "";
        video = "";
        room = "";
        user = "";
        status = -1;
        unixtime = "";
        userName = "";
        userIMG = "";
        sticker_set = "";
        sticker_file = "";
        sticker_url = "";
    }

    /**
     * Writes the sender as a user row; distance is always -1 here.
     */
    public ContentValues GetUserCV() {
        ContentValues cv = new ContentValues();
        cv.put("sid", user);
        cv.put("img", userIMG);
        cv.put("name", userName);
        cv.put("distance", -1);
        return cv;
    }

    /**
     * Maps each message field to its t_mes_ column; roomType, isSticker and taggedMessage are not
     * written.
     */
    public ContentValues ConvertCV() {
        ContentValues cv = new ContentValues();
        cv.put("t_mes_sid", sId);
        cv.put("t_mes_mid", mId);
        cv.put("t_mes_user", user);
        cv.put("t_mes_text", text);
        cv.put("t_mes_image", image);
        cv.put("t_mes_video", video);
        cv.put("t_mes_status", status);
        cv.put("t_mes_unixtime", unixtime);
        cv.put("t_mes_room", room);
        cv.put("t_mes_user_img", userIMG);
        cv.put("t_mes_user_name", userName);
        cv.put("t_mes_in_place", inPlace);

        cv.put("t_mes_sticker_set", sticker_set);
        cv.put("t_mes_sticker_file", sticker_file);
        cv.put("t_mes_sticker_url", sticker_url);
        return cv;
    }

    // USER info json fields
    private static final String CONTACT_ID = "contactId";
    private static final String PHOTO = "photo";

}
