/*
 * Drives the multi-step sign-up screen. The user authorizes through a social network, VK, Google+,
 * or as a guest; the returned token and profile fields are stored in an Account and prefill the
 * step-two form, and the chosen provider is recorded in one of five boolean flags. An avatar can
 * come from the provider's photo URL, the camera or the gallery, with an optional square crop. It
 * is kept in the shared ava bitmap and handed to the step-two view. Step4 builds the server
 * payload and sends it through the online service manager, with a 15-second local timeout. Events
 * broadcast back from the service (auth result, reconnect, timeouts, errors) go to EventReceiver,
 * which moves the flow on to the add-friends step, the main screen or a restart.
 */
package com.pritelio.placechat.release.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritelio.placechat.release.Account;
import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.FileCache;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.menus.TBarAuthorize;
import com.pritelio.placechat.release.models.ModelLocation;
import com.pritelio.placechat.release.services.OnlineService;
import com.pritelio.placechat.release.views.AddFriends;
import com.pritelio.placechat.release.views.NewRegistrationStep1;
import com.pritelio.placechat.release.views.NewRegistrationStep2;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends PlacechatActivity
  {
    /**
     * Step indicator at the top of the screen; SetupStep is called with 1, 2 or 4 as the flow
     * advances or resets, and getCurrentStep gates resending on reconnect.
     */
    private TBarAuthorize tBar;
    /**
     * Always this activity, assigned in onCreate; the casts of context back to
     * RegistrationActivity rely on that.
     */
    private Activity context;
    /**
     * Container whose children are swapped for each step's view; every step change first calls
     * removeAllViews on it.
     */
    private RelativeLayout rlActive;
    Button etBirthday;
    EditText etPNumber;
    /**
     * Request codes 1 to 8 share one numbering space in onActivityResult, so each must stay
     * distinct from the others.
     */
    private final int CAMERA_RESULT = 1;
    private final int CROP_RESULT = 2;
    private final int RESULT_LOAD_IMAGE = 3;
    /**
     * Request codes for the social authorization screens; on success each one loads its own set of
     * intent extras into account.
     */
    private static final int REQUEST_VK_AUTH = 4;
    private static final int REQUEST_VK_FRIEND = 5;
    private static final int REQUEST_FB_AUTH = 6;
    private static final int REQUEST_TW_AUTH = 7;
    public static final int REQUEST_GP_AUTH = 8;
    /**
     * Instance handed to the base class through getOnlineServiceReciever; all server events for
     * this screen arrive there.
     */
    private EventReceiver eventReceiver = new EventReceiver();
    /**
     * Public so the posted runnables and other callers can dismiss it through a cast of context;
     * it is shown while saving, uploading or waiting for the server.
     */
    public ProgressDialog progressDialog;
    /**
     * Avatar bitmap shared by the upload task, onActivityResult and sentUserData; written on a
     * background thread in upload and read on the UI thread when the data is sent.
     */
    private Bitmap ava = null;
    int l = 0;
    /**
     * Holds the token, user id and the extra Twitter-style fields of the provider that authorized
     * last; each auth branch overwrites it and calls save.
     */
    private Account account = new Account();
    private NewRegistrationStep1 regStep1;
    private NewRegistrationStep2 regStep2;
    /**
     * Null until toStep4 builds the add-friends view; onKeyDown and the REQUEST_VK_FRIEND result
     * treat a non-null value as being on that step.
     */
    private AddFriends regStep4 = null;
    /**
     * Provider flags; each auth branch sets its own flag true and the others false, and Step4,
     * toStep4 and ToMainScreen branch on them.
     */
    private boolean vkFlag;
    private boolean fbFlag;
    private boolean okFlag;
    private boolean twFlag;
    private boolean gpFlag;
    /**
     * Full-size camera output written by the camera app via EXTRA_OUTPUT; also doubles as the
     * "image came from a file" marker in upload.
     */
    private File cameraFile;
    /**
     * Crop output target; non-null only while a crop is pending or its result is being read.
     */
    private File tempFile;
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Permission scope passed to VKSdk.authorize when the listener reports an expired token.
     */
    private static final String[] sMyScope = new String[]
      {
        "friends",
        "wall",
        "photos",
        "nohttps"
      };
    /**
     * Milliseconds (15 seconds) that postSendUserData waits before regTimeoutRunnable reports a
     * local timeout.
     */
    public static final int LOCAL_REGA_DELAY = 15000;
    /**
     * True when another screen opened this one with guestFlag set to jump_to_reg_as_guest, meaning
     * an existing guest is upgrading to a full account.
     */
    public boolean accessRegFromOtherActivity = false;

    /**
     * @see com.pritelio.placechat.release.activities.PlacechatActivity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
      {

        // A launch carrying EXIT=true terminates the process before super.onCreate, so no view or
        // service setup runs.
        if (getIntent().getBooleanExtra("EXIT", false))
          {
            System.exit(10);
          }
        super.onCreate(savedInstanceState);
        // The guest-upgrade entry keeps stored settings and asks the base class to keep the
        // connection; every other entry wipes all stored settings with SettingsAdapter.DeleteAll.
        if (getIntent().hasExtra("guestFlag") && getIntent().getStringExtra("guestFlag").equals("jump_to_reg_as_guest"))
          {
            accessRegFromOtherActivity = true;
            VKSdk.initialize(sdkListener, getString(R.string.vk_app_id));
            setPreventDisconnect(true);
          }
        else
          {
            SettingsAdapter.DeleteAll(getApplicationContext());
          }
        // Marks all cached data for refresh and empties the file cache so nothing from a previous
        // account is reused.
        UpdateReminder.getInstance().setUpdateAll();
        FileCache fileCache = new FileCache(getApplicationContext());
        fileCache.clear();
        // Routes uncaught exceptions on the UI thread to this activity's own handler.
        Thread.currentThread().setUncaughtExceptionHandler(this);
        setContentView(R.layout.registration);
        context = RegistrationActivity.this;
        LinearLayout llTbar = (LinearLayout) findViewById(R.id.llTbAuthorize);
        tBar = new TBarAuthorize(context , llTbar);
        // Starts at step 1, the provider-choice view built next into rlActive.
        tBar.SetupStep(1);
        rlActive = (RelativeLayout) findViewById(R.id.rlRegistrationActive);
        regStep1 = new NewRegistrationStep1(context, rlActive);
        IntentFilter mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("server_response");
        // Built once here and reused; cancelling by touching outside is disabled so the user
        // cannot close it while data is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.saving_data));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        // Must run after setContentView-era window setup because it reads the display metrics from
        // the window manager.
        saveNotIconSize();
        // VKUIHelper must see onCreate so VK dialogs can find the top activity; it is paired with
        // VKUIHelper.onActivityResult.
        VKUIHelper.onCreate(this);
        regStep1.initOdnoklassniki();
        VKSdk.initialize(sdkListener, getString(R.string.vk_app_id));
      }

    /**
     * Deletes the camera temp file and clears both cameraFile and cameraUri, but only when the
     * file still exists on disk; a missing file leaves the fields unchanged.
     */
    void destroyCameraFile()
      {
        if (cameraFile != null && cameraFile.exists())
          {
            cameraFile.delete();
            cameraUri = null;
            cameraFile = null;
          }
      }

    /**
     * Same pattern for the crop output: deletes it and clears tempFile only if the file exists.
     */
    void destroyCroptempFile()
      {
        if (tempFile != null && tempFile.exists())
          {
            tempFile.delete();
            tempFile = null;
          }
      }


    /**
     * @param data - intent data where to find image
     * @param isFromCamera - flag that shows if file was taken from device camera (we need to rotate it according to actual orientation)
     */
    private void askForCrop(final Intent data, final boolean isFromCamera)
      {
        // The dialog offers cropping; both buttons end with the picture either sent to the system
        // crop activity (result CROP_RESULT) or decoded directly through upload.
        try
          {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(context.getString(R.string.crop_photo));
            ad.setIcon(R.drawable.ic_new_avatar);
            ad.setPositiveButton(context.getString(R.string.crop_photo_yes), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int arg1)
                {
                  if (context instanceof RegistrationActivity)
                    {
                      // Camera shots are rotated in place to match the sensor orientation before
                      // cropping; if rotation fails, the cache is trimmed, both temp files are
                      // deleted and no avatar is set.
                      if (isFromCamera)
                        {
                          boolean isSuccesfulRotate = Utils.rotateCameraFile(cameraFile, RegistrationActivity.this);
                          if (!isSuccesfulRotate)
                            {
                              FileCache fileCache = new FileCache(getApplicationContext());
                              fileCache.checkCacheSize();
                              destroyCameraFile();
                              destroyCroptempFile();
                              dialog.dismiss();
                              return;
                            }
                        }
                      try
                        {
                          Intent intent = new Intent("com.android.camera.action.CROP");
                          try
                            {

                              // Crop output goes to a new temp file on external storage; if it
                              // cannot be created the picture is uploaded uncropped instead.
                              tempFile = File.createTempFile("crop", "png", Environment.getExternalStorageDirectory());

                            }
                          catch (IOException e)
                            {
                              e.printStackTrace();
                              tempFile = null;
                              upload(data);
                              return;
                            }
                          Uri tempUri = Uri.fromFile(tempFile);
                          // Gallery picks pass their content URI; camera shots pass the file URI
                          // with an explicit image MIME type.
                          if (!isFromCamera)
                            {
                              intent.setData(data.getData());
                            }
                          else
                            {
                              intent.setDataAndType(Uri.fromFile(cameraFile), "image/*");
                            }
                          intent.putExtra("crop", "true");
                          // aspectX and aspectY of 1 ask the crop activity for a square selection,
                          // written as PNG to tempUri, which CROP_RESULT later decodes.
                          intent.putExtra("aspectX", 1);
                          intent.putExtra("aspectY", 1);
                          intent.putExtra("output", tempUri);
                          intent.putExtra("outputFormat", "PNG");
                          startActivityForResult(intent, CROP_RESULT);

                        }

                      catch (ActivityNotFoundException e)
                        {
                          e.printStackTrace();
                          tempFile = null;
                          upload(data);
                        }
                    }
                }
            });
            ad.setNegativeButton(context.getString(R.string.crop_photo_no), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int arg1)
                {
                  if (context instanceof RegistrationActivity)
                    {
                      // Declining the crop still rotates camera shots; the elapsed time in
                      // milliseconds is printed to stdout for measurement.
                      if (isFromCamera)
                        {
                          long startTime = System.currentTimeMillis();
                          boolean isSuccesfulRotate = Utils.rotateCameraFile(cameraFile, RegistrationActivity.this);
                          if (!isSuccesfulRotate)
                            {
                              FileCache fileCache = new FileCache(getApplicationContext());
                              fileCache.checkCacheSize();
                              destroyCameraFile();
                              destroyCroptempFile();
                              dialog.dismiss();
                              return;
                            }
                          long stopTime = System.currentTimeMillis();
                          System.out.println("CAMERA_TIME : " + String.valueOf(stopTime - startTime));
                          
                        }
                      else
                        {
                          // For gallery picks the camera file is discarded so upload sees no file
                          // and reads the picked URI instead.
                          destroyCameraFile();
                        }
                      destroyCroptempFile();
                      upload(data);
                    }
                }
            });
            ad.show();
          }
        catch (final ActivityNotFoundException e)
          {
            Toast.makeText(this, getResources().getString(R.string.your_device_doesnt_support_the_crop_action), Toast.LENGTH_SHORT).show();
          }
      }

    /**
     * File URI of cameraFile, kept so the camera fallback path can decode it directly.
     */
    private Uri cameraUri;

    /**
     * Decodes the chosen picture into ava off the UI thread and passes it to the step-two view.
     * The branch depends on whether cameraFile or tempFile is still set when upload is called.
     */
    private void upload(final Intent data)
      {
        boolean isFromFile = false;
        if (cameraFile != null || tempFile != null)
          {
            isFromFile = true;
          }
        final boolean isFromFileFinal = isFromFile;
        AsyncTask<Void,Void,Void> bitmapTask = new AsyncTask<Void, Void, Void>()
        {
          
          @Override
          protected void onPreExecute()
            {
              // The same progress dialog is reused; show is skipped if it is already visible.
              if (progressDialog != null && !progressDialog.isShowing())
                {
                  progressDialog.show();
                }
            }
          @Override
          protected Void doInBackground(Void... params)
            {
              String uri = "";
              // URI branch for gallery picks. The bitmap is copied to ava_TEMP.png so
              // Utils.rotateFile can apply the source's EXIF orientation; the rotated bitmap
              // replaces ava only when one is returned.
              if (!isFromFileFinal && data != null && data.getData() != null)
                {
                  File temp = new File(Environment.getExternalStorageDirectory() + File.separator + "ava_TEMP.png");
                  
                  try
                  {
                      temp.createNewFile();
                  }
                  catch (IOException e)
                  {
                      e.printStackTrace();
                  }
                  Uri uriData = data.getData();
                  uri = uriData.toString();
                  ava = Utils.GetBmpFromUri(getApplicationContext(), uri, 1280);
                  if (temp != null && temp.exists())
                  {
                      Utils.putBitmapToFile(RegistrationActivity.this,ava, temp);
                      Bitmap possiblyRotated = Utils.rotateFile(temp, Utils.GetExif(uri,RegistrationActivity.this),
                              RegistrationActivity.this);
                      if (possiblyRotated != null) ava = possiblyRotated;
                      temp.delete();
                  }
                }
              else
                {
                  // File branch, taken when cameraFile or tempFile is set. cameraFile is preferred
                  // over tempFile, and both temp files are deleted once decoded.
                  if (cameraFile != null)
                    {
                      Uri uriData = Uri.fromFile(cameraFile);
                      uri = uriData.toString();
                    }
                  else if (tempFile != null)
                    {
                      Uri uriData = Uri.fromFile(tempFile);
                      uri = uriData.toString();
                    }
                  ava = Utils.GetBmpFromUri(getApplicationContext(), uri, 1280);
                  destroyCameraFile();
                  destroyCroptempFile();
                }
              return null;
            }
          
          @Override
          protected void onPostExecute(Void result)
          {
              // Runs on the UI thread; ava may be null if decoding failed, and
              // SetAvatarFromCameraOrGallery is called with it regardless.
              progressDialog.dismiss();
              if (regStep2 != null)
                {
                  regStep2.SetAvatarFromCameraOrGallery(ava);
                }
          }
        };
        bitmapTask.execute();
      }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        // Lets the VK SDK consume its own results before the request codes below are checked.
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
        // Every success branch is a separate if, so a code matches at most one of them; non-OK
        // results only log analytics for the VK and FB auth codes.
        if (resultCode == RESULT_OK)
          {
            // With EXTRA_OUTPUT set, the image lives in cameraFile, so the intent data is passed
            // on only for the crop dialog's fallback.
            if (requestCode == CAMERA_RESULT)
              {
                try
                {
                    askForCrop(data, true);
                }
                catch (final ActivityNotFoundException e)
                {
                    // Fallback when no dialog or crop can be shown: decode straight from
                    // cameraUri, set the avatar and remove both temp files.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    ava  = Utils.GetBmpFromUri(getApplicationContext(), cameraUri.toString(), 1280);
                        if (regStep2 != null)
                          regStep2.SetAvatarFromCameraOrGallery(ava);
                        destroyCroptempFile();
                        destroyCameraFile();
                }
              }
            // The cropped picture is read back from tempFile; both temp files are deleted whether
            // or not decoding succeeded.
            if (requestCode == CROP_RESULT)
              {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (tempFile != null && tempFile.exists())
                  {
                    ava = BitmapFactory.decodeFile(tempFile.getPath(), options);
                    if (regStep2 != null && ava != null)
                      regStep2.SetAvatarFromCameraOrGallery(ava);
                  }
                destroyCroptempFile();
                destroyCameraFile();
              }
            if (requestCode == RESULT_LOAD_IMAGE)
              {
                // A picker that returns a URI goes through the crop dialog; one that returns only
                // a "data" bitmap extra is used as is, with a toast saying crop is unsupported.
                if (data.getData() != null)
                  {
                    askForCrop(data, false);
                  }
                else
                  {
                    Bundle extras = data.getExtras();
                    ava = extras.getParcelable("data");
                    if (regStep2 != null)
                      regStep2.SetAvatarFromCameraOrGallery(ava);
                    Toast.makeText(this, getResources().getString(R.string.your_device_doesnt_support_the_crop_action), Toast.LENGTH_SHORT).show();
                  }
              }
            if (requestCode == REQUEST_VK_AUTH)
              {

                // Relaxes the thread policy for this thread so the photo download posted below may
                // use the network.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                progressDialog.show();
                // VK returns the token under "token" and the id under "user_id"; the id is turned
                // into a string because the extra may not be stored as a String.
                account.access_token = data.getStringExtra("token");
                account.user_id = String.valueOf(data.getExtras().get("user_id"));
                account.save(RegistrationActivity.this);
                tBar.SetupStep(2);
                rlActive.removeAllViews();
                // A fresh step-two view replaces the step-one view; the optional extras prefill
                // name, birthday and sex, with sex parsed as an integer from the string extra.
                regStep2 = new NewRegistrationStep2(context, rlActive);
                if (data.hasExtra("name"))
                    regStep2.setName(data.getStringExtra("name"));
                if (data.hasExtra("bdate"))
                    regStep2.setBirthday(data.getStringExtra("bdate"));
                if (data.hasExtra("sex"))
		    regStep2.setSex(Integer.parseInt(data.getStringExtra("sex")));
                // Posted to the main looper, so the photo is fetched after this method returns but
                // on the UI thread; only a decoded image is passed to SetAvatar, together with its
                // URL.
                android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());    
                handler.post( new Runnable() 
                    {                                                                                                                                                              
                        public void run()
                        {
                                URL url = null;
                                Bitmap image = null;

                                try {
                                if(data.hasExtra("photo"))
                                    {
                                        Uri myUri = Uri.parse(data.getStringExtra("photo"));  
                                        url = new URL(myUri.toString());                    	
                                        image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                    }
                                if(image != null)
                                    {
                                        regStep2.SetAvatar(image, url);
                                    }
                            }
                                catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                    }
                    });

                vkFlag = true;
                fbFlag = false;
                okFlag = false;
                twFlag = false;
                gpFlag = false;
              }
            // Returning from the VK friend screen only closes the add-friends wait view.
            if (requestCode == REQUEST_VK_FRIEND)
              {
                System.out.println("ON RESULT");
                regStep4.waitView.dismiss();
              }
            // FB result: token under "access_token", id under "id"; the id is later also used to
            // build the profile picture URL.
            if (requestCode == REQUEST_FB_AUTH)
              {
                progressDialog.show();
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                account.access_token = data.getStringExtra("access_token");
                account.user_id = String.valueOf(data.getExtras().get("id"));
                account.save(context);
                tBar.SetupStep(2);
                rlActive.removeAllViews();
                regStep2 = new NewRegistrationStep2(context, rlActive);
                Thread t = new Thread()
                {
                  @Override
                  public void run()
                    {
                      try
                        {
                          // The form is filled from the UI thread because regStep2 is a view
                          // object. Sex maps "female" to 1 and "male" to 2; any other value leaves
                          // sex unset.
                          runOnUiThread(new Runnable()
                          {
                            @Override
                            public void run()
                              {
                                if (data.hasExtra("name"))
                                  {
                                    regStep2.setName(data.getStringExtra("name"));
                                  }
                                if (data.hasExtra("birthday"))
                                  {
                                    regStep2.setBirthdayFb(data.getStringExtra("birthday"));
                                  }
                                if (data.hasExtra("sex"))
                                  {
                                    if (data.getStringExtra("sex").toString().equals("female"))
                                      {
                                        regStep2.setSex(1);
                                      }
                                    else if (data.getStringExtra("sex").toString().equals("male"))
                                      {
                                        regStep2.setSex(2);
                                      }
                                  }
                              }
                          });
                        }
                      catch (final Exception ex)
                        {
                          ex.printStackTrace();
                        }
                    }
                };
                t.start();
                android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                    {
                      try
                        {
                          String b = data.getStringExtra("id");
                          // The Graph picture URL asks for the large size for this id; the bytes
                          // are buffered fully before decoding so the stream can be read once the
                          // connection is released.
                          URL img_value = new URL("https://graph.facebook.com/" + b + "/picture?type=large");
                          HttpGet httpRequest = new HttpGet(URI.create("https://graph.facebook.com/" + b + "/picture?type=large"));
                          HttpClient httpclient = new DefaultHttpClient();
                          HttpResponse response = httpclient.execute(httpRequest);
                          HttpEntity entity = response.getEntity();
                          BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                          Bitmap bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
                          if (bmp != null)
                            {
                              regStep2.SetAvatar(bmp, img_value);
                            }
                          httpRequest.abort();
                        }
                      catch (Exception e)
                        {
                          e.printStackTrace();
                        }
                      // Whatever happens with the download, the dialog shown at the start of this
                      // branch is closed here.
                      if (((RegistrationActivity) context).progressDialog.isShowing())
                        ((RegistrationActivity) context).progressDialog.dismiss();
                    }
                });
                vkFlag = false;
                okFlag = false;
                twFlag = false;
                gpFlag = false;
                fbFlag = true;
              }
            // Twitter-style result: besides the token and id, verifier, token and tokenSecret are
            // stored because Step4 sends all of them in authTW.
            if (requestCode == REQUEST_TW_AUTH)
              {
                progressDialog.show();
                account.access_token = data.getStringExtra("access_token");
                account.verifier = data.getStringExtra("verifier");
                account.token = data.getStringExtra("token");
                account.tokenSecret = data.getStringExtra("tokenSecret");
                account.user_id = String.valueOf(data.getExtras().get("id"));
                account.save(context);
                account.save(context);
                tBar.SetupStep(2);
                rlActive.removeAllViews();
                regStep2 = new NewRegistrationStep2(context, rlActive);
                // The name extra is applied without a presence check; a missing extra passes null
                // to setName.
                regStep2.setName(data.getStringExtra("name"));
                android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                    {
                      try
                        {
                          String photo_url = data.getStringExtra("photo");
                          URL img_value = new URL(photo_url);
                          HttpGet httpRequest = new HttpGet(URI.create(photo_url));
                          HttpClient httpclient = new DefaultHttpClient();
                          HttpResponse response = httpclient.execute(httpRequest);
                          HttpEntity entity = response.getEntity();
                          BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                          Bitmap bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
                          if (bmp != null)
                            {
                              regStep2.SetAvatar(bmp, img_value);
                            }
                          httpRequest.abort();
                        }
                      catch (Exception e)
                        {
                          e.printStackTrace();
                        }
                      if (((RegistrationActivity) context).progressDialog.isShowing())
                        ((RegistrationActivity) context).progressDialog.dismiss();
                    }
                });
                fbFlag = false;
                gpFlag = false;
                vkFlag = false;
                okFlag = false;
                twFlag = true;
              }
            // Google+ result: sex uses the same female=1 / male=2 mapping, and bdate goes through
            // the same setBirthday as VK.
            if (requestCode == REQUEST_GP_AUTH)
              {
                progressDialog.show();
                account.access_token = data.getStringExtra("token");
                account.user_id = String.valueOf(data.getExtras().get("id"));
                account.save(context);
                tBar.SetupStep(2);
                rlActive.removeAllViews();
                regStep2 = new NewRegistrationStep2(context, rlActive);
                regStep2.setName(data.getStringExtra("name"));
                if (data.hasExtra("sex"))
                  {
                    if (data.getStringExtra("sex").equals("female"))
                      {
                        regStep2.setSex(1);
                      }
                    else if (data.getStringExtra("sex").equals("male"))
                      {
                        regStep2.setSex(2);
                      }
                  }
                if (data.hasExtra("bdate"))
                    regStep2.setBirthday(data.getStringExtra("bdate"));
                Thread t = new Thread(new Runnable()
                  {
                    @Override
                    public void run()
                      {
						try
                          {
                            String photo_url = data.getStringExtra("photo");
                            // Forces a larger size parameter, for example ".../photo.jpg?sz=50"
                            // becomes ".../photo.jpg?sz=700", by replacing everything from "?sz="
                            // to the end.
                            if (photo_url.contains("?sz="))
                              {
                                String s = photo_url.substring(photo_url.indexOf("?sz="), photo_url.length());
                                photo_url = photo_url.replace(s, "?sz=700");
                              }
                            final URL img_value = new URL(photo_url);
                            HttpGet httpRequest = new HttpGet(URI.create(photo_url));
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpResponse response = httpclient.execute(httpRequest);
						    HttpEntity entity = response.getEntity();
                            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                            final Bitmap bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
                            if (bmp != null)
                              {
                                // The download runs on the new thread, but SetAvatar must run on
                                // the UI thread, so it is posted there.
                                runOnUiThread(new Runnable()
                                  {
                                    @Override
                                    public void run()
                                      {
                                        regStep2.SetAvatar(bmp, img_value);
                                      }
                                  });
                              }
							httpRequest.abort();
                          }
                        catch (Exception e)
                          {
                            e.printStackTrace();
                          }
                        if (((RegistrationActivity) context).progressDialog.isShowing())
                          ((RegistrationActivity) context).progressDialog.dismiss();
                      }
                  });
                t.start();
                fbFlag = false;
                vkFlag = false;
                okFlag = false;
                twFlag = false;
                gpFlag = true;
              }
          }
        else
          {
            // Only FB and VK cancellations are reported, with a success value of false.
            if (requestCode == REQUEST_FB_AUTH)
              {
                AnalyticsUtils.SendRegSocial(this, "fb", false);
              }
            else if (requestCode == REQUEST_VK_AUTH)
              {
                AnalyticsUtils.SendRegSocial(this, "vk", false);
              }
          }

      }

    /**
     * Requests a new Google+ token when registering through Google+.
     */
    void setNewGoogleToken()
      {
        // Asks GooglePlusActivity for a new token, passing the current one; it only acts when the
        // flow was started through Google+.
        if (gpFlag)
          GooglePlusActivity.getNewToken(RegistrationActivity.this, account.access_token);
      }
    /**
     * Handles the JSON profile returned by the OK provider: stores access_token and user_id,
     * switches to step two, prefills the form and downloads the avatar. A JSONException on the
     * token keys is only logged, and the form is still shown.
     */
    public void getOKInfo(JSONObject object) {
        progressDialog.show();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        tBar.SetupStep(2);
        rlActive.removeAllViews();
        regStep2 = new NewRegistrationStep2(context, rlActive);
        try {
            account.access_token = object.getString("access_token");
            account.user_id = object.getString("user_id");
            account.save(this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Thread t = new Thread()
        {
          @Override
          public void run()
            {
              runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                  {
                    try
                      {
						if (object.has("UserName"))
                          {
                            regStep2.setName(object.getString("UserName"));
                          }
                        if (object.has("UserDate"))
                          {
                            regStep2.setBirthdayOk(object.getString("UserDate"));
                          }
                        // Sex defaults to 0 when UserSex is absent. The else binds to the inner
                        // if, so "female" gives 1 and any other present value gives 2; for
                        // example, "male" or "" both yield 2.
                        int sex = 0;
                        if (object.has("UserSex"))
                            if (object.getString("UserSex").toString().equals("female"))
                                sex = 1;
                            else
                                sex = 2;
                        regStep2.setSex(sex);
                      }
                    catch (JSONException e)
                      {
                        e.printStackTrace();
                      }
                  }
              });
            }
        };
        t.start();
        android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());
        // The avatar download runs on the main looper after this method returns and also closes
        // the progress dialog shown at the top.
        handler.post(new Runnable()
        {
          @Override
          public void run()
            {
              URL url = null;
              Bitmap image = null;
              if(object.has("FotoUrl"))
                {
                  try
                    {
                      Uri myUri = Uri.parse(object.getString("FotoUrl"));
                        
                        url = new URL(myUri.toString());
                        image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                        if(image != null)
                          {
                        	regStep2.SetAvatar(image, url);
                          }     
                    }
                  catch (JSONException | IOException e)
                    {
                      e.printStackTrace();
                    }
                }
              if (((RegistrationActivity) context).progressDialog.isShowing())
                ((RegistrationActivity) context).progressDialog.dismiss();
            }
        });
        // Marks OK as the provider for Step4, toStep4 and ToMainScreen.
        okFlag = true;
        fbFlag = false;
        vkFlag = false;
        twFlag = false;
    }


    Bitmap bAvatar = null;
    /**
     * VK SDK callbacks registered in onCreate: captcha errors open the SDK's captcha dialog, an
     * expired token triggers a new authorize with sMyScope, and a denied authorization is shown as
     * a plain alert on the top activity.
     */
    private final VKSdkListener sdkListener = new VKSdkListener()
    {
      @Override
      public void onCaptchaError(VKError captchaError)
        {
          new VKCaptchaDialog(captchaError).show();
        }

      @Override
      public void onTokenExpired(VKAccessToken expiredToken)
        {
          VKSdk.authorize(sMyScope);
        }

      @Override
      public void onAccessDenied(VKError authorizationError)
        {
          new AlertDialog.Builder(VKUIHelper.getTopActivity())
              .setMessage(authorizationError.toString())
              .show();
        }
    };

    /**
     * The camera writes the full image to a new temp file on external storage via EXTRA_OUTPUT;
     * onActivityResult then reads cameraFile rather than the result intent. A missing camera app
     * or file error only shows a toast.
     */
    public void StartCamera()
      {
        try
          {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraFile = File.createTempFile("camera_tmp", "png", Environment.getExternalStorageDirectory());
            cameraUri = Uri.fromFile(cameraFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);
            startActivityForResult(cameraIntent, CAMERA_RESULT);
          }
        catch (ActivityNotFoundException | IOException e)
          {
            Toast.makeText(RegistrationActivity.this,
                getResources().getString(R.string.your_device_doesnt_support_capturing_images), Toast.LENGTH_SHORT).show();
          }
      }

    /**
     * Opens the system picker over external images; the result arrives as RESULT_LOAD_IMAGE.
     */
    public void StartGallery()
      {
    	
    	Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, RESULT_LOAD_IMAGE);
      }

    @Override
    protected void onResume()
      {
        super.onResume();
        // Any dialog left showing when the user returns, for example after an external auth or
        // crop screen, is closed.
        if (progressDialog != null && progressDialog.isShowing())
          {
            progressDialog.dismiss();
          }
      }
    @Override
    protected void onDestroy()
      {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        if (progressDialog.isShowing())
          {
            progressDialog.dismiss();
          }
        super.onDestroy();
      }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        boolean result = true;
        // On the add-friends step of a guest upgrade, Back returns false and skips super, so the
        // default back handling is not started; otherwise the online service is stopped before
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
          {
            if (accessRegFromOtherActivity && regStep4 != null)
              {
                result = false;
              }
            else
              {
                stopService(new Intent(RegistrationActivity.this, OnlineService.class));
                result = super.onKeyDown(keyCode, event);
              }
          }
        else
          result = super.onKeyDown(keyCode, event);
        return result;
      }

    /**
     * Only validates the length: a code such as "123" produces the 4-digit toast, and a
     * 4-character code does nothing here.
     */
    public void Step2(String code)
      {
        if (code.length() != 4)
          {
            Toast.makeText(context, getResources().getString(R.string.verification_code_must_be_4_digits), Toast.LENGTH_LONG).show();
          }
      }

    /**
     * Drops the step-two view so later code that checks regStep2 for null sees no form.
     */
    public void Step2error()
      {
        rlActive.removeAllViews();
        regStep2 = null;
      }

    /**
     * Adds an "SN" object describing how the user authenticates, then sends the payload. Full
     * registrations and guest upgrades go through sentUserData; a plain guest gets an authVisitor
     * entry and goes through regStepGuest.
     */
    public void Step4(JSONObject jsonObj)
      {
        if (!SettingsAdapter.ReadGuest(context) || accessRegFromOtherActivity)
          {
            // An empty id, a null id or one containing "defined" relaunches the app's launcher
            // activity with fail_flag set.
            if (account.user_id == null || account.user_id.equals("") || account.user_id.contains("defined"))
              {
                Intent i = RegistrationActivity.this.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(RegistrationActivity.this.getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("fail_flag", true);
                startActivity(i);
              }
            // Each provider branch calls put on "SN", which replaces any earlier value, so if
            // several flags were true, the last one in the order vk, fb, ok, tw, gp would win.
            if (vkFlag)
              {
                try
                  {
                    JSONObject authVK = new JSONObject();
                    authVK.put("access_token", account.access_token);
                    authVK.put("user_id", account.user_id);

                    JSONObject SN = new JSONObject();
                    SN.put("authVK", authVK);

                    jsonObj.put("SN", SN);
                  }
                catch (JSONException e)
                  {
                    e.printStackTrace();
                  }
              }
            if (fbFlag)
              {

                try
                  {
                    JSONObject authFB = new JSONObject();
                    authFB.put("access_token", account.access_token);
                    authFB.put("user_id", account.user_id);

                    JSONObject SN = new JSONObject();
                    SN.put("authFB", authFB);

                    jsonObj.put("SN", SN);
                  }
                catch (JSONException e)
                  {
                    e.printStackTrace();
                  }
              }
            if (okFlag)
              {
                try
                  {
                    JSONObject authOK = new JSONObject();
                    authOK.put("access_token", account.access_token);
                    authOK.put("user_id", account.user_id);

                    JSONObject SN = new JSONObject();
                    SN.put("authOK", authOK);

                    jsonObj.put("SN", SN);
                  }
                catch (JSONException e)
                  {
                    e.printStackTrace();
                  }
              }
            // The Twitter-style entry carries all five stored credentials, unlike the two-field
            // entries of the other providers.
            if (twFlag)
              {
                try
                  {
                    JSONObject authTW = new JSONObject();
                    authTW.put("user_id", account.user_id);
                    authTW.put("verifier", account.verifier);
                    authTW.put("access_token", account.access_token);
                    authTW.put("token", account.token);
                    authTW.put("tokenSecret", account.tokenSecret);

                    JSONObject SN = new JSONObject();
                    SN.put("authTW", authTW);

                    jsonObj.put("SN", SN);

                  }
                catch (JSONException e)
                  {
                    e.printStackTrace();
                  }
              }
            if (gpFlag)
              {
                try
                  {
                    JSONObject authGP = new JSONObject();
                    authGP.put("access_token", account.access_token);
                    authGP.put("user_id", account.user_id);

                    JSONObject SN = new JSONObject();
                    SN.put("authGP", authGP);
                    jsonObj.put("SN", SN);
                  }
                catch (JSONException e)
                  {
                    e.printStackTrace();
                  }

              }
            sentUserData(jsonObj);
          }
        else
          {
            try
              {
                JSONObject authGuest = new JSONObject();
                JSONObject SN = new JSONObject();
                // A guest gets a freshly generated access token on every call, paired with the UID
                // stored in settings.
                authGuest.put("access_token", Utils.generateID());
                authGuest.put("user_id", SettingsAdapter.ReadUID(context));
                System.out.println("AUTH GUEST : " + authGuest.toString());
                SN.put("authVisitor", authGuest);
                jsonObj.put("SN", SN);
              }
            catch (JSONException e1)
              {
                e1.printStackTrace();
              }
            // regStepGuest returning false means the request was not sent, so the user is told
            // there is no connection and the dialog is not shown.
            if (getOnlineServiceManager().regStepGuest(jsonObj))
              {
                progressDialog.show();
              }
            else
              {
                Toast.makeText(context, getString(R.string.no_connection_with_server), Toast.LENGTH_LONG).show();
              }
          }
      }

    /**
     * Adds the photo fields and sends the payload, first writing ava to a file when the avatar is
     * a local bitmap rather than a provider URL.
     */
    private void sentUserData(JSONObject jsonObj)
      {
        progressDialog.show();
        try
          {
            // With no url_photo, UserFoto is the fixed literal string; with one, the expression is
            // always "true", and FotoUrl carries the URL.
            jsonObj.put("UserFoto", regStep2.url_photo == null? "Abra-Cadabra" : String.valueOf((ava != null || regStep2.url_photo != null)));
            if (regStep2.url_photo != null)
              {
                jsonObj.put("FotoUrl", regStep2.url_photo);
              }
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        if (ava != null)
          {
            if (regStep2.url_photo == null)
              {
                // Only one save task runs at a time: a pending one is cancelled before a new one
                // starts, and postSendUserData runs from its onPostExecute.
                if (saveFile != null)
                  {
                    saveFile.cancel(true);
                  }
                saveFile = new SaveFile();
                saveFile.execute(jsonObj);
              }
            else
              {
                postSendUserData(jsonObj);
              }
          }
        else
          {
            postSendUserData(jsonObj);
          }
      }

    /**
     * Last SaveFile task started, kept so a repeat submit can cancel it.
     */
    private SaveFile saveFile;

    /**
     * Sends the registration request. Either way a 15-second timeout is restarted; when regStep3
     * reports failure, the payload is kept in jsonToSent so the "reg_reconnect" event can resend
     * it.
     */
    private void postSendUserData(JSONObject jsonObj)
      {
        // Removing the earlier callback first means repeated sends never stack more than one
        // pending timeout.
        handler.removeCallbacks(regTimeoutRunnable);
        if ( getOnlineServiceManager().regStep3(jsonObj))
          {
            handler.postDelayed(regTimeoutRunnable, LOCAL_REGA_DELAY);
          }
        else
          {
            handler.postDelayed(regTimeoutRunnable, LOCAL_REGA_DELAY);
            jsonToSent = jsonObj;
          }
    }
    private void resetRega()
      {
        // Runs only while no successful auth event has been seen; it resets the UI to step one and
        // reports a server-side timeout for 3 seconds.
        if(!isRegSuccesful)
        {
            returnToStep1();
            progressDialog.dismiss();
            showToast(getString(R.string.REGA_SERV_TIMEOUT),3000);
        }
    }
    
    /**
     * Rebuilds step one from scratch and drops any payload waiting to be resent, so a later
     * reconnect does not resubmit it.
     */
    private void returnToStep1()
    {
        rlActive.removeAllViews();
        regStep2 = null;
        regStep1 = new NewRegistrationStep1(context,rlActive);
        tBar.SetupStep(1);
        jsonToSent = null;
    }

    public void toStep4()
      {
    	
        // Registration is complete at this point: the add-friends view replaces the form and the
        // registration time is saved as Unix seconds, for example 1,700,000,000,123 ms becomes
        // "1700000000".
        rlActive.removeAllViews();
        regStep4 = new AddFriends(this, RegistrationActivity.this.rlActive, "invite_friends_from_registration");
        SettingsAdapter.WriteRegistrationDate(this, String.valueOf(System.currentTimeMillis() / 1000));
        // Success analytics name the provider, checked in the order ok, vk, fb, tw, gp; only the
        // last four set a highlight position on the add-friends view.
        if (okFlag)
          {
            AnalyticsUtils.SendRegSocial(this, "ok", true);
          }
        else if (vkFlag)
          {
            AnalyticsUtils.SendRegSocial(this, "vk", true);
            regStep4.setGreenBgPosition(2);
          }
        else if (fbFlag)
          {
            AnalyticsUtils.SendRegSocial(this, "fb", true);
            regStep4.setGreenBgPosition(1);
          }
        else if (twFlag)
          {
            AnalyticsUtils.SendRegSocial(this, "tw", true);
            regStep4.setGreenBgPosition(3);
          }
        else if (gpFlag)
          {
            AnalyticsUtils.SendRegSocial(this, "gp", true);
            regStep4.setGreenBgPosition(4);
          }
        tBar.SetupStep(4);
      }

    /**
     * Builds a guest registration payload from stored location and device details, then hands it
     * to Step4. With the four flags below cleared, Step4 takes the guest branch only if ReadGuest
     * is true, or builds a gp entry if gpFlag is still set.
     */
    public void regAsGuest()
      {
        ModelLocation location = SettingsAdapter.ReadLocation(context);
        JSONObject jsonObj = new JSONObject();
        okFlag = false;
        fbFlag = false;
        vkFlag = false;
        twFlag = false;
        // Guest birth date is today's date in year/month/day form, and sex is fixed to "male".
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date();
        try
          {

            jsonObj.put("UserName", getResources().getString(R.string.guest));
            SettingsAdapter.WriteName(context, getResources().getString(R.string.guest));
            jsonObj.put("lon", location.Longitude);
            jsonObj.put("lat", location.Latitude);
            jsonObj.put("UserSex", "male");
            jsonObj.put("UserDate", dateFormat.format(date));
            JSONObject device = new JSONObject();
            String vers = Build.VERSION.RELEASE;
            // Empty or missing build fields become "unknown". For example, an empty manufacturer
            // with model "X1" yields the model string "unknown X1".
            if (vers != null && !vers.isEmpty())
              {
                device.put("version", vers);
              }
            else
              {
                device.put("version", "unknown");
              }
            device.put("platform", "Android");
            String manu = Build.MANUFACTURER;
            String model = Build.MODEL;

            StringBuilder mdl = new StringBuilder();
            if (manu != null && !manu.isEmpty())
              {
                mdl.append(manu);
              }
            else
              {
                mdl.append("unknown");
              }
            if (model != null && !model.isEmpty())
              {
                mdl.append(" " + model);
              }
            else
              {
                mdl.append(" unknown");
              }

            device.put("model", mdl.toString());
            jsonObj.put("device", device);
            // Guests never send a photo, so UserFoto is always the string "false" here.
            jsonObj.put("UserFoto", "false");

          }
        catch (Resources.NotFoundException | JSONException e)
          {
          	e.printStackTrace();
          }
        
        Step4(jsonObj);
      }

    /**
     * Moves to the main screen only after the online service reports authorization; otherwise a
     * toast says no server response yet and the user stays here.
     */
    public void ToMainScreen()
      {
    	
        progressDialog.show();
        if (getOnlineServiceManager().getAuthorize())
          {
		// The Moscow-coordinates toast is shown when the stored location fails CheckMoscow; the
		// flow continues either way.
		if(!SettingsAdapter.ReadLocation(this).CheckMoscow())
              {
                Toast.makeText(this, getString(R.string.moscow_coord), Toast.LENGTH_LONG).show();
              }
            // A default user row is added to the local database before the main screen opens.
            DBAdapter dba = new DBAdapter(context);
	    dba.AddDefaultUser();
            dba.Close();	
	    setPreventDisconnect(true);
            // The five provider flags travel to MainActivity as extras; CLEAR_TOP plus finish
            // removes this screen from the back stack.
            Intent intent = new Intent(RegistrationActivity.this, MainActivity.class)
                .putExtra("fbFlag", fbFlag)
                .putExtra("vkFlag", vkFlag)
                .putExtra("twFlag", twFlag)
                .putExtra("okFlag", okFlag)
                .putExtra("gpFlag", gpFlag);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);            
            startActivity(intent);
            finish();
          }
        else
          {
            Toast.makeText(this, getResources().getString(R.string.response_from_the_server_has_not_yet_received), Toast.LENGTH_LONG).show();
          }
      }
    /**
     * Stores a notification icon size chosen from screen density: low 18, medium 24, high 36,
     * xhigh 48, and xxhigh or any other density 72. For example, a 240 dpi (DENSITY_HIGH) device
     * stores 36.
     */
    private void saveNotIconSize()
      {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;

        switch (density)
          {

            case DisplayMetrics.DENSITY_LOW:
              SettingsAdapter.WriteNotIconSize(getApplicationContext(), 18);
              break;

            case DisplayMetrics.DENSITY_MEDIUM:
              SettingsAdapter.WriteNotIconSize(getApplicationContext(), 24);
              break;

            case DisplayMetrics.DENSITY_HIGH:
              SettingsAdapter.WriteNotIconSize(getApplicationContext(), 36);
              break;

            case DisplayMetrics.DENSITY_XHIGH:
              SettingsAdapter.WriteNotIconSize(getApplicationContext(), 48);
              break;

            case DisplayMetrics.DENSITY_XXHIGH:
              SettingsAdapter.WriteNotIconSize(getApplicationContext(), 72);
              break;

            default:
              SettingsAdapter.WriteNotIconSize(getApplicationContext(), 72);
              break;

          }

      }

    /**
     * Hooks for the base activity: this screen counts as a launcher activity and keeps its server
     * connection when paused.
     */
    @Override
    protected boolean isLauncherActivity() {
        return true;
    }
    @Override
    protected boolean isNeedToDisconnectOnPause() {
        return false;
    }
    @Override
    protected void onServiceConnectedLogicConnectedServer() {
    }
    @Override
    protected String getActName() {
        return "REGISTRATION_ACTIVITY";
    }
    /**
     * The base class gets this receiver for online service broadcasts; all handling lives in
     * EventReceiver.
     */
    @Override
    protected BroadcastReceiver getOnlineServiceReciever() {
        return eventReceiver;
    }
    @Override
    protected void onServiceConnectedLogicNotConnectedServer() {
        
    }
    @Override
    protected void onServiceConnectedLogicBeforeConnectedToServer() {
        
    }
    /**
     * Each broadcast carries an "event" string and an optional "object" string in its extras.
     * Several independent ifs check the event, so one broadcast triggers at most the branch whose
     * name it matches.
     */
    public class EventReceiver extends BroadcastReceiver
      {



        @Override
        public void onReceive(Context context, Intent intent)
          {    	          	  
            Bundle extra = intent.getExtras();
            String event = extra.getString("event");
            String object = extra.getString("object");
            if (event != null)
              {
                // A version mismatch shows a dialog that cannot be cancelled; its only button
                // opens the app link and finishes this activity.
                if (event.equals("version"))
                  {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                    builder.setTitle(RegistrationActivity.this.getString(R.string.version_mis_title))
                        .setMessage(RegistrationActivity.this.getString(R.string.version_mis_body))
                        .setCancelable(false)
                        .setNegativeButton(RegistrationActivity.this.getString(R.string.BTN_OK), new DialogInterface.OnClickListener()
                        {
                          public void onClick(DialogInterface dialog, int id)
                            {
                              dialog.cancel();
                              Intent intent = new Intent(Intent.ACTION_VIEW);
                              intent.setData(Uri.parse(RegistrationActivity.this.getString(R.string.app_link)));
                              startActivity(intent);
                              finish();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                  }
                if(event.equals("reg_reconnect"))
                {
                    // The saved payload is resent only while still on step two, so a reconnect
                    // after returning to step one or moving on is ignored.
                    if(jsonToSent != null && tBar != null && tBar.getCurrentStep() == 2)
                        sentUserData(jsonToSent);
                }if (event.equals("timeout")) {
                    NotificationUtils.getInstance(getApplicationContext()).reactOnTimeout(progressDialog);
                }
                if (event.equals("disconnect")) {
        			NotificationUtils.getInstance(getApplicationContext()).reactOnServerDisconnect(RegistrationActivity.this, extra);
        		}
        		if (event.equals("reconnect")) {
        			NotificationUtils.getInstance(getApplicationContext()).reactOnServerConnected(RegistrationActivity.this);
        		}		
        		if (event.equals("ServerError")) {
        			handleServerError(extra);
        		}

    	
                if (event.equals("auth"))
                  {
                    // The dialog is closed for non-guest users or when the event marks a
                    // guest-to-user upgrade; for a plain guest it stays up until ToMainScreen
                    // shows it again.
                    if (progressDialog.isShowing() && (!SettingsAdapter.ReadGuest(context) || extra.getBoolean("from_guest_to_user")))
                      {
                        progressDialog.dismiss();
                      }
                        boolean isAuthSucceed = extra.getBoolean("object", false);
                        // Set before branching so regTimeoutRunnable and resetRega see the outcome
                        // even if a later step fails.
                        isRegSuccesful =  isAuthSucceed;
                    if (isAuthSucceed)
                      {
                        // A plain guest goes straight to the main screen. An upgrading guest is
                        // only processed when from_guest_to_user is set: it clears the guest flag,
                        // stores the form data and moves to step four.
                        if (SettingsAdapter.ReadGuest(context))//guest mode
                          {
                            if (!accessRegFromOtherActivity)//came from entry point
                              {
                                AnalyticsUtils.SendRegSocial(RegistrationActivity.this, "as_guest", true);
                                ToMainScreen();
                              }
                            else
                              {
                                if (extra.getBoolean("from_guest_to_user"))
                                  {
                                    SettingsAdapter.WriteGuest(context, false);
                                    regStep2.storeUserDataToSetAd();
                                    toStep4();
                                  }
                              }
                          }
                        else
                          {
                            toStep4();
                          }
                      }
                    else
                      {
                        // A failed auth restarts the registration screen from scratch by finishing
                        // this instance and launching a new one.
                        Intent i = new Intent(RegistrationActivity.this, RegistrationActivity.class);
                        finish();
                        startActivity(i);
                      }
                  }


                if (event.equals("Google_Plus_Key_Error"))
                  {
                    // The "object" value drives the Google+ key error: "get_token" asks for a new
                    // token, any other value is taken as the new token and the form is
                    // resubmitted, and null cancels the timeout and resets to step one.
                    if (object != null && object.equals("get_token")) //signal to request a new token
                      setNewGoogleToken();
                    else if (object != null)
                      {
                        account.access_token = object;
                        regStep2.doRegistrationSubmit();
                      }
                    else
                      {
                          handler.removeCallbacks(regTimeoutRunnable);
                          resetRega();
                          
                      }
                  }
              }
          }
      }
    
    /**
     * Set only by the "auth" event; both timeout paths check it so a late timeout does not
     * override a successful registration.
     */
    private boolean isRegSuccesful = false;
    /**
     * Shows a timeout message if registration has not succeeded in time.
     */
    Runnable regTimeoutRunnable = new Runnable()
    {
         // Runs 15 seconds after a send; if no successful auth event has arrived, it closes the
         // dialog and shows the local timeout message for 3 seconds.
         public void run()
         {
             if(!isRegSuccesful)
             {
                 progressDialog.dismiss();
                 showToast(getString(R.string.REGA_LOCAL_TIMEOUT),3000);
             }
         }
    };
    
    /**
     * Created when the activity is constructed, so it posts to the main looper; postSendUserData
     * and the Google+ error path use it to schedule and cancel regTimeoutRunnable.
     */
    Handler handler = new Handler();
    

    /**
     * Writes the shared ava bitmap to a file in the background, then continues the send with the
     * same JSON object on the UI thread.
     */
    public class SaveFile extends AsyncTask<JSONObject, Void, JSONObject>
      {
        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects)
          {
		    // Reads ava at run time rather than a copy, so the bitmap saved is whatever ava holds
		    // when the task runs.
		    Utils.saveToFile(ava);
            return jsonObjects[0];
          }

        @Override
        protected void onPostExecute(JSONObject result)
          {
            // postSendUserData runs on the UI thread here, so the handler and dialog calls inside
            // it are made from the main thread.
            postSendUserData(result);
            super.onPostExecute(result);
          }
      }

    /**
     * Data kept for resending after reconnecting to the server.
     */
    private JSONObject jsonToSent;

}
