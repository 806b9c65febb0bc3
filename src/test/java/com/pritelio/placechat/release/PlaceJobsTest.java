/*
 * Exercises a place's profile against the test server, reached each time through
 * startAndOpenThePlacesTab and tapPlaceRow, which sign Anna in, wait for the Places list and tap
 * the row whose text starts with PLACE_NAME. The tests cover the people checked in, photos and
 * paged reviews, the review form with its checks and offline queue, check-in with and without a
 * camera photo, and screens left before their answers arrive. Other users act through a second
 * socket signed in as each in turn. Where a comment speaks of a slow server, the test holds the
 * server state's lock while the app asks. The main field is set by startAndOpenThePlacesTab and
 * used by later taps.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MapActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.OriginalImageActivity;
import com.pritelio.placechat.release.activities.PhotoGridViewActivity;
import com.pritelio.placechat.release.activities.PlaceProfileActivity;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.services.OnlineService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** A place's profile, its reviews and check-ins there; the place is opened from a row of the Places tab. */
public class PlaceJobsTest extends AppRun {

    /**
     * Id of the place the tests check in at and review; the server's records are checked against
     * it, while the app's list is searched by PLACE_NAME.
     */
    static final String PLACE = "5f3c0a0000000000000000a3";
    static final String PLACE_NAME = "Old Arcade Shops";

    private MainActivity main;

