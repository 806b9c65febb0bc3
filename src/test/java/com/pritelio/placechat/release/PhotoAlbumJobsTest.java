/*
 * Drives my profile's photo album end to end against the test server. openAlbum signs Anna in,
 * waits for her profile and opens the album; addPhoto picks a source in the add cell's dialog;
 * waitPhotos waits until the server's user and the grid agree on a count. The test answers the
 * camera shot and the crop screen with solid-colour pictures, so each upload is checked by the
 * colour at its centre. The me, count and album fields are set by openAlbum and read by the test
 * bodies afterwards.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pritelio.placechat.release.activities.FullScreenImageFlipper;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.PhotoGridViewActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** The photo album of my profile (add from the camera or a cropped gallery picture, delete in the viewer). */
public class PhotoAlbumJobsTest extends AppRun {

    @Test
    public void photosAddedFromCameraAndGalleryAreUploadedAndOneIsDeletedInTheViewer() throws Exception {
        final GridView grid = openAlbum();
        // With no photos the grid has two cells, the add cell and the avatar, the same two that
        // waitPhotos adds to its count.
        assertEquals(2, grid.getAdapter().getCount());

        addPhoto(grid, R.id.camera_chat);
        answerCamera(Color.RED);
        // Declining the crop question uploads the camera shot as it is.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitPhotos(me, grid, 1);

        addPhoto(grid, R.id.camera_chat);
        // getLatestAlertDialog keeps returning this source dialog until the crop question opens,
        // so clicking a button before the wait below would hit the wrong dialog.
        final android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        answerCamera(Color.YELLOW);
        runUntil("the crop question", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != first;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitPhotos(me, grid, 2);
        // Server photos are in upload order, red first.
        assertNear(Color.RED, centreOf(me.photos.get(0)));
        assertNear(Color.YELLOW, centreOf(me.photos.get(1)));

        // the newest photo comes right after the avatar
        host.run(300);
        grid.getChildAt(2).findViewById(R.id.profileImageGrid).performClick();
        host.step();
        final FullScreenImageFlipper viewer = host.runUntilTop(FullScreenImageFlipper.class, 5000);
        // The tapped newest photo opens at index 1 of the viewer.
        assertEquals(1, viewer.activeImage);
        assertTrue(viewer.deleteButton.isShown());
        viewer.deleteButton.performClick();
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Read before the deletion completes, so the remaining photo can be checked to be the red
        // one.
        final String red = me.photos.get(0);
        runUntil("the yellow photo deleted on the server and in the viewer", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Both sides must have dropped the yellow photo: one photo on the server and two
                // pictures left in the viewer.
                return me.photos.size() == 1 && viewer.urls.size() == 2;
            }
        });
        assertEquals(red, me.photos.get(0));
        viewer.onBackPressed();
        host.runUntilTop(PhotoGridViewActivity.class, 5000);
        // The add cell, the avatar and the red photo.
        assertEquals(3, grid.getAdapter().getCount());
        synchronized (server.getState()) {
            // a network slower than the loopback: the profile asks again on its return and listens before the answer
            album.onBackPressed();
            host.runUntilTop(MyProfileActivity.class, 5000);
        }
        runUntil("my profile counts the avatar and one photo", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The profile's count includes the avatar, so one photo reads 2.
                return count.getText().toString().equals("2");
            }
        });
    }

    private PlaceChatState.User me;
    private TextView count;
    private PhotoGridViewActivity album;

    /** Opens the album from my profile once the profile counts the avatar alone; returns the album's grid. */
    private GridView openAlbum() {
        final MainActivity main = startWithStoredKey("Anna");
        waitAuthorized();
        // The server's own record of Anna; its photos list is what uploads are checked against.
        me = server.findUserByName("Anna");
        waitOverlayGone(main);
        tapSideMenuRow(main, "My profile");
        final MyProfileActivity profile = host.runUntilTop(MyProfileActivity.class, 5000);
        count = (TextView) profile.findViewById(R.id.tvMyprofPhotosCount);
        runUntil("my profile shown", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // 1 is the avatar alone, so the profile has loaded before the album opens and
                // before any photo is added.
                return count.getText().toString().equals("1");
            }
        });
        click(profile, R.id.btnMyprofShowPhotos);
        album = host.runUntilTop(PhotoGridViewActivity.class, 5000);
        return (GridView) album.findViewById(R.id.grid_view);
    }

    /** The album's first cell adds a photo: its dialog offers the gallery and the camera. */
    private void addPhoto(GridView grid, int source) {
        // Gives the grid time to lay out, since getChildAt returns null for cells not yet drawn.
        host.run(200);
        grid.getChildAt(0).performClick();
        host.step();
        // source is the id of an entry inside the dialog, such as the camera entry.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(source).performClick();
        host.step();
    }

    private void waitPhotos(final PlaceChatState.User me, final GridView grid, final int photos) {
        runUntil(photos + " photos on the server and in the album", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Grid cells are the photos plus the add cell and the avatar, so 2 photos make 4
                // cells.
                return me.photos.size() == photos && grid.getAdapter().getCount() == photos + 2;
            }
        });
    }

    @Test
    public void albumPhotoFromACroppedCameraShotIsAdded() throws Exception {
        final GridView grid = openAlbum();
        addPhoto(grid, R.id.camera_chat);
        final android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        answerCamera(Color.RED);
        runUntil("the crop question", 5000, new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != first; }
        });
        // Accepting the crop makes the app send a crop request out of the app instead of uploading
        // the shot.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil("the crop screen asked", 5000, new Callable<Boolean>() {
            public Boolean call() { return !host.outside.isEmpty(); }
        });
        // The most recent request sent outside the app is the crop request.
        ShadowActivity.IntentForResult crop = host.outside.get(host.outside.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app reads the cropped picture from the file it named in EXTRA_OUTPUT, so the test
        // writes a yellow picture there as the crop's result.
        FileOutputStream out = new FileOutputStream(output.getPath());
        out.write(png(Color.YELLOW));
        out.close();
        host.answerOutside(crop, Activity.RESULT_OK, new Intent());
        waitPhotos(me, grid, 1);
        // Yellow rather than the red camera shot shows the upload came from the cropped file.
        assertNear(Color.YELLOW, centreOf(me.photos.get(0)));
    }
}
