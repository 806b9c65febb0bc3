package com.pritelio.placechat.release;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads pictures into ImageViews and map markers. A source is an http(s) URL (downloaded once into
 * FileCache), a content:// or file:// URI, a file path, or a number, which is read as the id of a
 * contact-book entry whose photo is shown. Decoded pictures are kept in MemoryCache. Work runs on a
 * small thread pool and results are applied on the main thread; the callbacks run only after a
 * picture was loaded and applied.
 */
public class ImageLoader {

	/**
	 * What a map screen offers the loader for placing markers: the loader adds items through the
	 * cluster manager when there is one, and otherwise adds markers to the map itself and records
	 * them in the screen's marker map.
	 */
	public interface IMapFragment {
		Activity getAct();

		ClusterManager<MarkerData> getClusterManager();

		GoogleMap getGoogleMap();

		HashMap<Marker, MarkerData> getHashMap();

		void addMarkerDataToAddOnMap(MarkerData data);

		void invokeClickMarker(Marker marker);
	}

	private static final int THREAD_COUNT = 3;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	private static final int MAX_REDIRECTS = 5;
	private static final int DEFAULT_MAX_SIZE = 1280;
	private static final int MARKER_PHOTO_SIZE_DP = 48;
	/** Share of the marker background's width taken by the picture drawn inside it. */
	private static final float MARKER_INNER_RATIO = 0.8f;
	private static final String MARKER_KEY_PREFIX = "MARKER:";
	private static final String CONTACT_KEY_PREFIX = "CONTACT:";
	private static final String MARKER_TYPE_TEMPORARY = "Chupa";
	private static final String MARKER_TYPE_ME = "you";
	/** Blur applied to contact photos when loadPhotoFromContactBook is asked to blur. */
	private static final int CONTACT_BLUR_RADIUS = 15;

	private static volatile ImageLoader instance;

	/** The temporary marker placed where the map was tapped; replaced by the next one. */
	public Marker tapMarker;
	/** The user's own marker on a map screen that does not cluster. */
	public Marker myMarker;

	private final Context context;
	private final MemoryCache memoryCache;
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor;
	private final ExecutorService markerExecutor;
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final List<Future<?>> markerTasks = Collections.synchronizedList(new ArrayList<Future<?>>());
	private final AtomicInteger markerGeneration = new AtomicInteger();
	private final int maxSize;
	private MarkerData lastMyMarkerData;

	private ImageLoader(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.memoryCache = MemoryCache.getInstance();
		this.fileCache = new FileCache(this.context);
		this.executor = Executors.newFixedThreadPool(THREAD_COUNT, new LoaderThreadFactory("ImageLoader"));
		this.markerExecutor = Executors.newSingleThreadExecutor(new LoaderThreadFactory("ImageLoader-markers"));
		DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
		this.maxSize = screen > 0 ? screen : DEFAULT_MAX_SIZE;
	}

	public static ImageLoader getInstance(Context context) {
		ImageLoader local = instance;
		if (local == null) {
			synchronized (ImageLoader.class) {
				local = instance;
				if (local == null) {
					local = new ImageLoader(context);
					instance = local;
				}
			}
		}
		return local;
	}

	// ---------------------------------------------------------------------------------------
	// ImageViews
	// ---------------------------------------------------------------------------------------

	/**
	 * Shows the picture at url in imageView; round cuts it to a centred circle. An empty or null
	 * url leaves the view as it is. onLoaded (may be null) runs on the main thread after the
	 * picture has been set, unless the view was given another picture meanwhile.
	 */
	public void DisplayImage(String url, ImageView imageView, boolean round, Runnable onLoaded) {
		DisplayImage(url, imageView, round, 0, 0, 0, onLoaded);
	}

