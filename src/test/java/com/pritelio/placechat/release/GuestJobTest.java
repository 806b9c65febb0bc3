package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import org.junit.Test;

import placechat.server.PlaceChatState;

/** J7: enter as a guest from a fresh install. */
public class GuestJobTest extends AppRun {

    @Test
    public void guestReachesTheMainScreenWithAServerAccount() {
        MainActivity main = signUpAsGuest();
        assertNotNull(main);
        String key = SettingsAdapter.ReadKey(app);
        PlaceChatState.User user = server.getState().getUserByKey(key);
        assertNotNull("the server knows the stored key", user);
        assertTrue(user.guest);
        assertTrue(SettingsAdapter.ReadGuest(app));
    }
}
