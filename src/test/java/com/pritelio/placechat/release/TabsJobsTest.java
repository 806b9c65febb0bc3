/*
 * Exercises three bottom-menu tabs of the main screen against a test server. Peers signed in
 * through signInPeer emit socket events ("mess", "ReFriend") to build up server state. The app's
 * list views are then polled with waitForRows or waitForNames until their rendered rows match.
 * Each test creates its users through server.getState(), starts the app signed in as Ann and opens
 * a tab with openTab. It then checks both the list text and effects on the server side, such as
 * friendships or deleted rooms. roomsList reads the chats list from the screen, while
 * roomsOnServer reads it from the server through a second socket signed in as the same user.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import placechat.server.PlaceChatState;

/** The places tab, the people tab and the chats list: the bottom menu's tabs. */
public class TabsJobsTest extends AppRun {

    /**
     * Room id that Cat posts geo messages to, and the id the place profile screen must receive as
     * place_id.
     */
    private static final String LANTERN_BAR = "5f3c0a0000000000000000a6";

    /**
     * Calls list again inside each check, so a ListView that is replaced after switching pages is
     * still the one read; only the start of the rows text is pinned, so later rows may vary.
     */
    private void waitForRows(final String what, final Callable<ListView> list, final String expectedStart) throws Exception {
        waitForList(what, list, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows(list.call()).startsWith(expectedStart);
            }
        });
    }

    /** The main screen once its people have loaded, so the bottom menu takes taps. */
    private MainActivity home(String name) {
        return homeLoaded(startWithStoredKey(name));
    }

    /**
     * Signs in a new peer socket as from and sends one tetatet message to to's id; the socket is
     * returned so that peer can write again without a second sign-in.
     */
    private SocketIOClient say(PlaceChatState.User from, PlaceChatState.User to, String messId, String text) throws Exception {
        SocketIOClient phone = signInPeer(from);
        phone.emit("mess", new JSONArray().put(new JSONObject()
                .put("room", to.id).put("typeRoom", "tetatet").put("messId", messId).put("text", text)));
        return phone;
    }

    @Test
    public void placesTabListsNearestThenMostActivePlaces() throws Exception {
        PlaceChatState.User cat = server.getState().createUser("Cat", "female", LAT, LON);
        SocketIOClient catPhone = signInPeer(cat);
        // Two geo messages are posted to the bar before Ann's app starts, so the bar already has
        // activity when the most active page loads.
        for (int i = 0; i < 2; i++) {
            catPhone.emit("mess", new JSONArray().put(new JSONObject()
                    .put("room", LANTERN_BAR).put("typeRoom", "geo").put("messId", "g" + i).put("text", "Live music " + i)));
        }
        final MainActivity main = home("Ann");

        openTab(main, R.id.btnPlaces, "places");
        Callable<ListView> current = new Callable<ListView>() {
            public ListView call() {
                return main.geoChats.getCurrentListView();
            }
        };
        // Rows are fields joined by "|" and separated by newlines: the first must be the mall at
        // 115 m and the second must begin with the cafe; the page holds 12 rows in all.
        waitForRows("the nearest places", current, "Old Arcade Shops|Shopping mall|Ilyinka St, 3|115 m\nCafe Brusnika|");
        assertEquals("places", main.currentState.getTag());
        assertEquals(12, main.geoChats.getAdapterCurrent().getCount());

        // The same callable is polled after the switch; because it asks geoChats for its current
        // list each time, it reads whichever page is now shown.
        click(main, R.id.tabPlacesMostActive);
        waitForRows("the most active places", current, "Lantern Bar|Bar|");

        ListView list = main.geoChats.getCurrentListView();
        View bar = rowWith(list, "Lantern Bar");
        // performItemClick at the row's own position runs the list's item click handler; the place
        // profile must then carry the bar's id.
        list.performItemClick(bar, list.getPositionForView(bar), 0);
        PlaceProfileActivity place = host.runUntilTop(PlaceProfileActivity.class, 5000);
        assertEquals(LANTERN_BAR, place.getIntent().getStringExtra("place_id"));
    }

    @Test
    public void peopleTabAcceptsAndDeclinesRequestsFromTheList() throws Exception {
        final PlaceChatState.User bob = server.getState().createUser("Bob", "male", LAT, LON);
        // Cat sits 0.001 degrees of latitude from Ann, which the requests page must show as 111 m,
        // while Bob at Ann's own position shows 0 m.
        final PlaceChatState.User cat = server.getState().createUser("Cat", "female", LAT + 0.001, LON);
        final MainActivity main = home("Ann");
        final String annId = server.findUserByName("Ann").id;
        // Each asker emits ReFriend with operation 1 toward Ann's id; the badge on the people
        // button must then read 2 and be visible.
        for (PlaceChatState.User asker : new PlaceChatState.User[] {bob, cat}) {
            signInPeer(asker).emit("ReFriend", new JSONArray().put(new JSONObject().put("_id", annId).put("operation", 1)));
        }
        final TextView badge = (TextView) main.findViewById(R.id.btnFriends_newMess_txt);
        runUntil("two requests", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "2".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE;
            }
        });

        openTab(main, R.id.btnFriends, "friends_state");
        Callable<ListView> current = new Callable<ListView>() {
            public ListView call() {
                return main.allFriends.getCurrentListView();
            }
        };
        // Before the requests page is chosen, the all page must already list both askers.
        waitForNames("all people", current, "Bob,Cat");
        click(main, R.id.tabFriendsRequest);
        // Each pattern needs a newline after its row, and split must give exactly two rows; if
        // runUntil fails with an AssertionError, it is rethrown with the rows last shown appended.
        try {
            runUntil("both requests listed", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    String rows = rows(main.allFriends.getCurrentListView());
                    return rows.split("\n").length == 2
                            && rows.matches("(?s).*Bob\\|[^\\n]*\\|0 m\\|Friend request\\|Decline\\|Accept\\n.*")
                            && rows.matches("(?s).*Cat\\|[^\\n]*\\|111 m\\|Friend request\\|Decline\\|Accept\\n.*");
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", rows:\n" + rows(main.allFriends.getCurrentListView()));
        }

        // Accept on Bob's row must make Ann and Bob friends in the server state, after which only
        // Cat's request remains.
        rowWith(main.allFriends.getCurrentListView(), "Bob").findViewById(R.id.friends_all_list_item_offer_accept).performClick();
        runUntil("Ann and Bob are friends", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().areFriends(annId, bob.id);
            }
        });
        waitForNames("Cat's request left", current, "Cat");
        // Decline on Cat's row must leave relation 1 between Ann and Cat on the server, then an
        // empty requests page and an invisible badge.
        rowWith(main.allFriends.getCurrentListView(), "Cat").findViewById(R.id.friends_all_list_item_offer_cancel).performClick();
        runUntil("Cat's request declined", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().relation(annId, cat.id) == 1;
            }
        });
        waitForNames("no request left", current, "");
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // The online page must then list only Bob, the one request accepted.
        click(main, R.id.tabFriendsOnline);
        waitForNames("Ann's friends", current, "Bob");
    }

    @Test
    public void chatsListSyncsCountsSortsAndDeletes() throws Exception {
        final PlaceChatState.User ann = server.getState().createUser("Ann", "female", LAT, LON);
        PlaceChatState.User cat = server.getState().createUser("Cat", "female", LAT + 0.001, LON);
        final PlaceChatState.User eve = server.getState().createUser("Eve", "female", LAT + 0.002, LON);
        // Cat writes while Ann's phone is off.
        SocketIOClient catPhone = say(cat, ann, "c1", "Hello from Cat");
        // Ann's key is stored before launch, so Cat's message is already on the server when the
        // app starts.
        SettingsAdapter.WriteKey(app, ann.key);
        host.launch();
        final MainActivity main = homeLoaded(host.runUntilTop(MainActivity.class, 20000));

        openTab(main, R.id.btnChats, "chat_list");
        Callable<ListView> current = new Callable<ListView>() {
            public ListView call() {
                return roomsList(main);
            }
        };
        // Row fields are the unread count, the name, a status (online for Cat, empty for Eve) and
        // the last message as "name: text".
        waitForRows("Cat's chat from the server", current, "1|Cat|online|Cat: Hello from Cat|");
        assertEquals("chat_list", main.currentState.getTag());

        say(eve, ann, "e1", "Hello from Eve");
        // The chat with the newest message comes first: Eve's chat rises to the top, then Cat's
        // second message puts Cat back first with a count of 2.
        waitForRows("Eve's chat on top", current, "1|Eve||Eve: Hello from Eve|");
        catPhone.emit("mess", new JSONArray().put(new JSONObject()
                .put("room", ann.id).put("typeRoom", "tetatet").put("messId", "c2").put("text", "Again Cat")));
        waitForRows("Cat's chat back on top", current, "2|Cat|online|Cat: Again Cat|");
        assertTrue(rows(roomsList(main)).contains("1|Eve|"));
        // The chats button sums unread messages over all chats: 2 from Cat plus 1 from Eve gives
        // 3.
        assertEquals("3", ((TextView) main.findViewById(R.id.btnChats_newMess_txt)).getText().toString());

        // A long press reveals the delete button of Eve's chat.
        View eveRow = rowWith(roomsList(main), "Eve");
        eveRow.findViewById(R.id.chat_list_item_rlItem).performLongClick();
        // Half a second of host time passes between the long press and the click on the revealed
        // delete button.
        host.run(500);
        eveRow.findViewById(R.id.chat_list_item_ivDeleteChat).performClick();
        runUntil("Eve's chat gone", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !rows(roomsList(main)).contains("Eve");
            }
        });
        // Deleting must also remove Eve's room from the local database; the DBAdapter opened for
        // this lookup is closed right after.
        DBAdapter db = new DBAdapter(app);
        assertNull(db.GetRoomBySID(eve.id));
        db.Close();
        // The server is asked through a separate sign-in as Ann, so the deletion must have reached
        // the server too, which must list only Cat.
        final String[] onServer = roomsOnServer(ann);
        assertNotNull(onServer);
        assertEquals(1, onServer.length);
        assertEquals("Cat", onServer[0]);

        // Cat's row, the first, starts below the filter header; a finger's tap on it opens that chat.
        View catRow = rowWith(roomsList(main), "Cat");
        View header = main.findViewById(R.id.rlTabGroupChats);
        int[] row = new int[2], tabs = new int[2];
        catRow.getLocationOnScreen(row);
        header.getLocationOnScreen(tabs);
        // Compares screen y positions: the row's top must be at or below the header's top plus its
        // height, so the tap lands on the row and not on the header.
        assertTrue("row at " + row[1] + ", header ends at " + (tabs[1] + header.getHeight()), row[1] >= tabs[1] + header.getHeight());
        tap(catRow.findViewById(R.id.chat_list_item_rlItem));
        ChatActivity chat = host.runUntilTop(ChatActivity.class, 5000);
        // The chat screen receives the room as the ModRoom string array, whose first entry must be
        // Cat.
        assertEquals("Cat", chat.getIntent().getStringArrayExtra("ModRoom")[0]);
    }

    /** The chats list on screen (its "All" page). */
    private static ListView roomsList(MainActivity main) {
        // The active zone's first child is the view shown; only a Rooms view yields its lvRooms,
        // and anything else gives null.
        View shown = ((android.view.ViewGroup) main.findViewById(R.id.fl_active_zone)).getChildAt(0);
        return shown instanceof com.pritelio.placechat.release.views.Rooms ? ((com.pritelio.placechat.release.views.Rooms) shown).lvRooms : null;
    }

    /** The names of the chats the server lists for the user (as its other phone syncs them). */
    private String[] roomsOnServer(PlaceChatState.User user) throws Exception {
        SocketIOClient other = signInPeer(user);
        final AtomicReference<String[]> names = new AtomicReference<String[]>();
        // The listener is registered before the request is emitted, so the answer cannot arrive
        // unheard; it reads the first argument as an array of rooms and keeps each room's name in
        // order.
        other.on("GetRooms", new EventCallback() {
            public void onEvent(JSONArray args, Acknowledge ack) {
                JSONArray rooms = args.optJSONArray(0);
                String[] n = new String[rooms.length()];
                for (int i = 0; i < n.length; i++) n[i] = rooms.optJSONObject(i).optString("name");
                names.set(n);
            }
        });
        // The request carries an empty array as its single argument.
        other.emit("GetRooms", new JSONArray().put(new JSONArray()));
        // names is set from the socket callback and read by this polling condition; null means no
        // answer has come yet.
        runUntil("the server's chats", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return names.get() != null;
            }
        });
        return names.get();
    }
}
