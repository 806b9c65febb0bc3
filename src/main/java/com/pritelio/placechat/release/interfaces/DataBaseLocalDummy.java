/*
 * Implements DataBaseLocal without storing anything: both reads return a new empty collection
 * rather than null, so callers can iterate without a null check, and updateUsers always reports
 * failure.
 */
package com.pritelio.placechat.release.interfaces;

import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelNotificationMessage;

import java.util.ArrayList;

public class DataBaseLocalDummy implements DataBaseLocal{

	@Override
	public AdapterList<ModUser> getUsers(String[] stringsToFindInStatus, int page_offset) {
		// A fresh empty list on each call; the status strings and page offset are ignored.
		return new AdapterList<ModUser>();
	}

	@Override
	public boolean updateUsers(AdapterList<ModUser> users, int page_offset) {
		return false;
	}

	@Override
	public ArrayList<ModelNotificationMessage> getUnreadMessagesAll() {
		return new ArrayList<ModelNotificationMessage>();
	}

}
