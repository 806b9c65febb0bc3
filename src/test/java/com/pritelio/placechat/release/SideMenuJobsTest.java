/*
 * Drives the side menu of a signed-in main screen one row at a time. The first six rows must
 * switch the main screen's current state to a named tab, which waitForTab checks. The last six
 * must bring a given activity to the top, which opens checks and then undoes. Each helper leaves
 * the main screen ready for the next tap, either with the menu closed or with the opened screen
 * finished, so every row is tapped in turn from the same MainActivity.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.SettingsActivity;
import com.pritelio.placechat.release.activities.ShopCredits;
import com.pritelio.placechat.release.activities.ShowCaseActivity;
import com.pritelio.placechat.release.activities.TutorActivity;
import com.pritelio.placechat.release.views.AddFriends;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The side menu; each row opens what it names. */
public class SideMenuJobsTest extends AppRun {

    /**
     * Gives runUntil a 10000 limit for the main screen's current state to carry the given tag,
     * then requires the side menu to be closed, so a row that switches tabs but leaves the menu
     * open still fails.
     */
    private void waitForTab(final MainActivity main, final String tag) {
        runUntil("the tab " + tag, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return tag.equals(main.currentState.getTag());
            }
        });
        assertFalse(main.menu.isMenuShowing());
    }

    /** Taps the row, checks the screen it opens, and comes back to the main screen. */
    private void opens(MainActivity main, String row, Class<? extends Activity> screen) {
        tapSideMenuRow(main, row);
        Activity opened = host.runUntilTop(screen, 10000);
        // The row's label is the failure message, so a null result names the row that opened
        // nothing.
        assertNotNull(row, opened);
        // Finishing the opened screen and waiting for MainActivity on top again lets the next call
        // tap the side menu of the same main object; host.run(300) adds a further pause before
        // returning.
        opened.finish();
        host.runUntilTop(MainActivity.class, 10000);
        host.run(300);
    }

    @Test
    public void eachRowOpensWhatItNames() {
        // The tab rows are awaited by their state tags, which differ from the row labels: People
        // gives friends_state and Friends gives addFriends_state.
        final MainActivity main = homeLoaded(startWithStoredKey("Ann"));

        tapSideMenuRow(main, "Places");
        waitForTab(main, "places");
        tapSideMenuRow(main, "People");
        waitForTab(main, "friends_state");
        tapSideMenuRow(main, "Chats");
        waitForTab(main, "chat_list");
        tapSideMenuRow(main, "Map");
        waitForTab(main, "map_state");
        tapSideMenuRow(main, "Home");
        waitForTab(main, "main_screen");
        tapSideMenuRow(main, "Friends");
        waitForTab(main, "addFriends_state");
        // The Friends row must also leave an AddFriends view in main.addFriends and at least one
        // child in the active zone, not only change the tag.
        ViewGroup zone = (ViewGroup) main.findViewById(R.id.fl_active_zone);
        assertTrue(main.addFriends instanceof AddFriends);
        assertTrue(zone.getChildCount() > 0);

        // Each of these rows opens a separate activity; because opens finishes it and waits for
        // MainActivity, the order of these calls does not matter.
        opens(main, "My profile", MyProfileActivity.class);
        opens(main, "Hearts shop", ShopCredits.class);
        opens(main, "Stickers", ShowCaseActivity.class);
        opens(main, "Invite friends", AddFriendsActivity.class);
        opens(main, "Settings", SettingsActivity.class);
        opens(main, "Tutorial", TutorActivity.class);
    }
}
