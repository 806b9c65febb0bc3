package com.pritelio.placechat.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.services.PlaceChat_GPS_Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV;

/**
 * Static helpers shared by the screens and the online service: picture files (decoding, EXIF
 * rotation, saving, copying, upload), resized-image URLs, display strings for distances, times and
 * ages, ids, and a few view chores.
 */
public final class Utils {

	/** Pictures are rotated and re-saved at this JPEG quality. */
	private static final int JPEG_QUALITY = 90;
	/** Upper bound on the longer side when a camera picture is decoded for rotation. */
	private static final int ROTATE_MAX_SIZE = 2048;
	/** Upper bound on the longer side of a picture prepared for upload. */
	private static final int UPLOAD_MAX_SIZE = 1280;
	/** Multipart part name the upload endpoints read the file from. */
	private static final String UPLOAD_PART_NAME = "file";
	private static final String AVATAR_FILE_NAME = "ava.png";
	private static final String RESPONSE_DUMP_FILE_NAME = "last_response.json";
	private static final String RESIZE_PATH = "/resize";
	private static final String APP_PACKAGE = "com.pritelio.placechat.release";

	private static volatile Handler mainHandler;

	private Utils() {
	}

	// ---------------------------------------------------------------------------------------
	// Threads, services, views
	// ---------------------------------------------------------------------------------------

	/**
	 * A handler on the main thread, shared by all callers.
	 */
	public static Handler getHandler() {
		Handler handler = mainHandler;
		if (handler == null) {
			synchronized (Utils.class) {
				handler = mainHandler;
				if (handler == null) {
					handler = new Handler(Looper.getMainLooper());
					mainHandler = handler;
				}
			}
		}
		return handler;
	}

