/*
 * Shows a fixed three-column grid of photo URLs taken from the launching intent, and lets the user
 * add a photo from the gallery or the camera, with an optional square crop. Picked or captured
 * images go through onActivityResult, then askForCrop or UploadAndRotateTask, and end with
 * newPhotoBitmap set and a "profilePhoto" "add" request sent through the online service manager.
 * The server's "profilePhoto" broadcast reaches Receiver: a ServerIp field makes AsyncUploadFile
 * post newPhotoBitmap as a JPEG, and a photo_url field inserts the new URL into the adapter. The
 * fields cameraFile, cameraUri, tempFile and newPhotoBitmap carry state between these asynchronous
 * steps, and the two destroy methods clear the files. Deletions reported by the flipper screen are
 * removed from the grid and passed back to the caller through intentToReturn.
 */
package com.pritelio.placechat.release.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.FileCache;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.PhotoGridViewImageAdapter;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class PhotoGridViewActivity extends PlacechatActivity {

    private static final String SCREEN_NAME = "Photo Grid Screen";
    private GridView gridView;
    private int columnWidth;
    private PhotoGridViewImageAdapter adapter;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * RESULT_FROM_FLIPPER is the only one that is public and static.
     */
    private final int RESULT_CAMERA_FOR_ADD_PHOTO = 1;
    private final int RESULT_LOAD_IMAGE_FOR_ADD_PHOTO = 2;
    private final int RESULT_CROP_ADD_PHOTO = 3;
    public static final int RESULT_FROM_FLIPPER = 4;
    /**
     * Crop output file made in askForCrop; it is decoded in onActivityResult when the crop result
     * carries no Uri.
     */
    private File tempFile;
    /**
     * Photo waiting to be uploaded; the capture and crop paths set it, and AsyncUploadFile reads
     * it once the server replies with an upload address.
     */
    private Bitmap newPhotoBitmap;
    /**
     * Capture target passed to the camera as EXTRA_OUTPUT; the photo is read back from this file
     * and its Uri rather than from the returned intent.
     */
    private File cameraFile;
    private Uri cameraUri;
    private Context context;
    /**
     * Gathers the deleted_photos list for the caller; it only becomes the result once the flipper
     * screen reports deletions.
     */
    private Intent intentToReturn;
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Single receiver instance, handed out by getOnlineServiceReciever.
     */
    private Receiver eventReceiver = new Receiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_view);
        // Default result is RESULT_OK with no data, so the caller gets OK even when nothing was
        // deleted.
        setResult(RESULT_OK);
        AnalyticsUtils.SendScreen(this, SCREEN_NAME);
        // Reads getExtras() directly, so the launching intent must carry extras with a
        // "photosUrls" list.
        imageUrls = getIntent().getExtras().getStringArrayList("photosUrls");
        gridView = (GridView) findViewById(R.id.grid_view);
        // Must run before the adapter is built, because it computes columnWidth.
        InitilizeGridLayout();
        // The my_profile flag only picks the last adapter argument; a missing extra counts as
        // false.
        if (getIntent().hasExtra("my_profile") && getIntent().getExtras().getBoolean("my_profile")) {
            adapter = new PhotoGridViewImageAdapter(this, imageUrls, columnWidth, true);
        } else {
            adapter = new PhotoGridViewImageAdapter(this, imageUrls, columnWidth, false);
        }
        gridView.setAdapter(adapter);
        intentToReturn = new Intent();
    }

    private void InitilizeGridLayout() {
        int GRID_PADDING = 8;
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, GRID_PADDING,
                getResources().getDisplayMetrics());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int numberOfColumns = 3;

        // Four paddings cover the left and right grid padding plus the two gaps between three
        // columns; e.g. width 1080 px at density 3 gives padding 24 px and (1080 - 96) / 3 = 328
        // px per column.
        columnWidth = (int) ((width - 4.0F * padding) / numberOfColumns);
        // 4 * padding - for margins
        gridView.setNumColumns(numberOfColumns);
        gridView.setColumnWidth(columnWidth);
        // NO_STRETCH keeps every column at exactly columnWidth instead of sharing out leftover
        // pixels.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);

    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewGroup Layout = gridView;
        if (Layout.getChildCount() == 0) return;
        for (int viewNummber = 0; viewNummber < Layout
                .getChildCount(); viewNummber++) {
            // Only the child views laid out now are touched; the grid recycles children, so this
            // covers the visible cells only.
            Layout.getChildAt(viewNummber).setClickable(true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        ViewGroup Layout = gridView;
        if (Layout.getChildCount() == 0) return;
        for (int viewNummber = 0; viewNummber < Layout
                .getChildCount(); viewNummber++) {
            // Makes the laid-out cells unclickable while paused; onResume turns them back on.
            Layout.getChildAt(viewNummber).setClickable(false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActName() {
        return "PhotoGridViewActivity";
    }

    /**
     * Builds the add-photo dialog; the gallery row starts an image pick, and the camera row starts
     * a capture into a new temp file. Both dismiss the dialog first.
     */
    public void addPhoto() {
        View alertView = getLayoutInflater().inflate(R.layout.alert_dialog_add_profile_photo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setView(alertView, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);

        RelativeLayout rlGallery = (RelativeLayout)alertView.findViewById(R.id.gallery_chat);
        RelativeLayout rlCamera = (RelativeLayout)alertView.findViewById(R.id.camera_chat);
        FontAdapter.setupTextView((TextView) alertView.findViewById(R.id.add_photo_title), "fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView) alertView.findViewById(R.id.item_text_gallery), "fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView) alertView.findViewById(R.id.item_text_camera), "fonts/gothic.ttf");

        // CloseBtn
        ImageButton closeBtn = (ImageButton)alertView.findViewById(R.id.closeAddPhotoDialog);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Gallery
        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE_FOR_ADD_PHOTO);
            }
        });

        // Camera
        rlCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full image to this file, so the result handler reads
                    // cameraUri instead of the returned intent.
                    cameraFile = File.createTempFile("camera_tmp", "jpg", Environment.getExternalStorageDirectory());
                    cameraUri = Uri.fromFile(cameraFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);
                    startActivityForResult(intent, RESULT_CAMERA_FOR_ADD_PHOTO);
                } catch (android.content.ActivityNotFoundException | IOException anfe) {
                    // Shown both when no camera app exists and when the temp file cannot be
                    // created.
                    Toast.makeText(getApplicationContext(), getResources().getString(
                            R.string.your_device_doesnt_support_capturing_images),Toast.LENGTH_SHORT).show();
                }

            }
        });
        dialog.show();
    }

    @Override
    protected boolean isLauncherActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result only cleans up the temp files.
        if (resultCode == RESULT_OK) {

            if (requestCode == RESULT_CAMERA_FOR_ADD_PHOTO) {
                try{
                    // askForCrop only shows the Yes/No prompt; the catch decodes the captured file
                    // from cameraUri, with size argument 1280, and requests the add straight away.
                    askForCrop(data , true);
                }catch (ActivityNotFoundException anf){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    newPhotoBitmap = Utils.GetBmpFromUri(getApplicationContext() , cameraUri.toString() , 1280);
                    // The photo id is the current time in milliseconds, sent as the second
                    // profilePhoto argument.
                    String addPhotoId = String.valueOf(System.currentTimeMillis());
                    getOnlineServiceManager().profilePhoto("add", addPhotoId,"");
                    destroyCropTempFile();
                    destroyCameraFile();
                }
            }

            if (requestCode == RESULT_LOAD_IMAGE_FOR_ADD_PHOTO) {
                // A picked Uri goes to the crop prompt; otherwise the result's "data" extra bitmap
                // is kept and a crop-not-supported toast is shown.
                if(data.getData()!=null){
                    askForCrop(data ,false);
                }else {
                    Bundle extras = data.getExtras();
                    newPhotoBitmap = extras.getParcelable("data");
                    Toast.makeText(this , getResources().getString(R.string.your_device_doesnt_support_the_crop_action) ,Toast.LENGTH_SHORT).show();
                    destroyCropTempFile();
                    destroyCameraFile();
                }
            }

            if (requestCode == RESULT_CROP_ADD_PHOTO) {
                // A crop app may return a Uri or only write to the "output" file; the second check
                // falls back to decoding tempFile.
                if(data != null && data.getData() != null){
                    Uri selectedImage = data.getData();
                    String pathString = selectedImage.toString();

                    newPhotoBitmap = Utils.GetBmpFromUri(getApplicationContext(), pathString, 1280);
                }
                if(data == null || data.getData() == null){
                    newPhotoBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                }

                // Cleanup comes after decoding, because tempFile must still exist while it is
                // read.
                destroyCropTempFile();
                destroyCameraFile();
                String addPhotoId = String.valueOf(System.currentTimeMillis());
                // newPhotoBitmap is set before the add request, so it is ready when the server's
                // reply starts the upload.
                getOnlineServiceManager().profilePhoto("add", addPhotoId,"");
            }

            if(requestCode == RESULT_FROM_FLIPPER){
                // The flipper's deleted positions are forwarded to the caller and removed from the
                // adapter one by one, in list order, before a single refresh.
                if(data.getIntegerArrayListExtra("deleted_photos") != null) {
                    intentToReturn.putExtra("deleted_photos", data.getIntegerArrayListExtra("deleted_photos"));
                    setResult(RESULT_OK, intentToReturn);
                    for(Integer position : data.getIntegerArrayListExtra("deleted_photos")){

                        adapter.removePicture(position);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            destroyCropTempFile();
            destroyCameraFile();
        }
    }

    private void destroyCropTempFile() {
        // Both fields are cleared only when the file still exists; a missing file leaves the
        // reference as it is.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
            tempFile = null;
        }
    }

    private void destroyCameraFile() {
        // cameraUri is cleared together with the file it points to.
        if (cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
            cameraUri = null;
            cameraFile = null;
        }
    }

    /**
     * Asks whether to crop. Yes launches the system crop action with a 1:1 aspect and PNG output
     * into tempFile, and its result comes back as RESULT_CROP_ADD_PHOTO. No sends the image
     * without cropping. Camera images are rotated first on both paths.
     */
    private void askForCrop(final Intent data , final boolean isFromCamera){
        context = getApplicationContext();
        try{
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(context.getString(R.string.crop_photo));
            ad.setPositiveButton(context.getString(R.string.crop_photo_yes),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(isFromCamera){
                        boolean isSuccesfulRotate = Utils.rotateCameraFile(cameraFile, PhotoGridViewActivity.this);
                        // If rotation fails the cache size is checked, the temp files are dropped
                        // and the flow stops without an upload.
                        if (!isSuccesfulRotate) {
                            FileCache fc = new FileCache(PhotoGridViewActivity.this.getApplicationContext());
                            fc.checkCacheSize();
                            destroyCameraFile();
                            destroyCropTempFile();
                            dialog.dismiss();
                            return;
                        }
                    }
                    try{
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        // Crop output goes to a new file in the external storage root; its Uri is
                        // passed as the "output" extra below.
                        tempFile = File.createTempFile("crop", "png", Environment.getExternalStorageDirectory());
                        Uri tempUri = Uri.fromFile(tempFile);

                        if(isFromCamera){
                            // A camera image is passed as a file Uri with an explicit image type;
                            // a gallery image reuses the picked Uri as it is.
                            intent.setDataAndType(Uri.fromFile(cameraFile),"image/*");
                        }else{
                            intent.setData(data.getData());
                        }

                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("output", tempUri);
                        intent.putExtra("outputFormat", "PNG");

                        startActivityForResult(intent, RESULT_CROP_ADD_PHOTO);
                    }catch (android.content.ActivityNotFoundException | IOException e){
                        e.printStackTrace();
                        Toast.makeText(PhotoGridViewActivity.this , getResources().getString(R.string.your_device_doesnt_support_the_crop_action) ,Toast.LENGTH_SHORT).show();
                        destroyCropTempFile();
                        destroyCameraFile();
                        // Clears the field even when destroyCropTempFile found no file to delete.
                        tempFile = null;
                    }
                }
            });
            ad.setNegativeButton(context.getString(R.string.crop_photo_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    if(isFromCamera){
                        boolean isSuccesfulRotate = Utils.rotateCameraFile(cameraFile, PhotoGridViewActivity.this);
                        if (!isSuccesfulRotate) {
                            FileCache fc = new FileCache(PhotoGridViewActivity.this.getApplicationContext());
                            fc.checkCacheSize();
                            destroyCameraFile();
                            destroyCropTempFile();
                            dialog.dismiss();
                            return;
                        }
                    }
                    // A non-null intent takes the background rotate path; a null intent means the
                    // image is read from the camera file directly.
                    if(data != null){
                        UploadAndRotateTask urt = new UploadAndRotateTask(data);
                        urt.execute();
                    }

                    if(data == null){
                        newPhotoBitmap = Utils.GetBmpFromUri(getApplicationContext(), cameraUri.toString(), 1280);
                        String addPhotoId = String.valueOf(System.currentTimeMillis());
                        getOnlineServiceManager().profilePhoto("add", addPhotoId, "");
                    }
                    // Runs right after starting the task; the task works on its own temp.png, not
                    // on these files.
                    destroyCameraFile();
                    destroyCropTempFile();
                }
            });

            // Fonts are applied after show(), because the title and button views exist only once
            // the dialog is shown.
            AlertDialog dialog = ad.show();
            dialog.setCanceledOnTouchOutside(true);

            // The title view id is looked up by name in the android package.
            TextView dialogTitel = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
            TextView posButtonTitel = (TextView) dialog.findViewById(android.R.id.button1);
            TextView negButtonTitel = (TextView) dialog.findViewById(android.R.id.button2);
            FontAdapter.setupTextView(dialogTitel, "fonts/gothic.ttf");
            FontAdapter.setupTextView(posButtonTitel, "fonts/gothic.ttf");
            FontAdapter.setupTextView(negButtonTitel, "fonts/gothic.ttf");

        }catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(this , getResources().getString(R.string.your_device_doesnt_support_the_crop_action) ,Toast.LENGTH_SHORT).show();
        }
    }

    // Loads the picked image, rotates it and keeps it as the new photo
    private class UploadAndRotateTask extends AsyncTask<Void,Void,Void>{

        /**
         * Fixed file name in the external storage root, so each task run reuses the same path.
         */
        private File temp = new File(Environment.getExternalStorageDirectory() +  File.separator + "temp.png");
        private Bitmap bitmap;
        private Intent data;
        boolean isSuccesfulRotate;

        public UploadAndRotateTask(Intent data) {
            try {
                // The file is created on the calling thread when the task is built.
                temp.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the decode and the write to temp happen
            // there; only the rotation is done in doInBackground.
            Uri selectedImage = (data.getData());
            String pathString = selectedImage.toString();
            bitmap = Utils.GetBmpFromUri(getApplicationContext(), pathString, 1280);
            Utils.putBitmapToFile(getApplicationContext(), bitmap, temp);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Raises this worker thread's priority for the rotation.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            isSuccesfulRotate = Utils.rotateCameraFile(temp, PhotoGridViewActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the rotated file is decoded and the first bitmap recycled; otherwise the
            // unrotated bitmap is kept as the new photo.
            if(isSuccesfulRotate){
                newPhotoBitmap = Utils.GetBmpFromUri(getApplicationContext(), Uri.fromFile(temp).toString(), 1280);
                bitmap.recycle();
            }else{
                newPhotoBitmap = bitmap;
            }
            // The temp file is removed once it has been decoded, before the add request is sent.
            temp.delete();
            String addPhotoId = String.valueOf(System.currentTimeMillis());
            getOnlineServiceManager().profilePhoto("add", addPhotoId, "");
        }
    }

    /**
     * Takes the upload URL as params[0], saves newPhotoBitmap as a JPEG temp file and posts it as
     * multipart field "file".
     */
    class AsyncUploadFile extends AsyncTask < String , Void , Void > {
        File file;
        @Override
        protected Void doInBackground(String... params) {
            // With no URL or no pending bitmap the task does nothing.
            if(params.length > 0){
                if(newPhotoBitmap!=null) {
                    try {
                        file = File.createTempFile("camera_tmp", ".jpg", Environment.getExternalStorageDirectory());
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Quality 65 of 100 trades image detail for a smaller upload.
                        newPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 65, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(bitmapdata);
                        } finally {
                            fos.close();
                        }
                        AsyncHttpPost post = new AsyncHttpPost(params[0]);
                        MultipartFormDataBody body = new MultipartFormDataBody();
                        body.addFilePart("file", file);
                        post.setBody(body);
                        // The post runs inside the HTTP client, so doInBackground returns before
                        // the upload finishes.
                        AsyncHttpClient.getDefaultInstance().execute(post, new HttpConnectCallback() {
                            @Override
                            public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
                                // The temp file is deleted when the connection completes, whether
                                // or not ex is set.
                                file.delete();
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Handles only "profilePhoto" events whose JSON "object" has action "add". A ServerIp field
     * starts the upload to that address with "&original=true" appended; a photo_url field adds the
     * URL to the grid instead.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();

            String event = extra.getString("event");
            if (event != null) {
                if (event.equals("profilePhoto")) {
                    try{
                        // Any JSON or parse error here is caught and ignored below, so a bad
                        // payload leaves the grid unchanged.
                        JSONObject json = new JSONObject(extra.getString("object"));
                        String action = json.getString("action");
                        if (action.equals("add")) {
                            if (!json.isNull("ServerIp")) {
                                AsyncUploadFile uploadTask = new AsyncUploadFile();
                                uploadTask.execute(json.getString("ServerIp") + "&original=true");
                            } else if (!json.isNull("photo_url")) {
                                String imageUrl = json.getString("photo_url");
                                // The new URL goes in at index 1 when there are at least two
                                // items, else at the end; e.g. [a, b, c] becomes [a, url, b, c],
                                // and [a] becomes [a, url].
                                if(adapter.imagesUrls.size() > 1) {
                                    adapter.imagesUrls.add(1,imageUrl);
                                } else {
                                    adapter.imagesUrls.add(imageUrl);
                                }
                                adapter.notifyDataSetChanged();

                            }
                        }
                    } catch (Exception e){}
                }
            }
        }
    }

    @Override
    protected BroadcastReceiver getOnlineServiceReciever() {
        return eventReceiver;
    }

    /**
     * No work is done in any of the three service-connection hooks.
     */
    @Override
    protected void onServiceConnectedLogicConnectedServer() {
    }

    @Override
    protected void onServiceConnectedLogicNotConnectedServer() {
    }

    @Override
    protected void onServiceConnectedLogicBeforeConnectedToServer() {
    }
}
