/*
 * Checks the home dashboard against a seeded test server: the nearest place with its latest
 * review, the people list paged twenty at a time, and the badges raised by an incoming message and
 * friend request. peopleAround seeds the server and signs Bob in on his own socket, and
 * homeWithFirstPage starts the app as Ann. peopleListed and cellOf read back what the list adapter
 * and its views hold. scrollToEnd drives paging by scrolling to the last row and waiting for the
 * count to grow.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.models.ModUser;
import com.pritelio.placechat.release.models.ModelMainScreenAdapterLVItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** The home dashboard (MainScreen). */
public class HomeJobsTest extends AppRun {

    /**
     * Id of the room the home screen shows as nearest; Bob's review and the opened place profile
     * are checked against it.
     */
    private static final String NEAREST_PLACE = "5f3c0a0000000000000000a3";

    /** Bob, online from his own phone, and 24 more people around; 25 in all, so the people list has two pages. */
    private SocketIOClient peopleAround() {
        PlaceChatState.User bob = server.getState().createUser("Bob", "male", LAT, LON);
        for (int i = 0; i < 24; i++) {
            // Each peer sits 0.0004 degrees of latitude further than the last, from Peer0 at LAT +
            // 0.0004 to Peer23 at LAT + 0.0096, so Bob at LAT is nearest and listed first; even
            // indexes are male, odd ones female.
            server.getState().createUser("Peer" + i, i % 2 == 0 ? "male" : "female", LAT + (i + 1) * 0.0004, LON);
        }
        return signInPeer(bob);
    }

    private MainActivity homeWithFirstPage() {
        return homeLoaded(startWithStoredKey("Ann"));
    }

    /** The people the home list holds, in order. */
    private static List<String> peopleListed(MainActivity main) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = main.mainScreen.friendsLV.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Adapter items of other kinds are skipped; each row item holds several cells, and
            // only user cells are counted, in row order and then cell order.
            if (!(item instanceof ModelMainScreenAdapterLVItem)) continue;
            for (ModelMainScreenAdapterLVItem.MainScreenItem cell : ((ModelMainScreenAdapterLVItem) item).items) {
                if (cell instanceof ModUser) names.add(((ModUser) cell).name);
            }
        }
        return names;
    }

    /** The user flings the list to its end, where it loads the next page. */
    private void scrollToEnd(final MainActivity main, final int expected) {
        // Scrolling to the last adapter position is what makes the list request the next page.
        main.mainScreen.friendsLV.smoothScrollToPosition(main.mainScreen.friendsLV.getAdapter().getCount() - 1);
        runUntil(expected + " people listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Using >= rather than == lets the wait end as soon as enough people arrive;
                // callers then assert the exact count.
                return peopleListed(main).size() >= expected;
            }
        });
        // The extra half second lets any duplicate or further page land before the caller's exact
        // check, so a double load shows up as more people than expected.
        host.run(500);
    }

    private static View cellOf(View list, String name) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches contained text regardless of case, so the results are
        // narrowed to the name view whose text equals the name exactly; its parent is the whole
        // cell.
        list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.main_screen_friends_cell_name && name.contentEquals(((TextView) v).getText())) {
                return (View) v.getParent();
            }
        }
        // Throwing rather than returning null makes a missing cell fail the test at once.
        throw new AssertionError("no cell for " + name);
    }

    @Test
    public void homeShowsNearestPlaceWithLastReviewAndPagesPeopleByTwenty() throws Exception {
        SocketIOClient bobPhone = peopleAround();
        // Bob rates the nearest place 4 with a text before Ann starts, so her home screen shows it
        // as the latest review.
        bobPhone.emit("SetFeedback", new JSONArray().put(new JSONObject()
                .put("room", NEAREST_PLACE).put("vote", "4").put("text", "Good coffee").put("localId", "f1")));
        MainActivity main = homeWithFirstPage();
        host.run(500);

        String screen = texts(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("OLD ARCADE SHOPS\n(Shopping mall)\nIlyinka St, 3\n115 m"));
        assertTrue(screen, screen.contains("Bob\n"));
        assertTrue(screen, screen.contains("Good coffee"));
        assertEquals(12, main.mainScreen.getGeoRooms().size());
        List<String> people = peopleListed(main);
        // The first page stops at 20 of the 25 people, with Bob first because he is nearest.
        assertEquals(20, people.size());
        assertEquals("Bob", people.get(0));

        scrollToEnd(main, 25);
        assertEquals(25, peopleListed(main).size());

        // The review overlay opens the profile of the place it belongs to, passed as the place_id
        // extra.
        click(main, R.id.feedback_overlay);
        PlaceProfileActivity place = host.runUntilTop(PlaceProfileActivity.class, 5000);
        assertEquals(NEAREST_PLACE, place.getIntent().getStringExtra("place_id"));
    }

    @Test
    public void messageAndFriendRequestShowBadgesAndPagingGoesOn() throws Exception {
        SocketIOClient bobPhone = peopleAround();
        final MainActivity main = homeWithFirstPage();
        String annId = server.findUserByName("Ann").id;

        // A one-to-one message whose room is Ann's id, then a friend request with operation 1,
        // both from Bob's socket.
        bobPhone.emit("mess", new JSONArray().put(new JSONObject()
                .put("room", annId).put("typeRoom", "tetatet").put("messId", "b1").put("text", "Hi Ann")));
        bobPhone.emit("ReFriend", new JSONArray().put(new JSONObject().put("_id", annId).put("operation", 1)));
        final TextView friendsBadge = (TextView) main.findViewById(R.id.btnFriends_newMess_txt);
        final TextView chatsBadge = (TextView) main.findViewById(R.id.btnChats_newMess_txt);
        runUntil("both badges", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return friendsBadge.getVisibility() == View.VISIBLE && chatsBadge.getVisibility() == View.VISIBLE;
            }
        });
        // After both badges appear, a further second lets any repeated delivery land, so counts of
        // 1 show that each event was counted once.
        host.run(1000);
        assertEquals("1", friendsBadge.getText().toString());
        assertEquals("1", chatsBadge.getText().toString());
        View bob = cellOf(main.mainScreen.friendsLV, "Bob");
        TextView unread = (TextView) bob.findViewById(R.id.main_screen_friends_cell_badge);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());
        // Bob's own cell carries both the unread count and a request marker.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.main_screen_friends_cell_request).getVisibility());
        // Read from Bob's side, relation 3 is a request he sent that Ann has not answered.
        assertEquals(3, server.getState().relation(server.findUserByName("Bob").id, annId));

        // The request arrived after the first page: the next page still follows it.
        scrollToEnd(main, 25);
        assertEquals(25, peopleListed(main).size());
    }
}
