/*
 * Wraps three SharedPreferences files in static synchronized read and write methods covering
 * account data, profile fields, location, counters, server and sticker flags. The "settings" file
 * holds the per-user values that DeleteAll wipes, "location_settings" holds values that DeleteAll
 * leaves alone, and "gps_settings" holds the last coordinates. Every write commits synchronously.
 * Because every method locks on the class, read-increment-write sequences such as the ID
 * generators cannot interleave within one process. Each reader returns a default when its key is
 * absent.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.models.LocationHelper;
import com.pritelio.placechat.release.models.ModelLocation;
import com.flurry.android.FlurryAgent;

final public class SettingsAdapter {

    public static final String TAB_CHATS = "TAB_CHATS";
    public static final String TAB_MAP = "TAB_CHATS";
    public static final String TAB_PLACES = "TAB_PLACES";
    public static final String TAB_FRIENDS = "TAB_FRIENDS";

    /**
     * Prefix of the camera photo file names built by generateNewCameraPhotoId and
     * getLastCameraPhotoId.
     */
    public static final String FILE_NAME = "tmpfile";
    private static final String SETTINGS_FILE_NAME = "settings";
    private static final String LOCATION_SETTINGS = "location_settings";
    private static final String GPS_SETTINGS = "gps_settings";
    static final String SOUND_PERMISSION = "sound_permission";
    private static final String APP_VERSION = "appVersion";
    private static final String SERVER_FLAG = "SERVER_FLAG";
    private static final String DOWNLOAD_DIR = "DOWNLOAD_DIR";
    /**
     * Key of the sticker download flag; it contains spaces, which SharedPreferences keys permit.
     */
    private static final String STK_FLAG = "STK TO DWL";

    /**
     * With MODE_MULTI_PROCESS the platform rereads the file when another process of the app has
     * changed it.
     */
    private synchronized static SharedPreferences getRegularSettings(Context context) {
        return context.getSharedPreferences(SettingsAdapter.SETTINGS_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Holds the values DeleteAll does not clear: push token, server flag, social network
     * parameters, sticker sets, download dir and the sticker flag.
     */
    private synchronized static SharedPreferences getPersistentSettings(Context context) {
        return context.getSharedPreferences(SettingsAdapter.LOCATION_SETTINGS, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Holds only the coordinates written by WriteLocation; DeleteAll also leaves this file alone.
     */
    private synchronized static SharedPreferences getLocationSettings(Context context) {
        return context.getSharedPreferences(GPS_SETTINGS, Context.MODE_MULTI_PROCESS);
    }

    /**
     * First flags a full update with UpdateReminder, then clears only the regular file, then
     * recreates the database through DBAdapter and closes it.
     */
    public synchronized static void DeleteAll(Context context) {
        UpdateReminder.getInstance().setUpdateAll();
        getRegularSettings(context).edit().clear().commit();

        DBAdapter dba = new DBAdapter(context);
        dba.getDBHelper().recreateDB(dba.getDBHelper().db);
        dba.Close();

    }

    public synchronized static String ReadUID(Context context) {
        SharedPreferences prefs = getPersistentSettings(context);
        // When no UID is stored, this returns a fresh value from Utils.generateID() and writes
        // nothing back.
        return prefs.getString("UID", Utils.generateID());
    }


    public synchronized static String ReadPush(Context context) {
        return getPersistentSettings(context).getString("PUSH", "");
    }

    public synchronized static void WritePush(Context context, String Value) {
        getPersistentSettings(context).edit().putString("PUSH", Value).commit();
    }

    public synchronized static void WriteRegistrationDate(Context context, String Value) {
        getRegularSettings(context).edit().putString("REGISTRATION_DATE", Value).commit();
    }

    public synchronized static String ReadRegistrationDate(Context context) {
        return getRegularSettings(context).getString("REGISTRATION_DATE", "");
    }

    public synchronized static String ReadKey(Context context) {
        return getRegularSettings(context).getString("KEY", "");
    }

    public synchronized static void WriteKey(Context context, String Value) {
        getRegularSettings(context).edit().putString("KEY", Value).commit();
    }

    public synchronized static long ReadTimeDelta(Context context) {
        return getRegularSettings(context).getLong("TimeDelta", 0);
    }

    public synchronized static void WriteTimeDelta(Context context, long Value) {
        getRegularSettings(context).edit().putLong("TimeDelta", Value).commit();
    }

    public synchronized static int ReadNotIconSize(Context context) {
        return getRegularSettings(context).getInt("Not_Icon_Size", 0);
    }

    public synchronized static void WriteNotIconSize(Context context, int Value) {
        getRegularSettings(context).edit().putInt("Not_Icon_Size", Value).commit();
    }


    public synchronized static String GetServerBlur(Context context) {
        return getRegularSettings(context).getString("SERVER_BLUR", "");
    }

    public synchronized static void WriteServerBlur(Context context, String value) {
        getRegularSettings(context).edit().putString("SERVER_BLUR", value).commit();
    }

    /**
     * Defaults to true, and because DeleteAll clears this key it reads true again after a wipe
     * until WriteFirst(false) is called.
     */
    public synchronized static boolean ReadFirst(Context context) {
        return getRegularSettings(context).getBoolean("set_first_run", true);
    }

    public synchronized static void WriteFirst(Context context, boolean value) {
        getRegularSettings(context).edit().putBoolean("set_first_run", value).commit();
    }

    public synchronized static String ReadId(Context context) {
        return getRegularSettings(context).getString("ID", "");
    }

    public synchronized static String generateNewCameraPhotoId(Context context) {
        // Read, increment and write under the class lock: with no stored counter the first call
        // stores 1 and returns "tmpfile1.jpg", and the next returns "tmpfile2.jpg". DeleteAll
        // clears the counter, so numbering starts again at 1.
        final long id = getRegularSettings(context).getLong("CAMERA_ID", 0) + 1;
        getRegularSettings(context).edit().putLong("CAMERA_ID", id).commit();
        return FILE_NAME + String.valueOf(id) + ".jpg";
    }

    /**
     * Uses the same counter scheme under its own key but returns only the number, so the first
     * call returns "1".
     */
    public synchronized static String generateNewFeedbackId(Context context) {
        final long id = getRegularSettings(context).getLong("feedback_id", 0) + 1;
        getRegularSettings(context).edit().putLong("feedback_id", id).commit();
        return String.valueOf(id);
    }

    /**
     * Returns the name last issued by generateNewCameraPhotoId without advancing the counter, or
     * "tmpfile0.jpg" if none has been issued.
     */
    public synchronized static String getLastCameraPhotoId(Context context) {
        final long id = getRegularSettings(context).getLong("CAMERA_ID", 0);
        return FILE_NAME + String.valueOf(id) + ".jpg";
    }

    public synchronized static void WriteId(Context context, String Value) {
        getRegularSettings(context).edit().putString("ID", Value).commit();
    }

    public synchronized static String ReadAvatar(Context context) {
        return getRegularSettings(context).getString("AVATAR", "");
    }

    public synchronized static void WriteAvatar(Context context, String Value) {
        getRegularSettings(context).edit().putString("AVATAR", Value).commit();
    }

    public synchronized static void WriteName(Context context, String name) {
        getRegularSettings(context).edit().putString("NAME", name).commit();
    }

    public synchronized static String ReadName(Context context) {
        return getRegularSettings(context).getString("NAME", "");
    }

    public synchronized static void WriteAge(Context context, String age) {
        getRegularSettings(context).edit().putString("AGE", age).commit();
    }

    public synchronized static String ReadAge(Context context) {
        return getRegularSettings(context).getString("AGE", "");
    }

    public synchronized static void WriteCity(Context context, String city) {
        getRegularSettings(context).edit().putString("CITY", city).commit();
    }

    public synchronized static String ReadCity(Context context) {
        return getRegularSettings(context).getString("CITY", "");
    }


    public synchronized static void WriteAbout(Context context, String about) {
        getRegularSettings(context).edit().putString("ABOUT", about).commit();
    }

    public synchronized static String ReadAbout(Context context) {
        return getRegularSettings(context).getString("ABOUT", "");
    }

    public synchronized static boolean ReadGuest(Context context) {
        return getRegularSettings(context).getBoolean("GUEST", false);
    }

    public synchronized static void WriteGuest(Context context, boolean value) {
        getRegularSettings(context).edit().putBoolean("GUEST", value).commit();
    }

    public synchronized static void WriteStatus(Context context, String status) {
        getRegularSettings(context).edit().putString("STATUS", status).commit();
    }

    public synchronized static String ReadStatus(Context context) {
        return getRegularSettings(context).getString("STATUS", "");
    }

    /**
     * Takes longitude before latitude. The exact pair (0,0) is refused with false and leaves the
     * stored values unchanged; any other pair is stored as text and true is returned.
     */
    public synchronized static boolean WriteLocation(Context context, double longitude, double latitude) {
        if (Double.compare(latitude, 0d) == 0 && Double.compare(longitude, 0d) == 0)
            return false;
        else {
            SharedPreferences.Editor editor = getLocationSettings(context.getApplicationContext()).edit();
            editor.putString("LONGITUDE", String.valueOf(longitude));
            editor.putString("LATITUDE", String.valueOf(latitude));
            editor.commit();
            return true;
        }
    }

    /**
     * When both stored strings equal the built-in default pair, which is also what comes back when
     * nothing is stored, LocationHelper's location wins if it has one. Otherwise the strings are
     * parsed: a pair other than (0,0) is pushed into LocationHelper and returned, and (0,0) falls
     * back to LocationHelper or to an empty ModelLocation. So with nothing stored and no helper
     * location, the default pair is returned and also set as the helper's location.
     */
    public synchronized static ModelLocation ReadLocation(Context context) {
        double dLat, dLong;
        ModelLocation location = new ModelLocation();
        ModelLocation helperLocation;
        String locLong = getLocationSettings(context.getApplicationContext()).getString("LONGITUDE", String.valueOf(37.620539));
        String locLad = getLocationSettings(context.getApplicationContext()).getString("LATITUDE", String.valueOf(55.754118));
        // contentEquals compares the exact text, so a stored value that parses to the same double
        // but is written differently does not count as the default.
        if (locLong.contentEquals(String.valueOf(37.620539)) && locLad.contentEquals(String.valueOf(55.754118))) {
            // в этом случае я вытаскиваю локейшн из хелпера и возвращаю его
            helperLocation = LocationHelper.getInstance().getLocation();
            if (helperLocation != null) {
                return helperLocation;
            }
        }

        dLong = Double.valueOf(locLong);
        dLat = Double.valueOf(locLad);


        // A parsed (0,0) asks LocationHelper; if it has nothing, the fresh, unset ModelLocation is
        // returned at the end.
        if (Double.compare(dLat, 0d) == 0 && Double.compare(dLong, 0d) == 0) {
            location = new ModelLocation();
            helperLocation = LocationHelper.getInstance().getLocation();
            if (helperLocation != null) {
                return helperLocation;
            }
        } else {
            location.Longitude = dLong;
            location.Latitude = dLat;
            // Keeps LocationHelper in step with the stored coordinates before returning them.
            LocationHelper.getInstance().setNewLocation(location);
            return location;
        }
        return location;
    }

    /**
     * Sends FlurryAgent the opposite byte for each code: 0 is reported as 1 and 1 as 0. Other
     * codes are stored without reporting anything.
     */
    public synchronized static void WriteSex(Context context, int sex) {
        if (sex == 0) {
            FlurryAgent.setGender((byte) 1);
        } else if (sex == 1) {
            FlurryAgent.setGender((byte) 0);
        }
        getRegularSettings(context).edit().putInt("SEX", sex).commit();
    }

    public synchronized static int ReadSex(Context context) {
        return getRegularSettings(context).getInt("SEX", 0);
    }

    /**
     * Code 0 gives "female", 1 gives "male", and any other value gives an empty string.
     */
    public synchronized static String ReadSearchAdaptedMaleFemale(Context context) {
        int sex = ReadSex(context);
        if (sex == 0) {
            return "female";
        } else if (sex == 1) {
            return "male";
        } else {
            return "";
        }
    }


    public synchronized static void WriteIsNeedToSendProfile(Context context, boolean isNeedToSend) {
        getRegularSettings(context).edit().putBoolean("IS_NEED_TO_SEND", isNeedToSend).commit();
    }


    public synchronized static boolean ReadIsNeedToSendProfile(Context context) {
        return getRegularSettings(context).getBoolean("IS_NEED_TO_SEND", false);
    }


    public synchronized static void WriteInt(Context context, String key, int value) {
        getRegularSettings(context).edit().putInt(key, value).commit();
    }

    /**
     * The generic readers on the regular file default to 0 for ints and "" for strings, while
     * ReadBoolean defaults to true.
     */
    public synchronized static int ReadInt(Context context, String key) {
        return getRegularSettings(context).getInt(key, 0);
    }

    public synchronized static void WriteString(Context context, String key, String value) {
        getRegularSettings(context).edit().putString(key, value).commit();
    }

    public synchronized static String ReadString(Context context, String key) {
        return getRegularSettings(context).getString(key, "");
    }

    public synchronized static void WriteBoolean(Context context, String key, boolean value) {
        getRegularSettings(context).edit().putBoolean(key, value).commit();

        // Writing "Sound_Notification" also passes the new value to
        // NotificationUtils.restrictSound right after the commit.
        if (key.contentEquals("Sound_Notification")) {
            NotificationUtils.getInstance(context).restrictSound(value);
        }
    }

    /**
     * Defaults to true, so a boolean key that was never written, or was cleared by DeleteAll,
     * reads as true.
     */
    public synchronized static boolean ReadBoolean(Context context, String key) {
        return getRegularSettings(context).getBoolean(key, true);
    }

    public synchronized static int ReadAppVersion(Context context) {
        return getRegularSettings(context).getInt(APP_VERSION, 0);
    }

    public synchronized static void WriteAppVersion(Context context, int version) {
        getRegularSettings(context).edit().putInt(APP_VERSION, version).commit();
    }

    public synchronized static String ReadServerFlag(Context context) {
        // The default comes from a string resource, so until a flag is written this returns the
        // value that resource holds.
        return getPersistentSettings(context).getString(SERVER_FLAG, context.getResources().getString(R.string.switcher_flag_prod));
    }

    public synchronized static void WriteServerFlag(Context context, String flag) {
        getPersistentSettings(context).edit().putString(SERVER_FLAG, flag).commit();
    }

    /**
     * Writes any caller-chosen key to the persistent file, so these values survive DeleteAll.
     */
    public synchronized static void WriteSocialNetworksParameters(Context context, String key, String value) {
        getPersistentSettings(context).edit().putString(key, value).commit();
    }

    public synchronized static void WriteStickerSets(Context context, String stickerSets) {
        getPersistentSettings(context).edit().putString("STICKERS", stickerSets).commit();
    }

    public synchronized static String ReadStickerSets(Context context) {
        // Defaults to "[]", an empty JSON array, so a parser gets an empty list when nothing is
        // stored; ReadNewStickerSets works the same way.
        return getPersistentSettings(context).getString("STICKERS", "[]");
    }

    public synchronized static void WriteNewStickerSets(Context context, String stickerSets) {
        getPersistentSettings(context).edit().putString("STICKERS_NEW", stickerSets).commit();
    }

    public synchronized static String ReadNewStickerSets(Context context) {
        return getPersistentSettings(context).getString("STICKERS_NEW", "[]");
    }

    public synchronized static void dropStickerSets(Context context) {
        // Removes only STICKERS; STICKERS_NEW is kept.
        getPersistentSettings(context).edit().remove("STICKERS").commit();
    }

    public synchronized static void WriteDownloadDir(Context context, String path) {
        getPersistentSettings(context).edit().putString(DOWNLOAD_DIR, path).commit();
    }

    public synchronized static String ReadDownloadDir(Context context) {
        return getPersistentSettings(context).getString(DOWNLOAD_DIR, "");
    }

    //Флажок для запуска скачивания стикеров с сервера.
    public synchronized static void WriteStickersFlag(Context context, boolean flag) {
        getPersistentSettings(context).edit().putBoolean(STK_FLAG, flag).commit();
    }

    public synchronized static boolean ReadStickersFlag(Context context) {
        // An unset flag reads as true.
        return getPersistentSettings(context).getBoolean(STK_FLAG, true);
    }
}
