/*
 * Process-wide holder of the room list and a sync-needed flag, which starts true.
 */
package com.pritelio.placechat.release.models;

import android.content.Context;

public class SessionDataRooms {
	private static SessionDataRooms mDefaultInstance;
	private AdapterList<ModRoom> rooms = new AdapterList<ModRoom>();
	private boolean isNeedSync = true;

	public boolean isNeedSync() {
		return isNeedSync;
	}

	public void setIsNeedSync(boolean isNeedSync) {
		this.isNeedSync = isNeedSync;
	}

	public AdapterList<ModRoom> getRooms() {
		return rooms;
	}

	/**
	 * Lazily creates one instance; only the first call's context reaches the constructor, which
	 * does not use it.
	 */
	public static SessionDataRooms getInstance(Context context) {
		SessionDataRooms localInstance = mDefaultInstance;
		if (localInstance == null) {
			synchronized (SessionDataRooms.class) {
				localInstance = mDefaultInstance;
				if (localInstance == null) {
					mDefaultInstance = localInstance = new SessionDataRooms(context);
				}
			}
		}
		return localInstance;
	}

	public SessionDataRooms(Context context) {
	}

}