	/**
	 * As DisplayImage(String, ImageView, boolean, Runnable). When width and height are positive the
	 * picture is cropped to their aspect ratio and scaled to exactly that size; a positive
	 * blurRadius blurs it by that many pixels (zero or less: no blur).
	 */
	public void DisplayImage(final String url, final ImageView imageView, final boolean round, final int width,
			final int height, final int blurRadius, final Runnable onLoaded) {
		if (imageView == null) {
			return;
		}
		if (isEmpty(url)) {
			imageViews.remove(imageView);
			return;
		}
		final String key = viewKey(url, round, width, height, blurRadius);
		imageViews.put(imageView, key);
		final Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					applyToView(imageView, key, cached, onLoaded);
				}
			});
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if (!key.equals(imageViews.get(imageView))) {
					return;
				}
				final Bitmap bitmap = loadForView(url, round, width, height, blurRadius);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyToView(imageView, key, bitmap, onLoaded);
					}
				});
			}
		});
	}

	/**
	 * For views that are drawn once and not updated later, such as a map info window: a picture
	 * already in memory or on disk is set before this method returns; anything else is loaded as
	 * DisplayImage does.
	 */
	public void DisplayImageAtOnce(String url, ImageView imageView, boolean round, Runnable onLoaded) {
		if (imageView == null || isEmpty(url)) {
			return;
		}
		String key = viewKey(url, round, 0, 0, 0);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null && isHttp(url)) {
			File file = fileCache.getFile(url);
			if (file.exists() && file.length() > 0) {
				bitmap = transform(decodeFileScaled(file, maxSize, maxSize), round, 0, 0, 0);
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
			}
		}
		if (bitmap != null && Looper.myLooper() == Looper.getMainLooper()) {
			imageViews.put(imageView, key);
			applyToView(imageView, key, bitmap, onLoaded);
			return;
		}
		DisplayImage(url, imageView, round, onLoaded);
	}

	/**
	 * Shows the photo of the contact-book entry with this id, read at once. round cuts it to a
	 * circle, blur blurs it, highRes asks for the full-size photo instead of the thumbnail. The
	 * view is left as it is when the entry has no photo or the id is not a number.
	 */
	public void loadPhotoFromContactBook(String contactId, ImageView imageView, boolean round, boolean blur,
			boolean highRes) {
		if (imageView == null || contactId == null) {
			return;
		}
		String key = CONTACT_KEY_PREFIX + contactId + "|r" + round + "|b" + blur + "|h" + highRes;
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			bitmap = loadContactPhoto(context, contactId, highRes);
			if (bitmap == null) {
				return;
			}
			bitmap = transform(bitmap, round, 0, 0, blur ? CONTACT_BLUR_RADIUS : 0);
			memoryCache.put(key, bitmap);
		}
		imageViews.put(imageView, key);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * True when id is the number of a contact-book entry that has a photo.
	 */
	public static boolean checkContactImgExists(String id, Context context) {
		Long contactId = parseId(id);
		if (contactId == null || context == null) {
			return false;
		}
		InputStream in = null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			return in != null;
		} catch (Exception e) {
			// No permission to read contacts, or no contacts provider: treated as no photo.
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Decodes a picture file, scaled down to at most the screen size. Null if it cannot be read.
	 */
	public Bitmap decodeFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return decodeFileScaled(file, maxSize, maxSize);
	}

	/**
	 * Decodes the picture behind a content:// or file:// URI, scaled down to at most the screen
	 * size. Null if it cannot be read.
	 */
	public Bitmap decodeFromUri(String uri, Context context) {
		if (isEmpty(uri)) {
			return null;
		}
		return decodeUriScaled(context != null ? context : this.context, Uri.parse(uri), maxSize, maxSize);
	}

	// ---------------------------------------------------------------------------------------
	// Map markers
	// ---------------------------------------------------------------------------------------

	/**
	 * Builds the icon for data (image drawn inside the backRes pin, see setMarkerIcon) and places
	 * the marker on the fragment's map. Markers are placed one after another in the order asked,
	 * so afterAdded (may be null), which runs on the main thread once this marker is placed, also
	 * runs after every marker asked for before it. Data of type "Chupa" is the temporary tap marker:
	 * it goes straight onto the map and replaces the previous one (kept in tapMarker). Otherwise the
	 * data goes to the cluster manager, or onto the map and into getHashMap() when there is no
	 * cluster manager. A new "you" marker replaces the previous "you" marker.
	 */
	public void addNewMarkerOnMap(final IMapFragment fragment, final MarkerData data, final String image,
			final Integer backRes, final boolean isContact, final Runnable afterAdded) {
		if (fragment == null || data == null) {
			return;
		}
		// An icon made before is placed at once (as setMarkerIcon applies one), so the next batch's
		// cancelAllMarkersTasks cannot drop this marker while it waits for the main thread.
		BitmapDescriptor cached = memoryCache.getMarker(markerKey(image, backRes, isContact));
		if (cached != null && Looper.myLooper() == Looper.getMainLooper()) {
			placeMarker(fragment, data, cached);
			if (afterAdded != null) {
				afterAdded.run();
			}
			return;
		}
		final int generation = markerGeneration.get();
		// The own-location ("you") marker belongs to no batch, so a batch's cancel leaves it.
		final boolean own = MARKER_TYPE_ME.equals(data.type);
		Future<?> task = markerExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (!own && generation != markerGeneration.get()) {
					return;
				}
				final BitmapDescriptor icon = getMarkerIcon(image, backRes, isContact);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!own && generation != markerGeneration.get()) {
							return;
						}
						try {
							placeMarker(fragment, data, icon);
						} catch (RuntimeException e) {
							// The map screen may be gone by now.
							e.printStackTrace();
							return;
						}
						if (afterAdded != null) {
							afterAdded.run();
						}
					}
				});
			}
		});
		if (!own) {
			markerTasks.add(task);
		}
	}

	/**
	 * Drops every marker placement asked for and not yet done, including its afterAdded callback,
	 * but the own-location ("you") marker's.
	 */
	public void cancelAllMarkersTasks() {
		markerGeneration.incrementAndGet();
		synchronized (markerTasks) {
			for (Future<?> task : markerTasks) {
				task.cancel(false);
			}
			markerTasks.clear();
		}
	}

	/**
	 * Gives the marker the icon for image: a contact photo when isContact, a drawable when image is
	 * a resource id, else the picture at the URL. With a backRes the picture is drawn inside that
	 * drawable (photos cut to a circle), without one it is used as it is. after (may be null) runs
	 * on the main thread once the icon is set.
	 */
	public void setMarkerIcon(IMapFragment fragment, final Marker marker, final String image, final Integer backRes,
			final boolean isContact, final Runnable after) {
		if (marker == null) {
			return;
		}
		BitmapDescriptor cached = memoryCache.getMarker(markerKey(image, backRes, isContact));
		if (cached != null && Looper.myLooper() == Looper.getMainLooper()) {
			applyIcon(marker, cached, after);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final BitmapDescriptor icon = getMarkerIcon(image, backRes, isContact);
				if (icon == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyIcon(marker, icon, after);
					}
				});
			}
		});
	}

	private void applyIcon(Marker marker, BitmapDescriptor icon, Runnable after) {
		try {
			marker.setIcon(icon);
		} catch (RuntimeException e) {
			// The marker was removed from the map meanwhile.
			e.printStackTrace();
			return;
		}
		if (after != null) {
			after.run();
		}
	}

	private void placeMarker(IMapFragment fragment, MarkerData data, BitmapDescriptor icon) {
		if (fragment.getAct() == null) {
			return;
		}
		GoogleMap map = fragment.getGoogleMap();
		ClusterManager<MarkerData> clusterManager = fragment.getClusterManager();

		if (MARKER_TYPE_TEMPORARY.equals(data.type)) {
			if (map == null) {
				return;
			}
			if (tapMarker != null) {
				tapMarker.remove();
			}
			tapMarker = map.addMarker(markerOptions(data, icon));
			return;
		}

		if (clusterManager != null) {
			boolean isMe = MARKER_TYPE_ME.equals(data.type);
			if (isMe && lastMyMarkerData != null) {
				clusterManager.removeItem(lastMyMarkerData);
			}
			fragment.addMarkerDataToAddOnMap(data);
			if (isMe) {
				lastMyMarkerData = data;
				clusterManager.cluster();
			}
			return;
		}

		if (map == null) {
			return;
		}
		Marker marker = map.addMarker(markerOptions(data, icon));
		HashMap<Marker, MarkerData> markers = fragment.getHashMap();
		if (markers != null) {
			markers.put(marker, data);
		}
		if (MARKER_TYPE_ME.equals(data.type)) {
			if (myMarker != null && myMarker != marker) {
				if (markers != null) {
					markers.remove(myMarker);
				}
				myMarker.remove();
			}
			myMarker = marker;
		}
	}

	private static MarkerOptions markerOptions(MarkerData data, BitmapDescriptor icon) {
		MarkerOptions options = new MarkerOptions().position(data.getPosition()).title(data.name);
		if (icon != null) {
			options.icon(icon);
		}
		return options;
	}

	/**
	 * The icon from the marker cache, or built now (this may download) and cached. Null when there
	 * is neither a picture nor a background.
	 */
	private BitmapDescriptor getMarkerIcon(String image, Integer backRes, boolean isContact) {
		String key = markerKey(image, backRes, isContact);
		BitmapDescriptor icon = memoryCache.getMarker(key);
		if (icon != null) {
			return icon;
		}
		Bitmap bitmap = buildMarkerBitmap(image, backRes, isContact);
		if (bitmap == null) {
			return null;
		}
		return memoryCache.putMarker(key, bitmap);
	}

	private Bitmap buildMarkerBitmap(String image, Integer backRes, boolean isContact) {
		Bitmap back = backRes != null ? drawableToBitmap(backRes) : null;
		float density = context.getResources().getDisplayMetrics().density;
		int photoSize = back != null ? Math.round(back.getWidth() * MARKER_INNER_RATIO)
				: Math.round(MARKER_PHOTO_SIZE_DP * density);

		Bitmap picture = null;
		boolean isPhoto = true;
		if (isContact) {
			picture = loadContactPhoto(context, image, false);
		} else if (parseId(image) != null) {
			picture = drawableToBitmap(parseId(image).intValue());
			isPhoto = false;
		} else if (!isEmpty(image)) {
			picture = loadSource(image, photoSize, photoSize);
		}

		if (back == null) {
			if (picture == null || !isPhoto) {
				return picture;
			}
			return scale(ImageProcessor.CropCenterAndRound(picture), photoSize, photoSize);
		}
		if (picture == null) {
			return back;
		}

		Bitmap result = back.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		int left = (result.getWidth() - photoSize) / 2;
		int top = left;
		if (isPhoto) {
			Bitmap round = ImageProcessor.CropCenterAndRound(picture);
			if (round != null) {
				canvas.drawBitmap(round, null, new Rect(left, top, left + photoSize, top + photoSize), paint);
			}
		} else {
			// Icons keep their proportions and are centred in the same square.
			float ratio = Math.min(photoSize / (float) picture.getWidth(), photoSize / (float) picture.getHeight());
			float w = picture.getWidth() * ratio;
			float h = picture.getHeight() * ratio;
			float x = left + (photoSize - w) / 2f;
			float y = top + (photoSize - h) / 2f;
			canvas.drawBitmap(picture, null, new RectF(x, y, x + w, y + h), paint);
		}
		return result;
	}

	private Bitmap drawableToBitmap(int resId) {
		try {
			Drawable drawable = context.getResources().getDrawable(resId);
			if (drawable == null) {
				return null;
			}
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			float density = context.getResources().getDisplayMetrics().density;
			int fallback = Math.round(MARKER_PHOTO_SIZE_DP * density);
			int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
			int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			return bitmap;
		} catch (RuntimeException e) {
			// Not a drawable id.
			return null;
		}
	}

	private static String markerKey(String image, Integer backRes, boolean isContact) {
		return MARKER_KEY_PREFIX + image + "|" + backRes + "|" + isContact;
	}

	// ---------------------------------------------------------------------------------------
	// Loading and decoding
	// ---------------------------------------------------------------------------------------

	private Bitmap loadForView(String url, boolean round, int width, int height, int blurRadius) {
		int reqWidth = width > 0 ? width : maxSize;
		int reqHeight = height > 0 ? height : maxSize;
		try {
			return transform(loadSource(url, reqWidth, reqHeight), round, width, height, blurRadius);
		} catch (OutOfMemoryError e) {
			memoryCache.clear();
			return null;
		}
	}

	/**
	 * Reads the picture behind any supported source, decoded no smaller than needed for the
	 * requested size.
	 */
	private Bitmap loadSource(String source, int reqWidth, int reqHeight) {
		if (isEmpty(source)) {
			return null;
		}
		if (parseId(source) != null) {
			return loadContactPhoto(context, source, false);
		}
		if (isHttp(source)) {
			File file = download(source);
			return file != null ? decodeFileScaled(file, reqWidth, reqHeight) : null;
		}
		if (source.startsWith("content:") || source.startsWith("file:") || source.startsWith("android.resource:")) {
			return decodeUriScaled(context, Uri.parse(source), reqWidth, reqHeight);
		}
		return decodeFileScaled(new File(source), reqWidth, reqHeight);
	}

	/**
	 * The cached copy of the URL's content, downloaded first when missing. Null on failure, which
	 * leaves no partial file behind.
	 */
	private File download(String url) {
		File file = fileCache.getFile(url);
		if (file.exists() && file.length() > 0) {
			return file;
		}
		File partial = new File(file.getPath() + ".part" + Thread.currentThread().getId());
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URL address = new URL(url);
			for (int redirects = 0; ; redirects++) {
				connection = (HttpURLConnection) address.openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
				connection.setReadTimeout(READ_TIMEOUT_MS);
				connection.setInstanceFollowRedirects(true);
				int code = connection.getResponseCode();
				if (code >= 300 && code < 400 && redirects < MAX_REDIRECTS
						&& connection.getHeaderField("Location") != null) {
					// Covers redirects between http and https, which HttpURLConnection does not follow.
					address = new URL(address, connection.getHeaderField("Location"));
					connection.disconnect();
					continue;
				}
				if (code < 200 || code >= 300) {
					return null;
				}
				break;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partial);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
			if (partial.length() == 0 || !partial.renameTo(file)) {
				return null;
			}
			fileCache.checkCacheSize();
			return file.exists() ? file : null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null) {
				connection.disconnect();
			}
			if (partial.exists()) {
				partial.delete();
			}
		}
	}

	private static Bitmap decodeFileScaled(File file, int reqWidth, int reqHeight) {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static Bitmap decodeUriScaled(Context context, Uri uri, int reqWidth, int reqHeight) {
		ContentResolver resolver = context.getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			BitmapFactory.decodeStream(in, null, bounds);
			closeQuietly(in);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
			in = resolver.openInputStream(uri);
			return in != null ? BitmapFactory.decodeStream(in, null, options) : null;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The largest power of two that keeps the decoded picture at least as large as requested in
	 * both directions.
	 */
	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return sample;
		}
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap loadContactPhoto(Context context, String contactId, boolean highRes) {
		Long id = parseId(contactId);
		if (id == null) {
			return null;
		}
		InputStream in = null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, highRes);
			return in != null ? BitmapFactory.decodeStream(in) : null;
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Applies, in order: crop and scale to width x height, blur, round cut.
	 */
	private Bitmap transform(Bitmap bitmap, boolean round, int width, int height, int blurRadius) {
		if (bitmap == null) {
			return null;
		}
		if (width > 0 && height > 0) {
			bitmap = cropToSize(bitmap, width, height);
		}
		if (blurRadius > 0) {
			bitmap = ImageProcessor.fastblur(bitmap, blurRadius, context);
		}
		if (round) {
			bitmap = ImageProcessor.CropCenterAndRound(bitmap);
		}
		return bitmap;
	}

	private static Bitmap cropToSize(Bitmap source, int width, int height) {
		float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
		float cropWidth = width / scale;
		float cropHeight = height / scale;
		int left = Math.round((source.getWidth() - cropWidth) / 2f);
		int top = Math.round((source.getHeight() - cropHeight) / 2f);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, new Rect(left, top, left + Math.round(cropWidth), top + Math.round(cropHeight)),
				new Rect(0, 0, width, height), paint);
		return result;
	}

	private static Bitmap scale(Bitmap bitmap, int width, int height) {
		if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height) || width <= 0
				|| height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// ---------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------

	private void applyToView(ImageView imageView, String key, Bitmap bitmap, Runnable onLoaded) {
		if (bitmap == null || !key.equals(imageViews.get(imageView))) {
			return;
		}
		imageView.setImageBitmap(bitmap);
		if (onLoaded != null) {
			onLoaded.run();
		}
	}

	private void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	private static String viewKey(String url, boolean round, int width, int height, int blurRadius) {
		return url + "|r" + round + "|w" + Math.max(width, 0) + "|h" + Math.max(height, 0) + "|b"
				+ Math.max(blurRadius, 0);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static boolean isHttp(String value) {
		return value.startsWith("http://") || value.startsWith("https://");
	}

	private static Long parseId(String value) {
		if (isEmpty(value)) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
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

	private static final class LoaderThreadFactory implements ThreadFactory {
		private final String name;
		private final AtomicInteger count = new AtomicInteger();

		LoaderThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY + 1);
			return thread;
		}
	}
}
