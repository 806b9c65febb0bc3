/*
 * Checks the Settings and Tutorial screens reached from the side menu. The settings tests flip
 * switches and leave with the back button. They then read the result in three places: the server's
 * user record, the values stored through SettingsAdapter, and the switches shown when Settings
 * opens again. The last test stops the server so that the send fails, then checks that the stored
 * hide-until time is kept and the user is still hidden on the server after signing in again. The
 * tutorial test opens from the People tab and pages with the arrows, reading the shown slide
 * through shownSlide.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.SettingsActivity;
import com.pritelio.placechat.release.activities.TutorActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.services.OnlineService;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** Settings and the tutorial, both reached from the main screen's side menu. */
public class MenuScreensJobsTest extends AppRun {

    @Test
    public void hidingLocationAndSoundIsSentOnBackAndKept() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        final PlaceChatState.User ann = server.getState().findUserByName("Ann");

        tapSideMenuRow(main, "Settings");
        SettingsActivity settings = host.runUntilTop(SettingsActivity.class, 5000);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.app_version_num)).getText().toString());
        assertEquals("PROD", ((TextView) settings.findViewById(R.id.server_name)).getText().toString());
        tap(settings.findViewById(R.id.privacy_settings));
        tap(settings.findViewById(R.id.notifications_sound_item));
        click(settings, R.id.settings_button_back);
        host.runUntilTop(MainActivity.class, 5000);

        // Both flags change only after leaving Settings sends them, so the test waits on the
        // server's record.
        runUntil("the server got SetSettings", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !ann.visible && !ann.sound;
            }
        });
        // visibilityTimer is in seconds since the epoch, hence the millisecond clock divided by
        // 1000. The range 86300 to 86400 allows 100 s of test time after a 24 h hide; for example,
        // a check made 30 s after hiding gives 86370.
        long hiddenFor = ann.visibilityTimer - System.currentTimeMillis() / 1000;
        assertTrue("hidden for 24 h, was " + hiddenFor, hiddenFor > 86300 && hiddenFor <= 86400);
        assertFalse(SettingsAdapter.ReadBoolean(app, "Visibility"));
        assertFalse(SettingsAdapter.ReadBoolean(app, "Sound_Notification"));

        tapSideMenuRow(main, "Settings");
        settings = host.runUntilTop(SettingsActivity.class, 5000);
        // A 1.2 s run passes before the reopened screen's switches are checked.
        host.run(1200);
        // The two images use opposite states: location off shows as not selected, sound off as
        // selected.
        assertFalse("location switch shows off", settings.findViewById(R.id.btn_location_on_off_img).isSelected());
        assertTrue("sound switch shows off", settings.findViewById(R.id.btn_notification_on_off_img).isSelected());
        String countdown = ((TextView) settings.findViewById(R.id.for_a_day)).getText().toString();
        // The countdown starts "Hidden for 23" because part of the first of the 24 hours has
        // already passed.
        assertTrue(countdown, countdown.startsWith("Hidden for 23"));
    }

    @Test
    public void tutorialOpensOnTheTabsSlideAndPagesWithItsArrows() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        // Opening the People tab first is what the tutorial's start slide is checked against:
        // index 1.
        openTab(main, R.id.btnFriends, "friends_state");
        tapSideMenuRow(main, "Tutorial");
        TutorActivity tutor = host.runUntilTop(TutorActivity.class, 5000);
        host.run(300);
        ViewPager pager = (ViewPager) tutor.findViewById(R.id.tutor_pager);
        // The indicator's first child holds one dot per slide.
        ViewGroup dots = (ViewGroup) ((ViewGroup) tutor.findViewById(R.id.tutor_indicator)).getChildAt(0);
        assertEquals(4, dots.getChildCount());
        assertEquals("the People tab opens slide 2", 1, pager.getCurrentItem());
        assertEquals(R.drawable.gr_tutor_main_slide_2, shownSlide(pager));
        assertTrue(dots.getChildAt(1).isSelected());
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.left_button).getVisibility());

        // Two right-arrow taps move from index 1 to 3, and an 800 ms run lets the paging finish.
        // On the last slide the right arrow is invisible.
        click(tutor, R.id.right_button);
        click(tutor, R.id.right_button);
        host.run(800);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.drawable.gr_tutor_main_slide_4, shownSlide(pager));
        assertTrue(dots.getChildAt(3).isSelected());
        assertEquals(View.INVISIBLE, tutor.findViewById(R.id.right_button).getVisibility());

        click(tutor, R.id.exit_from_tutor);
        // Exit must return to the same MainActivity instance that opened the tutorial.
        assertEquals(main, host.runUntilTop(MainActivity.class, 5000));
    }

    /**
     * Finds the page whose left edge equals the pager's scroll offset, which is the page in view,
     * and returns the drawable resource its ImageView was created from. Returns 0 if no page lines
     * up.
     */
    private static int shownSlide(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0) {
                ImageView iv = (ImageView) page.findViewById(R.id.tutor_iv);
                return Shadows.shadowOf(iv.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    @Test
    public void hiddenLocationStaysHiddenAfterAFailedSettingsSend() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        final PlaceChatState.User ann = server.getState().findUserByName("Ann");
        tapSideMenuRow(main, "Settings");
        SettingsActivity settings = host.runUntilTop(SettingsActivity.class, 5000);
        tap(settings.findViewById(R.id.privacy_settings));
        click(settings, R.id.settings_button_back);
        host.runUntilTop(MainActivity.class, 5000);
        runUntil("hidden on the server", 5000, new Callable<Boolean>() {
            public Boolean call() { return !ann.visible; }
        });
        // The stored hide-until value is read while still online, so the test can show the failed
        // send leaves it unchanged.
        int until = SettingsAdapter.ReadInt(app, "Visibility_timer");
        server.stop();
        // The settings are changed only after the service has lost authorization.
        runUntil("signed out", 10000, new Callable<Boolean>() {
            public Boolean call() { return !host.service(OnlineService.class).getAuthorize(); }
        });
        tapSideMenuRow(main, "Settings");
        settings = host.runUntilTop(SettingsActivity.class, 5000);
        // Only sound is changed while offline; leaving must show the settings_unsuccess toast.
        tap(settings.findViewById(R.id.notifications_sound_item));
        click(settings, R.id.settings_button_back);
        host.runUntilTop(MainActivity.class, 5000);
        assertEquals(app.getString(R.string.settings_unsuccess), lastToast());
        assertEquals(until, SettingsAdapter.ReadInt(app, "Visibility_timer"));
        server.start();
        waitAuthorized();
        // After the restart and a new sign-in, Ann must still be hidden on the server.
        assertFalse("still hidden after signing in again", ann.visible);
    }
}