	/**
	 * Starts the location service again when it is not running, so positions keep coming after
	 * the system has stopped it.
	 */
	public static void checkGeoServices(Context context) {
		if (context == null) {
			return;
		}
		try {
			if (!ServiceUtils.CheckGPSService(context)) {
				context.startService(new Intent(context, PlaceChat_GPS_Service.class));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public static void hideKeyboard(EditText editText) {
		if (editText == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Gives the list its pull-down header (layout pull_to_refresh, unless it already has one) and
	 * sets the app font on the header text and on the bottom loading text.
	 */
	public static void setupPullToRefreshLV(PullToRefreshLV listView, Context context) {
		if (listView == null) {
			return;
		}
		if (listView.getRefreshTVHeader() == null) {
			listView.setContentView(R.layout.pull_to_refresh);
		}
		FontAdapter.setupTextView(listView.getRefreshTVHeader(), FontAdapter.MAIN_FONT);
		FontAdapter.setupTextView(listView.getTextViewPullUp(), FontAdapter.MAIN_FONT);
	}

	// ---------------------------------------------------------------------------------------
	// Ids, lists, numbers
	// ---------------------------------------------------------------------------------------

	/**
	 * A new random id, e.g. "3f2b8c1e-5d4a-4c1b-9a77-0e6f3b2d9c10".
	 */
	public static String generateID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Splits list into consecutive pieces of length size (the last one may be shorter).
	 */
	public static <T> ArrayList<ArrayList<T>> chopped(List<T> list, int size) {
		ArrayList<ArrayList<T>> parts = new ArrayList<ArrayList<T>>();
		if (list == null || size <= 0) {
			return parts;
		}
		for (int i = 0; i < list.size(); i += size) {
			parts.add(new ArrayList<T>(list.subList(i, Math.min(list.size(), i + size))));
		}
		return parts;
	}

	/**
	 * The value itself when it is a whole number (such as a contact-book id), else null.
	 */
	public static String tryParseLong(String value) {
		if (value == null) {
			return null;
		}
		try {
			Long.parseLong(value.trim());
			return value;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Resized-image URLs
	// ---------------------------------------------------------------------------------------

	/**
	 * URL of the picture fitted into a size x size box by the server's resize endpoint.
	 */
	public static String getImageUrlResized(Context context, String url, int size) {
		return getImageUrlResized(context, url, size, 0);
	}

	/**
	 * As getImageUrlResized(Context, String, int); a positive blur asks for the blurred variant.
	 */
	public static String getImageUrlResized(Context context, String url, int size, int blur) {
		return buildResizeUrl(context, url, size, 0, blur);
	}

	/**
	 * URL of the picture scaled by the server to the given width.
	 */
	public static String getImageUrlResizedWidth(Context context, String url, int width) {
		return getImageUrlResizedWidth(context, url, width, 0);
	}

	/**
	 * As getImageUrlResizedWidth(Context, String, int); a positive blur asks for the blurred
	 * variant.
	 */
	public static String getImageUrlResizedWidth(Context context, String url, int width, int blur) {
		return buildResizeUrl(context, url, width, 1, blur);
	}

	/**
	 * "<server>/resize?size=<size>&set=<set>&foto=<url>" (foto_blur instead of foto when blurred),
	 * the picture URL last and as it is. The server is API_PROD or API_MOON, chosen by the stored
	 * server flag as the online service chooses it. Anything that is not an http(s) URL, such as
	 * null, "", a contact-book id or a local file, is returned unchanged.
	 */
	private static String buildResizeUrl(Context context, String url, int size, int set, int blur) {
		if (url == null || context == null) {
			return url;
		}
		String trimmed = url.trim();
		if (!(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
			return url;
		}
		String base;
		if (SettingsAdapter.ReadServerFlag(context).equals(context.getString(R.string.switcher_flag_prod))) {
			base = context.getString(R.string.API_PROD);
		} else {
			base = context.getString(R.string.API_MOON);
		}
		if (trimmed.startsWith(base) && trimmed.contains(RESIZE_PATH + "?")) {
			return url;
		}
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + RESIZE_PATH + "?size=" + size + "&set=" + set + "&" + (blur > 0 ? "foto_blur" : "foto") + "="
				+ trimmed;
	}

	// ---------------------------------------------------------------------------------------
	// Display strings
	// ---------------------------------------------------------------------------------------

	/**
	 * Shows the distance in metres on the view, e.g. "350 m", "2.4 km", "12 km", and returns that
	 * text. A negative distance means unknown: the view is cleared and "" returned.
	 */
	public static String getDistanceString(int meters, TextView view) {
		String text;
		if (meters < 0) {
			text = "";
		} else if (meters < 1000) {
			text = meters + " m";
		} else if (meters < 10000) {
			text = String.format(Locale.US, "%.1f km", meters / 1000f);
		} else {
			text = Math.round(meters / 1000f) + " km";
		}
		if (view != null) {
			view.setText(text);
		}
		return text;
	}

	/**
	 * Time of a unix timestamp in seconds (milliseconds are accepted too): "HH:mm" for today,
	 * "dd.MM HH:mm" for another day of this year, "dd.MM.yyyy" for earlier years. An empty or
	 * unreadable value gives "".
	 */
	public static CharSequence generateLastMessageTimeString(Context context, String unixTime) {
		if (unixTime == null) {
			return "";
		}
		long time;
		try {
			time = (long) Double.parseDouble(unixTime.trim());
		} catch (NumberFormatException e) {
			return "";
		}
		if (time <= 0) {
			return "";
		}
		if (time < 100000000000L) {
			time *= 1000L;
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		String pattern;
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			pattern = "dd.MM HH:mm";
		} else {
			pattern = "dd.MM.yyyy";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * HTML preview of a text message for the chat list: the sender's name in bold, then the
	 * message, whose smiley tags are kept. Without a name only the message is given.
	 */
	public static String generateLastMessageString(String taggedMessage, String userName) {
		String message = taggedMessage == null ? "" : taggedMessage;
		if (userName == null || userName.length() == 0) {
			return message;
		}
		return "<b>" + TextUtils.htmlEncode(userName) + ":</b> " + message;
	}

	/**
	 * HTML preview of a photo message: the sender's name in bold and the word for a photo.
	 */
	public static String generateLastMessageString(Resources res, String userName) {
		return generateLastMessageString("<i>" + TextUtils.htmlEncode(text(res, "last_message_photo", "Photo"))
				+ "</i>", userName);
	}

	/**
	 * HTML preview of a sticker message: the sender's name in bold and the word for a sticker.
	 */
	public static String generateLastMessageStringSticker(Resources res, String userName) {
		return generateLastMessageString("<i>" + TextUtils.htmlEncode(text(res, "last_message_sticker", "Sticker"))
				+ "</i>", userName);
	}

	/**
	 * The app's string resource of that name when the resources define one, else the fallback.
	 */
	private static String text(Resources res, String name, String fallback) {
		if (res == null) {
			return fallback;
		}
		int id = res.getIdentifier(name, "string", APP_PACKAGE);
		return id != 0 ? res.getString(id) : fallback;
	}

	/**
	 * Age in whole years as text, e.g. "34"; "" without a birthday.
	 */
	public static CharSequence getAge(Date birthday, Context context) {
		if (birthday == null) {
			return "";
		}
		return String.valueOf(getAgeInt(birthday));
	}

	/**
	 * Age in whole years on today's date; 0 without a birthday or for a date in the future.
	 */
	public static int getAgeInt(Date birthday) {
		if (birthday == null) {
			return 0;
		}
		Calendar born = Calendar.getInstance();
		born.setTime(birthday);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
						&& today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return Math.max(age, 0);
	}

	// ---------------------------------------------------------------------------------------
	// Pictures
	// ---------------------------------------------------------------------------------------

	/**
	 * Decodes the picture behind a content://, file:// or android.resource:// URI or a plain file
	 * path so that its longer side is at most maxSize. Null if it cannot be read.
	 */
	public static Bitmap GetBmpFromUri(Context context, String uri, int maxSize) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(context, uri, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			int longer = Math.max(bounds.outWidth, bounds.outHeight);
			int sample = 1;
			while (maxSize > 0 && longer / (sample * 2) >= maxSize) {
				sample *= 2;
			}
			options.inSampleSize = sample;
			Bitmap bitmap = decode(context, uri, options);
			return fitInto(bitmap, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static Bitmap decode(Context context, String uri, BitmapFactory.Options options) throws IOException {
		InputStream in = openPicture(context, uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private static InputStream openPicture(Context context, String uri) throws IOException {
		Uri parsed = Uri.parse(uri);
		if (parsed.getScheme() == null) {
			return new FileInputStream(new File(uri));
		}
		if ("file".equals(parsed.getScheme()) && parsed.getPath() != null) {
			return new FileInputStream(new File(parsed.getPath()));
		}
		return context.getContentResolver().openInputStream(parsed);
	}

	/**
	 * Scales the bitmap down so that its longer side is at most maxSize; smaller bitmaps are kept.
	 */
	private static Bitmap fitInto(Bitmap bitmap, int maxSize) {
		if (bitmap == null || maxSize <= 0) {
			return bitmap;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSize) {
			return bitmap;
		}
		float ratio = maxSize / (float) longer;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
				Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Clockwise rotation in degrees (0, 90, 180 or 270) recorded for a picture: the media
	 * store's orientation for a content:// URI, else the EXIF orientation of the file.
	 */
	public static int GetExif(String uri, Context context) {
		if (uri == null || uri.length() == 0) {
			return 0;
		}
		Uri parsed = Uri.parse(uri);
		if ("content".equals(parsed.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(parsed,
						new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return normalizeDegrees(cursor.getInt(0));
				}
			} catch (RuntimeException e) {
				// Not a media-store picture; the EXIF data is read below instead.
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			InputStream in = null;
			try {
				in = context.getContentResolver().openInputStream(parsed);
				if (in != null) {
					return degreesOf(new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL));
				}
			} catch (IOException e) {
				return 0;
			} catch (RuntimeException e) {
				return 0;
			} finally {
				closeQuietly(in);
			}
			return 0;
		}
		String path = "file".equals(parsed.getScheme()) ? parsed.getPath() : uri;
		return degreesOf(getExif(path));
	}

	/**
	 * The EXIF orientation value stored in the picture file (ExifInterface.ORIENTATION_*), 0 when
	 * there is none or the file cannot be read.
	 */
	public static int getExif(String path) {
		if (path == null) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
		try {
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		} catch (RuntimeException e) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
	}

	/**
	 * The picture in the file turned clockwise by degrees, or null when no turn is needed or the
	 * file cannot be read. The file itself is not changed.
	 */
	public static Bitmap rotateFile(File file, int degrees, Context context) {
		int rotation = normalizeDegrees(degrees);
		if (file == null || !file.exists() || rotation == 0) {
			return null;
		}
		Bitmap bitmap = GetBmpFromUri(context, file.getPath(), UPLOAD_MAX_SIZE);
		if (bitmap == null) {
			return null;
		}
		return rotate(bitmap, rotation);
	}

	/**
	 * Turns a camera picture upright in place, following its EXIF orientation; the re-saved file
	 * has no orientation left to apply. True when the file is upright afterwards (also when it
	 * already was), false when it is missing or cannot be rewritten.
	 */
	public static boolean rotateCameraFile(File file, Context context) {
		if (file == null || !file.exists()) {
			return false;
		}
		int rotation = degreesOf(getExif(file.getPath()));
		if (rotation == 0) {
			return true;
		}
		Bitmap bitmap = GetBmpFromUri(context, file.getPath(), ROTATE_MAX_SIZE);
		if (bitmap == null) {
			return false;
		}
		try {
			Bitmap rotated = rotate(bitmap, rotation);
			boolean written = writeBitmap(rotated, file);
			rotated.recycle();
			return written;
		} catch (OutOfMemoryError e) {
			return false;
		}
	}

	/**
	 * Copies the picture at uri into a new JPEG in the cache folder, upright and at most 1280
	 * pixels on its longer side, for an upload. Null when it cannot be read or written.
	 */
	public static File SaveSendingFile(Context context, String uri) {
		Bitmap bitmap = GetBmpFromUri(context, uri, UPLOAD_MAX_SIZE);
		if (bitmap == null) {
			return null;
		}
		int rotation = GetExif(uri, context);
		if (rotation != 0) {
			bitmap = rotate(bitmap, rotation);
		}
		File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		boolean written = writeBitmap(bitmap, file);
		bitmap.recycle();
		return written ? file : null;
	}

	/**
	 * Stores the bitmap as the next camera picture in the app's files folder, under the name
	 * SettingsAdapter.generateNewCameraPhotoId hands out, so that getLastCameraPhotoId names it.
	 */
	public static void putBitmapToFile(Bitmap bitmap, Context context) {
		if (bitmap == null) {
			return;
		}
		writeBitmap(bitmap, generateNewCameraFile(context));
	}

	/**
	 * Writes the bitmap into file: PNG when the name ends in ".png", else JPEG.
	 */
	public static void putBitmapToFile(Context context, Bitmap bitmap, File file) {
		if (bitmap == null || file == null) {
			return;
		}
		writeBitmap(bitmap, file);
	}

	/**
	 * Writes the avatar to ava.png on external storage, where the online service finds it and
	 * uploads it once the user is authorized. A null bitmap writes nothing.
	 */
	public static void saveToFile(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		writeBitmap(bitmap, new File(Environment.getExternalStorageDirectory(), AVATAR_FILE_NAME));
	}

	/**
	 * A new file in the app's files folder named by the next camera photo id; not created yet.
	 */
	public static File generateNewCameraFile(Context context) {
		return new File(context.getFilesDir(), SettingsAdapter.generateNewCameraPhotoId(context));
	}

	/**
	 * Copies from into to, replacing it. A missing source copies nothing; a failed copy leaves no
	 * target.
	 */
	public static void copyFile(File from, File to) {
		if (from == null || to == null || !from.exists()) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(out);
			to.delete();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Decodes a picture from the app's assets; null if it is missing.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String path) {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private static boolean writeBitmap(Bitmap bitmap, File file) {
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			boolean png = file.getName().toLowerCase(Locale.US).endsWith(".png");
			return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	private static int degreesOf(int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_TRANSPOSE:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			return 270;
		default:
			return 0;
		}
	}

	private static int normalizeDegrees(int degrees) {
		int normalized = degrees % 360;
		return normalized < 0 ? normalized + 360 : normalized;
	}

	// ---------------------------------------------------------------------------------------
	// Uploads and files
	// ---------------------------------------------------------------------------------------

	/**
	 * The UploadFile request for a picture message: the same fields a text message is sent with
	 * ("room", "text", "typeRoom", "messId", "sticker" empty) plus "UnixTime". The server answers
	 * with the address to post the picture to, carrying messId=<messId>.
	 */
	public static JSONObject getJSONMessForUpload(ModMessageFull mess, String type, Context context) {
		JSONObject json = new JSONObject();
		if (mess == null) {
			return json;
		}
		try {
			json.put("room", mess.room == null ? "" : mess.room);
			json.put("text", mess.text == null ? "" : mess.text);
			json.put("typeRoom", type == null ? "" : type);
			json.put("messId", mess.mId == null ? "" : mess.mId);
			json.put("sticker", new JSONObject());
			if (mess.unixtime != null && mess.unixtime.length() > 0) {
				json.put("UnixTime", mess.unixtime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Posts the avatar file to url as multipart form data (part "file"). After a successful post
	 * the file is deleted, so the online service does not offer it again. onDone (may be null)
	 * runs on the main thread once the post has finished, successful or not: through activity
	 * when given, else through the shared main-thread handler.
	 */
	public static void postAvatarFile(final File file, String url, final Runnable onDone, final Activity activity,
			Context context) {
		if (file == null || !file.exists() || url == null || url.length() == 0) {
			runOnMain(onDone, activity);
			return;
		}
		try {
			AsyncHttpPost post = new AsyncHttpPost(url);
			MultipartFormDataBody body = new MultipartFormDataBody();
			body.addFilePart(UPLOAD_PART_NAME, file);
			post.setBody(body);
			AsyncHttpClient.getDefaultInstance().execute(post, new HttpConnectCallback() {
				@Override
				public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
					if (ex == null && response != null && response.code() >= 200 && response.code() < 300) {
						file.delete();
					} else if (ex != null) {
						ex.printStackTrace();
					}
					if (response != null) {
						response.close();
					}
					runOnMain(onDone, activity);
				}
			});
		} catch (RuntimeException e) {
			// A malformed address.
			e.printStackTrace();
			runOnMain(onDone, activity);
		}
	}

	private static void runOnMain(Runnable runnable, Activity activity) {
		if (runnable == null) {
			return;
		}
		if (activity != null) {
			activity.runOnUiThread(runnable);
		} else {
			getHandler().post(runnable);
		}
	}

	/**
	 * Keeps the latest server response in the app's files folder (last_response.json), replacing
	 * the previous one, for inspection.
	 */
	public static void writeToFile(String data, Context context) {
		if (data == null || context == null) {
			return;
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(),
					RESPONSE_DUMP_FILE_NAME)), "UTF-8");
			writer.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(writer);
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
		}
	}
}
