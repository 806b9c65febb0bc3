/*
 * Synchronizes the locally stored sticker sets with a list of set URLs passed in the intent's
 * "JSArray" extra. The service reads the recorded sets (name and byte size) from SettingsAdapter
 * and keeps those whose folder still matches its recorded size. It deletes sets that are no longer
 * offered or whose size changed, and collects the URLs of sets not yet present. A DownloadTask
 * then fetches each zip on the AsyncTask thread pool, unzips it, records the size and rewrites the
 * stored list in incoming order. The task reads fields that onHandleIntent filled in, such as
 * jsArrayFromStorage, incomingSetsNames and dirToDownload.
 */
package com.pritelio.placechat.release.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pritelio.placechat.release.ZipUtil;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickersDownloadService extends IntentService {

	/**
	 * Root folder of all sets, chosen by defineDirToDownload; it must be set before
	 * getAvailableSpace and the name checks use it.
	 */
	String dirToDownload;
	public final static String DOWNLOAD_STICKERS_SERVICE_CALLBACK = "com.pritelio.placechat.release.services.StickersDownloadService";
	DownloadTask downloadTask;
	Context context;
	/**
	 * Free bytes in dirToDownload, re-read before every download so earlier downloads are
	 * accounted for.
	 */
	long availableSpace;
	JSONArray jsArrayFromStorage, inputJsArray;
	/**
	 * Set to false only when a download is skipped for lack of space; it is sent as the "alright"
	 * extra.
	 */
	private boolean allStickersDone = true;
	/**
	 * Holds recorded sets whose folder exists with a matching size; after the removeAll in
	 * onHandleIntent it holds only the stale names.
	 */
	ArrayList<String> setsNamesInStorage = new ArrayList<String>();
	/**
	 * Set names parsed from the incoming URLs, in input order; the task later orders the stored
	 * list by it.
	 */
	ArrayList<String> incomingSetsNames = new ArrayList<String>();
	/**
	 * Filled first with size-mismatched sets from checkStickersInStorage, then with stored sets
	 * that are no longer offered.
	 */
	ArrayList<String> setsToDel = new ArrayList<String>();

	public StickersDownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		context = getApplicationContext();
		defineDirToDownload();
		getAvailableSpace();

		try {
			// The stored list is checked before the incoming URLs are scanned, because the scan
			// needs setsNamesInStorage to be complete.
			jsArrayFromStorage = new JSONArray(SettingsAdapter.ReadStickerSets(context));
			checkStickersInStorage(jsArrayFromStorage);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String jsonArString = intent.getStringExtra("JSArray");
		try {
			this.inputJsArray = new JSONArray(jsonArString);

			ArrayList<String> urlToDownload = new ArrayList<String>();

			for (int i = 0; i < inputJsArray.length(); i++) {
				try {
					String url = inputJsArray.getJSONObject(i).getString("url");
					// The set name is the text between the last "/" and the last "_", so
					// ".../cats_12.zip" gives "cats".
					String nameToCheck = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("_"));

					incomingSetsNames.add(i, nameToCheck);

					// Only sets not already present intact are queued, and only names that resolve
					// to a direct child of the sticker folder.
					if (!setsNamesInStorage.contains(nameToCheck) && isSetNameInDir(dirToDownload, nameToCheck)) {
						urlToDownload.add(inputJsArray.getJSONObject(i).getString("url"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// stored sets that are no longer offered get deleted
			setsNamesInStorage.removeAll(incomingSetsNames);
			setsToDel.addAll(setsNamesInStorage);
			
			// Each stale set is dropped from the stored JSON, and its folder is removed if the
			// name passes the same path check.
			for(String itemToDel : setsToDel){
				removeFromJSArray(itemToDel);
				if (isSetNameInDir(dirToDownload, itemToDel)) {
					deleteSet(dirToDownload + "/" + itemToDel);
				}
			}

			// The list is written here only when something was removed; new sets are written by
			// the task.
			if (!setsToDel.isEmpty()) {
				SettingsAdapter.WriteStickerSets(context, jsArrayFromStorage.toString());
			}

			if (!urlToDownload.isEmpty()) {
				downloadStickers(urlToDownload);
			}

		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}

	private void getAvailableSpace() {
		File file = new File(dirToDownload);
		availableSpace = file.getFreeSpace();
	}

	/**
	 * Canonicalizes both paths and accepts the name only when its resolved parent is exactly the
	 * base, so "a/b" or "../x" returns false; an IOException also gives false.
	 */
	private boolean isSetNameInDir(String base, String name) {
		try {
			File baseDir = new File(base).getCanonicalFile();
			File target = new File(baseDir, name).getCanonicalFile();
			return baseDir.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rebuilds jsArrayFromStorage without the entries whose "name" equals the argument; an entry
	 * whose "name" cannot be read is dropped too.
	 */
	private void removeFromJSArray(String itemToDel) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>(jsArrayFromStorage.length());

		for (int i = 0; i < jsArrayFromStorage.length(); i++) {
			try {
				JSONObject obj = jsArrayFromStorage.getJSONObject(i);
				if (obj != null) {
					if (!obj.getString("name").equals(itemToDel)) {
						list.add(obj);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		jsArrayFromStorage = new JSONArray(list);
	}

	/**
	 * For each recorded set whose folder exists, compares the stored "size" string with the
	 * folder's current total. A match counts as present, and a mismatch is queued for deletion. A
	 * recorded set with no folder lands in neither list, so it is downloaded again when offered.
	 */
	private void checkStickersInStorage(JSONArray jsArrayFromStorage) {

		try {
			if (jsArrayFromStorage != null) {
				for (int i = 0; i < jsArrayFromStorage.length(); i++) {
					
					JSONObject obj = jsArrayFromStorage.getJSONObject(i);
				
					File dir = new File(dirToDownload, obj.getString("name"));
					if (dir.exists()) {
						if (jsArrayFromStorage.getJSONObject(i).getString("size").equals(String.valueOf(folderSize(dir)))) {
							setsNamesInStorage.add(obj.getString("name"));
						}else{
							setsToDel.add(obj.getString("name"));
						}
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * External storage is used when it is mounted, otherwise the app's files dir. The chosen path
	 * is saved to settings only when it differs from the saved one.
	 */
	private void defineDirToDownload() {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dirToDownload = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.placechat/stickers";
		} else {
			dirToDownload = context.getFilesDir().getAbsolutePath() + "/.placechat/stickers";
		}
		File direct = new File(dirToDownload);
		if (!direct.exists()) {
			direct.mkdirs();
		}

		if (!SettingsAdapter.ReadDownloadDir(context).equals(dirToDownload)) {
			SettingsAdapter.WriteDownloadDir(context, dirToDownload);
		}

	}

	/**
	 * Sums file lengths recursively; this total is the "size" recorded after an unzip and compared
	 * on the next run.
	 */
	public static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	/**
	 * Children, including nested subfolders, are deleted before the folder itself.
	 */
	public void deleteSet(String path) {
		File fileOrDirectory = new File(path);
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) {
				String[] children = fileOrDirectory.list();
				for (int i = 0; i < children.length; i++) {
					deleteSet(new File(fileOrDirectory, children[i]).getPath());
				}
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * The task runs on the shared thread pool, not on this service's worker thread, so
	 * onHandleIntent can return before the downloads finish.
	 */
	public void downloadStickers(ArrayList<String> url) {
		if (this.dirToDownload != null) {
			downloadTask = new DownloadTask(url, dirToDownload);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * completed() uses the builder created in onPreExecute, so this works only after the task has
	 * started.
	 */
	public void cancelAllTasks() {
		if (downloadTask != null) {
			downloadTask.mNotificationHelper.completed();
			downloadTask.cancel(true);
		}
	}

	/**
	 * Downloads the URLs one at a time; each loop pass handles one index, and the finally block
	 * always advances it.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Void> {

		ArrayList<String> urls;
		String dirDown;
		NotificationHelper mNotificationHelper;

		public DownloadTask(ArrayList<String> url, String dir) {
			urls = new ArrayList<String>(url);
			dirDown = dir;
			mNotificationHelper = new NotificationHelper(context);
		}

		@Override
		protected void onPreExecute() {
			mNotificationHelper.createNotification();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			int count;
			int urlIndex = 0;
			boolean stop = false;
			JSONArray setsToSettingsAdapter = new JSONArray();
			OutputStream output = null;
			InputStream input = null;

			while (stop == false) {
				try {
					getAvailableSpace();

					URL url = new URL(urls.get(urlIndex));
					URLConnection conection = url.openConnection();
					conection.connect();
					int lenghtOfFile = conection.getContentLength();

					// stop when free space is not above three times the file size
					if (availableSpace <= lenghtOfFile * 3) {
						// Jumping urlIndex to the list size makes the finally block end the loop,
						// skipping all remaining sets; for example, a 10 MB zip needs more than 30
						// MB free.
						urlIndex = this.urls.size();
						allStickersDone = false;
						continue;
					}

					String nameToCheck = urls.get(urlIndex).substring(urls.get(urlIndex).lastIndexOf("/") + 1,
							urls.get(urlIndex).lastIndexOf("_"));

					// A rejected name goes straight to the finally block, which moves on to the
					// next URL.
					if (!isSetNameInDir(dirDown, nameToCheck)) {
						continue;
					}

					File zip = new File(dirDown, "/" + nameToCheck + ".zip");

					input = new BufferedInputStream(url.openStream());
					output = new FileOutputStream(zip);

					byte data[] = new byte[1024];

					long total = 0;

					while ((count = input.read(data)) != -1) {
						total += count;

						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

					// Only a successful unzip records the set with its extracted size and deletes
					// the zip.
					if (ZipUtil.unzip(zip) == true) {

						File dir = new File(dirDown, "/" + nameToCheck);

						setsToSettingsAdapter.put(new JSONObject().put("name", nameToCheck).put("size",
								String.valueOf(folderSize(dir))));

						zip.delete();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing and nulling here covers a failure mid-copy, and each pass then
					// starts with null streams.
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						output = null;
					}
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						input = null;
					}

					urlIndex++;

					if (urlIndex >= urls.size()) {
						stop = true;
					}
				}
			}

			// With no stored sets, the new entries are written as they are. Otherwise each new
			// entry is appended, the list is rebuilt with only the names in incomingSetsNames and
			// in that order, and it is written after every append, so the last write holds all of
			// them.
			if (jsArrayFromStorage.length() == 0) {
				if (setsToSettingsAdapter.length() != 0) {
					SettingsAdapter.WriteStickerSets(context, setsToSettingsAdapter.toString());
				}
			} else {
				if (setsToSettingsAdapter.length() != 0) {
					
					for (int i = 0; i < setsToSettingsAdapter.length(); i++) {
						
						try {
							jsArrayFromStorage.put(setsToSettingsAdapter.getJSONObject(i));
							
							JSONArray result = new JSONArray();
							for(int l = 0; l < incomingSetsNames.size(); l++){
								
								JSONObject tmp = findObj(incomingSetsNames.get(l));
								
								if(tmp != null){
									result.put(tmp);
								}
							}
							
							SettingsAdapter.WriteStickerSets(context, result.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			}

			return null;
		}
		
		/**
		 * Linear search of jsArrayFromStorage by "name"; returns null when no entry matches.
		 */
		private JSONObject findObj(String name){
			
			for (int i = 0; i < jsArrayFromStorage.length(); i++) {
				
				try {
					JSONObject obj = jsArrayFromStorage.getJSONObject(i);
					if (obj != null) {
						if (obj.getString("name").equals(name)) {
							return obj;
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * Runs on the main thread after doInBackground; the local callback is sent before the
		 * notification is closed.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			sendBroadcastToMainactivity();
			mNotificationHelper.completed();
		}

		protected void sendBroadcastToMainactivity() {

			Intent localIntent = new Intent(DOWNLOAD_STICKERS_SERVICE_CALLBACK).putExtra("alright", allStickersDone);
			LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
		}

		/**
		 * Uses one fixed notification id, so the progress and completion notices replace each
		 * other.
		 */
		private class NotificationHelper {
			private int NOTIFICATION_ID = 1;
			private NotificationCompat.Builder mBuilder;
			private Context mContext;
			private NotificationManager mNotificationManager;

			public NotificationHelper(Context context) {
				mContext = context;
			}

			@SuppressWarnings("deprecation")
			public void createNotification() {
				// Get a reference to NotificationManager:
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(mContext);
				mBuilder.setContentTitle("Stickers Download").setContentText("Download in progress")
						.setSmallIcon(android.R.drawable.stat_sys_download);
				mBuilder.setPriority(0);

				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}

			/**
			 * Posts the "complete" text and cancels it right away, then also sends the global
			 * "StickersLoaded" broadcast alongside the local callback.
			 */
			public void completed() {
				mBuilder.setContentText("Download complete").setProgress(0, 0, false);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				mNotificationManager.cancel(NOTIFICATION_ID);

				Intent i = new Intent("StickersLoaded");
				sendBroadcast(i);

			}
		}
	}

}
