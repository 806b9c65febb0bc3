/*
 * Drives the registration screen end to end for five sign-in kinds. Each test puts an account on
 * that network's SDK class or on the server's Twitter object, taps the network's button, and waits
 * until step 2 shows the expected name and photo. Shared helpers then press step 2's Next, wait
 * for step 4's button to be laid out, press it, and wait for the main screen. registeredUser
 * finally looks up the server's user by the key the app stored. openRegistration must open every
 * test, because it records usersBefore, which the refusal checks compare with the server's user
 * count.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.RegistrationActivity;
import com.pritelio.placechat.release.activities.TwitterWebViewActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;
import ru.ok.android.sdk.Odnoklassniki;

/**
 * Registration from a fresh install through each sign-in kind: the network's profile fills step 2
 * (name, sex, birthday, avatar), "Next" sends setSession, the server's auth leads to step 4 and its
 * "Next" to the main screen.
 */
public class RegistrationJobsTest extends AppRun {

    @Test
    public void vkSignInRegistersWithTheProfileAndSendsTheRegistrationDate() {
        // The avatar URL is on the test server itself, and the same string is expected verbatim on
        // the registered user at the end.
        String photo = server.getBaseUrl() + "/files/avatars/default.png";
        VKSdk.account = new VKSdk.Account(4242L, "Vera", "Volkova", 1, "5.3.1995", photo);
        RegistrationActivity reg = openRegistration();
        click(reg, R.id.ibVk);
        waitForStep2(reg, "Vera Volkova", true);
        // The profile's "5.3.1995" is shown zero-padded as day.month.year, "05.03.1995".
        assertEquals("05.03.1995", birthday(reg));

        finishRegistration(reg);
        // The friends step's pulsing highlight on the VK button stops once registration has closed.
        View highlight = reg.findViewById(R.id.rlBtn_add_friends);
        // The highlight is still visible, so a constant alpha is the only sign that its animation
        // has stopped.
        assertEquals(View.VISIBLE, highlight.getVisibility());
        // Alpha is sampled five times, 100 ms apart, into a set. A pulsing view would leave two or
        // more distinct values, while a still one leaves exactly one.
        Set<Float> alphas = new HashSet<Float>();
        for (int i = 0; i < 5; i++) {
            alphas.add(highlight.getAlpha());
            host.run(100);
        }
        assertEquals("highlight alphas after registration closed: " + alphas, 1, alphas.size());
        // The account's sex value 1 must arrive on the server as "female", and the sign-in is
        // recorded as the network tag plus the account id.
        PlaceChatState.User user = registeredUser("Vera Volkova", "female", "05.03.1995", "authVK:4242");
        assertEquals(photo, user.avatar);
        assertFalse(user.guest);
        // The id and name saved locally must match the user the server created.
        assertEquals(user.id, SettingsAdapter.ReadId(app));
        assertEquals("Vera Volkova", SettingsAdapter.ReadName(app));

        // The date step 4 writes reaches the analytics body the app posts from then on.
        final long registeredAt = Long.parseLong(SettingsAdapter.ReadRegistrationDate(app));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - registeredAt) < 600);
        // Polls every analytics event the server has received until one carries the stored date,
        // as a decimal string, in its registration_date field.
        runUntil("an analytics body with the registration date", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (Map<String, String> event : server.getRoutes().getAnalyticsEvents()) {
                    if (String.valueOf(registeredAt).equals(event.get("registration_date"))) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void facebookSignInRegistersWithTheGraphProfile() {
        // The birthday comes in as "03/05/1990" and is expected as "05.03.1990", so month/day/year
        // is turned into day.month.year. This account has no photo, hence the false passed below.
        FacebookSdk.account = new FacebookSdk.Account("100200300", "Fedor Fomin", "male", "03/05/1990");
        RegistrationActivity reg = openRegistration();
        click(reg, R.id.ibFb);
        waitForStep2(reg, "Fedor Fomin", false);
        assertEquals("05.03.1990", birthday(reg));

        finishRegistration(reg);
        registeredUser("Fedor Fomin", "male", "05.03.1990", "authFB:100200300");
    }

    @Test
    public void odnoklassnikiSignInRegistersWithTheCurrentUser() {
        String photo = server.getBaseUrl() + "/files/avatars/default.png";
        // The ISO date "1992-07-15" is expected on screen as "15.07.1992".
        Odnoklassniki.account = new Odnoklassniki.Account("565656", "Olga", "Orlova", "female", "1992-07-15", photo);
        RegistrationActivity reg = openRegistration();
        click(reg, R.id.ibOK);
        waitForStep2(reg, "Olga Orlova", true);
        assertEquals("15.07.1992", birthday(reg));

        finishRegistration(reg);
        PlaceChatState.User user = registeredUser("Olga Orlova", "female", "15.07.1992", "authOK:565656");
        assertEquals(photo, user.avatar);
    }

    /** Twitter gives no birthday or sex: Next without a birthday is refused with the app's message. */
    @Test
    public void twitterSignInThroughTheWebPageNeedsABirthdayBeforeRegistering() {
        server.getTwitter().setAccount(9001L, "tom_t", "Tom Twain", null);
        RegistrationActivity reg = openRegistration();
        click(reg, R.id.btnTweeter);
        // This sign-in goes through the app's own web page activity, which must reach the top
        // within 15 s.
        TwitterWebViewActivity page = host.runUntilTop(TwitterWebViewActivity.class, 15000);
        approveOnTwitterPage(page);
        waitForStep2(reg, "Tom Twain", true);
        // The field stays empty because the network supplies no birthday.
        assertEquals("", birthday(reg));

        // The network gives no sex either, so it is chosen by hand before Next.
        click(reg, R.id.btnMale);
        click(reg, R.id.btnNext2);
        assertEquals(reg.getString(R.string.type_your_birthday), lastToast());
        // An unchanged server user count shows that no registration request reached the server.
        assertEquals("nothing sent while the birthday is unset", usersBefore, server.getState().getUsers().size());

        // DatePickerDialog months are zero-based, so 3 is April. The field therefore reads
        // "20.04.1991".
        pickBirthday(reg, 1991, 3, 20);
        assertEquals("20.04.1991", birthday(reg));
        finishRegistration(reg);
        registeredUser("Tom Twain", "male", "20.04.1991", "authTW:9001");
    }

    /** A Google+ profile without a name: Next is refused with the app's message until one is typed. */
    @Test
    public void googlePlusSignInNeedsANameBeforeRegistering() {
        // The person has no name fields and no photo, so step 2 is awaited with an empty name and
        // no avatar check.
        Plus.setStandInAccount("gina@example.com",
                new Person("117700", null, null, Person.Gender.FEMALE, "1988-11-02", null));
        RegistrationActivity reg = openRegistration();
        click(reg, R.id.btnGPlus);
        waitForStep2(reg, "", false);
        assertEquals("02.11.1988", birthday(reg));

        click(reg, R.id.btnNext2);
        // With the name empty, Next only raises the type_name toast.
        assertEquals(reg.getString(R.string.type_name), lastToast());
        assertEquals("nothing sent while the name is empty", usersBefore, server.getState().getUsers().size());

        ((EditText) reg.findViewById(R.id.etName)).setText("Gina Grant");
        finishRegistration(reg);
        registeredUser("Gina Grant", "female", "02.11.1988", "authGP:117700");
    }

    /**
     * Server user count taken just before launch; it is meaningful only after openRegistration.
     */
    private int usersBefore;

    private RegistrationActivity openRegistration() {
        // Counted before launching, so this test's own user is not included.
        usersBefore = server.getState().getUsers().size();
        host.launch();
        RegistrationActivity reg = host.runUntilTop(RegistrationActivity.class, 15000);
        // The screen is returned only after waitConnected, so every sign-in tap in the tests comes
        // after it.
        waitConnected();
        return reg;
    }

    /** What the person does on Twitter's page: "Authorize app", which sends the page to the app's callback. */
    private void approveOnTwitterPage(TwitterWebViewActivity page) {
        // The WebView is searched for anywhere under the page's window.
        WebView web = findWebView(page.getWindow().getDecorView());
        ShadowWebView shadow = Shadows.shadowOf(web);
        // The last URL loaded is the authorize page. Its oauth_token query parameter is handed to
        // the server's Twitter object, which returns the callback URL, or null when the token is
        // not a live request token.
        String authorizePage = shadow.getLastLoadedUrl();
        String callback = server.getTwitter().approve(Uri.parse(authorizePage).getQueryParameter("oauth_token"));
        assertNotNull("the page is the stand-in's authorize page for a live request token", callback);
        assertTrue("the app takes the page's redirect to its callback",
                shadow.getWebViewClient().shouldOverrideUrlLoading(web, callback));
        // One host step lets the work triggered by the callback run.
        host.step();
    }

    /**
     * Depth-first search in child order: returns the first WebView found, or null when the subtree
     * holds none.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private void pickBirthday(RegistrationActivity reg, int year, int month, int day) {
        click(reg, R.id.etBirthday);
        // The latest dialog is the one opened by the click on the birthday field, and it must be a
        // date picker.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DatePickerDialog);
        ((DatePickerDialog) dialog).updateDate(year, month, day);
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button writes the date into the field; the host step lets that update run.
        host.step();
    }

    /** Waits for step 2 with the name the network gave (filled in after the result) and, when it gives one, its photo. */
    private void waitForStep2(final RegistrationActivity reg, final String name, final boolean photo) {
        host.runUntilTop(RegistrationActivity.class, 15000);
        runUntil("step 2 filled in", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // Step 2 is not ready while its Next button is absent or the progress dialog is
                // still showing.
                if (reg.findViewById(R.id.btnNext2) == null || reg.progressDialog.isShowing()) return false;
                // The name must match exactly, including the empty name expected for the Google+
                // case.
                if (!name.equals(name(reg))) return false;
                // The photo is checked only when one is expected, by a drawable being set on
                // avaBack.
                return !photo || ((android.widget.ImageView) reg.findViewById(R.id.avaBack)).getDrawable() != null;
            }
        });
    }

    /** Step 2 "Next", then step 4 "Next" once the server has answered. */
    private MainActivity finishRegistration(final RegistrationActivity reg) {
        click(reg, R.id.btnNext2);
        // A height above zero means step 4's button has been laid out, not merely inflated.
        runUntil("step 4 on screen", 20000, new Callable<Boolean>() {
            public Boolean call() {
                View next = reg.findViewById(R.id.btnOk);
                return next != null && next.getHeight() > 0;
            }
        });
        click(reg, R.id.btnOk);
        // The main screen must come to the top within 20 s of step 4's Next.
        return host.runUntilTop(MainActivity.class, 20000);
    }

    /** The user the server knows by the stored key, registered with this name, sex, birthday and sign-in. */
    private PlaceChatState.User registeredUser(String name, String sex, String birthday, String signIn) {
        // Looks the user up by the key the app stored. A null result fails the assertion below.
        PlaceChatState.User user = server.getState().getUserByKey(SettingsAdapter.ReadKey(app));
        assertNotNull("the server knows the stored key", user);
        assertEquals(name, user.name);
        assertEquals(sex, user.sex);
        assertEquals(birthday, user.birthday);
        assertEquals(signIn, user.signIn);
        return user;
    }

    private static String name(RegistrationActivity reg) {
        return ((EditText) reg.findViewById(R.id.etName)).getText().toString();
    }

    private static String birthday(RegistrationActivity reg) {
        return ((TextView) reg.findViewById(R.id.etBirthday)).getText().toString();
    }
}
