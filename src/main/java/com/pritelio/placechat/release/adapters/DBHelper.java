/*
 * Owns the single SQLite file placechat.db and its schema. getInstance builds one process-wide
 * helper, and its constructor opens the file for writing. That open makes SQLiteOpenHelper run
 * onCreate on a new file, or onUpgrade when the stored version is below DATABASE_VERSION. Both
 * paths end in createAllTables, which runs ten CREATE TABLE statements built from the name
 * constants at the bottom. onUpgrade first drops those ten tables, so every stored row is
 * discarded. Callers reach the open database through getDBase or db, and release closes it and
 * clears the singleton.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Written only under the class lock but read without it; volatile ensures a thread that sees
     * it non-null also sees a fully constructed helper.
     */
    private static volatile DBHelper mDefaultInstance = null;
    public SQLiteDatabase db;

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from building two helpers. Only the call
     * that builds the instance uses its context; later calls ignore theirs.
     */
    public static DBHelper getInstance(Context context) {
        DBHelper localInstance = mDefaultInstance;
        if (localInstance == null) {
            synchronized (DBHelper.class) {
                localInstance = mDefaultInstance;
                if (localInstance == null) {
                    mDefaultInstance = localInstance = new DBHelper(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Closes the database only while it is open, so a second call finds mDefaultInstance null and
     * does nothing. Clearing the static field makes the next getInstance build a new helper, which
     * opens the file and runs the version check again.
     */
    public synchronized void release() {
        if (mDefaultInstance != null) {
            if (db != null && db.isOpen()) db.close();
            mDefaultInstance.mContext = null;
            mDefaultInstance = null;
        }
    }

    /**
     * Returns the handle opened in the constructor; release closes this same handle without
     * replacing it, so code needing an open database after release must go through getInstance
     * again.
     */
    public synchronized SQLiteDatabase getDBase() {
        return db;
    }

    /**
     * Read by onUpgrade, which hands it to SettingsAdapter.WriteFirst; release sets it to null.
     */
    private Context mContext;
    private static final String DATABASE_NAME = "placechat.db";
    /**
     * Raising this number makes the next open of an older file run onUpgrade, which rebuilds every
     * table and so loses all stored data.
     */
    private static final int DATABASE_VERSION = 104;

    /**
     * Each fragment is padded with spaces so plain concatenation keeps tokens apart; ID + INT + PK
     * + COM yields "_id INTEGER  PRIMARY KEY AUTOINCREMENT ,", and SQLite ignores the extra
     * whitespace.
     */
    private static final String PK = " PRIMARY KEY AUTOINCREMENT ";
    private static final String TEXT = " TEXT ";
    private static final String INT = " INTEGER ";
    public static final String VC = " VARCHAR(255) ";
    private static final String CT = "CREATE TABLE ";
    private static final String COM = ",";

    /**
     * mContext must be set before getWritableDatabase, because that call can run onUpgrade
     * synchronously and onUpgrade reads mContext; db is assigned only after onCreate or onUpgrade
     * returns.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        db = getWritableDatabase();
    }

    /**
     * SQLiteOpenHelper calls this only for a file with no schema version yet, inside its own
     * transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("DATABASE ON UPGRADE: onCreate");
        createAllTables(db);
    }

    /**
     * Drops the same ten tables createAllTables makes; IF EXISTS keeps it from throwing on a file
     * where some table was never created.
     */
    void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DBHelper.T_FRIENDS);
        db.execSQL("DROP TABLE IF EXISTS " + DBHelper.T_ROOMS);
        db.execSQL("DROP TABLE IF EXISTS " + DBHelper.T_MES);
        db.execSQL("DROP TABLE IF EXISTS " + DBHelper.T_NOT_SENDED_FEEDBACKS);
        db.execSQL("DROP TABLE IF EXISTS " + DBHelper.T_NOTIFIC_FRIEND);
        db.execSQL("DROP TABLE IF EXISTS " + T_NOTIFIC_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + T_PLACES);
        db.execSQL("DROP TABLE IF EXISTS " + T_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + T_SOUND_NOTIFIC);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
    }

    /**
     * Runs only the T_Users statement, which has IF NOT EXISTS: on a database that has the table
     * it changes nothing, and on one without it adds the table empty. The other nine statements
     * lack that clause and would throw where their tables exist.
     */
    public static void checkAllTables(SQLiteDatabase db) {
        db.execSQL(CreateTableUsers());
    }

    /**
     * No table references another, so the order is free. Only the last statement tolerates an
     * existing table, so this needs an empty schema or a prior dropAllTables.
     */
    private static void createAllTables(SQLiteDatabase db) {
        db.execSQL(CreateMessagesTable());
        db.execSQL(CreateRoomsTable());
        db.execSQL(CreatePlacesTable());
        db.execSQL(CreateUsersTable());
        db.execSQL(CreateFriendsTable());
        db.execSQL(CreateMessagesNotificationsTable());
        db.execSQL(CreateFriendshipNotificationsTable());
        db.execSQL(CreateNSFeedbacksTable());
        db.execSQL(CreateSoundNotificationTable());
        db.execSQL(CreateTableUsers());
    }

    /**
     * Spells its types inline and adds IF NOT EXISTS, so checkAllTables can reuse it. Its columns
     * after _id follow the same order as the array getColumns returns for TABLE_USERS.
     */
    private static String CreateTableUsers() {
        return
                "CREATE TABLE if not exists " + TABLE_USERS + " ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + F_ID_USER + " TEXT, "
                + F_NAME + " TEXT, "
                + F_IMG + " TEXT, "
                + F_DIST + " INTEGER, "
                + F_ONLINE + " INTEGER, "
                + F_LAT + " TEXT, "
                + F_LON + " TEXT, "
                + F_LAST_VISIT + " TEXT, "
                + F_FRIEND_STATUS + " INTEGER, "
                + F_SEX + " INTEGER, "
                + F_VIEW_PAGE + " INTEGER "
                + ");";
    }

    /**
     * The last column in each builder has no trailing COM; a column added after it needs a COM
     * before it, or the statement is invalid SQL.
     */
    private static String CreateSoundNotificationTable() {
        return
                CT + T_SOUND_NOTIFIC + " ("
                + ID + INT + PK + COM
                + T_SOUND_NOTIFIC_ROOM_ID + TEXT + COM
                + T_SOUND_NOTIFIC_SOUND + INT
                + ");";
    }

    private static String CreateNSFeedbacksTable() {
        return
                CT + T_NOT_SENDED_FEEDBACKS + " ("
                + ID + INT + PK + COM
                + T_NS_FEEDBACKS_SID + TEXT + COM
                + T_NS_FEEDBACKS_BODY + TEXT + COM
                + T_NS_FEEDBACKS_PLACE_ID + TEXT + COM
                + T_NS_FEEDBACKS_VOTE + TEXT
                + ");";
    }

    /**
     * Builds "users", a different table from "T_Users": here status is TEXT and there is a
     * coordsDate column, while T_Users stores status as INTEGER and has view_page instead.
     */
    private static String CreateUsersTable() {
        return CT + T_USERS + " ("
                + ID + INT + PK + COM
                + T_USER_SID + TEXT + COM
                + T_USER_NAME + TEXT + COM
                + T_USER_IMG + TEXT + COM
                + T_USER_DISTANCE + INT + COM
                + T_USER_ONLINE + INT + COM
                + T_USER_LAT + TEXT + COM
                + T_USER_LON + TEXT + COM
                + T_USER_LAST_VISIT + TEXT + COM
                + T_USER_STATUS + TEXT + COM
                + T_USER_SEX + INT + COM
                + T_USER_COORDSDATE + TEXT
                + ");";
    }

    /**
     * Uses literal column names; "friend" has the same value as T_FRIENDS_FRIEND and "sid" the
     * same as T_USER_SID, so those constants address these columns.
     */
    private static String CreateFriendsTable() {
        return CT + T_FRIENDS + " ("
                + ID + INT + PK + COM
                + "sid" + TEXT + COM
                + "friend" + INT
                + ");";
    }

    private static String CreateRoomsTable() {
        return CT + T_ROOMS + " ("
                + ID + INT + PK + COM
                + T_ROOM_SID + TEXT + COM
                + T_ROOM_NAME + TEXT + COM
                + T_ROOM_CATNAME + TEXT + COM
                + T_ROOM_PC_CAT + TEXT + COM
                + T_ROOM_TYPE + INT + COM
                + T_ROOM_ADRESS + TEXT + COM
                + T_ROOM_IMG + TEXT + COM
                + T_ROOM_LAT + TEXT + COM
                + T_ROOM_LON + TEXT + COM
                + T_ROOM_DISTANCE + INT + COM
                + T_ROOM_ONLINE + INT + COM
                + T_ROOM_USERS_COUNT + INT + COM
                + T_ROOM_VOTE + TEXT + COM
                + T_ROOM_USERS_INROOM + TEXT
                + ");";
    }

    /**
     * Same columns in the same order as the rooms table, but without the rooms_ prefix and with
     * place_feedback placed before users_inroom, so T_ROOM_* names cannot address this table.
     */
    private static String CreatePlacesTable() {
        return CT + T_PLACES + " ("
                + ID + INT + PK + COM
                + T_PLACES_SID + TEXT + COM
                + T_PLACES_NAME + TEXT + COM
                + T_PLACES_CATNAME + TEXT + COM
                + T_PLACES_PC_CAT + TEXT + COM
                + T_PLACES_TYPE + INT + COM
                + T_PLACES_ADRESS + TEXT + COM
                + T_PLACES_IMG + TEXT + COM
                + T_PLACES_LAT + TEXT + COM
                + T_PLACES_LON + TEXT + COM
                + T_PLACES_DISTANCE + INT + COM
                + T_PLACES_ONLINE + INT + COM
                + T_PLACES_USERS_COUNT + INT + COM
                + T_PLACES_VOTE + TEXT + COM
                + T_PLACES_FEEDBACK + TEXT + COM
                + T_PLACES_USERS_INROOM + TEXT
                + ");";
    }

    /**
     * t_mes_unixtime has TEXT affinity, so numbers stored there become strings and sort as text:
     * "9" sorts after "10".
     */
    private static String CreateMessagesTable() {
        return CT + T_MES + " ("
                + ID + INT + PK + COM
                + T_MES_SID + TEXT + COM
                + T_MES_MID + TEXT + COM
                + T_MES_USER_IMG + TEXT + COM
                + T_MES_USER_NAME + TEXT + COM
                + T_MES_TEXT + TEXT + COM
                + T_MES_IMAGE + TEXT + COM
                + T_MES_VIDEO + TEXT + COM
                + T_MES_ROOM_ID + TEXT + COM
                + T_MES_USER_ID + TEXT + COM
                + T_MES_STATUS + INT + COM
                + T_MES_IN_PLACE + INT + COM
                + T_MES_UNIXTIME + TEXT + COM
                + T_MES_STICKER_SET + TEXT + COM
                + T_MES_STICKER_FILE + TEXT + COM
                + T_MES_STICKER_URL + TEXT
                + ");";
    }

    private static String CreateMessagesNotificationsTable() {
        return CT + T_NOTIFIC_MESSAGE + " ("
                + ID + INT + PK + COM
                + T_NOTIFIC_MESSAGE_SID + TEXT + COM
                + T_NOTIFIC_MESSAGE_ROOM_ID + TEXT + COM
                + T_NOTIFIC_MESSAGE_USER_ID + TEXT
                + ");";
    }

    private static String CreateFriendshipNotificationsTable() {
        return CT + DBHelper.T_NOTIFIC_FRIEND + " ("
                + ID + INT + PK + COM
                + T_NOTIFIC_FRIEND_SID + TEXT + COM
                + T_NOTIFIC_FRIEND_TYPE + TEXT
                + ");";
    }

    /**
     * Runs inside the framework's transaction. WriteFirst is called with true before the rebuild,
     * so that call has already happened even if recreateDB then throws.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("DATABASE ON UPGRADE: oldV: " + oldVersion + " newV: " + newVersion);
        SettingsAdapter.WriteFirst(mContext, true);
        recreateDB(db);
    }

    /**
     * Being public, it can also wipe and rebuild an open database outside onUpgrade. If any
     * statement throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
     * everything back, leaving the old tables. Inside onUpgrade it nests in the framework's
     * transaction, which SQLiteDatabase allows.
     */
    public void recreateDB(SQLiteDatabase db) {
        System.out.println("DATABASE ON UPGRADE: recreate");
        db.beginTransaction();
        try {
            dropAllTables(db);
            createAllTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the eleven T_Users column names in table order without _id. Any other name,
     * including T_USERS ("users"), gives an empty array, and null throws NullPointerException, as
     * a switch on a null String does.
     */
    public static String[] getColumns(String table) {
        switch (table) {
            case TABLE_USERS: {
                return new String[] {
                        F_ID_USER,
                        F_NAME,
                        F_IMG,
                        F_DIST,
                        F_ONLINE,
                        F_LAT,
                        F_LON,
                        F_LAST_VISIT,
                        F_FRIEND_STATUS,
                        F_SEX,
                        F_VIEW_PAGE,
                };
            }
            default: {
                return new String[]{};
            }
        }
    }

    public static final String  F_ID_USER         =         "user_id";
    public static final String  F_NAME            =         "name";
    public static final String  F_IMG             =         "img";
    public static final String  F_DIST            =         "dist";
    public static final String  F_ONLINE          =         "online";
    public static final String  F_LAT             =         "lat";
    public static final String  F_LON             =         "lon";
    public static final String  F_LAST_VISIT      =         "last_visit";
    public static final String  F_FRIEND_STATUS   =         "status";
    public static final String  F_SEX             =         "sex";
    public static final String  F_VIEW_PAGE       =         "view_page";
    /**
     * The key column of every table; Android's CursorAdapter requires a row id column named _id.
     */
    public static final String  ID                =         "_id";


    /**
     * T_USERS ("users") and TABLE_USERS ("T_Users") name two separate tables. SQLite compares
     * table names without regard to case, so a new name differing from these only in case would
     * clash.
     */
    public static final String  T_USERS           =         "users";
    public static final String  T_ROOMS           =         "rooms";
    public static final String  T_PLACES          =         "places";
    public static final String  T_MES             =         "mes";
    public static final String  T_FRIENDS         =         "friends";
    public static final String  T_FRIENDS_FRIEND  =         "friend";
    public static final String  T_NOTIFIC_FRIEND  =         "notification_friend";
    public static final String  T_NOTIFIC_FRIEND_TYPE =     "not_friend_type";
    public static final String  T_NOTIFIC_FRIEND_SID =      "not_friend_id";
    public static final String  T_NOTIFIC_MESSAGE =         "notification_message";
    public static final String  T_NOTIFIC_MESSAGE_SID =     "not_mess_id";
    public static final String  T_NOTIFIC_MESSAGE_ROOM_ID = "not_mess_room";
    public static final String  T_NOTIFIC_MESSAGE_USER_ID = "not_mess_user";
    public static final String  T_NOT_SENDED_FEEDBACKS    = "not_sended_feedbacks";
    public static final String  T_NS_FEEDBACKS_SID        = "sid";
    public static final String  T_NS_FEEDBACKS_BODY      = "body";
    public static final String  T_NS_FEEDBACKS_PLACE_ID   = "place_id";
    public static final String  T_NS_FEEDBACKS_VOTE      = "vote";
    public static final String  T_SOUND_NOTIFIC           = "sound_notification";
    public static final String  T_SOUND_NOTIFIC_ROOM_ID   = "chat_id";
    public static final String  T_SOUND_NOTIFIC_SOUND     = "chat_sound";

    public static final String  T_USERS_ALL       = "users_all";
    public static final String  T_USER_SID        = "sid";
    public static final String  T_USER_NAME       = "name";
    public static final String  T_USER_IMG        = "img";
    public static final String  T_USER_ONLINE     = "online";
    public static final String  T_USER_LAT        = "lat";
    public static final String  T_USER_LON        = "lon";
    public static final String  T_USER_DISTANCE   = "distance";
    public static final String  T_USER_LAST_VISIT = "lastVisit";
    public static final String  T_USER_STATUS     = "status";
    public static final String  T_USER_SEX        = "sex";
    public static final String  T_USER_COORDSDATE = "coordsDate";

    public static final String  T_ROOM_SID        = "rooms_sId";
    public static final String  T_ROOM_NAME       = "rooms_name";
    public static final String  T_ROOM_CATNAME    = "rooms_catname";
    public static final String  T_ROOM_PC_CAT     = "rooms_pc_cat";
    public static final String  T_ROOM_TYPE       = "rooms_type";
    public static final String  T_ROOM_ADRESS     = "rooms_adress";
    public static final String  T_ROOM_IMG        = "rooms_img";
    public static final String  T_ROOM_LAT        = "rooms_lat";
    public static final String  T_ROOM_LON        = "rooms_lon";
    public static final String  T_ROOM_DISTANCE   = "rooms_distance";
    public static final String  T_ROOM_ONLINE     = "rooms_online";
    public static final String  T_ROOM_USERS_COUNT = "rooms_users_count";
    public static final String  T_ROOM_VOTE       = "rooms_room_vote";
    public static final String  T_ROOM_USERS_INROOM = "rooms_users_inroom";

    /**
     * Several place columns reuse user column names (name, img, lat, lon, distance, online); a
     * query joining the two tables must qualify them with the table name.
     */
    public static final String  T_PLACES_SID      = "sId";
    public static final String  T_PLACES_NAME     = "name";
    public static final String  T_PLACES_CATNAME  = "catname";
    public static final String  T_PLACES_PC_CAT   = "pc_cat";
    public static final String  T_PLACES_TYPE     = "type";
    public static final String  T_PLACES_ADRESS   = "adress";
    public static final String  T_PLACES_IMG      = "img";
    public static final String  T_PLACES_LAT      = "lat";
    public static final String  T_PLACES_LON      = "lon";
    public static final String  T_PLACES_DISTANCE = "distance";
    public static final String  T_PLACES_ONLINE   = "online";
    public static final String  T_PLACES_USERS_COUNT = "users_count";
    public static final String  T_PLACES_FEEDBACK   = "place_feedback";
    public static final String  T_PLACES_VOTE     = "room_vote";
    public static final String  T_PLACES_USERS_INROOM = "users_inroom";

    public static final String  T_MES_SID         = "t_mes_sid";
    public static final String  T_MES_MID         = "t_mes_mid";
    public static final String  T_MES_USER_IMG    = "t_mes_user_img";
    public static final String  T_MES_USER_NAME   = "t_mes_user_name";
    public static final String  T_MES_TEXT        = "t_mes_text";
    public static final String  T_MES_IMAGE       = "t_mes_image";
    public static final String  T_MES_VIDEO       = "t_mes_video";
    public static final String  T_MES_ROOM_ID     = "t_mes_room";
    public static final String  T_MES_USER_ID     = "t_mes_user";
    public static final String  T_MES_STATUS      = "t_mes_status";
    public static final String  T_MES_IN_PLACE    = "t_mes_in_place";
    public static final String  T_MES_UNIXTIME    = "t_mes_unixtime";
    public static final String  T_MES_STICKER_SET = "t_mes_sticker_set";
    public static final String  T_MES_STICKER_FILE = "t_mes_sticker_file";
    public static final String  T_MES_STICKER_URL = "t_mes_sticker_url";

    public static final String  TABLE_USERS       = "T_Users";

}
