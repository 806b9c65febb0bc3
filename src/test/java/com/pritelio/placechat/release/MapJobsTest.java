/*
 * Checks the map tab's markers and filters, the own marker after a places refresh, and the
 * one-marker map opened from a place or friend profile. annWithFriendBob builds the shared scene
 * on the test server: Bob and Cat just north of Ann, Far at FAR_AWAY, and a friendship made over
 * socket events. It then returns the loaded main screen. Markers are read straight from the
 * GoogleMap: titles lists the visible titled ones, marker finds one by title, and waitForMarker
 * polls for a title and then runs 300 ms more. Each test ends by clicking an info window and
 * checking which profile activity comes to the top.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MapActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.ModRoom;
import com.pritelio.placechat.release.views.CustomMapFragment;
import com.pritelio.placechat.release.views.CustomMapFragmentLight;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** The map tab, and the map of one place or one friend. */
public class MapJobsTest extends AppRun {

    /**
     * Far is created here, so it is left out of the people shown around Ann until the map is
     * tapped at this point.
     */
    private static final LatLng FAR_AWAY = new LatLng(55.760, 37.640);

    /**
     * Kept as a field so the friend-map check can compare Bob's marker with his stored latitude.
     */
    private PlaceChatState.User bob;

    /** Ann, on the main screen, is friends with Bob (near her); Cat is near and no friend; Far is 1.5 km away. */
    private MainActivity annWithFriendBob() throws Exception {
        // Bob is 0.001 degrees and Cat 0.002 degrees north of LAT, LON, both at the same
        // longitude.
        bob = server.getState().createUser("Bob", "male", LAT + 0.001, LON);
        PlaceChatState.User cat = server.getState().createUser("Cat", "female", LAT + 0.002, LON);
        server.getState().createUser("Far", "female", FAR_AWAY.latitude, FAR_AWAY.longitude);
        final MainActivity main = startWithStoredKey("Ann");
        final PlaceChatState.User ann = server.findUserByName("Ann");
        // Bob's socket is kept to send the friend request; Cat is signed in but sends nothing.
        SocketIOClient bobPhone = signInPeer(bob);
        signInPeer(cat);
        // Bob asks, and Ann accepts from her other phone.
        SocketIOClient annOtherPhone = signInPeer(ann);
        bobPhone.emit("ReFriend", new JSONArray().put(new JSONObject().put("_id", ann.id).put("operation", 1)));
        // The 500 ms run lets the server handle Bob's emit before Ann's answer is sent.
        host.run(500);
        annOtherPhone.emit("ReFriend", new JSONArray().put(new JSONObject().put("_id", bob.id).put("operation", 2)));
        // The friendship is checked on the server state before homeLoaded waits for the main
        // screen.
        runUntil("Ann and Bob are friends", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().areFriends(ann.id, bob.id);
            }
        });
        return homeLoaded(main);
    }

    /** The one-item map's GoogleMap, once the fragment has it. */
    private GoogleMap lightMap(MapActivity activity) {
        // The fragment is looked up by id inside the MapActivity, and its map arrives later, so
        // the test polls until getGoogleMap is non-null.
        final CustomMapFragmentLight fragment =
                (CustomMapFragmentLight) activity.getSupportFragmentManager().findFragmentById(R.id.map_from_places);
        runUntil("the map ready", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return fragment.getGoogleMap() != null;
            }
        });
        return fragment.getGoogleMap();
    }

    /**
     * Only visible markers with a non-null title are counted; hidden or untitled ones are skipped.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers()) {
            if (m.isVisible() && m.getTitle() != null) titles.add(m.getTitle());
        }
        return titles;
    }

    /**
     * Returns the first visible marker with exactly this title; if none is found, the failure
     * lists the visible titles.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle()) && m.isVisible()) return m;
        }
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    /**
     * Polls up to 10 s. If the wait fails with an AssertionError, it is rethrown with both the
     * visible titles and every marker added to the message.
     */
    private void waitForMarker(final GoogleMap map, final String title) {
        try {
            runUntil("marker " + title, 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return titles(map).contains(title);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; markers " + titles(map) + ", all " + map.getMarkers());
        }
        // A further 300 ms run follows a success, before the caller checks other markers.
        host.run(300);
    }

    @Test
    public void mapTabShowsPlacesFriendsAndPeopleAndOpensTheirProfiles() throws Exception {
        MainActivity main = annWithFriendBob();
        openTab(main, R.id.btnMap, "map_state");
        CustomMapFragment fragment = (CustomMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = fragment.getGoogleMap();
        waitForMarker(map, "Green Hill Park");
        // The map tab is still the current state once its markers have loaded.
        assertEquals("map_state", main.currentState.getTag());
        assertTrue(titles(map).contains("You are here"));
        // The two places nearest Ann stand close together: one cluster, opened by a tap.
        assertFalse(titles(map).contains("Old Arcade Shops"));
        // Takes the first marker in the cluster collection. The click is expected to open the
        // cluster so that both hidden places show.
        Marker cluster = fragment.getClusterManager().getClusterMarkerCollection().getMarkers().iterator().next();
        map.performMarkerClick(cluster);
        waitForMarker(map, "Old Arcade Shops");
        assertTrue(titles(map).contains("Cafe Brusnika"));

        // Friends filter: only the friend Bob is shown; the park and Cat are gone.
        tap(main.findViewById(R.id.tabMapFriends));
        waitForMarker(map, "Bob");
        assertFalse(titles(map).toString(), titles(map).contains("Green Hill Park"));
        assertFalse(titles(map).contains("Cat"));

        // All-people filter: Cat shows, while the friend Bob and the distant Far do not.
        tap(main.findViewById(R.id.tabMapAll));
        waitForMarker(map, "Cat");
        assertFalse(titles(map).toString(), titles(map).contains("Bob"));
        assertFalse(titles(map).contains("Far"));
        // A tap far away asks for the people around that point.
        map.performMapClick(FAR_AWAY);
        waitForMarker(map, "Far");

        // The Places filter drops people again, including Far, who was fetched by the tap.
        tap(main.findViewById(R.id.tabMapPlaces));
        waitForMarker(map, "Green Hill Park");
        assertFalse(titles(map).toString(), titles(map).contains("Far"));
        assertFalse(titles(map).contains("Cat"));

        // A place is opened in three steps: the marker is clicked, 300 ms are run, then its info
        // window is clicked. The profile must carry the place's id in the place_id extra.
        Marker park = marker(map, "Green Hill Park");
        map.performMarkerClick(park);
        host.run(300);
        map.performInfoWindowClick(park);
        PlaceProfileActivity place = host.runUntilTop(PlaceProfileActivity.class, 5000);
        assertEquals("5f3c0a0000000000000000a2", place.getIntent().getStringExtra("place_id"));
    }

    @Test
    public void ownMarkerOutlastsAPlacesBatchAndOpensMyProfile() throws Exception {
        MainActivity main = annWithFriendBob();
        openTab(main, R.id.btnMap, "map_state");
        CustomMapFragment fragment = (CustomMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        final GoogleMap map = fragment.getGoogleMap();
        waitForMarker(map, "Green Hill Park");
        // Kept so the poll can tell the rebuilt own marker from the old one by identity.
        final Marker before = marker(map, "You are here");
        // The Places filter asks again as MainActivity.queriesForMap does, while the own marker's icon is still
        // to be made, and the places come in at once: that batch's cancel must leave the own marker.
        MemoryCache.getInstance().clearMarkers();
        // The order is: remove the main markers and the own marker, place the own marker again
        // from the stored location, then refresh the places at once. The poll needs a visible
        // marker with the same title that is not the old object.
        fragment.removeMainMarkers();
        fragment.removeMyMarker();
        fragment.placeMyMarker(SettingsAdapter.ReadLocation(app));
        fragment.RefreshPlaces(new ArrayList<ModRoom>(main.mainScreen.getGeoRooms()));
        runUntil("the own marker placed again", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (Marker m : map.getMarkers()) {
                    if (m != before && m.isVisible() && "You are here".equals(m.getTitle())) return true;
                }
                return false;
            }
        });
        // The rebuilt marker must then open MyProfileActivity through its info window.
        Marker me = marker(map, "You are here");
        map.performMarkerClick(me);
        host.run(300);
        map.performInfoWindowClick(me);
        host.runUntilTop(MyProfileActivity.class, 5000);
    }

    @Test
    public void placeAndFriendMapsShowTheirOneMarkerAndLeadBack() throws Exception {
        MainActivity main = annWithFriendBob();
        openTab(main, R.id.btnPlaces, "places");
        runUntil("the places listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // host.top(MainActivity.class) is read again on every poll; rowWith returns null
                // until the place is listed.
                return rowWith(host.top(MainActivity.class).geoChats.getCurrentListView(), "Old Arcade Shops") != null;
            }
        });
        android.widget.ListView places = main.geoChats.getCurrentListView();
        View row = rowWith(places, "Old Arcade Shops");
        // performItemClick needs the adapter position, which is taken from the row view itself.
        places.performItemClick(row, places.getPositionForView(row), 0);
        PlaceProfileActivity place = host.runUntilTop(PlaceProfileActivity.class, 5000);
        host.run(1500);
        click(place, R.id.btnToMapLayout);
        MapActivity placeMap = host.runUntilTop(MapActivity.class, 5000);
        GoogleMap map = lightMap(placeMap);
        waitForMarker(map, "Old Arcade Shops");
        // LatLng equality compares both coordinates, so the marker must stand exactly at the
        // place's position.
        assertEquals(new LatLng(55.7546, 37.6225), marker(map, "Old Arcade Shops").getPosition());
        // Opened from the place's profile, its marker's window leads back to that profile.
        map.performInfoWindowClick(marker(map, "Old Arcade Shops"));
        // assertSame requires the same PlaceProfileActivity instance back on top, not a new one.
        assertSame(place, host.runUntilTop(PlaceProfileActivity.class, 5000));
        // Finishing that profile brings MainActivity back for the friends part of the test.
        host.top().finish();
        host.runUntilTop(MainActivity.class, 5000);

        openTab(main, R.id.btnFriends, "friends_state");
        click(main, R.id.tabFriendsOnline);
        runUntil("Bob among Ann's friends", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The names string of the online list must be exactly Bob.
                return "Bob".equals(names(host.top(MainActivity.class).allFriends.getCurrentListView()));
            }
        });
        rowWith(main.allFriends.getCurrentListView(), "Bob").performClick();
        final FriendProfileActivity friend = host.runUntilTop(FriendProfileActivity.class, 5000);
        // The map button is polled until enabled before it is clicked.
        runUntil("the map button enabled", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return friend.findViewById(R.id.btnFriendOnMap).isEnabled();
            }
        });
        click(friend, R.id.btnFriendOnMap);
        MapActivity friendMap = host.runUntilTop(MapActivity.class, 5000);
        map = lightMap(friendMap);
        waitForMarker(map, "Bob");
        // Bob's marker latitude must match his stored lat within 1e-9 degrees.
        assertEquals(bob.lat, marker(map, "Bob").getPosition().latitude, 1e-9);
        map.performInfoWindowClick(marker(map, "Bob"));
        // As with the place map, the same friend profile instance must come back on top.
        assertSame(friend, host.runUntilTop(FriendProfileActivity.class, 5000));
    }
}
