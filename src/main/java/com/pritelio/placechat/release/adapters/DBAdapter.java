/*
 * Local SQLite storage layer for the chat client. Every method gets the shared database through
 * DBHelper.getInstance(context).getDBase() and reads or writes one area of it: rooms with their
 * latest message, places and ratings, friends and users, chat messages, friend and message
 * notifications, stored feedback, per-room sound settings and a page-keyed user cache. Writes run
 * inside a begin, mark-successful, end transaction, and many use an upsert pattern that updates
 * first and inserts only when zero rows changed. Reads build a column list, query, map each cursor
 * row into a model object and close the cursor, so callers receive lists or single objects rather
 * than cursors. Some methods call others, such as DeleteRoom clearing messages and notifications
 * and GetRooms counting unread notifications per room, so Android's nested-transaction rules tie
 * their outcomes together.
 */
package com.pritelio.placechat.release.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.pritelio.placechat.release.interfaces.DataBaseLocal;
import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModFeedback;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelNotificationFriend;
import com.pritelio.placechat.release.models.ModelNotificationMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements DataBaseLocal without holding a database handle of its own; each statement asks
 * DBHelper for the database again instead of caching it in a field.
 */
public class DBAdapter implements DataBaseLocal {

    /**
     * Context passed to DBHelper.getInstance on every statement. SettingsAdapter reads the local
     * user's id, name and avatar from it, and it is also handed into each ModMessageFull built
     * from a row.
     */
    private Context context;

    /**
     * Only stores the context; no database work happens until a method is called.
     */
    public DBAdapter(Context cont) {
        context = cont;
    }

    /**
     * Returns the DBHelper obtained from the stored context; the methods below make the same
     * getInstance call directly rather than going through this accessor.
     */
    public DBHelper getDBHelper() {
        return DBHelper.getInstance(context);
    }

    public void Close() {
    }

    public void trueClose() {
    }