    @Test
    public void placeProfileShowsPeoplePhotosAndPagedReviewsAndOpensItsScreens() throws Exception {
        // Boris is the one person checked in; he ends as the socket's user so the place shows him
        // online.
        PlaceChatState.User boris = server.getState().createUser("Boris", "male", LAT, LON);
        SocketIOClient peer = signInPeer(boris);
        // A check-in without a photo, sent over Boris's socket.
        peer.emit("setCheckIn", new JSONArray().put(new JSONObject().put("room_id", PLACE).put("bool", true).put("img", false)));
        // Twelve reviews, two more than the first page of 10 the profile shows, so a second page
        // must be fetched.
        for (int i = 1; i <= 12; i++) {
            // Each critic takes over the same socket before posting, so every review has its own
            // author.
            signInAs(peer, server.getState().createUser("Critic" + i, "female", LAT, LON));
            peer.emit("SetFeedback", new JSONArray().put(new JSONObject().put("room", PLACE).put("vote", "4.0")
                    .put("text", "Review number " + i)));
        }
        // Boris signs back in so the socket ends as his.
        signInAs(peer, boris);
        String photo = server.getBaseUrl() + "/files/checkins/visit.jpg";
        // A second place photo besides its main image, which makes the photo count below read 2.
        server.getState().getPlace(PLACE).photos.add(photo);
        startAndOpenThePlacesTab();
        final PlaceProfileActivity place = tapPlaceRow();
        final LinearLayout here = (LinearLayout) place.findViewById(R.id.rlFriendsCheckin);
        final ListView reviews = (ListView) place.findViewById(R.id.feedback_lv);
        final TextView photos = (TextView) place.findViewById(R.id.photo_gallery_button_text);
        runUntil("profile, people there, photos and the first reviews", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits for all three parts together, since they may arrive in any order.
                return here.getChildCount() == 1 && countReviews(reviews) == 10 && photos.getText().toString().equals("2");
            }
        });
        String screen = texts(place.getWindow().getDecorView());
        assertTrue(screen, screen.contains(PLACE_NAME + " (Shopping mall)\nIlyinka St, 3\n"));
        assertTrue(screen, screen.contains("Reviews: 12"));
        // Boris, signed in on the peer socket, is the one counted online.
        assertEquals(" / online 1", ((TextView) place.findViewById(R.id.likes_nummber)).getText().toString());
        assertEquals("Boris\n", texts(here.getChildAt(0)));

        // At most four drags, stopping as soon as all 12 reviews are listed.
        for (int i = 0; i < 4 && countReviews(reviews) < 12; i++) drag(reviews);
        runUntil("the second page of reviews", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return countReviews(reviews) == 12;
            }
        });
        // Scrolls the reviews list back to its first item before the taps below.
        reviews.setSelection(0);
        host.step();

        here.getChildAt(0).performClick();
        FriendProfileActivity person = host.runUntilTop(FriendProfileActivity.class, 5000);
        // The person row opens that user's profile, passed by id in the Id extra.
        assertEquals(boris.id, person.getIntent().getStringExtra("Id"));
        backTo(person, PlaceProfileActivity.class);
        click(place, R.id.goto_chat_button);
        ChatActivity chat = host.runUntilTop(ChatActivity.class, 5000);
        assertTrue(texts(chat.getWindow().getDecorView()).startsWith(PLACE_NAME + "\n"));
        backTo(chat, PlaceProfileActivity.class);
        click(place, R.id.btnToMapLayout);
        MapActivity map = host.runUntilTop(MapActivity.class, 5000);
        assertEquals("place", map.getIntent().getStringExtra("type"));
        backTo(map, PlaceProfileActivity.class);
        click(place, R.id.photo_gallery_button);
        PhotoGridViewActivity grid = host.runUntilTop(PhotoGridViewActivity.class, 5000);
        List<String> urls = grid.getIntent().getStringArrayListExtra("photosUrls");
        assertEquals(server.getState().getPlace(PLACE).img, urls.get(0));
        // The grid gets the check-in photo under its name with a B in front, the same name the
        // check-in test serves its big photo from.
        assertEquals(server.getBaseUrl() + "/files/checkins/Bvisit.jpg", urls.get(1));
    }

    /** A user who leaves the profile before it has loaded gets it again from the main screen, for the same place. */
    @Test
    public void lateProfileAnswerReopensThePlaceWithItsId() {
        startAndOpenThePlacesTab();
        final PlaceProfileActivity first;
        synchronized (server.getState()) {
            // a slow server: nothing is answered until the user has left the profile
            first = tapPlaceRow();
            runUntil("profile asked for", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    // An OnlineService manager means the profile has sent its request, which stays
                    // unanswered while the lock is held.
                    return first.getOnlineServiceManager() instanceof OnlineService;
                }
            });
            // Leaving now means the answer reaches the app after this profile is gone.
            click(first, R.id.btnBackFromPlaceProfile);
            host.runUntilTop(MainActivity.class, 5000);
        }
        // Once the lock is released, the late answer opens a new profile from the main screen.
        final PlaceProfileActivity again = host.runUntilTop(PlaceProfileActivity.class, 10000);
        assertNotSame(first, again);
        runUntil("the place's name", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The name shows the reopened profile was given the same place id.
                return (PLACE_NAME + " (Shopping mall)").equals(((TextView) again.findViewById(R.id.placeName)).getText().toString());
            }
        });
    }

    /** My own review's avatar opens my profile; going back before it has loaded leaves its answers to the place. */
    @Test
    public void myProfileLeftBeforeItLoadedDoesNotBreakThePlace() {
        startAndOpenThePlacesTab();
        final PlaceProfileActivity place = tapPlaceRow();
        // A review of my own gives the list a row whose avatar leads to my profile.
        AlertDialog form = openReviewForm(place);
        ((RatingBar) form.findViewById(R.id.add_review_rating_bar)).setRating(5);
        ((EditText) form.findViewById(R.id.etMessageText)).setText("Mine");
        form.findViewById(R.id.dlg_send_feedback).performClick();
        final ListView reviews = (ListView) place.findViewById(R.id.feedback_lv);
        runUntil("my review listed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return countReviews(reviews) == 1;
            }
        });
        // Scrolls to the first review after the header rows.
        reviews.setSelection(reviews.getHeaderViewsCount());
        host.run(200);
        View avatar = null;
        // Only rows with a tag are searched; the first such drawn row gives the avatar.
        for (int i = 0; i < reviews.getChildCount() && avatar == null; i++) {
            if (reviews.getChildAt(i).getTag() != null) avatar = reviews.getChildAt(i).findViewById(R.id.ava_field);
        }
        synchronized (server.getState()) {
            // a slow server: my profile's questions are answered only after I have gone back
            avatar.performClick();
            final MyProfileActivity me = host.runUntilTop(MyProfileActivity.class, 5000);
            runUntil("my profile asked for", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return me.getOnlineServiceManager() instanceof OnlineService;
                }
            });
            backTo(me, PlaceProfileActivity.class);
        }
        // Leaves time for the late answers to arrive after the lock is released; the place must
        // stay on top with its check-in button still shown.
        host.run(1500);
        assertTrue(host.top() == place);
        assertTrue(place.findViewById(R.id.checkinLay).isShown());
    }

    @Test
    public void reviewNeedsTextAndThenReachesTheServer() {
        startAndOpenThePlacesTab();
        final PlaceProfileActivity place = tapPlaceRow();
        AlertDialog form = openReviewForm(place);
        ((RatingBar) form.findViewById(R.id.add_review_rating_bar)).setRating(4);
        // A rating alone is refused.
        form.findViewById(R.id.dlg_send_feedback).performClick();
        host.step();
        assertEquals("Please write a review", lastToast());
        assertTrue(form.isShowing());
        // Nothing left the app: the form is still open and the server has no review.
        assertTrue(server.getState().getFeedbacks().isEmpty());

        ((EditText) form.findViewById(R.id.etMessageText)).setText("Nice little shops");
        form.findViewById(R.id.dlg_send_feedback).performClick();
        runUntil("the review on the place's list", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(place.getWindow().getDecorView()).contains("Reviews: 1\n");
            }
        });
        assertFalse(form.isShowing());
        assertEquals("Your review was sent", lastToast());
        PlaceChatState.Feedback review = server.getState().getFeedbacks().get(0);
        assertEquals(PLACE, review.placeId);
        // A rating of 4 is sent as the string 4.0.
        assertEquals("4.0", review.vote);
        assertEquals("Nice little shops", review.comment);
    }

    @Test
    public void reviewWrittenOfflineIsSentAfterSignIn() {
        startAndOpenThePlacesTab();
        PlaceProfileActivity place = tapPlaceRow();
        // Lets the profile load before the server goes away.
        host.run(500);
        server.stop();
        runUntil("the app offline", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the service reports it is no longer authorized, so the review is
                // written offline.
                return !host.service(OnlineService.class).getAuthorize();
            }
        });
        AlertDialog form = openReviewForm(place);
        ((RatingBar) form.findViewById(R.id.add_review_rating_bar)).setRating(2);
        ((EditText) form.findViewById(R.id.etMessageText)).setText("Closed today");
        form.findViewById(R.id.dlg_send_feedback).performClick();
        host.step();
        // Offline, the form still closes and the review is kept in the local database as not sent.
        assertFalse(form.isShowing());
        assertEquals(1, notSentReviews());

        server.start();
        // After the restart the app must sign in again and send the queued review, hence the long
        // timeout.
        runUntil("the review on the server", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().getFeedbacks().size() == 1;
            }
        });
        assertEquals("Closed today", server.getState().getFeedbacks().get(0).comment);
        assertEquals("2.0", server.getState().getFeedbacks().get(0).vote);
        // A review once sent is no longer counted as not sent.
        assertEquals(0, notSentReviews());
    }

    @Test
    public void checkInWithAndWithoutPhotoIsShownAndListedOnMyProfile() {
        startAndOpenThePlacesTab();
        final PlaceProfileActivity place = tapPlaceRow();
        final View checkIn = place.findViewById(R.id.checkinLay), checkedIn = place.findViewById(R.id.checkinLayOff);
        runUntil("the check-in button", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return checkIn.isShown();
            }
        });
        click(place, R.id.btnSetCheckin);
        // The neutral button checks in without a photo, stored as an empty photo string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runUntil("checked in", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return checkedIn.isShown() && !checkIn.isShown();
            }
        });
        assertTrue(((TextView) place.findViewById(R.id.tvCheckinTime)).getText().toString().startsWith("checked in "));
        PlaceChatState.CheckIn first = server.getState().getCheckIns().get(0);
        assertEquals(PLACE, first.placeId);
        assertEquals("", first.photo);

        click(place, R.id.btnSetCheckinOff);
        // The positive button confirms the check-out, which removes the check-in on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil("checked out", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return checkIn.isShown() && server.getState().getCheckIns().isEmpty();
            }
        });

        click(place, R.id.btnSetCheckin);
        // This time the positive button checks in with a photo from the camera.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        answerCamera(Color.RED);
        runUntil("checked in with the photo", 10000, new Callable<Boolean>() {
            public Boolean call() {
                List<PlaceChatState.CheckIn> all = server.getState().getCheckIns();
                return checkedIn.isShown() && all.size() == 1 && all.get(0).photo.length() > 0;
            }
        });
        String photo = server.getState().getCheckIns().get(0).photo;
        String name = photo.substring(photo.lastIndexOf('/') + 1);
        // The big photo is fetched under the photo's name with B in front, so a photo ending in
        // /abc.jpg is served at /files/checkins/Babc.jpg; green there tells it apart from the red
        // shot.
        server.getState().putFile("/files/checkins/B" + name, png(Color.GREEN), "image/png");

        backTo(place, MainActivity.class);
        tapSideMenuRow(main, "My profile");
        final MyProfileActivity me = host.runUntilTop(MyProfileActivity.class, 5000);
        final ListView events = (ListView) me.findViewById(R.id.lvMyProfileMain);
        runUntil("the check-in on my profile", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Rows beyond the headers are events; exactly one check-in is expected.
                return events.getAdapter().getCount() - events.getHeaderViewsCount() == 1;
            }
        });
        // Scrolls to the last row so it is drawn and can be read.
        events.setSelection(events.getAdapter().getCount() - 1);
        host.run(200);
        View row = events.getChildAt(events.getChildCount() - 1);
        assertTrue(texts(row), texts(row).startsWith(PLACE_NAME + "\nShopping mall\nwas here "));
        row.findViewById(R.id.ivCheckinFoto).performClick();
        OriginalImageActivity big = host.runUntilTop(OriginalImageActivity.class, 5000);
        final ImageView image = (ImageView) big.findViewById(R.id.ivOriginalImage);
        runUntil("the big photo", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Green at the centre shows the B-named file was the one loaded.
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        backTo(big, MyProfileActivity.class);

        // The row is looked up again after returning, since the list may have redrawn its
        // children.
        row = events.getChildAt(events.getChildCount() - 1);
        row.findViewById(R.id.ibEventMenu).performClick();
        host.step();
        // The positive button confirms deleting the check-in chosen from the event menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil("the check-in deleted", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().getCheckIns().isEmpty();
            }
        });
        assertEquals(0, events.getAdapter().getCount() - events.getHeaderViewsCount());
    }

    /**
     * Signs Anna in and opens the Places tab, waiting until the nearest-places list has an adapter
     * and more than two rows drawn.
     */
    private void startAndOpenThePlacesTab() {
        main = startWithStoredKey("Anna");
        waitAuthorized();
        openTab(main, R.id.btnPlaces, "places");
        runUntil("places listed", 15000, new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.lvChatsOnPlacesNearest);
                return list.getAdapter() != null && list.getChildCount() > 2;
            }
        });
    }

    private PlaceProfileActivity tapPlaceRow() {
        ListView list = (ListView) main.findViewById(R.id.lvChatsOnPlacesNearest);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(PLACE_NAME + "\n")) {
                // Child indexes count only drawn rows, so the adapter position adds the first
                // visible one: first visible 3 and child 1 give position 4.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                return host.runUntilTop(PlaceProfileActivity.class, 10000);
            }
        }
        // Only rows currently drawn are searched, so a place scrolled off screen fails here.
        throw new AssertionError("no row for " + PLACE_NAME);
    }

    private AlertDialog openReviewForm(final PlaceProfileActivity place) {
        // Waits for a non-empty place name so the profile has loaded before the send-feedback
        // button is tapped; the newest dialog is then the form.
        runUntil("the place loaded", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) place.findViewById(R.id.placeName)).getText().length() > 0;
            }
        });
        click(place, R.id.send_feedback);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts reviews kept locally as not sent; the adapter is closed even when the query throws.
     */
    private int notSentReviews() {
        DBAdapter db = new DBAdapter(app);
        try {
            return db.getAllNotSendedFeedbacks().size();
        } finally {
            db.Close();
        }
    }

    /**
     * The adapter count includes header and footer rows: 14 items with one header and one footer
     * are 12 reviews.
     */
    private static int countReviews(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Presses back and waits up to 5 s for the given activity to be on top.
     */
    private void backTo(android.app.Activity from, Class<? extends android.app.Activity> to) {
        from.onBackPressed();
        host.runUntilTop(to, 5000);
    }

    /** Signs the peer's socket in as another user (the server moves the socket over). */
    private void signInAs(SocketIOClient peer, final PlaceChatState.User user) throws Exception {
        // Auth carries the user's key and position; the wait ends when the server marks that user
        // online.
        peer.emit("auth", new JSONArray().put(new JSONObject().put("key", user.key).put("lat", user.lat).put("lon", user.lon)));
        runUntil(user.name + " signed in", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().isOnline(user.id);
            }
        });
    }

    /** A finger's upward drag over the list, as when scrolling down to its end. */
    private void drag(View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // Starts 10 px above the bottom edge and ends 10 px below the top: a list at y 100 and 500
        // high is dragged from 590 to 110.
        float x = at[0] + list.getWidth() / 2f, from = at[1] + list.getHeight() - 10, to = at[1] + 10;
        long t = android.os.SystemClock.uptimeMillis();
        View root = list.getRootView();
        // Events go to the root view so they are routed to the list as a real touch would be.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each a tenth of the way; in the example, move 5 is at 350.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
            host.step();
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, to, 0));
        // Lets the scroll settle and any page load start.
        host.run(300);
    }

    @Test
    public void reviewPastedOverTheLimitIsRefusedWithoutClosingThePlace() {
        startAndOpenThePlacesTab();
        final PlaceProfileActivity place = tapPlaceRow();
        AlertDialog form = openReviewForm(place);
        EditText text = (EditText) form.findViewById(R.id.etMessageText);
        StringBuilder pasted = new StringBuilder();
        // 450 characters, set in one go as a paste would be.
        for (int i = 0; i < 450; i++) pasted.append('a');
        text.setText(pasted);
        host.run(300);
        // The pasted text is refused and the field stays empty.
        assertEquals("", text.getText().toString());
        // Refusing the paste must not close or leave the place profile.
        assertEquals(place, host.top());
    }
}
