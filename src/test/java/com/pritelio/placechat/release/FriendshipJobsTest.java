/*
 * Drives the app against the in-process test server through a full friendship cycle between the
 * signed-in user Anna and a peer Boris, who is signed in over his own socket client. Boris checks
 * in and gets two photos, then Anna opens his profile from the People tab. Each button press by
 * Anna and each request from Boris is checked twice by waitRelation, once on the server's relation
 * and once on the profile's status line. A listener on Boris's socket records the code he is told
 * after every change. The profile field is shared by the test and its helpers, so it must be set
 * before waitRelation or text run.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.models.ModRoom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** A person's profile, opened from the People tab, and the friendship between the app's user and that person. */
public class FriendshipJobsTest extends AppRun {

    /**
     * Set once the profile screen is on top; text and waitRelation read their views from it, so
     * calling either earlier throws a NullPointerException.
     */
    private FriendProfileActivity profile;

    @Test
    public void friendshipIsAskedCancelledDeclinedAcceptedAndRemovedWithTheOtherSideTold() throws Exception {
        final PlaceChatState.User boris = server.getState().createUser("Boris", "male", LAT, LON);
        boris.photos.add(picture("/files/photos/boris/1.png", Color.RED));
        boris.photos.add(picture("/files/photos/boris/2.png", Color.BLUE));
        SocketIOClient borisPhone = signInPeer(boris);
        // Written from the socket listener and read by the polling below, which may run on
        // different threads, hence the synchronized wrapper.
        final List<String> toldBoris = Collections.synchronizedList(new ArrayList<String>());
        // Registered before any change is made, so none of the seven notifications checked at the
        // end is missed; only the code2 field of each event's first argument is kept.
        borisPhone.on("ReFriend", new EventCallback() {
            public void onEvent(JSONArray args, Acknowledge ack) {
                toldBoris.add(args.optJSONObject(0).optString("code2"));
            }
        });
        // Boris checks in to a room, which gives his profile the single check-in row waited for
        // below.
        borisPhone.emit("setCheckIn", new JSONArray().put(new JSONObject().put("room_id", "5f3c0a0000000000000000a3")
                .put("bool", true).put("img", false)));
        final MainActivity main = startWithStoredKey("Anna");
        waitAuthorized();
        final String anna = server.findUserByName("Anna").id;
        openTab(main, R.id.btnFriends, "friends_state");
        runUntil("Boris listed", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(main.allFriends.getCurrentListView(), "Boris") != null;
            }
        });
        // rowOf only scans rows currently laid out, which is why the listing wait above uses the
        // same lookup.
        rowOf(main.allFriends.getCurrentListView(), "Boris").performClick();
        host.step();
        profile = host.runUntilTop(FriendProfileActivity.class, 5000);
        final ListView checkIns = (ListView) profile.findViewById(R.id.lvUserProfMain);
        runUntil("Boris's profile with his check-in", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Header views are counted by the adapter too, so they are subtracted; exactly one
                // remaining row means the check-in has loaded.
                return checkIns.getAdapter().getCount() - checkIns.getHeaderViewsCount() == 1;
            }
        });
        assertEquals("Boris, ", text(R.id.tvName));
        assertEquals("3", text(R.id.tvUserProfPhotosCount));
        assertEquals(3, ((android.view.ViewGroup) profile.findViewById(R.id.photo_box)).getChildCount());

        // The same button first sends a request (relation 3, waiting for an answer) and, pressed
        // again, withdraws it (relation 1).
        click(profile, R.id.btnAdd_DeleteToFriend);
        waitRelation(anna, boris, 3, R.string.TEXT_FRIEND_WAIT_ANSWER);
        click(profile, R.id.btnAdd_DeleteToFriend);
        waitRelation(anna, boris, 1, R.string.TEXT_FRIEND_IS_NOT_FRIEND);

        // Boris now asks Anna, which her side records as relation 4 with the query status;
        // deleteFromFriends then declines it.
        borisPhone.emit("ReFriend", new JSONArray().put(new JSONObject().put("_id", anna).put("operation", 1)));
        waitRelation(anna, boris, 4, R.string.TEXT_FRIEND_QUERY);
        click(profile, R.id.deleteFromFriends);
        waitRelation(anna, boris, 1, R.string.TEXT_FRIEND_IS_NOT_FRIEND);

        // A second request from Boris, this time accepted with addToFriends, gives relation 2 and
        // a friendship the server confirms.
        borisPhone.emit("ReFriend", new JSONArray().put(new JSONObject().put("_id", anna).put("operation", 1)));
        waitRelation(anna, boris, 4, R.string.TEXT_FRIEND_QUERY);
        click(profile, R.id.addToFriends);
        waitRelation(anna, boris, 2, R.string.TEXT_FRIEND_IS_FRIEND);
        assertTrue(server.getState().areFriends(anna, boris.id));
        // Pressed while they are friends, the shared button removes the friendship.
        click(profile, R.id.btnAdd_DeleteToFriend);
        waitRelation(anna, boris, 1, R.string.TEXT_FRIEND_IS_NOT_FRIEND);
        // Boris hears each change Anna makes, and the answers to his own two requests (3, request sent)
        runUntil("Boris told every change", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return toldBoris.size() == 7;
            }
        });
        // Trace: Anna's request reaches Boris as 4 and her withdrawal as 1, his first request is
        // answered 3 then declined 1, his second is answered 3 then accepted 2, and the removal
        // arrives as 1.
        assertEquals("[4, 1, 3, 1, 3, 2, 1]", toldBoris.toString());

        // Sending a message from the profile opens a one-to-one chat; the room arrives as a string
        // array extra that ModRoom parses, and its sId must be Boris's id.
        click(profile, R.id.btnSendMessage);
        ChatActivity chat = host.runUntilTop(ChatActivity.class, 5000);
        ModRoom room = new ModRoom(chat.getIntent().getStringArrayExtra("ModRoom"));
        assertEquals(boris.id, room.sId);
        assertEquals("tetatet", room.type);
    }

    /** Waits until the server holds the relation (as Anna sees it) and the profile's status line tells it. */
    private void waitRelation(final String anna, final PlaceChatState.User boris, final int relation, final int status) {
        // Both checks sit in one condition, so neither a server change alone nor a screen update
        // alone ends the wait.
        runUntil("relation " + relation + " on the server and on the profile", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().relation(anna, boris.id) == relation
                        && text(R.id.tvIsFriend).equals(profile.getString(status));
            }
        });
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** Stores a small one-colour picture on the server and returns its address. */
    private String picture(String path, int color) {
        // The bitmap is 48 by 48 pixels filled with one colour; PNG is lossless, so the quality
        // argument of 100 does not change the bytes.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The test server serves the bytes at this path, and the returned base URL plus path is
        // what goes into the user's photo list.
        server.getState().putFile(path, png.toByteArray(), "image/png");
        return server.getBaseUrl() + path;
    }

    private static View rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row's text must start with the name and a line break, so a search for Boris
            // skips a row reading Borislav.
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) return list.getChildAt(i);
        }
        // Returning null rather than throwing lets runUntil keep polling until the row is laid
        // out.
        return null;
    }
}
