/*
 * Edits the signed-in user's own profile and checks the result on the test server's user record.
 * openMyProfile starts the app as Anna and keeps her server record in me and the open
 * MyProfileActivity in profile. Every test calls it first, because openEditForm and text read from
 * profile. The first test edits the name, sex, birthday and about text, then the status. The
 * second saves while offline and waits for the send after sign-in. The third sets the avatar from
 * the camera and from a cropped gallery picture, answering the outside intents through host.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.services.OnlineService;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** The user's own profile, opened from the side menu's "My profile". */
public class MyProfileJobsTest extends AppRun {

    /**
     * Set by openMyProfile and null until then.
     */
    private MyProfileActivity profile;
    private PlaceChatState.User me;

    @Test
    public void profileEditsAndStatusReachTheServer() {
        openMyProfile();
        // The edit form is whichever dialog was shown last after the edit tap.
        Dialog edit = openEditForm();
        ((EditText) edit.findViewById(R.id.etNameEdit)).setText("Anna K");
        edit.findViewById(R.id.btnSetFemale).performClick();
        edit.findViewById(R.id.btnBirthdayEdit).performClick();
        // One host step lets the date picker show, so that it is the latest dialog.
        host.step();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 4 is May; the server then holds 17.05.1995, as
        // day.month.year.
        picker.updateDate(1995, 4, 17);
        // Pressing the positive button passes the picked date to the picker's date listener.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        ((EditText) edit.findViewById(R.id.etAboutEdit)).setText("Likes maps");
        edit.findViewById(R.id.btnSaveUserProfile).performClick();
        // The test waits on the name, then checks the other fields on the server and the profile
        // screen.
        runUntil("the profile on the server", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return "Anna K".equals(me.name);
            }
        });
        assertEquals("female", me.sex);
        assertEquals("17.05.1995", me.birthday);
        assertEquals("Likes maps", me.about);
        assertEquals("Anna K", text(R.id.tvMyProfileName));
        assertEquals("Female", text(R.id.tvUserSex));
        // Only the start is checked, because more text follows the date.
        assertTrue(text(R.id.tvUserBirthday).startsWith("17.05.1995 ("));
        assertEquals("Likes maps", text(R.id.tvUserAbout));

        EditText status = (EditText) profile.findViewById(R.id.etStatus);
        status.setText("At the arcade");
        // The Done action on the status field is what sends it.
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runUntil("the status on the server", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return "At the arcade".equals(me.status);
            }
        });
        // new char[45] is 45 '\0' characters, each replaced with 'a'. Text longer than 39
        // characters must be undone, leaving the last status.
        status.setText(new String(new char[45]).replace('\0', 'a'));
        host.run(300);
        assertEquals("a status pasted past 39 characters is undone", "At the arcade", status.getText().toString());
    }

    @Test
    public void profileEditedOfflineIsSentAfterSignIn() {
        openMyProfile();
        // Changes are made only once the service reports it is not authorized.
        server.stop();
        runUntil("the app offline", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !host.service(OnlineService.class).getAuthorize();
            }
        });
        Dialog edit = openEditForm();
        ((EditText) edit.findViewById(R.id.etNameEdit)).setText("Anna Offline");
        ((EditText) edit.findViewById(R.id.etAboutEdit)).setText("Written on the train");
        edit.findViewById(R.id.btnSaveUserProfile).performClick();
        host.run(300);
        // The dialog closes even offline, while the server still holds the old name.
        assertFalse(edit.isShowing());
        assertEquals("Anna", me.name);

        server.start();
        runUntil("the profile on the server", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return "Anna Offline".equals(me.name) && "Written on the train".equals(me.about);
            }
        });
        // After the send, the stored flag that a profile send is pending is cleared.
        assertFalse(SettingsAdapter.ReadIsNeedToSendProfile(app));
    }

    @Test
    public void avatarFromTheCameraAndFromACroppedGalleryPictureIsUploaded() throws Exception {
        openMyProfile();
        click(profile, R.id.ivAva);
        // In the photo choice, the positive button leads to the camera here, and the negative one
        // to the gallery further down.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        answerCamera(Color.BLUE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil("the camera's picture as my avatar", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The avatar must be set on the server and match the avatar stored locally.
                return me.avatar != null && me.avatar.equals(SettingsAdapter.ReadAvatar(app));
            }
        });
        // The uploaded picture's centre must be close to blue, the colour the camera was answered
        // with.
        assertNear(Color.BLUE, centreOf(me.avatar));
        final String first = me.avatar;

        // The old dialog is kept so the poll, which taps the avatar again each time, can see when
        // a new choice appears.
        final android.app.AlertDialog cameraChoice = ShadowAlertDialog.getLatestAlertDialog();
        runUntil("the photo choice offered again", 10000, new Callable<Boolean>() {
            public Boolean call() {
                click(profile, R.id.ivAva);
                return ShadowAlertDialog.getLatestAlertDialog() != cameraChoice;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil("the gallery asked for a picture", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !host.outside.isEmpty();
            }
        });
        // The newest outside intent is taken, since earlier ones are still in host.outside.
        ShadowActivity.IntentForResult gallery = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/77");
        // Reading the picked URI then yields a green PNG.
        Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, new java.util.function.Supplier<java.io.InputStream>() {
            public java.io.InputStream get() {
                return new ByteArrayInputStream(png(Color.GREEN));
            }
        });
        host.answerOutside(gallery, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // the gallery's crop screen writes the square it was asked for to the output and names it in its answer
        ShadowActivity.IntentForResult crop = host.outside.get(host.outside.size() - 1);
        assertEquals(picked, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        // Yellow is written to the EXTRA_OUTPUT file, so a yellow avatar shows the crop output was
        // used rather than the green gallery pick.
        out.write(png(Color.YELLOW));
        out.close();
        host.answerOutside(crop, android.app.Activity.RESULT_OK, new Intent().setData(output));
        runUntil("the cropped picture as my avatar", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The new avatar must differ from the camera's and match the one stored locally.
                return !me.avatar.equals(first) && me.avatar.equals(SettingsAdapter.ReadAvatar(app));
            }
        });
        assertNear(Color.YELLOW, centreOf(me.avatar));
    }

    private void openMyProfile() {
        final MainActivity main = startWithStoredKey("Anna");
        waitAuthorized();
        me = server.findUserByName("Anna");
        // The menu is tapped only after the main screen's overlay is gone.
        waitOverlayGone(main);
        tapSideMenuRow(main, "My profile");
        profile = host.runUntilTop(MyProfileActivity.class, 5000);
        // The name Anna shown on the screen means the profile data has loaded.
        runUntil("my profile shown", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.tvMyProfileName).equals("Anna");
            }
        });
    }

    private Dialog openEditForm() {
        click(profile, R.id.editProfile);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of a TextView on the open profile; the polls use it too, so profile must
     * already be set.
     */
    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }
}
