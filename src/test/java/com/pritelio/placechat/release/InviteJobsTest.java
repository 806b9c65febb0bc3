/*
 * Drives the invite flow for each network and checks what each one recorded, first from the side
 * menu's invite screen and then from registration step 4. Each test puts accounts on the static
 * fields of FacebookSdk, VKSdk and Plus before the app starts, then taps a button. It then uses
 * backTo to wait until the screen it started from is on top again, and reads the result: sent
 * invites, VK wall posts, the test server's Twitter messages and status updates, or the share
 * intent kept in host.outside. The After method empties those static fields and lists so that
 * nothing carries into the next test.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.GooglePlusActivity;
import com.pritelio.placechat.release.activities.LoginVKnewActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.activities.TwitterWebViewActivity;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.Callable;

/** Inviting friends through each network, from the invite screen and from registration step 4. */
public class InviteJobsTest extends AppRun {

    /**
     * Runs after every test: the SDK accounts and the recorded invites and wall posts are static,
     * so without this reset a later test would start already signed in, with counts above zero.
     */
    @After
    public void signOutOfTheNetworks() {
        FacebookSdk.account = null;
        FacebookSdk.sentInvites.clear();
        VKSdk.account = null;
        VKSdk.wallPosts.clear();
        VKSdk.logout();
        Plus.setStandInAccount(null, null);
    }

    @Test
    public void invitesGoOutThroughEachNetworkFromTheInviteScreen() {
        // Accounts are placed before startWithStoredKey launches the app.
        FacebookSdk.account = new FacebookSdk.Account("fb-77", "Ann Fb", "female", "01/02/1990");
        VKSdk.account = new VKSdk.Account(4242L, "Ann", "Vk", 1, "1.2.1990", null);
        // The VK account gets two friends, 501 and 502; the wait below expects exactly these two
        // rows.
        VKSdk.account.friends.add(new VKSdk.Account(501L, "Olga", "One", 1, "", null));
        VKSdk.account.friends.add(new VKSdk.Account(502L, "Pavel", "Two", 2, "", null));
        Plus.setStandInAccount("ann@example.org", new Person("gp-1", "Ann", "Gp", Person.Gender.FEMALE, "1990-02-01", null));
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        tapSideMenuRow(main, "Invite friends");
        final AddFriendsActivity invite = host.runUntilTop(AddFriendsActivity.class, 5000);

        // Facebook: an app invite with the app link.
        click(invite, R.id.btnAddFriendsFB_Act);
        // Counts are read only once the invite screen is back on top.
        backTo(invite);
        assertEquals(1, FacebookSdk.sentInvites.size());
        assertEquals("https://fb.me/YOUR_APP_LINK_ID", FacebookSdk.sentInvites.get(0).getApplinkUrl());

        // VK: the friend list, one friend unticked, a wall post to the other.
        click(invite, R.id.btnAddFriendsVK_Act);
        final LoginVKnewActivity vk = host.runUntilTop(LoginVKnewActivity.class, 5000);
        final ListView friends = (ListView) vk.findViewById(R.id.friendsList);
        // The rows appear only after the friend list has loaded, so the test polls the child count
        // rather than clicking at once.
        runUntil("the VK friends listed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return friends.getChildCount() == 2;
            }
        });
        // Tapping the first row (501) unticks that friend, so only 502 should get a post, as
        // checked below.
        friends.getChildAt(0).performClick();
        click(vk, R.id.sendButton);
        backTo(invite);
        runUntil("the wall post", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !VKSdk.wallPosts.isEmpty();
            }
        });
        // After the first post arrives, a further 300 ms gives a second post time to show up, so
        // the size check of 1 means something.
        host.run(300);
        assertEquals(1, VKSdk.wallPosts.size());
        // String.valueOf makes the check pass whether owner_id is stored as the number 502 or as
        // the string.
        assertEquals("502", String.valueOf(VKSdk.wallPosts.get(0).get("owner_id")));
        assertTrue(String.valueOf(VKSdk.wallPosts.get(0).get("message")).startsWith(app.getString(R.string.invite_msg)));

        // Twitter: sign-in on Twitter's page, then a status with the picture and a message to each follower.
        click(invite, R.id.btnAddFriendsTW_Act);
        TwitterWebViewActivity page = host.runUntilTop(TwitterWebViewActivity.class, 10000);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The Twitter page's last loaded URL carries the oauth_token. The test server approves
        // that token and returns the callback URL, which is handed to the page's WebViewClient as
        // if the page had been redirected there.
        String token = Uri.parse(Shadows.shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
        String callback = server.getTwitter().approve(token);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        backTo(invite);
        List<String> dms = server.getTwitter().getDirectMessages();
        assertEquals(2, dms.size());
        // Each entry starts with a recipient id and a colon; the first must be for 7002 and begin
        // with the invite text.
        assertTrue(dms.get(0), dms.get(0).startsWith("7002:" + app.getString(R.string.invite_msg)));
        assertEquals(1, server.getTwitter().getStatusUpdates().size());

        // Google+: the share screen gets the invite text and the landing page.
        click(invite, R.id.btnAddFriendsGP_Act);
        host.runUntilTop(GooglePlusActivity.class, 5000);
        runUntil("the Google+ share screen", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once host.outside holds the intent sent outside the app for a
                // result.
                return !host.outside.isEmpty();
            }
        });
        ShadowActivity.IntentForResult share = host.outside.get(0);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals(app.getString(R.string.invite_msg) + "\n" + app.getString(R.string.landing_url),
                share.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The share request is answered with RESULT_OK, after which the test expects the invite
        // screen back on top.
        host.answerOutside(share, Activity.RESULT_OK, null);
        backTo(invite);
    }

    @Test
    public void registrationStep4InvitesThenGoesOnToTheMainScreen() {
        // Only VK and Facebook accounts are set: registration signs in through the VK button, and
        // step 4 uses the Facebook invite. The avatar URL points at the test server's files.
        VKSdk.account = new VKSdk.Account(4242L, "Vera", "Volkova", 1, "5.3.1995", server.getBaseUrl() + "/files/avatars/default.png");
        FacebookSdk.account = new FacebookSdk.Account("fb-78", "Vera Fb", "female", "03/05/1995");
        host.launch();
        final RegistrationActivity reg = host.runUntilTop(RegistrationActivity.class, 15000);
        waitConnected();
        click(reg, R.id.ibVk);
        // After the VK tap, the test waits for registration to be on top again, then for step 2's
        // Next button to exist.
        host.runUntilTop(RegistrationActivity.class, 15000);
        runUntil("step 2", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return reg.findViewById(R.id.btnNext2) != null;
            }
        });
        host.run(300);
        click(reg, R.id.btnNext2);
        // Step 4 is recognised by its Facebook invite button; after Next on step 2, it has to
        // appear within 20 s.
        runUntil("step 4", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return reg.findViewById(R.id.btnAddFriendsFB) != null;
            }
        });

        click(reg, R.id.btnAddFriendsFB);
        backTo(reg);
        assertEquals(1, FacebookSdk.sentInvites.size());
        // btnOk ends registration; the test passes once MainActivity is on top.
        click(reg, R.id.btnOk);
        host.runUntilTop(MainActivity.class, 20000);
    }

    /**
     * Waits up to 15 s until this exact activity instance, not just one of its class, is the top
     * activity; on timeout the message names its class.
     */
    private void backTo(final Activity screen) {
        host.runUntil("back on " + screen.getClass().getSimpleName(), 15000, new Callable<Boolean>() {
            public Boolean call() {
                return host.top() == screen;
            }
        });
    }
}
