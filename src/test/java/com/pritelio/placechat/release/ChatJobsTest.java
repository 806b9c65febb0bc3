/*
 * Robolectric tests, built on AppRun, that drive the app's chat screens against the local server,
 * with Peer as a second phone that signs in over plain socket.io and posts messages. Each test
 * signs Ann in, or signs up a guest, and waits for the session to be authorized. It then reaches a
 * place's chat through firstPlaceRow and openChatFromRow, acts as a finger or another app would,
 * and checks three things: the server's stored messages, the app's local database through
 * DBAdapter, and the texts the chat list shows. Menus and the add-image button are used only after
 * waitForSideMenus, because they come once the chat's background has loaded. The helpers at the
 * end simulate drags, count list rows and read the app's sound pool by reflection.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.activities.ShowCaseActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.ListAdapterGeoChats;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModMessageFull;
import com.pritelio.placechat.release.models.ModRoom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** Chat in a room and one to one, a photo in chat, stickers. */
public class ChatJobsTest extends AppRun {

    // ------------------------------------------------------------------ chat

    @Test
    public void chatPagesHistoryAndAReplyWithAnEmoticonIsConfirmedByItsEcho() throws Exception {
        // Creates Ann on the server and stores her key, so the launcher goes straight to the main
        // screen without registration.
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        View row = firstPlaceRow(main);
        // The place's server id, read from the row's ViewHolder; Bob posts into this room and the
        // reply is checked against it.
        final String placeId = placeOf(row);
        Peer bob = new Peer("Bob");
        // Forty geo messages; Peer numbers their messIds from 1 to 40, so each one is distinct.
        for (int i = 1; i <= 40; i++) bob.say(placeId, "geo", "old " + i);
        // Opening the chat only after all 40 are stored makes the first page come from the full
        // history and not from part of it.
        runUntil("Bob's 40 messages stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().getMessages().size() == 40;
            }
        });

        final ChatActivity chat = openChatFromRow(main, row);
        final ListView list = (ListView) chat.findViewById(R.id.lvChat);
        // The first page holds 30 of the 40 messages. The newest, "old 40", is among them, and the
        // 10 older ones arrive only after the pull below, giving 40.
        runUntil("first page shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return messagesIn(list) == 30;
            }
        });
        assertTrue(texts(list).contains("old 40"));
        pullForOlder(list);
        assertEquals(40, messagesIn(list));

        // a reply: tapping Bob's text addresses him, an emoticon follows
        TextView bobsText = firstTextFromOthers(list);
        assertTrue(bobsText.getText().toString().startsWith("old "));
        // Tapping another user's text addresses that user: the input becomes "Bob, ", and the
        // emoticon chosen below is appended to it.
        bobsText.performClick();
        host.step();
        click(chat, R.id.smile_btn);
        // The emoticon panel is a PopupWindow and not part of the activity's views, so it is taken
        // from the latest popup the application shadow recorded.
        final GridView emoticons = (GridView) Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.emoticons_grid);
        runUntil("the emoticons shown", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return emoticons.getChildCount() > 0;
            }
        });
        // The first cell inserts the tag "(happy)", which turns "Bob, " into "Bob, (happy)".
        emoticons.getChildAt(0).performClick();
        EditText input = (EditText) chat.findViewById(R.id.etMessageText);
        assertEquals("Bob, (happy)", input.getText().toString());

        // Sending clears the input at once, before the server has answered.
        click(chat, R.id.btnSendMessage);
        assertEquals("", input.getText().toString());
        // Confirmation needs both checks: the server holds 41 messages (40 plus the reply), and no
        // local row is still unsent, which is what the server's echo of the message settles.
        runUntil("the echo confirms the message", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().getMessages().size() == 41 && new DBAdapter(app).GetNotSendedMessages().isEmpty();
            }
        });
        PlaceChatState.Message sent = last(server.getState().getMessages());
        assertEquals("Bob, (happy)", sent.text);
        assertEquals(placeId, sent.room);
        // One entry read from the start of the place's local history; its sId must equal the
        // server's id of the reply, which links the local row to the stored message.
        ModMessageFull stored = new DBAdapter(app).GetHistory(placeId, 0, 1).get(0);
        assertEquals(sent.id, stored.sId);
        // An unsent message has status -1, as the offline test shows, so any status from 0 upward
        // means the echo was applied.
        assertTrue(stored.status >= 0);
        runUntil("the message shown as delivered", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains(chat.getString(R.string.WORD_STATUS_WROTE));
            }
        });
    }

    @Test
    public void textSentWhileTheServerIsAwayStaysUnsentAndGoesOutOnReconnect() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        final ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        final String placeId = chat.room.sId;
        final ListView list = (ListView) chat.findViewById(R.id.lvChat);

        // Stopping the server takes the app offline. The wait below ends once OnlineService
        // reports it is no longer authorized, so the send that follows runs in the offline path.
        server.stop();
        runUntil("the app sees the server gone", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !host.service(com.pritelio.placechat.release.services.OnlineService.class).getAuthorize();
            }
        });
        ((EditText) chat.findViewById(R.id.etMessageText)).setText("Are you there?");
        // Sent while offline, the text is kept as exactly one local unsent row with status -1 and
        // is shown as sending.
        click(chat, R.id.btnSendMessage);
        ArrayList<ModMessageFull> unsent = new DBAdapter(app).GetNotSendedMessages();
        assertEquals(1, unsent.size());
        assertEquals("Are you there?", unsent.get(0).text);
        assertEquals(-1, unsent.get(0).status);
        // The app's own messId for the text, kept so that the copy resent after the reconnect can
        // be matched to it on the server.
        String messId = unsent.get(0).mId;
        runUntil("the message shown as sending", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains(chat.getString(R.string.WORD_STATUS_SENDING));
            }
        });

        // Restarting the server lets the app reconnect; the wait ends when the local unsent queue
        // is empty.
        server.start();
        runUntil("the message resent and confirmed", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return new DBAdapter(app).GetNotSendedMessages().isEmpty();
            }
        });
        // Exactly one message on the server: the resend delivered it once, with the same messId
        // and in the same room.
        assertEquals(1, server.getState().getMessages().size());
        PlaceChatState.Message sent = server.getState().getMessages().get(0);
        assertEquals("Are you there?", sent.text);
        assertEquals(placeId, sent.room);
        assertEquals(messId, sent.messId);
        assertEquals(sent.id, new DBAdapter(app).GetHistory(placeId, 0, 1).get(0).sId);
    }

    @Test
    public void incomingMessagesSoundAndMarkOtherRoomsUnreadInTheLeftMenu() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        Peer bob = new Peer("Bob");
        final ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        final ListView list = (ListView) chat.findViewById(R.id.lvChat);
        // The chat's side menus exist only after this wait; the swipe and the menu list below
        // depend on them.
        waitForSideMenus(chat);

        // Clearing the pool's played record means that only sounds played after this point count
        // in the check below.
        soundPool().clearPlayed();
        bob.say(chat.room.sId, "geo", "Hi Ann");
        runUntil("Bob's message shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains("Hi Ann");
            }
        });
        // A message in the room that is open plays the in-chat sound.
        assertTrue(soundPool().wasResourcePlayed(R.raw.incoming_mess_in_chat));

        // A one-to-one message is addressed with Ann's own user id as the room and "tetatet" as
        // its type; it must show up only as an unread room in the left menu.
        bob.say(SettingsAdapter.ReadId(app), "tetatet", "Private hi");
        final ListView rooms = (ListView) chat.findViewById(R.id.sidemenu);
        runUntil("Bob's room listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1;
            }
        });
        assertFalse("a message for another room stays out of this one", texts(list).contains("Private hi"));
        // A 200 px drag to the right across the chat list opens the left menu.
        swipe(chat.findViewById(R.id.lvChat), 200);
        assertTrue(chat.menu.isMenuShowing());
        runUntil("the left menu laid out", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return rooms.getChildCount() == 1;
            }
        });
        View bobsRoom = rooms.getChildAt(0);
        assertEquals("Bob", ((TextView) bobsRoom.findViewById(R.id.chat_sidemenu_room_name)).getText().toString());
        // The badge counts the room's unread messages: one "Private hi".
        assertEquals("1", ((TextView) bobsRoom.findViewById(R.id.chat_sidemenu_room_badge)).getText().toString());

        // switching to Bob's room shows the private chat and a message goes to him alone
        bobsRoom.performClick();
        runUntil("the private chat shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains("Private hi");
            }
        });
        // The header now names the chat partner, which shows that the chat switched rooms.
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tvChatsName)).getText().toString());
        ((EditText) chat.findViewById(R.id.etMessageText)).setText("Hi Bob");
        click(chat, R.id.btnSendMessage);
        runUntil("the private message stored on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "Hi Bob".equals(last(server.getState().getMessages()).text);
            }
        });
        PlaceChatState.Message toBob = last(server.getState().getMessages());
        // A reply in a private room is sent with the type "tetatet" and with Bob's user id as the
        // room, so it goes to him alone.
        assertEquals("tetatet", toBob.typeRoom);
        assertEquals(bob.user.id, toBob.room);
    }

    @Test
    public void messageInAPrivateRoomStoredByAnEarlierRunIsListedInTheLeftMenu() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        Peer bob = new Peer("Bob");
        // A private room with Bob, as an earlier run of the app would have stored it in the local
        // database, saved before the chat is opened.
        ModRoom earlier = ModRoom.generateEmptyRoom(bob.user.id, "tetatet");
        earlier.name = "Bob";
        new DBAdapter(app).AddNewRoom(earlier);
        final ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        waitForSideMenus(chat);

        bob.say(SettingsAdapter.ReadId(app), "tetatet", "Hi again");
        final ListView rooms = (ListView) chat.findViewById(R.id.sidemenu);
        // Bob's new message must list this stored room in the left menu as one row, with no second
        // entry added for it.
        runUntil("Bob's room listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void rightMenuMutesTheRoomAndLeavingDropsIt() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        Peer bob = new Peer("Bob");
        final ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        final String placeId = chat.room.sId;
        final ListView list = (ListView) chat.findViewById(R.id.lvChat);
        waitForSideMenus(chat);

        // The settings button opens the secondary, right-hand menu.
        click(chat, R.id.btnSettings);
        assertTrue(chat.menu.isSecondaryMenuShowing());
        final View rightMenu = chat.findViewById(R.id.sidemenu_right);
        // R.string.lasmr7 is the text the right menu shows while notifications are on. After a tap
        // on chat_notif_rl it shows lasmr7_1, and the room's sound flag in DBAdapter reads false.
        runUntil("the right menu tells notifications are on", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(rightMenu).contains(chat.getString(R.string.lasmr7));
            }
        });
        chat.findViewById(R.id.chat_notif_rl).performClick();
        host.step();
        assertTrue(texts(rightMenu).contains(chat.getString(R.string.lasmr7_1)));
        assertFalse(new DBAdapter(app).getSoundNotificAvailable(placeId));

        soundPool().clearPlayed();
        bob.say(placeId, "geo", "Quiet please");
        runUntil("Bob's message shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains("Quiet please");
            }
        });
        // After the mute, Bob's message is still shown, but the in-chat sound is not played.
        assertFalse(soundPool().wasResourcePlayed(R.raw.incoming_mess_in_chat));

        // Leaving the chat returns to the place's profile and deletes the room from the local
        // database.
        chat.findViewById(R.id.btn_chatOff).performClick();
        host.runUntilTop(PlaceProfileActivity.class, 5000);
        assertNull(new DBAdapter(app).GetRoomBySID(placeId));
        bob.say(placeId, "geo", "Still here?");
        runUntil("Bob's message stored", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return "Still here?".equals(last(server.getState().getMessages()).text);
            }
        });
        // Waits one second, in which any delivery of Bob's message would reach the app; the room
        // staying absent shows that no message re-created it.
        host.run(1000);
        assertNull("the server no longer sends the room's messages", new DBAdapter(app).GetRoomBySID(placeId));
    }

    @Test
    public void guestGetsTheGuestDialogInsteadOfSending() throws Exception {
        MainActivity main = signUpAsGuest();
        waitAuthorized();
        ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        ((EditText) chat.findViewById(R.id.etMessageText)).setText("Hello");
        click(chat, R.id.btnSendMessage);
        // Each of three actions opens the same guest dialog instead of its own: sending, the
        // emoticons and adding an image.
        assertTrue(chat.accGuestDialog.isShowing());
        chat.accGuestDialog.dismiss();
        click(chat, R.id.smile_btn);
        assertTrue(chat.accGuestDialog.isShowing());
        chat.accGuestDialog.dismiss();
        click(chat, R.id.btnAddImage);
        assertTrue(chat.accGuestDialog.isShowing());
        // Half a second for any message to reach the server; nothing is stored there and nothing
        // is queued locally.
        host.run(500);
        assertTrue(server.getState().getMessages().isEmpty());
        assertTrue(new DBAdapter(app).GetNotSendedMessages().isEmpty());
    }

    @Test
    public void backspaceIntoAnEmoticonRemovesTheWholeTag() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        EditText input = (EditText) chat.findViewById(R.id.etMessageText);
        input.setText("Hi ");
        // The cursor at the end of "Hi " makes the emoticon land after the space, giving "Hi
        // (happy)".
        input.setSelection(3);
        click(chat, R.id.smile_btn);
        final View panel = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        final GridView emoticons = (GridView) panel.findViewById(R.id.emoticons_grid);
        runUntil("the emoticons shown", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return emoticons.getChildCount() > 0;
            }
        });
        emoticons.getChildAt(0).performClick();
        assertEquals("Hi (happy)", input.getText().toString());
        // the soft keyboard's backspace: one character before the cursor
        input.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).deleteSurroundingText(1, 0);
        host.step();
        assertEquals("Hi ", input.getText().toString());
    }

    @Test
    public void cancelledCropSendsNothing() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        waitForSideMenus(chat);
        click(chat, R.id.btnAddImage);
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera_chat).performClick();
        host.step();
        answerCamera(Color.BLUE);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        ShadowActivity.IntentForResult crop = lastOutside();
        host.answerOutside(crop, Activity.RESULT_CANCELED, new Intent());
        // Two seconds for any upload to happen; with the crop cancelled, nothing is sent and
        // nothing is queued.
        host.run(2000);
        assertTrue(server.getState().getMessages().isEmpty());
        assertTrue(new DBAdapter(app).GetNotSendedMessages().isEmpty());
    }

    // ------------------------------------------------------------------ photo in chat

    @Test
    public void cameraPhotoIsCroppedUploadedAndConfirmedWithItsImageUrl() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        final String placeId = chat.room.sId;
        waitForSideMenus(chat);

        click(chat, R.id.btnAddImage);
        PopupWindow options = Shadows.shadowOf(app).getLatestPopupWindow();
        assertTrue(options.isShowing());
        options.getContentView().findViewById(R.id.camera_chat).performClick();
        host.step();
        // Each request the app makes to another app is recorded in host.outside; the newest one
        // here is the camera capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lastOutside().intent.getAction());
        // Writes a blue JPEG to the capture's EXTRA_OUTPUT and answers RESULT_OK without data.
        answerCamera(Color.BLUE);

        AlertDialog cropQuestion = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        cropQuestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        ShadowActivity.IntentForResult crop = lastOutside();
        // The crop request names its own output file, and the test writes a 40×40 PNG there, as a
        // crop app would.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream png = new FileOutputStream(cropped.getPath());
        picture(40, 40).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        host.answerOutside(crop, Activity.RESULT_OK, new Intent());

        runUntil("the photo confirmed", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return !server.getState().getMessages().isEmpty() && new DBAdapter(app).GetNotSendedMessages().isEmpty();
            }
        });
        PlaceChatState.Message sent = last(server.getState().getMessages());
        assertEquals(placeId, sent.room);
        // The uploaded file ends in .png, so it is the cropped picture and not the camera's JPEG.
        assertTrue("the cropped PNG was uploaded: " + sent.image, sent.image.endsWith(".png"));
        ModMessageFull stored = new DBAdapter(app).GetHistory(placeId, 0, 1).get(0);
        assertEquals(sent.image, stored.image);
        assertEquals(sent.id, stored.sId);
        // After the upload, the crop output, the camera's "camera_tmp" file and the app's
        // "tmpfile" copy must all be gone.
        assertFalse("the crop's file is removed", new File(cropped.getPath()).exists());
        assertEquals("the camera's file is removed", 0, filesStartingWith(Environment.getExternalStorageDirectory(), "camera_tmp"));
        assertEquals("the local copy is removed after the upload", 0, filesStartingWith(app.getFilesDir(), "tmpfile"));
    }

    @Test
    public void galleryPictureSentUncroppedIsCopiedAndUploadedAndTheOriginalKept() throws Exception {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        waitForSideMenus(chat);
        // A user's picture on external storage, 80×60 JPEG, that the gallery answer points at.
        File original = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        original.getParentFile().mkdirs();
        FileOutputStream jpeg = new FileOutputStream(original);
        picture(80, 60).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        jpeg.close();

        click(chat, R.id.btnAddImage);
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gallery_chat).performClick();
        host.step();
        ShadowActivity.IntentForResult gallery = lastOutside();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        host.answerOutside(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
        host.step();
        AlertDialog cropQuestion = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer sends the picture uncropped, so the upload keeps its .jpg ending.
        cropQuestion.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        runUntil("the picture confirmed", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return !server.getState().getMessages().isEmpty() && new DBAdapter(app).GetNotSendedMessages().isEmpty();
            }
        });
        PlaceChatState.Message sent = last(server.getState().getMessages());
        assertTrue(sent.image, sent.image.endsWith(".jpg"));
        // Cutting the server's base URL off the image address gives the path under which the
        // server keeps the file.
        String path = sent.image.substring(server.getState().getBaseUrl().length());
        assertNotNull(server.getState().getFile(path));
        // Only the app's own temporary copies are removed; the picked original stays where it was.
        assertTrue("the user's own picture stays", original.exists());
    }

    // ------------------------------------------------------------------ stickers

    @Test
    public void stickerSetsAreDownloadedAtTheNextStartAndSentFromChat() throws Exception {
        MainActivity first = startWithStoredKey("Ann");
        waitAuthorized();
        // The first run only records the server's set names, such as "free_set_1"; the download
        // happens at the next start.
        runUntil("the server's sticker sets noted", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return SettingsAdapter.ReadNewStickerSets(app).contains("free_set_1");
            }
        });
        // Back on the main screen leaves the app; host.top() being null confirms that no activity
        // is left on top.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(500);
        assertNull("the app was left", host.top());

        host.launch();
        final MainActivity main = host.runUntilTop(MainActivity.class, 20000);
        // On the second launch the stored sticker sets become a JSON array of 4 entries once all
        // of them have downloaded.
        runUntil("sets downloaded", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new JSONArray(SettingsAdapter.ReadStickerSets(app)).length() == 4;
            }
        });
        runUntil("the screen tells the stickers are ready", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The "stickers ready" notice is found as the latest PopupWindow whose texts
                // include stickers_done.
                PopupWindow toast = Shadows.shadowOf(app).getLatestPopupWindow();
                return toast != null && texts(toast.getContentView()).contains(main.getString(R.string.stickers_done));
            }
        });
        JSONObject free = new JSONArray(SettingsAdapter.ReadStickerSets(app)).getJSONObject(0);
        assertEquals("free_set_1", free.getString("name"));
        // Each set is unpacked into a folder named after the set in the download directory, and
        // its zip is deleted afterwards.
        File folder = new File(SettingsAdapter.ReadDownloadDir(app), "free_set_1");
        assertTrue(new File(folder, "icon_normal.png").exists());
        assertFalse("the zip is removed", new File(SettingsAdapter.ReadDownloadDir(app), "free_set_1.zip").exists());

        waitAuthorized();
        ChatActivity chat = openChatFromRow(main, firstPlaceRow(main));
        final String placeId = chat.room.sId;
        click(chat, R.id.smile_btn);
        View stickers = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        RadioGroup sets = (RadioGroup) stickers.findViewById(R.id.radio_group_stickers);
        // One radio button for each of the 4 sets, in the stored order; each button carries its
        // set name as a tag.
        assertEquals(4, sets.getChildCount());
        assertEquals("free_set_1", sets.getChildAt(0).getTag(R.string.chat_stickers_tag));
        sets.getChildAt(0).performClick();
        final GridView grid = (GridView) stickers.findViewById(R.id.emoticons_grid);
        runUntil("the set's stickers listed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0;
            }
        });
        // Lists the set's files before sending, so the sticker's name can be checked against what
        // was unpacked.
        String[] onDisk = folder.list();
        grid.getChildAt(0).findViewById(R.id.item).performClick();
        runUntil("the sticker stored on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !server.getState().getMessages().isEmpty() && new DBAdapter(app).GetNotSendedMessages().isEmpty();
            }
        });
        PlaceChatState.Message sticker = last(server.getState().getMessages());
        assertEquals(placeId, sticker.room);
        assertEquals("free_set_1", sticker.stickerSet);
        assertTrue(java.util.Arrays.asList(onDisk).contains(sticker.stickerName));
        // The message text is "sticker_name:" plus the file name up to its first dot, e.g.
        // "smile.png" gives "sticker_name:smile".
        assertEquals("sticker_name:" + sticker.stickerName.substring(0, sticker.stickerName.indexOf('.')), sticker.text);

        // a set not bought opens the sticker shop on that set
        sets.getChildAt(1).performClick();
        // The second set is not bought, so choosing it opens the shop with the set's index, 1, in
        // the "nummberOfSet" extra.
        ShowCaseActivity shop = host.runUntilTop(ShowCaseActivity.class, 5000);
        assertEquals(1, shop.getIntent().getIntExtra("nummberOfSet", -1));
    }

    // ------------------------------------------------------------------ the user's ways and a second phone

    /** Another phone: a second user signed in on a plain socket.io client. */
    private class Peer {
        final PlaceChatState.User user;
        private final SocketIOClient socket;
        /**
         * Counts this peer's messages, so that each messId is unique: "<user id>-1", "<user
         * id>-2", and so on.
         */
        private int sent;

        Peer(String name) {
            // The peer stands at the same point as the app's GPS fix, and signInPeer returns only
            // after the server lists it online.
            user = server.getState().createUser(name, "male", LAT, LON);
            socket = signInPeer(user);
        }

        void say(String room, String typeRoom, String text) throws Exception {
            // For the third message of a user with id X, the messId is "X-3".
            socket.emit("mess", new JSONArray().put(new JSONObject().put("room", room).put("typeRoom", typeRoom)
                    .put("text", text).put("messId", user.id + "-" + (++sent))));
        }
    }

    private static String placeOf(View row) {
        return ((ListAdapterGeoChats.ViewHolder) row.getTag()).room.sId;
    }

    /** The place's profile, then its "go to chat". */
    private ChatActivity openChatFromRow(MainActivity main, View row) {
        ListView list = (ListView) main.findViewById(R.id.lvChatsOnPlacesNearest);
        // The row's position in the place list; the item click with it opens the place's profile.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        final PlaceProfileActivity profile = host.runUntilTop(PlaceProfileActivity.class, 10000);
        runUntil("the place's profile shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The button must be shown and laid out, because tap computes its touch point from
                // the view's laid-out position in the window.
                View go = profile.findViewById(R.id.goto_chat_button);
                return go != null && go.isShown() && !go.isLayoutRequested();
            }
        });
        tap(profile.findViewById(R.id.goto_chat_button));
        ChatActivity chat = host.runUntilTop(ChatActivity.class, 10000);
        // One second lets the chat run its first work before the test acts on it.
        host.run(1000);
        return chat;
    }

    /** The side menus and the add-image button come once the chat's background has loaded. */
    private void waitForSideMenus(final ChatActivity chat) {
        runUntil("chat background loaded", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The chat is ready once its menu exists and its loading spinner is no longer
                // visible.
                return chat.menu != null && chat.findViewById(R.id.pw_spinner).getVisibility() != View.VISIBLE;
            }
        });
    }

    private static int messagesIn(ListView list) {
        // The adapter count includes the list's header and footer rows, so those are taken off.
        // For example, 30 messages with one header and one footer give a count of 32, and this
        // returns 30.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Drags the list down, as a finger does, until older messages come in. */
    private void pullForOlder(ListView list) {
        int before = messagesIn(list);
        // At most 30 downward drags of 400 px, each followed by 100 ms of running, stopping as
        // soon as the count changes. The wait below then allows a further 5 seconds for the older
        // page to arrive.
        for (int i = 0; i < 30 && messagesIn(list) == before; i++) {
            drag(list, 0, 400);
            host.run(100);
        }
        final ListView l = list;
        final int was = before;
        runUntil("older messages loaded", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return messagesIn(l) > was;
            }
        });
    }

    private static TextView firstTextFromOthers(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // tvMessage_left appears in rows of other users' messages; the first one that is shown
            // is returned.
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tvMessage_left);
            if (tv != null && tv.isShown()) return tv;
        }
        throw new AssertionError("no message from others on screen");
    }

    private void swipe(View v, int dx) {
        drag(v, dx, 0);
    }

    /**
     * A finger's drag by (dx, dy) from near the view's top left, through its window; the screen is laid out
     * between the finger's moves, as between a device's frames.
     */
    private void drag(View v, int dx, int dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The finger starts 20 px inside the view's top-left corner, in window coordinates,
        // because the events go to the root view.
        float x = at[0] + 20, y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each advancing a tenth of the offset: with dx = 200 they reach x+20, x+40, …
        // x+200. Two steps before each move let the screen lay out in between.
        for (int k = 1; k <= 10; k++) {
            host.step();
            host.step();
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE, x + k * dx / 10f, y + k * dy / 10f, 0));
        }
        // The finger lifts at the full offset, where the last move ended.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        host.step();
    }

    /** The sound pool the app plays its chat sounds on. */
    private ShadowSoundPool soundPool() throws Exception {
        // Reads the SoundPool from the field named "sp" of NotificationUtils' instance, so that
        // its shadow can tell which sounds were played.
        java.lang.reflect.Field sp = NotificationUtils.class.getDeclaredField("sp");
        sp.setAccessible(true);
        return Shadows.shadowOf((android.media.SoundPool) sp.get(NotificationUtils.getInstance(app)));
    }

    private ShadowActivity.IntentForResult lastOutside() {
        // Fails with a readable message when the app has not yet asked any other app for anything.
        assertFalse("no intent for another app", host.outside.isEmpty());
        return host.outside.get(host.outside.size() - 1);
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    private static int filesStartingWith(File dir, String prefix) {
        String[] names = dir.list();
        int count = 0;
        // A directory that is missing or unreadable lists as null and counts as zero files.
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(prefix)) count++;
        }
        return count;
    }

    private static <T> T last(java.util.List<T> list) {
        // The list must not be empty; the tests call this only after waiting for at least one
        // stored message.
        return list.get(list.size() - 1);
    }
}
