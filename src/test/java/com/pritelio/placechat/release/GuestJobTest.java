/*
 * Covers guest entry on a fresh install and the upgrade of that guest to a full account. Each
 * time, the test checks that the key stored by SettingsAdapter maps to the expected user on the
 * test server. The upgrade path goes from the side menu's guest dialog to RegistrationActivity,
 * signs in through a stubbed VK account, steps through the form and returns to the same
 * MainActivity, and the server user must keep the guest's id.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** Enter as a guest from a fresh install, and turn the guest into a full account from the guest dialog. */
public class GuestJobTest extends AppRun {

    @Test
    public void guestReachesTheMainScreenWithAServerAccount() {
        MainActivity main = signUpAsGuest();
        assertNotNull(main);
        // The stored key links app and server: getUserByKey finds the account created for this
        // install.
        String key = SettingsAdapter.ReadKey(app);
        PlaceChatState.User user = server.getState().getUserByKey(key);
        assertNotNull("the server knows the stored key", user);
        assertTrue(user.guest);
        // A guest is named with the app's guest string resource.
        assertEquals(app.getString(R.string.guest), user.name);
        assertTrue(SettingsAdapter.ReadGuest(app));
    }

    @Test
    public void guestRegistersFromTheGuestDialogAndKeepsTheSameServerUser() {
        MainActivity main = signUpAsGuest();
        waitAuthorized();
        final PlaceChatState.User guest = server.getState().getUserByKey(SettingsAdapter.ReadKey(app));
        assertTrue(guest.guest);

        // Own profile is closed to guests: the guest dialog offers registration instead.
        tapSideMenuRow(main, "My profile");
        // Tapping My profile as a guest shows the guest dialog instead of the profile; it must be
        // the latest dialog and be showing.
        assertSame(main.accGuestDialog, ShadowDialog.getLatestDialog());
        assertTrue(main.accGuestDialog.isShowing());
        main.accGuestDialog.findViewById(R.id.reg_button).performClick();
        host.step();

        final RegistrationActivity reg = host.runUntilTop(RegistrationActivity.class, 15000);
        // The flag is set when registration is opened from the guest dialog, and on that first
        // step the guest entry stays hidden.
        assertTrue(reg.accessRegFromOtherActivity);
        assertFalse("no guest entry on the upgrade's first step", reg.findViewById(R.id.Guest).isShown());
        // The VK stub supplies id 5151 and the names Gleb and Gusev; step 2 joins them into "Gleb
        // Gusev", and the server later records the sign-in as authVK:5151.
        VKSdk.account = new VKSdk.Account(5151L, "Gleb", "Gusev", 2, "12.8.1993", null);
        click(reg, R.id.ibVk);
        runUntil("step 2 filled in", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // A step's views may not exist yet, so findViewById is checked for null before the
                // name field is read.
                return reg.findViewById(R.id.etName) != null
                        && "Gleb Gusev".equals(((EditText) reg.findViewById(R.id.etName)).getText().toString());
            }
        });
        click(reg, R.id.btnNext2);
        runUntil("step 4 on screen", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return reg.findViewById(R.id.btnOk) != null;
            }
        });
        click(reg, R.id.btnOk);
        // assertSame proves the upgrade returns to the existing main screen rather than opening a
        // new one.
        assertSame(main, host.runUntilTop(MainActivity.class, 20000));

        PlaceChatState.User user = server.getState().getUserByKey(SettingsAdapter.ReadKey(app));
        assertNotNull("the server knows the stored key", user);
        // Equal ids show that the guest's server record was converted in place instead of a second
        // user being created.
        assertEquals("the guest's server user became the account", guest.id, user.id);
        assertFalse(user.guest);
        assertEquals("Gleb Gusev", user.name);
        assertEquals("male", user.sex);
        assertEquals("authVK:5151", user.signIn);
        assertFalse(SettingsAdapter.ReadGuest(app));
        assertEquals("Gleb Gusev", SettingsAdapter.ReadName(app));
        // The app's stored id still holds the guest's id, matching the server.
        assertEquals(guest.id, SettingsAdapter.ReadId(app));
    }
}
