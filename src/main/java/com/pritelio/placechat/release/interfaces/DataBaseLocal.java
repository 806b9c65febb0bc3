/*
 * Contract for local storage that reads and writes pages of users, chosen by strings matched
 * against their status, and returns every unread message notification; DataBaseLocalDummy
 * implements it with no storage.
 */
package com.pritelio.placechat.release.interfaces;

import com.pritelio.placechat.release.models.AdapterList;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelNotificationMessage;

import java.util.ArrayList;

public interface DataBaseLocal {

	// GET : users online || offline
	public AdapterList<ModUser> getUsers(String[] stringsToFindInStatus, int page_offset);

	// UPDATE : users online || offline
	public boolean updateUsers(AdapterList<ModUser> users, int page_offset);

	// GET : unread messages
	public ArrayList<ModelNotificationMessage> getUnreadMessagesAll();

}