    /**
     * Creates a placeholder room row only when GetRoomBySID finds no row with this sid. That
     * existence check runs before the transaction begins, so only the insert itself is inside the
     * transaction.
     */
    public void insertFakeRoom(String sid, String typeRoom) {
        ModRoom r = GetRoomBySID(sid);
        if (r == null) {
            // The row content comes entirely from ModRoom.generateEmptyRoom with the given sid and
            // type.
            ModRoom room = ModRoom.generateEmptyRoom(sid, typeRoom);
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .insert("rooms", null, room.ConvertRoomsCV());
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Stores the per-room sound flag as 1 or 0 in sound_notification, updating the row for roomID
     * or inserting one when none exists.
     */
    public void setSoundNotificAvailable(String roomID, boolean available) {
        ContentValues cv = new ContentValues();
        if (available)
            cv.put("chat_sound", 1);
        else
            cv.put("chat_sound", 0);
        DBHelper.getInstance(context).getDBase().beginTransaction();
        int upd = DBHelper.getInstance(context).getDBase()
                .update("sound_notification", cv,
                        "chat_id" + WHERE, new String[]{roomID});
        // Zero updated rows means the room has no setting yet. chat_id is added to the same
        // ContentValues only at this point, because the update found its row through the where
        // clause and did not need to write the key.
        if (upd == 0) {
            cv.put("chat_id", roomID);
            DBHelper.getInstance(context).getDBase()
                    .insert("sound_notification", null, cv);
        }
        DBHelper.getInstance(context).getDBase()
                .setTransactionSuccessful();
        DBHelper.getInstance(context).getDBase().endTransaction();
    }


    /**
     * Reads the sound flag for a room. The default is true, so a room with no stored row, or a
     * query that throws SQLException, counts as sound enabled.
     */
    public boolean getSoundNotificAvailable(String roomID) {
        Cursor cur = null;
        boolean result = true;
        try {
            cur = DBHelper.getInstance(context).getDBase()
                    .query("sound_notification", new String[]{
                            "chat_sound"
                    }, "chat_id" + WHERE, new String[]{roomID},
                            null, null, null);

            if (cur != null) {
                // If several rows share the chat_id, the loop keeps the value of the last one. Any
                // stored value other than 1, for example 0 or 2, gives false.
                while (cur.moveToNext()) {
                    int sound = cur.getInt(cur.getColumnIndex("chat_sound"));
                    System.out.println("SOUND_NOTIFIC get = " + sound);
                    if (sound == 1)
                        result = true;
                    else
                        result = false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (cur != null)
                cur.close();
        }
        return result;
    }

    /**
     * Lists rooms, optionally of one type, each with its last message from mes and an unread count
     * from the notification_message rows.
     */
    public ArrayList<ModRoom> GetRooms(String type, boolean excludeFake) {
        String tables = "";
        ArrayList<String> cols = new ArrayList<>();
        cols.add("rooms_sId");
        cols.add("t_mes_image");
        cols.add("t_mes_mid");
        cols.add("t_mes_room");
        cols.add("t_mes_sid");
        cols.add("t_mes_status");
        cols.add("t_mes_text");
        cols.add("t_mes_unixtime");
        cols.add("t_mes_user");
        cols.add("t_mes_video");
        cols.add("t_mes_user_img");
        cols.add("t_mes_user_name");
        cols.add("t_mes_sticker_set");
        cols.add("t_mes_sticker_file");
        cols.add("t_mes_sticker_url");
        cols.add("rooms_adress");
        cols.add("rooms_catname");
        cols.add("rooms_img");
        cols.add("rooms_lat");
        cols.add("rooms_lon");
        cols.add("rooms_name");
        cols.add("rooms_type");
        cols.add("rooms_pc_cat");
        cols.add("rooms_room_vote");
        cols.add("rooms_users_count");
        cols.add("rooms_users_inroom");
        cols.add("rooms_distance");
        cols.add("rooms_online");

        String where = null;
        String[] sqlWhereArgs = null;

        // The LEFT JOIN keeps rooms that have no messages. For those rooms the t_mes_* columns
        // come back null, and the t_mes_sid check below uses that to leave lastMessage null.
        tables = "rooms LEFT JOIN mes on rooms.rooms_sId = mes.t_mes_room";

        // A null type means no where clause, so every room is returned; otherwise only rows whose
        // rooms_type equals type are returned.
        if (type != null) {
            where = "rooms_type" + WHERE;
            sqlWhereArgs = new String[1];
            sqlWhereArgs[0] = type;
        }

        ArrayList<ModRoom> result = new ArrayList<>();
        try {
            // Grouping by rooms_sId with no aggregate makes SQLite return one row per room. The
            // t_mes_* values in that row come from one of the room's joined messages, not from any
            // ordering set by this query.
            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query(tables, cols.toArray(new String[cols.size()]), where, sqlWhereArgs,
                            "rooms_sId", null, null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("rooms_name"));
                // This parses as (name non-null and non-empty) or not excludeFake. With
                // excludeFake false every row passes; with it true, a room whose name is null or
                // an empty string is skipped.
                if (name != null && !name.contentEquals("") || !excludeFake) {
                    // The rooms table stores no feedback, so the last constructor argument is an
                    // empty string.
                    ModRoom room = new ModRoom(c.getString(c.getColumnIndex("rooms_sId")),
                                               name, c
                                                       .getString(c
                                                               .getColumnIndex("rooms_catname")),
                                               c.getString(c.getColumnIndex("rooms_type")), c
                                                       .getString(c
                                                               .getColumnIndex("rooms_adress")),
                                               c.getString(c.getColumnIndex("rooms_img")), c
                                                       .getString(c
                                                               .getColumnIndex("rooms_lon")),
                                               c.getString(c.getColumnIndex("rooms_lat")),
                                               c.getString(c.getColumnIndex("rooms_users_inroom")),
                                               c.getInt(c.getColumnIndex("rooms_users_count")),
                                               c.getInt(c.getColumnIndex("rooms_distance")),
                                               c.getInt(c.getColumnIndex("rooms_online")),
                                               c.getString(c.getColumnIndex("rooms_room_vote")),
                                               c.getString(c.getColumnIndex("rooms_pc_cat")), "");
                    // mess is declared outside the inner try so that lastMessage is still
                    // assigned, and the room still added, when reading the message fails.
                    ModMessageFull mess = null;
                    try {
                        String sid = c.getString(c.getColumnIndex("t_mes_sid"));
                        String mid = c.getString(c.getColumnIndex("t_mes_mid"));
                        // A null t_mes_sid means the LEFT JOIN found no message for this room. In
                        // that case mess stays null and unreadMessages is not assigned here.
                        if (sid != null) {
                            mess = new ModMessageFull(sid, mid,
                                    c.getInt(c.getColumnIndex("t_mes_status")),
                                    c.getString(c.getColumnIndex("t_mes_text")),
                                    c.getString(c.getColumnIndex("t_mes_image")),
                                    c.getString(c.getColumnIndex("t_mes_video")),
                                    c.getString(c.getColumnIndex("t_mes_user")),
                                    c.getString(c.getColumnIndex("t_mes_unixtime")),
                                    room.sId
                                    , c.getString(c.getColumnIndex("t_mes_user_name")),
                                    c.getString(c.getColumnIndex("t_mes_user_img")), context
                                    , c.getString(c.getColumnIndex("t_mes_sticker_set")),
                                    c.getString(c.getColumnIndex("t_mes_sticker_file")),
                                    c.getString(c.getColumnIndex("t_mes_sticker_url")));
                            // The unread count is the size of the notification_message list for
                            // this room. This costs one extra query for each room that has a
                            // message.
                            room.unreadMessages = getUnreadMessagesByRoom(room.sId).size();
                        }
                    } catch (Exception e) {
                        // A failure while building the message leaves lastMessage as whatever was
                        // assigned before it: null if the constructor threw, or the built message
                        // if the unread count failed.
                        e.printStackTrace();
                    }
                    room.lastMessage = mess;
                    result.add(room);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during the scan discards the rooms already collected and returns an
            // empty list rather than a partial one.
            result = new ArrayList<>();
        }
        return result;
    }
    /**
     * Replaces the whole rooms table with the given list by deleting every row and then inserting
     * each room. Both steps share one transaction, so if an insert throws, finally ends it
     * unmarked, the old rows come back, and the exception propagates. Messages in mes are not
     * touched.
     */
    public void UpdateRooms(ArrayList<ModRoom> rooms) {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            // A null where clause removes every row; the empty argument array matches the zero
            // placeholders.
            DBHelper.getInstance(context).getDBase()
                    .delete("rooms", null, new String[0]);
            for (ModRoom room : rooms)
                DBHelper.getInstance(context).getDBase()
                        .insert("rooms", null, room.ConvertRoomsCV());
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Looks up one place by sid in the places table. It returns the place only when exactly one
     * row matches; no row, several rows or any exception give null.
     */
    public ModRoom GetPlaceByID(String sid) {
        ArrayList<ModRoom> result = new ArrayList<>();

        try {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("adress");
            cols.add("catname");
            cols.add("img");
            cols.add("lat");
            cols.add("lon");
            cols.add("name");
            cols.add("sId");
            cols.add("sId");
            cols.add("type");
            cols.add("room_vote");
            cols.add("users_count");
            cols.add("users_inroom");
            cols.add("pc_cat");
            cols.add("distance");
            cols.add("online");
            cols.add("place_feedback");

            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query("places", cols.toArray(new String[cols.size()]),
                            "sId" + WHERE, new String[] {sid}, null, null, null);

            while (c.moveToNext()) {
                result.add(new ModRoom(c.getString(c.getColumnIndex("sId")),
                        c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("catname")),
                        c.getString(c.getColumnIndex("type")),
                        c.getString(c.getColumnIndex("adress")),
                        c.getString(c.getColumnIndex("img")),
                        c.getString(c.getColumnIndex("lon")),
                        c.getString(c.getColumnIndex("lat")),
                        c.getString(c.getColumnIndex("users_inroom")),
                        c.getInt(c.getColumnIndex("users_count")),
                        c.getInt(c.getColumnIndex("distance")),
                        c.getInt(c.getColumnIndex("online")),
                        c.getString(c.getColumnIndex("room_vote")),
                        c.getString(c.getColumnIndex("pc_cat")),
                        c.getString(c.getColumnIndex("place_feedback"))));
            }
            c.close();

            if (result != null && result.size() == 1)
                return result.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns every stored place in query order. An exception drops the rows read so far and
     * yields an empty list.
     */
    public ArrayList<ModRoom> GetPlaces() {
        ArrayList<ModRoom> result = new ArrayList<>();

        try {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("adress");
            cols.add("catname");
            cols.add("img");
            cols.add("lat");
            cols.add("lon");
            cols.add("name");
            cols.add("sId");
            cols.add("sId");
            cols.add("type");
            cols.add("room_vote");
            cols.add("users_count");
            cols.add("users_inroom");
            cols.add("pc_cat");
            cols.add("distance");
            cols.add("online");
            cols.add("place_feedback");

            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query("places", cols.toArray(new String[cols.size()]), null, null, null, null, null);
            while (c.moveToNext()) {
                result.add(new ModRoom(c.getString(c.getColumnIndex("sId")),
                        c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("catname")),
                        c.getString(c.getColumnIndex("type")),
                        c.getString(c.getColumnIndex("adress")),
                        c.getString(c.getColumnIndex("img")),
                        c.getString(c.getColumnIndex("lon")),
                        c.getString(c.getColumnIndex("lat")),
                        c.getString(c.getColumnIndex("users_inroom")),
                        c.getInt(c.getColumnIndex("users_count")),
                        c.getInt(c.getColumnIndex("distance")),
                        c.getInt(c.getColumnIndex("online")),
                        c.getString(c.getColumnIndex("room_vote")),
                        c.getString(c.getColumnIndex("pc_cat")),
                        c.getString(c.getColumnIndex("place_feedback"))));
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Replaces the whole places table in one transaction, like UpdateRooms but writing rows with
     * ConvertPlacesCV. An insert that throws rolls back the delete as well.
     */
    public void UpdatePlaces(ArrayList<ModRoom> places) {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            DBHelper.getInstance(context).getDBase()
                    .delete("places", null, null);
            for (ModRoom place : places)
                DBHelper.getInstance(context).getDBase()
                        .insert("places", null, place.ConvertPlacesCV());
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Writes a new vote and feedback onto an existing place row. It never inserts, so if the place
     * is not in the table the call changes nothing.
     */
    public void UpdatePlaceRating(String room, String vote, String feedback) {
        ContentValues cv = new ContentValues();
        cv.put("room_vote", vote);
        cv.put("place_feedback", feedback);


        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {

            DBHelper.getInstance(context).getDBase()
                    .update("places", cv, "sId" + WHERE,
                            new String[] {room});

            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Overwrites every column from ConvertPlacesCV on the row whose sId equals room.sId. Like
     * UpdatePlaceRating, it only updates and never inserts.
     */
    public void UpdatePlace(ModRoom room) {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {

            DBHelper.getInstance(context).getDBase()
                    .update("places", room.ConvertPlacesCV(), "sId" + WHERE,
                            new String[] {room.sId});

            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Reads one room straight from the rooms table, without the message join, or returns null when
     * absent. If several rows match, the last one read wins; only SQLException is caught.
     */
    public ModRoom GetRoomBySID(String rID){
        ModRoom res = null;
        try {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("rooms_adress");
            cols.add("rooms_catname");
            cols.add("rooms_img");
            cols.add("rooms_lat");
            cols.add("rooms_lon");
            cols.add("rooms_name");
            cols.add("rooms_sId");
            cols.add("rooms_room_vote");
            cols.add("rooms_pc_cat");
            cols.add("rooms_sId");
            cols.add("rooms_type");
            cols.add("rooms_users_count");
            cols.add("rooms_users_inroom");
            cols.add("rooms_distance");
            cols.add("rooms_online");

            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query("rooms", cols.toArray(new String[cols.size()]),
                            "rooms_sId" + WHERE, new String[] {rID}, null, null,
                            null);
            while (c.moveToNext()) {

                res = new ModRoom(c.getString(c.getColumnIndex("rooms_sId")),
                        c.getString(c.getColumnIndex("rooms_name")),
                        c.getString(c.getColumnIndex("rooms_catname")),
                        c.getString(c.getColumnIndex("rooms_type")),
                        c.getString(c.getColumnIndex("rooms_adress")),
                        c.getString(c.getColumnIndex("rooms_img")),
                        c.getString(c.getColumnIndex("rooms_lon")),
                        c.getString(c.getColumnIndex("rooms_lat")),
                        c.getString(c.getColumnIndex("rooms_users_inroom")),
                        c.getInt(c.getColumnIndex("rooms_users_count")),
                        c.getInt(c.getColumnIndex("rooms_distance")),
                        c.getInt(c.getColumnIndex("rooms_online")),
                        c.getString(c.getColumnIndex("rooms_room_vote")),
                        c.getString(c.getColumnIndex("rooms_pc_cat")),
                        "");
            }
            c.close();
        }catch (SQLException e){
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Removes a room together with its messages and its message notifications.
     * DeleteMessagesFromRoom and deleteNotificationMessage open nested transactions on the same
     * database. With Android's SQLiteDatabase, a nested transaction that ends without being marked
     * successful makes the outer one roll back too, so a failure in either helper also undoes the
     * room delete.
     */
    public void DeleteRoom(String sid) {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            DBHelper.getInstance(context).getDBase()
                    .delete("rooms",
                            "rooms.rooms_sId" + WHERE, new String[] {sid});
            DeleteMessagesFromRoom(sid);
            deleteNotificationMessage(sid);
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Deletes every message whose t_mes_room equals sid. An SQLException is printed and swallowed,
     * leaving the transaction unmarked so the delete rolls back. When DeleteRoom is the caller,
     * that also rolls back the outer transaction.
     */
    public void DeleteMessagesFromRoom(String sid) {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            DBHelper.getInstance(context).getDBase()
                    .delete("mes",
                            "mes.t_mes_room" + WHERE, new String[] {sid});
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    public void DeleteCorruptedMessages()
    {
    }

    /**
     * Upserts one room by updating the row keyed by room.sId and inserting only when no row
     * changed. Repeated calls with the same room therefore never add a second row for that sId.
     */
    public void AddNewRoom(ModRoom room) {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            int number = DBHelper.getInstance(context).getDBase()
                    .update("rooms", room.ConvertRoomsCV(),
                            "rooms_sId" + WHERE, new String[] {room.sId});
            if (number == 0)
                DBHelper.getInstance(context).getDBase()
                        .insert("rooms", null, room.ConvertRoomsCV());

            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Inserts the local user into users, taking id, avatar and name from SettingsAdapter. distance
     * and online are filled with "-1" and the coordinate fields with empty strings. It is a plain
     * insert, without the update-first step the upserts here use.
     */
    public void AddDefaultUser() {
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try {
            ContentValues testCV = new ContentValues();

            testCV.put("sId", SettingsAdapter.ReadId(context));
            testCV.put("img", SettingsAdapter.ReadAvatar(context));
            testCV.put("name", SettingsAdapter.ReadName(context));
            testCV.put("distance", "-1");
            testCV.put("online", "-1");
            testCV.put("lat", "");
            testCV.put("lon", "");
            testCV.put("coordsDate", "");
        DBHelper.getInstance(context).getDBase().insert("users", null, testCV);
        DBHelper.getInstance(context).getDBase().setTransactionSuccessful();

        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Rebuilds the friends table from the list and upserts each user's profile into users, all in
     * one transaction. friends is cleared first but users is not, so profiles of people dropped
     * from the list stay in users and simply stop appearing in the friends join.
     */
    public void UpdateFriends(ArrayList<ModUser> users){

        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            DBHelper.getInstance(context).getDBase()
                    .delete("friends", null, new String[0]);
            for (ModUser user : users) {
                DBHelper.getInstance(context).getDBase()
                        .insert("friends", null, user.ConvertFriendCV());
                // The users row is keyed by sid equal to user.id. An update count of zero means
                // the user has no row yet, so one is inserted. The count is also logged under the
                // DoubleMess tag.
                int num = DBHelper.getInstance(context).getDBase()
                                      .update("users", user.ConvertUserCV(),
                                              "sid" + WHERE, new String[] {user.id});
                Log.d("DoubleMess", "number: " + String.valueOf(num));

                if (num == 0)
                    DBHelper.getInstance(context).getDBase()
                            .insert("users", null,
                                    user.ConvertUserCV());

            }
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Updates only an existing users row, so nothing is written when sid is unknown. lastVisit is
     * written only for a non-null date, so passing null keeps the stored value.
     */
    public void UpdateUserOnlineStatus(String sid, int online, String date){
        ContentValues cv = new ContentValues();
        cv.put("sid", sid);
        cv.put("online", online);

        if (date != null)
            cv.put("lastVisit", date);

        DBHelper.getInstance(context).getDBase().beginTransaction();
        DBHelper.getInstance(context).getDBase().update("users", cv, "sid" + WHERE, new String[]{sid});
        DBHelper.getInstance(context).getDBase()
                .setTransactionSuccessful();
        DBHelper.getInstance(context).getDBase().endTransaction();
    }

    /**
     * Returns the user for sID only if it appears in both friends and users, because the inner
     * join drops users without a friends row. Only the first matching row is read; null is
     * returned when none matches or an SQLException occurs.
     */
    public ModUser GetUserBySID(String sID){
        ModUser res = null;
        Cursor c = null;

        try {
        String tableList = "friends inner join users on users.sid = friends.sid";

        ArrayList<String> sqlCols = new ArrayList<>();
        sqlCols.add("friends.sid");
        sqlCols.add("distance");
        sqlCols.add("friend");
        sqlCols.add("img");
        sqlCols.add("name");
        sqlCols.add("online");
        sqlCols.add("lat");
        sqlCols.add("lon");
        sqlCols.add("coordsDate");
        sqlCols.add("lastVisit");
        sqlCols.add("sex");
        sqlCols.add("status");

        c = DBHelper.getInstance(context).getDBase()
                .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                        "friends.sid" + WHERE
                                , new String[]{sID}, null, null, null);
        if (c.moveToFirst()) {
            // The qualified friends.sid column is read back from the cursor under the plain name
            // sid, the same way the list queries below do.
            res = new ModUser(c.getString(c.getColumnIndex("sid")),
                            c.getString(c.getColumnIndex("name")),
                            c.getString(c.getColumnIndex("img")),
                            c.getInt(c.getColumnIndex("friend")),
                            c.getInt(c.getColumnIndex("distance")),
                            c.getInt(c.getColumnIndex("online")),
                            c.getString(c.getColumnIndex("lat")),
                            c.getString(c.getColumnIndex("lon")),
                            c.getString(c.getColumnIndex("lastVisit")),
                            c.getInt(c.getColumnIndex("sex")),
                                    c.getString(c.getColumnIndex("status")));
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        finally {
            if (c != null)
                c.close();
        }

        return res;
    }

    /**
     * Lists users joined from friends and users whose friend value is 1, 2, 3 or 4, ordered by
     * friend descending and optionally limited by distance.
     */
    public ArrayList<ModUser> GetUsers(int dist, int skip, int limit, int[] codes){

         ArrayList<ModUser> mas = new ArrayList<>();

             String tableList = "friends inner join users on users.sid = friends.sid";
             // one placeholder per relation status in sqlWhere
             String conditionList = "friend = ?  OR friend = ?  OR friend = ?  OR friend = ? ";

             ArrayList<String> sqlCols = new ArrayList<>();
             sqlCols.add("distance");
             sqlCols.add("friend");
             sqlCols.add("img");
             sqlCols.add("name");
             sqlCols.add("friends.sid");
             sqlCols.add("online");
             sqlCols.add("lat");
             sqlCols.add("lon");
             sqlCols.add("coordsDate");
             sqlCols.add("lastVisit");
             sqlCols.add("status");
             sqlCols.add("sex");

             // The four arguments fill the four friend placeholders in order. For dist 500 the
             // clause becomes the four tests in parentheses AND distance < ?, with arguments 1, 2,
             // 3, 4 and 500, so only rows closer than 500 remain. dist 0 applies no distance
             // limit.
             String[] sqlWhere = {"1", "2", "3", "4"};
             if(dist != 0){
                 sqlWhere = new String[] {"1", "2", "3", "4", String.valueOf(dist)};
                 conditionList = "( " + conditionList + " ) AND distance < ?";
             }
             // No try block surrounds this query, so a database error reaches the caller instead
             // of producing an empty list.
             Cursor c = DBHelper.getInstance(context).getDBase()
                     .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                             conditionList, sqlWhere, null, null,
                             "friend DESC");
             if (c != null) {
                 while (c.moveToNext()) {
                     String mes_sid = c.getString(c.getColumnIndex("sid"));
                     String mes_name = c.getString(c.getColumnIndex("name"));
                     String mes_img = c.getString(c.getColumnIndex("img"));
                     int mes_relation = c.getInt(c.getColumnIndex("friend"));
                     int mes_dist = c.getInt(c.getColumnIndex("distance"));
                     int mes_online = c.getInt(c.getColumnIndex("online"));
                     String mes_lat = c.getString(c.getColumnIndex("lat"));
                     String mes_lon = c.getString(c.getColumnIndex("lon"));
                     String mes_last = c.getString(c.getColumnIndex("lastVisit"));
                     int mes_sex = c.getInt(c.getColumnIndex("sex"));
                     String mes_status = c.getString(c.getColumnIndex("status"));

                     ModUser userMod = new ModUser(mes_sid, mes_name,
                                               mes_img,
                                               mes_relation,
                                               mes_dist,
                                               mes_online,
                                               mes_lat, mes_lon,  mes_last, mes_sex, mes_status);
                     mas.add(userMod);
                 }
                 c.close();
             }
        return mas;
    }
    /**
     * Same query shape as GetUsers, but the relation filter covers only friend values 2, 3 and 4,
     * so rows with friend 1 are left out. radius 0 disables the distance limit; radius 1000, for
     * example, adds distance < 1000 as the fourth argument.
     */
    public ArrayList<ModUser> GetFriends(int radius) {
        ArrayList<ModUser> mas = new ArrayList<>();

        String tableList = "friends inner join users on users.sid = friends.sid";
        String conditionList = "friend = ?  OR friend = ?  OR friend = ? ";

        ArrayList<String> sqlCols = new ArrayList<>();
        sqlCols.add("distance");
        sqlCols.add("friend");
        sqlCols.add("img");
        sqlCols.add("name");
        sqlCols.add("friends.sid");
        sqlCols.add("online");
        sqlCols.add("lat");
        sqlCols.add("lon");
        sqlCols.add("coordsDate");
        sqlCols.add("lastVisit");
        sqlCols.add("status");
        sqlCols.add("sex");

        String[] sqlWhere = {"2", "3", "4"};
        if(radius != 0){
            sqlWhere = new String[] {"2", "3", "4", String.valueOf(radius)};
            conditionList = "( " + conditionList + " ) AND distance < ?";
        }
        Cursor c = DBHelper.getInstance(context).getDBase()
                .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                        conditionList, sqlWhere, null, null,
                        "friend DESC");
        if (c != null) {
            while (c.moveToNext()) {
                String mes_sid = c.getString(c.getColumnIndex("sid"));
                String mes_name = c.getString(c.getColumnIndex("name"));
                String mes_img = c.getString(c.getColumnIndex("img"));
                int mes_relation = c.getInt(c.getColumnIndex("friend"));
                int mes_dist = c.getInt(c.getColumnIndex("distance"));
                int mes_online = c.getInt(c.getColumnIndex("online"));
                String mes_lat = c.getString(c.getColumnIndex("lat"));
                String mes_lon = c.getString(c.getColumnIndex("lon"));
                String mes_last = c.getString(c.getColumnIndex("lastVisit"));
                int mes_sex = c.getInt(c.getColumnIndex("sex"));
                String mes_status = c.getString(c.getColumnIndex("status"));

                ModUser userMod = new ModUser(mes_sid, mes_name,
                        mes_img,
                        mes_relation,
                        mes_dist,
                        mes_online,
                        mes_lat, mes_lon,  mes_last, mes_sex, mes_status);
                mas.add(userMod);
            }
            c.close();
        }
        return mas;
    }

    /**
     * Deletes every message whose t_mes_sid is in sids with a single IN statement; three ids give
     * t_mes_sid IN ( ?,?,? ). An empty array makes makePlaceholders throw a RuntimeException after
     * the transaction has begun. That is not an SQLException, so finally ends the transaction
     * unmarked and the exception reaches the caller.
     */
    public void DeleteMessagesBySID(String[] sids) {
        try {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .delete("mes",
                            makePlaceholders("t_mes_sid", sids.length), sids);
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Same as DeleteMessagesBySID, but matches on the t_mes_mid column.
     */
    public void DeleteMessagesByMID(String[] mids) {
        try {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .delete("mes",
                            makePlaceholders("t_mes_mid", mids.length), mids);
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Suffix that turns a column name into a one-argument equality test. For example, "chat_id" +
     * WHERE gives chat_id = ?, whose value comes from the matching whereArgs entry.
     */
    private final static String WHERE = " = ? ";
    final static String AND = " AND ";
    final static String OR = " OR ";
    final static String LEFT_BRACE = " ( ";
    final static String RIGHT_BRACE = " ) ";
    /**
     * Builds a column IN clause with len placeholders; len 3 with t_mes_sid gives t_mes_sid IN (
     * ?,?,? ). A len below 1 throws. The StringBuilder capacity is only an initial size hint.
     */
    private String makePlaceholders(String columnNAme, int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append(columnNAme + " IN ( ");
            sb.append("?");
            for (int i = 1; i < len; ++i) {
                sb.append(",?");
            }
            sb.append(" ) ");
            return sb.toString();
        }
    }
    /**
     * Merges a batch of messages into mes. Each item is upserted, keyed by t_mes_mid when its mId
     * is non-empty and by t_mes_sid otherwise.
     */
    public void UpdateHistory(ArrayList<ModMessageFull> messages) {
        Log.d("HistoryDebug", "updateHistory");
        try {
            // A null or empty list returns before any transaction is opened.
            if (messages == null || messages.size() <= 0)
                return;
            DBHelper.getInstance(context).getDBase().beginTransaction();
            try {
            for (ModMessageFull item : messages) {
                // Items with an mId are matched on t_mes_mid, so a row still stored under that mid
                // is updated in place. Once UpdateSID has cleared a row's t_mes_mid, items with an
                // empty mId reach it through t_mes_sid instead.
                if(!item.mId.equals("")) {
                    int res = DBHelper.getInstance(context).getDBase()
                            .update("mes", item.ConvertCV(),
                                    "t_mes_mid" + WHERE, new String[]{item.mId});
                    if (res == 0)

                        DBHelper.getInstance(context).getDBase()
                                .insert("mes", null, item.ConvertCV());
                }
                else
                {
                    int res = DBHelper.getInstance(context).getDBase()
                            .update("mes", item.ConvertCV(),
                                    "t_mes_sid" + WHERE, new String[]{item.sId});
                    if (res == 0)

                        DBHelper.getInstance(context).getDBase()
                                .insert("mes", null, item.ConvertCV());
                }
            }
            // Marked successful only after every item is written. An SQLException partway through
            // skips this line, the inner finally rolls back the whole batch, and the outer catch
            // swallows the error.
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
            } finally {
                DBHelper.getInstance(context).getDBase().endTransaction();
            }

            DeleteCorruptedMessages();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Collects messages whose t_mes_status is -1, oldest first by t_mes_unixtime, copying each
     * room's type onto its message. The inner join with rooms leaves out messages whose room row
     * is missing.
     */
    public ArrayList<ModMessageFull> GetNotSendedMessages(){
        ArrayList<ModMessageFull> mess = new ArrayList<>();
        try {
            String tableList = "mes inner join rooms on mes.t_mes_room = rooms.rooms_sId";

            ArrayList<String> sqlCols = new ArrayList<>();
            sqlCols.add("rooms.rooms_type");
            sqlCols.add("t_mes_image");
            sqlCols.add("t_mes_mid");
            sqlCols.add("t_mes_room");
            sqlCols.add("mes.t_mes_sid");
            sqlCols.add("t_mes_status");
            sqlCols.add("t_mes_text");
            sqlCols.add("t_mes_unixtime");
            sqlCols.add("t_mes_user");
            sqlCols.add("t_mes_video");
            sqlCols.add("t_mes_user_img");
            sqlCols.add("t_mes_sticker_set");
            sqlCols.add("t_mes_sticker_file");
            sqlCols.add("t_mes_sticker_url");
            sqlCols.add("t_mes_user_name");

            String[] whereArgs = new String[1];
            whereArgs[0] = "-1";
            String where = "t_mes_status" + WHERE;

            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                            where, whereArgs, null, null,
                            "t_mes_unixtime ASC ");
            while (c.moveToNext()) {
                String temp = c.getString(c.getColumnIndex("t_mes_sid"));
                ModMessageFull message = new ModMessageFull(temp,
                                                            c.getString(c.getColumnIndex("t_mes_mid")),
                                                            c.getInt(c.getColumnIndex("t_mes_status")),
                                                            c.getString(c.getColumnIndex("t_mes_text")),
                                                            c.getString(c.getColumnIndex("t_mes_image")),
                                                            c.getString(c.getColumnIndex("t_mes_video")),
                                                            c.getString(c.getColumnIndex("t_mes_user")),
                                                            c.getString(c.getColumnIndex("t_mes_unixtime")),
                                                            c.getString(c.getColumnIndex("t_mes_room")),
                                                            c.getString(c.getColumnIndex("t_mes_user_name")),
                                                            c.getString(c.getColumnIndex("t_mes_user_img")),
                                                            context,
                                                            c.getString(c.getColumnIndex(
                                                                    "t_mes_sticker_set")),
                                                            c.getString(c.getColumnIndex(
                                                                    "t_mes_sticker_file")),
                                                            c.getString(c.getColumnIndex(
                                                                    "t_mes_sticker_url")));
                message.roomType = c.getString(c.getColumnIndex("rooms_type"));
                mess.add(message);
                String.valueOf(temp);
            }
            c.close();
        } catch (SQLException ignored) {

        }
        return mess;
    }

    /**
     * Reads a room's messages in one of two modes chosen by the paging arguments. An SQLException
     * is printed and whatever was read before it is returned.
     */
    public ArrayList<ModMessageFull> GetHistory(String roomId, int page, int itemPerPage) {
            ArrayList<ModMessageFull> mess = new ArrayList<>();
            try {
                String tableList = "mes";
                Cursor c = null;

                // page 0 together with itemPerPage 0 means the room's whole history, oldest first.
                if(page == 0 && itemPerPage == 0) {
                    ArrayList<String>
                            sqlCols = new ArrayList<>();
                    sqlCols.add("t_mes_image");
                    sqlCols.add("t_mes_mid");
                    sqlCols.add("t_mes_room");
                    sqlCols.add("mes.t_mes_sid");
                    sqlCols.add("t_mes_status");
                    sqlCols.add("t_mes_text");
                    sqlCols.add("t_mes_unixtime");
                    sqlCols.add("t_mes_user");
                    sqlCols.add("t_mes_video");
                    sqlCols.add("t_mes_user_img");
                    sqlCols.add("t_mes_user_name");
                    sqlCols.add("t_mes_sticker_set");
                    sqlCols.add("t_mes_sticker_file");
                    sqlCols.add("t_mes_sticker_url");
                    sqlCols.add("t_mes_in_place");

                    String[] whereArgs = new String[1];
                    whereArgs[0] = roomId;
                    String where = "t_mes_room" + WHERE;

                    c = DBHelper.getInstance(context).getDBase()
                                .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                                        where, whereArgs, null, null,
                                        "t_mes_unixtime ASC ");


                }
                else
                    {
                        // Otherwise the inner query orders newest first and applies LIMIT
                        // itemPerPage OFFSET page, so page is a row offset rather than a page
                        // index. itemPerPage 20 with page 40 returns rows 41 to 60 counted from
                        // the newest. The outer select adds no ORDER BY. itemPerPage 0 with a
                        // non-zero page gives LIMIT 0 and an empty list.
                        String query = "select * from ( select * from " + tableList +
                                       " WHERE t_mes_room =? ORDER BY t_mes_unixtime DESC limit ? offset ? ) ";
                        c = DBHelper.getInstance(context).getDBase()
                                .rawQuery(query, new String[]{roomId, String.valueOf(itemPerPage), String.valueOf(page)});
                }


                if(c != null) {
                    while (c.moveToNext()) {
                        String temp = c.getString(c.getColumnIndex("t_mes_sid"));
                        // The room id comes from the argument instead of the row. The two are
                        // equal because both query modes filter on t_mes_room.
                        ModMessageFull message = new ModMessageFull(temp,
                                c.getString(c.getColumnIndex("t_mes_mid")),
                                c.getInt(c.getColumnIndex("t_mes_status")),
                                c.getString(c.getColumnIndex("t_mes_text")),
                                c.getString(c.getColumnIndex("t_mes_image")),
                                c.getString(c.getColumnIndex("t_mes_video")),
                                c.getString(c.getColumnIndex("t_mes_user")),
                                c.getString(c.getColumnIndex("t_mes_unixtime")),
                                roomId,
                                c.getString(c.getColumnIndex("t_mes_user_name")),
                                c.getString(c.getColumnIndex("t_mes_user_img")),
                                context,
                                c.getString(c.getColumnIndex(
                                        "t_mes_sticker_set")),
                                c.getString(c.getColumnIndex(
                                        "t_mes_sticker_file")),
                                c.getString(c.getColumnIndex(
                                        "t_mes_sticker_url")));
                        // t_mes_in_place is in the first mode's column list and in the second
                        // mode's select *, so both modes can read it.
                        message.inPlace = c.getInt(c.getColumnIndex("t_mes_in_place"));

                        mess.add(message);
                    }
                    c.close();
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
            mess.size();
            return mess;
    }
    /**
     * Removes every friend notification in one transaction; an SQLException is silently ignored.
     */
    public void DeleteFriendNotifications() {

        try
        {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .delete("notification_friend",
                            null,
                            null);
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();

            DBHelper.getInstance(context).getDBase().endTransaction();
        }
        catch (SQLException ignored)
        {
        }
    }

    /**
     * Upserts a friend notification keyed by not_friend_id equal to the notification's sid.
     * Repeated notifications with the same sid update one row instead of adding more.
     */
    public void AddNewNotificationFriendship(ModelNotificationFriend notificationFriend) {

        try
        {

            DBHelper.getInstance(context).getDBase().beginTransaction();
            int number = DBHelper.getInstance(context).getDBase()
                    .update("notification_friend",
                            notificationFriend.ConvertCV(),
                            "not_friend_id" + WHERE,
                            new String[]{notificationFriend.sid});

            if (number == 0)
                DBHelper.getInstance(context).getDBase()
                        .insert("notification_friend", null, notificationFriend.ConvertCV());

            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();

            DBHelper.getInstance(context).getDBase().endTransaction();
        }
        catch (SQLException e)
        {

            e.printStackTrace();
        }

    }

    /**
     * Removes the friend notification whose not_friend_id matches sid; errors are ignored.
     */
    public void deleteNotificationFriend(String sid) {

        try
        {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .delete("notification_friend",
                            "not_friend_id" + WHERE,
                            new String[]{sid});
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();

            DBHelper.getInstance(context).getDBase().endTransaction();
        }
        catch (SQLException ignored)
        {
        }
    }

    /**
     * Returns only friend notifications whose not_friend_type is 4; rows of other types stay in
     * the table but are not listed. On SQLException the rows read so far are returned.
     */
    public ArrayList<ModelNotificationFriend> getFriendOffersAll() {

            ArrayList<ModelNotificationFriend> offers = new ArrayList<>();
            try {

                String tableList = "notification_friend";
                Cursor c = null;

                ArrayList<String>
                        sqlCols = new ArrayList<>();
                sqlCols.add("not_friend_id");
                sqlCols.add("not_friend_type");


                String[] whereArgs = new String[1];
                whereArgs[0] = "4";
                String where = "not_friend_type" + WHERE;

                c = DBHelper.getInstance(context).getDBase()
                        .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                               where, whereArgs, null, null,
                               null);

                while (c.moveToNext()) {
                    ModelNotificationFriend offer = new  ModelNotificationFriend(c.getString(c.getColumnIndex("not_friend_id")),
                                                                           c.getString(
                                                                                   c.getColumnIndex(
                                                                                           "not_friend_type")));

                    offers.add(offer);
                }
                c.close();
            } catch (SQLException ignored)
            {
            }
            return offers;
    }

    /**
     * Upserts a feedback into not_sended_feedbacks keyed by sid equal to feedback.id, so saving
     * the same feedback again replaces its stored row.
     */
    public void AddNewNSFeedback(ModFeedback feedback) {
        try
        {

            DBHelper.getInstance(context).getDBase().beginTransaction();
            int number = DBHelper.getInstance(context).getDBase()
                    .update("not_sended_feedbacks",
                            feedback.ConvertCV(),
                            "sid" + WHERE,
                            new String[]{feedback.id});

            if (number == 0)
                DBHelper.getInstance(context).getDBase()
                        .insert("not_sended_feedbacks", null, feedback.ConvertCV());

            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();

            DBHelper.getInstance(context).getDBase().endTransaction();
        }
        catch (SQLException e)
        {

            e.printStackTrace();
        }
    }

    /**
     * Removes the stored feedback with the same id; an SQLException is ignored.
     */
    public void deleteNSFeedback(ModFeedback modFeedback) {
        try
        {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .delete("not_sended_feedbacks",
                            "sid" + WHERE,
                            new String[]{modFeedback.id});
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();

            DBHelper.getInstance(context).getDBase().endTransaction();
        }
        catch (SQLException ignored)
        {
        }
    }

    /**
     * Returns every stored feedback. On SQLException the rows read before it are returned.
     */
    public ArrayList<ModFeedback> getAllNotSendedFeedbacks() {
        ArrayList<ModFeedback> result = new ArrayList<>();
        try {
            String tableList = "not_sended_feedbacks";

            ArrayList<String> sqlCols = new ArrayList<>();
            sqlCols.add("sid");
            sqlCols.add("place_id");
            sqlCols.add("body");
            sqlCols.add("vote");

            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                            null, new String[0], null, null,
                            null);

            while (c.moveToNext()) {
                // The ModFeedback constructor takes place_id, body, vote and then sid, an order
                // that differs from the column list above.
                ModFeedback feedback = new ModFeedback(c.getString(
                        c.getColumnIndex("place_id")),
                                                       c.getString(
                                                               c.getColumnIndex("body")),
                                                       c.getString(
                                                               c.getColumnIndex("vote")),
                                                       c.getString(
                                                               c.getColumnIndex("sid")));
                result.add(feedback);
            }
            c.close();
        } catch (SQLException ignored) {
        }
        return result;
    }

    /**
     * Inserts one message notification as a plain insert, without the update-first step used by
     * the upserts in this class.
     */
    public void AddNewNotification(ModelNotificationMessage modelNotificationMessage) {

        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            DBHelper.getInstance(context).getDBase()
                    .insert("notification_message", null, modelNotificationMessage.ConvertCV());

            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        catch (SQLException e)
        {

            e.printStackTrace();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Inserts a batch of message notifications in one transaction; a null or empty list returns
     * before the transaction starts. SQLiteDatabase.insert reports a failing row by returning -1
     * rather than throwing, so such a row is skipped and the rest still commit.
     */
    public void AddNewNotification(ArrayList<ModelNotificationMessage> modelNotificationMessages) {

        if (modelNotificationMessages == null || modelNotificationMessages.size() <= 0)
            return;

        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            for (ModelNotificationMessage mess : modelNotificationMessages)
            {
                DBHelper.getInstance(context).getDBase()
                        .insert("notification_message", null, mess.ConvertCV());

            }

            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Removes every message notification of one room, which brings that room's unread count in
     * GetRooms to zero. DeleteRoom calls this inside its own transaction.
     */
    public void deleteNotificationMessage(String roomSID) {
        Log.d("NotificationDebug", "deteting");

        DBHelper.getInstance(context).getDBase().beginTransaction();
        try
        {
            DBHelper.getInstance(context).getDBase()
                    .delete("notification_message",
                            "not_mess_room" + WHERE,
                            new String[] {roomSID});
            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();
        }
        catch (SQLException ignored)
        {

        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Returns every message notification regardless of room or user. On SQLException the rows read
     * so far are returned.
     */
    @Override
    public ArrayList<ModelNotificationMessage> getUnreadMessagesAll() {
        {

            ArrayList<ModelNotificationMessage> unreadMess = new ArrayList<>();
            try {

                String tableList = "notification_message";
                Cursor c = null;

                ArrayList<String>
                        sqlCols = new ArrayList<>();
                sqlCols.add("not_mess_room");
                sqlCols.add("not_mess_id");
                sqlCols.add("not_mess_user");

                String[] whereArgs = new String[0];
                String where = null;

                c = DBHelper.getInstance(context).getDBase()
                            .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                                    where, whereArgs, null, null,
                                    null);

                while (c.moveToNext()) {
                    // The constructor takes id, room and user, an order different from the column
                    // list.
                    ModelNotificationMessage newMess = new ModelNotificationMessage(
                                                        c.getString(c.getColumnIndex("not_mess_id")),
                                                        c.getString(c.getColumnIndex("not_mess_room")),
                                                        c.getString(c.getColumnIndex("not_mess_user")));

                    unreadMess.add(newMess);
                }
                c.close();
            } catch (SQLException ignored)
            {
            }
            return unreadMess;
        }
    }
    /**
     * Lists the notifications for one room. GetRooms uses only the size of this list, as the
     * room's unread count.
     */
    public ArrayList<ModelNotificationMessage> getUnreadMessagesByRoom(String room) {
        {

                ArrayList<ModelNotificationMessage> unreadMess = new ArrayList<>();
                try {

                    String tableList = "notification_message";
                    Cursor c = null;

                    ArrayList<String>
                            sqlCols = new ArrayList<>();
                    sqlCols.add("not_mess_room");
                    sqlCols.add("not_mess_id");
                    sqlCols.add("not_mess_user");

                    String[] whereArgs = new String[1];
                    whereArgs[0] = room;
                    String where = "not_mess_room" + WHERE;

                    c = DBHelper.getInstance(context).getDBase()
                                .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                                        where, whereArgs, null, null,
                                       null);

                    while (c.moveToNext()) {
                        ModelNotificationMessage newMess = new ModelNotificationMessage(
                                                        c.getString(
                                                                c.getColumnIndex(
                                                                        "not_mess_id")),
                                                        c.getString(
                                                                c.getColumnIndex(
                                                                        "not_mess_room")),
                                                        c.getString(
                                                                c.getColumnIndex(
                                                                        "not_mess_user")));

                        unreadMess.add(newMess);
                    }
                    c.close();
                } catch (SQLException ignored)
                {
                }
                return unreadMess;
            }
    }

    /**
     * Returns the notification with this id only when exactly one row was read; no match or
     * several matches give null.
     */
    public ModelNotificationMessage getUnreadMessageByMessId(String messId) {
        ArrayList<ModelNotificationMessage> unreadMess = new ArrayList<>();
        ModelNotificationMessage res = null;
        try {

            String tableList = "notification_message";
            Cursor c = null;

            ArrayList<String>
                    sqlCols = new ArrayList<>();
            sqlCols.add("not_mess_room");
            sqlCols.add("not_mess_id");
            sqlCols.add("not_mess_user");

            String[] whereArgs = new String[1];
            whereArgs[0] = messId;
            String where = "not_mess_id" + WHERE;

            c = DBHelper.getInstance(context).getDBase()
                        .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                                where, whereArgs, null, null,
                               null);

            while (c.moveToNext()) {
                ModelNotificationMessage newMess = new ModelNotificationMessage(
                                                    c.getString(
                                                            c.getColumnIndex(
                                                                    "not_mess_id")),
                                                    c.getString(
                                                            c.getColumnIndex(
                                                                    "not_mess_room")),
                                                    c.getString(
                                                            c.getColumnIndex(
                                                                    "not_mess_user")));

                unreadMess.add(newMess);
            }
            c.close();
        } catch (SQLException ignored)
        {
        }

        if (unreadMess.size() == 1)
            res = unreadMess.get(0);

        return res;
    }

    /**
     * Lists notifications whose not_mess_user equals user, across all rooms.
     */
    public ArrayList<ModelNotificationMessage> getUnreadMessagesByUser(String user) {

            ArrayList<ModelNotificationMessage> unreadMess = new ArrayList<>();
            try {

                String tableList = "notification_message";
                Cursor c = null;

                ArrayList<String>
                        sqlCols = new ArrayList<>();
                sqlCols.add("not_mess_room");
                sqlCols.add("not_mess_id");
                sqlCols.add("not_mess_user");

                String[] whereArgs = new String[1];
                whereArgs[0] = user;
                String where = "not_mess_user" + WHERE;

                c = DBHelper.getInstance(context).getDBase()
                            .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                                    where, whereArgs, null, null,
                                   null);

                while (c.moveToNext()) {
                    ModelNotificationMessage newMess = new ModelNotificationMessage(
                                                        c.getString(
                                                                c.getColumnIndex(
                                                                        "not_mess_id")),
                                                        c.getString(
                                                                c.getColumnIndex(
                                                                        "not_mess_room")),
                                                        c.getString(
                                                                c.getColumnIndex(
                                                                        "not_mess_user")));

                    unreadMess.add(newMess);
                }
                c.close();
            } catch (SQLException ignored)
            {
            }
            return unreadMess;
        }

    /**
     * Stores a message together with its sender in one transaction. The users row keyed by
     * message.user is updated from GetUserCV, or inserted when absent, and then the message is
     * inserted into mes. The message insert is plain, not an upsert as in UpdateHistory.
     */
    public void SaveNewMessage(ModMessageFull message) {
        try {
            DBHelper.getInstance(context).getDBase().beginTransaction();

            int res = DBHelper.getInstance(context).getDBase()
                           .update("users", message.GetUserCV(), "users.sid" + WHERE, new String[]{message.user});

            // Zero updated rows means the sender has no users row yet. The System.out lines only
            // trace which branch ran.
            if (res == 0){
                System.out.println("saveNewMessage inserting user");
                DBHelper.getInstance(context).getDBase().insert("users", null, message.GetUserCV());
            }
            else
            {
                System.out.println("saveNewMessage updating user");
            }

            DBHelper.getInstance(context).getDBase()
                    .insert("mes", null, message.ConvertCV());

            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();
        }catch (SQLException e){
            e.printStackTrace();
        }
        finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }

    }
    /**
     * Inserts the message row alone, without touching users; an SQLException is ignored.
     */
    public void SaveSendingMessage(ModMessageFull message){
        DBHelper.getInstance(context).getDBase().beginTransaction();
        try {
            DBHelper.getInstance(context).getDBase()
                    .insert("mes", null, message.ConvertCV());
            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();
        } catch (SQLException ignored) {

        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Copies message.status onto the mes row with the same t_mes_sid. A row that has no t_mes_sid
     * equal to message.sId is not affected.
     */
    public void UpdateDispatch(ModMessageFull message) {
        ContentValues cv = new ContentValues();
        cv.put("t_mes_status", message.status);
        try {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .update("mes", cv,
                            "t_mes_sid" + WHERE,
                            new String[]{message.sId});
            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();

        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Finds the row by t_mes_mid and writes sid into t_mes_sid along with status 1. After this,
     * lookups by sid, such as GetMessageBySID and UpdateDispatch(ModMessageFull), can find the
     * row.
     */
    public void UpdateDispatch(String sid, String mid) {
        ContentValues cv = new ContentValues();
        cv.put("t_mes_status", "1"); // dispatched
        cv.put("t_mes_sid", sid);
        try {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .update("mes", cv,
                            "t_mes_mid" + WHERE,
                            new String[]{mid});
            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();
        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }

    /**
     * Rewrites the row found by message.mId with the message's sid, status, media, time, author
     * and sticker fields, and sets t_mes_mid to an empty string. Afterwards no lookup by the old
     * mid matches the row; GetMessageBySID and UpdateHistory items with an empty mId reach it
     * through t_mes_sid.
     */
    public void UpdateSID(ModMessageFull message) {
        // A null or empty author name is filled from the locally saved name. This also changes the
        // caller's message object, not only the stored row.
        if(message.userName == null || message.userName.contentEquals(""))
            message.userName = SettingsAdapter.ReadName(context);
        ContentValues cv = new ContentValues();
        cv.put("t_mes_status", message.status);
        cv.put("t_mes_image", message.image);
        cv.put("t_mes_video", message.video);
        cv.put("t_mes_sid", message.sId);
        cv.put("t_mes_unixtime", message.unixtime);
        // The where clause below still uses message.mId, and that field keeps its old value; only
        // the stored column is cleared.
        cv.put("t_mes_mid", "");
        cv.put("t_mes_user_img", message.userIMG);
        cv.put("t_mes_user_name", message.userName);
        cv.put("t_mes_sticker_set", message.sticker_set);
        cv.put("t_mes_sticker_file",message.sticker_file);
        cv.put("t_mes_sticker_url", message.sticker_url);

        try {
            DBHelper.getInstance(context).getDBase().beginTransaction();
            DBHelper.getInstance(context).getDBase()
                    .update("mes", cv,
                            "t_mes_mid" + WHERE,
                            new String[]{message.mId});
            DBHelper.getInstance(context).getDBase().setTransactionSuccessful();
        } finally {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
    }
    /**
     * Returns the first mes row whose t_mes_mid equals mid, or null. There is no try block, so a
     * query error reaches the caller.
     */
    public ModMessageFull GetMessageByMID(String mid) {
        ModMessageFull mess = null;

        String tableList = "mes";
        ArrayList<String> sqlCols = new ArrayList<>();
        sqlCols.add("t_mes_image");
        sqlCols.add("t_mes_mid");
        sqlCols.add("t_mes_room");
        sqlCols.add("mes.t_mes_sid");
        sqlCols.add("t_mes_status");
        sqlCols.add("t_mes_text");
        sqlCols.add("t_mes_unixtime");
        sqlCols.add("t_mes_user");
        sqlCols.add("t_mes_video");
        sqlCols.add("t_mes_user_name");
        sqlCols.add("t_mes_sticker_set");
        sqlCols.add("t_mes_sticker_file");
        sqlCols.add("t_mes_sticker_url");
        sqlCols.add("t_mes_user_img");

        String[] sqlWhereArgs = new String[1];
        sqlWhereArgs[0] = mid;
        String conditionList = "t_mes_mid" + WHERE;

        Cursor c = DBHelper.getInstance(context).getDBase()
                .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                conditionList, sqlWhereArgs, null, null, null);
        if (c.moveToNext()) {
            mess = new ModMessageFull(c.getString(c.getColumnIndex("t_mes_sid")),
                    c.getString(c.getColumnIndex("t_mes_mid")),
                    c.getInt(c.getColumnIndex("t_mes_status")),
                    c.getString(c.getColumnIndex("t_mes_text")),
                    c.getString(c.getColumnIndex("t_mes_image")),
                    c.getString(c.getColumnIndex("t_mes_video")),
                    c.getString(c.getColumnIndex("t_mes_user")),
                    c.getString(c.getColumnIndex("t_mes_unixtime")),
                    c.getString(c.getColumnIndex("t_mes_room")),
                                          c.getString(c.getColumnIndex(
                                                  "t_mes_user_name")),
                    c.getString(c.getColumnIndex("t_mes_user_img")),
                    context,
                    c.getString(c.getColumnIndex(
                            "t_mes_sticker_set")),
                    c.getString(c.getColumnIndex(
                            "t_mes_sticker_file")),
                    c.getString(c.getColumnIndex(
                            "t_mes_sticker_url")
                    ));
        }
        c.close();
        return mess;
    }

    /**
     * Same as GetMessageByMID, but matched on t_mes_sid. t_mes_in_place is not read, so inPlace is
     * not set from the row here.
     */
    public ModMessageFull GetMessageBySID(String sid) {
        ModMessageFull mess = null;

        String tableList = "mes";
        ArrayList<String> sqlCols = new ArrayList<>();
        sqlCols.add("t_mes_image");
        sqlCols.add("t_mes_mid");
        sqlCols.add("t_mes_room");
        sqlCols.add("mes.t_mes_sid");
        sqlCols.add("t_mes_status");
        sqlCols.add("t_mes_text");
        sqlCols.add("t_mes_unixtime");
        sqlCols.add("t_mes_user");
        sqlCols.add("t_mes_video");
        sqlCols.add("t_mes_user_name");
        sqlCols.add("t_mes_sticker_set");
        sqlCols.add("t_mes_sticker_file");
        sqlCols.add("t_mes_sticker_url");
        sqlCols.add("t_mes_user_img");

        String[] sqlWhereArgs = new String[1];
        sqlWhereArgs[0] = sid;
        String conditionList = "t_mes_sid" + WHERE;

        Cursor c = DBHelper.getInstance(context).getDBase()
                .query(tableList, sqlCols.toArray(new String[sqlCols.size()]),
                conditionList, sqlWhereArgs, null, null, null);
        if (c.moveToNext()) {
            mess = new ModMessageFull(c.getString(c.getColumnIndex("t_mes_sid")),
                    c.getString(c.getColumnIndex("t_mes_mid")),
                    c.getInt(c.getColumnIndex("t_mes_status")),
                    c.getString(c.getColumnIndex("t_mes_text")),
                    c.getString(c.getColumnIndex("t_mes_image")),
                    c.getString(c.getColumnIndex("t_mes_video")),
                    c.getString(c.getColumnIndex("t_mes_user")),
                    c.getString(c.getColumnIndex("t_mes_unixtime")),
                    c.getString(c.getColumnIndex("t_mes_room")),
                    c.getString(c.getColumnIndex(
                            "t_mes_user_name")),
                    c.getString(c.getColumnIndex("t_mes_user_img")),
                    context,
                    c.getString(c.getColumnIndex(
                            "t_mes_sticker_set")),
                    c.getString(c.getColumnIndex(
                            "t_mes_sticker_file")),
                    c.getString(c.getColumnIndex(
                            "t_mes_sticker_url")
                    ));

        }
        c.close();
        return mess;
    }

    /**
     * Reads one cached page of users from T_Users whose status is one of userStatuses. Any
     * exception, including the RuntimeException from an empty userStatuses array, is printed and
     * returns the list built so far, which is empty in that case.
     */
    @Override
    public AdapterList<ModUser> getUsers(String[] userStatuses, int pageNumber) {

        AdapterList<ModUser> mas = new AdapterList<>();

        DBHelper.getInstance(context).getDBase().beginTransaction();
        try {

            // For statuses {"2","3"} and page 1 this builds status IN (?,?) AND view_page = ? with
            // arguments 2, 3 and 1. Arrays.copyOf makes the array one slot longer so the page
            // number lands after the statuses, matching the placeholder order.
            String conditionList = "status IN (" + makePlaceholdersFriendStatus(userStatuses.length) + ") AND " +
                                   "view_page" + WHERE;
            String[] sqlWhereParams = Arrays.copyOf(userStatuses, userStatuses.length + 1);
            sqlWhereParams[userStatuses.length] = String.valueOf(pageNumber);

            Cursor c = DBHelper.getInstance(context).getDBase()
                    .query("T_Users", DBHelper.getColumns("T_Users"), conditionList,
                           sqlWhereParams, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String mes_sid = c.getString(c.getColumnIndex("user_id"));
                    String mes_name = c.getString(c.getColumnIndex("name"));
                    String mes_img = c.getString(c.getColumnIndex("img"));
                    int mes_relation = c.getInt(c.getColumnIndex("status"));
                    int mes_dist = c.getInt(c.getColumnIndex("dist"));
                    int mes_online = c.getInt(c.getColumnIndex("online"));
                    String mes_lat = c.getString(c.getColumnIndex("lat"));
                    String mes_lon = c.getString(c.getColumnIndex("lon"));
                    String mes_last = c.getString(c.getColumnIndex("last_visit"));
                    int mes_sex = c.getInt(c.getColumnIndex("sex"));

                    // T_Users has no status text to read here, so an empty string is passed; the
                    // status column supplies the relation value instead.
                    ModUser userMod = new ModUser(mes_sid, mes_name,
                            mes_img,
                            mes_relation,
                            mes_dist,
                            mes_online,
                            mes_lat, mes_lon, mes_last, mes_sex, "");
                    mas.add(userMod);
                }
                c.close();

                // This read transaction is marked successful only when a cursor was returned;
                // finally always ends it.
                DBHelper.getInstance(context).getDBase().setTransactionSuccessful();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBHelper.getInstance(context).getDBase().endTransaction();
        }
            return mas;
    }
    /**
     * Replaces one cached page in a single transaction: rows with this view_page are deleted and
     * each user is inserted with ConvertPagedUserCV(pageNumber). An exception before the commit
     * leaves the old page in place.
     */
    @Override
    public boolean updateUsers(AdapterList<ModUser> friends, int pageNumber) {

        try
        {
            String where = "view_page" + WHERE;
            String[] baseTableWhere = new String[] { String.valueOf(pageNumber) };

            DBHelper.getInstance(context).getDBase().beginTransaction();


            // The delete is limited to view_page equal to pageNumber, so every other page keeps
            // its rows.
            DBHelper.getInstance(context).getDBase().delete("T_Users", where, baseTableWhere);

            for (int j = 0; j <friends.size(); j++)
            {
                ModUser friend = friends.get(j);
                DBHelper.getInstance(context).getDBase()
                        .insert("T_Users", null, friend.ConvertPagedUserCV(pageNumber));
            }

            DBHelper.getInstance(context).getDBase()
                    .setTransactionSuccessful();

        }
        catch (Exception e)
        {

            e.printStackTrace();
            return true;
        }
        finally
        {

            DBHelper.getInstance(context).getDBase().endTransaction();
        }

        return true;
    }

    /**
     * Returns only the comma-separated placeholders; len 3 gives ?,?,? and the caller supplies the
     * surrounding IN ( ). A len below 1 throws.
     */
    private String makePlaceholdersFriendStatus(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; ++i) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
