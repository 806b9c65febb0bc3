/*
 * Base activity that connects each subclass screen to the background OnlineService and to shared
 * session state. onResume either starts and binds the service (while mServiceManager is still an
 * OnlineManagerDummy) or asks the bound manager to connect, then registers receivers for server
 * responses, location changes and loaded stickers. onPause unregisters those receivers and, one
 * second later, disconnects the manager if another package's activity is on top or the screen was
 * off. Subclasses supply the launcher flag, the server-event receiver and the hooks run when
 * binding completes. Only a launcher activity clears session data, disconnects and stops the
 * service in destroyLogic, which onDestroy, errorFinishLogic and the crash handler all call.
 */
package com.pritelio.placechat.release.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.DialogHelper;
import com.pritelio.placechat.release.FileCache;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.OnlineManagerDummy;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.ServiceUtils;
import com.pritelio.placechat.release.URLConnectionNoCache;
import com.pritelio.placechat.release.UpdateReminder;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.adapters.DBAdapter;
import com.pritelio.placechat.release.adapters.DBHelper;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.interfaces.OnlineServiceManager;
import com.pritelio.placechat.release.models.ModelLocation;
import com.pritelio.placechat.release.models.SessionData;
import com.pritelio.placechat.release.models.SessionDataRooms;
import com.pritelio.placechat.release.services.OnlineService;
import com.pritelio.placechat.release.views.MainScreen;
import com.flurry.android.FlurryAgent;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the uncaught-exception handler, but onCreate installs it only for a launcher activity
 * and only on the thread that runs onCreate.
 */
public abstract class PlacechatActivity extends FragmentActivity implements Thread.UncaughtExceptionHandler{
	
	public static final String ABNORMAL_START= "normal_start";
	/**
	 * When true, a launcher activity's destroyLogic keeps the session, the databases and the
	 * service running. It is set through setPreventDisconnect and reset to false by
	 * errorFinishLogic.
	 */
	private boolean preventDisconnect=false;
	/**
	 * Makes destroyLogic run once per instance, because onDestroy, errorFinishLogic and
	 * uncaughtException can each reach it.
	 */
	private boolean destroyLogicDone=false;
	
	/**
	 * True makes this activity do the app-wide setup in onCreate and the app-wide teardown in
	 * destroyLogic.
	 */
	protected abstract boolean isLauncherActivity();
	protected abstract void onServiceConnectedLogicConnectedServer();
	protected abstract void onServiceConnectedLogicNotConnectedServer();
	protected abstract BroadcastReceiver getOnlineServiceReciever();
	/**
	 * Runs on each bind, after corrupted messages are deleted and before the server connection
	 * state is checked.
	 */
	protected abstract void onServiceConnectedLogicBeforeConnectedToServer();
	
	protected abstract String getActName();
	
	/**
     * Класс приемник информаци и локации.Обрабатываем полученные данные
    */
   public class GPSserviceReceiver extends BroadcastReceiver
   {
	        /**
	         * Handles the "LOCATION_CHANGED" broadcast. It flags places and map for refresh,
	         * re-requests session data when authorized, and then calls onGPSChanged. LAT and LON
	         * are read with fixed fallbacks but are only logged. Any exception, including one
	         * thrown by a subclass's onGPSChanged, is caught and dropped.
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	     
	        System.out.println("PULL_DOWN_DEBUG : GPS received");
	        boolean needToUpdate = true;
	        try 
	        {
	        	ModelLocation location=new ModelLocation();
	        	
		        location.Latitude= intent.getDoubleExtra("LAT", 55.754118);
		        location.Longitude= intent.getDoubleExtra("LON", 37.620539);		        
		     
		        UpdateReminder.getInstance().setPlaces(true);
		        UpdateReminder.getInstance().setMap(true);
		        // Before authorization only the refresh flags are set; skip is reset and
		        // everything re-requested only for an authorized manager.
		        if(getOnlineServiceManager()!= null&&getOnlineServiceManager().getAuthorize())
	        	 {
		        	SessionData.getInstance().resetSkip();
		        	SessionData.getInstance().requestAll();
	        	 }
        	    onGPSChanged();
			    System.out.println("NewLocation : needToUpdate "+needToUpdate+" latitude "+ location.Latitude+" longitude : "+location.Longitude); 
	            
	         }
	         catch(Exception e)	{	}
	         
	            
	    } 
   }
   
   /**
    * Empty hook, called after the refresh flags and requests are issued, so an override sees them
    * already set.
    */
   protected void onGPSChanged(){};
   
    private GPSserviceReceiver gpsServiceReceiver = new GPSserviceReceiver();
   
   ///////////////////////////////////////////////////////////////
   // Service     /////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////
   
   private OnlineServiceManager mServiceManager = new OnlineManagerDummy(); 
   /**
    * Returns the bound service's manager, or a dummy before binding completes and after
    * onServiceDisconnected. Callers can tell the two apart with isDummy.
    */
   public OnlineServiceManager getOnlineServiceManager()
   {
	   return mServiceManager;
   }
   private ServiceConnection mConnection=new ServiceConnection() 
   {        
          @Override
          public void onServiceConnected(ComponentName className, IBinder service) 
          {
        	  // The binder must be OnlineService.IMBinder; any other binder makes this cast throw.
        	  mServiceManager = ((OnlineService.IMBinder)service).getService(); 	        	  
        	  
        	  // Corrupted messages are removed on each bind, before any subclass hook reads the
        	  // database.
        	  DBAdapter dba = new DBAdapter(getApplicationContext());
        	  dba.DeleteCorruptedMessages();
        	  dba.Close();
        	  onServiceConnectedLogicBeforeConnectedToServer();
        	  // Three outcomes. Connected and authorized runs the connected hook. Connected but
        	  // not yet authorized only logs. Not connected runs the not-connected hook and then
        	  // starts a connection.
        	  if(mServiceManager.getConnect())
        	  { 
        		  if(mServiceManager.getAuthorize())
        		  {
        			  System.out.println("ONLINE SERVICE onServiceConnected 1");
        			  onServiceConnectedLogicConnectedServer();        			  
        		  }
        		  else
        		  {
        			  System.out.println("ONLINE SERVICE onServiceConnected 2");
        		  }
        	  }
        	  else
        	  {
        		  onServiceConnectedLogicNotConnectedServer();
        		  System.out.println("ONLINE SERVICE connectToServer()");
        		  connectToServer();
        	  }
          }
          
          @Override
          public void onServiceDisconnected(ComponentName className) 
          { 
        	  // Reverting to the dummy makes the next onResume bind again, because onResume
        	  // decides by isDummy.
        	  mServiceManager = new OnlineManagerDummy();
          }
   };
   
   ///////////////////////////////////////////////////////////////
   // Analytics     /////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////
   private boolean mCrashing = false;
   
   public AlertDialog accGuestDialog;
   public Dialog noInternetDialog;
   
   @Override
	  protected void onStart() 
	  {
		    super.onStart();
		    // The analytics session key is chosen by whether the build is debuggable; onStop ends
		    // the session.
		    if(AnalyticsUtils.isDebuggable(this))
		    	FlurryAgent.onStartSession(this, "FLURRY_DEBUG_API_KEY");
		    else
		    	FlurryAgent.onStartSession(this, "FLURRY_RELEASE_API_KEY");
	  }
	  
	  @Override
	  protected void onStop() 
	  {
		   super.onStop();
		   FlurryAgent.onEndSession (this);
	  }
	  
	///////////////////////////////////////////////////////////////
    // Toast/////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////
   private PopupWindow toast;
   private View toastView;
   private static final int DEFAULT_TOAST_TIME = 7000;
   /**
    * Carries the delayed toastDismiss, and each show or dismiss removes it first so an old timer
    * cannot close a newer message.
    */
   private Handler toastHandler = new Handler();
   private TextView tvToastMessage;
   private View btnToastClose;
   private Runnable toastDismiss = new Runnable() {

       @Override
       public void run() {
           dismissToast();
       }
   };

 	  
 	  
	///////////////////////////////////////////////////////////////
    // Android overrides ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////
	  

	BroadcastReceiver stickerReciever = new BroadcastReceiver()
	{


		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A StickersLoaded broadcast shows a 4000 ms toast.
			showToast(getString(R.string.stickers_done),4000 );
		}
	};
       
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
       // Makes the hardware volume keys adjust the music stream while this activity is in front.
       setVolumeControlStream(AudioManager.STREAM_MUSIC);
       
       // The toast view is inflated once per activity. The popup spans the full width, takes its
       // height from a dimension resource and is created non-focusable.
       toastView = getLayoutInflater().inflate(R.layout.toast_server_problems, null);
       tvToastMessage = (TextView) toastView.findViewById(R.id.toast_message);
       btnToastClose = toastView.findViewById(R.id.close_toast);
       btnToastClose.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
               dismissToast();
           }
       });
       FontAdapter.setupTextView(tvToastMessage, "fonts/gothic.ttf");
       if (toastView != null) {
           toast = new PopupWindow(toastView, LayoutParams.MATCH_PARENT,
                   (int) getResources().getDimension(
                           R.dimen.popup_window_toast_network), false);
           toast.setAnimationStyle(R.style.ToastAnimation);
       }
       if(isLauncherActivity())
       {
           try {
               // The constructed object is discarded; only a MalformedURLException from the URL is
               // caught and printed.
               new URLConnectionNoCache(new URL("http://url.com"));
           } catch (MalformedURLException e1) {
               e1.printStackTrace();
           }
           
           MainScreen.setupPhotoSizes(this);

           FontAdapter.Initialize(this); // Init all fonts
           
           // Installed on the thread running onCreate, so that thread's uncaught exceptions go to
           // uncaughtException below.
           Thread.currentThread().setUncaughtExceptionHandler(this);

       }
		// The window feature must be requested before any content view is set, so this and the
		// dialog setup run ahead of super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		createGuestAlertDialog();
		createNoInternetDialog();
       super.onCreate(savedInstanceState);
   }
   /**
    * Vertical offset of the toast from the bottom edge. It is package-private, so only subclasses
    * in this package can override it.
    */
   int getPopupPadding()
   {
	   return 0;
   }
    /**
     * Replaces the text, cancels any pending dismissal, shows the popup if it is hidden and
     * schedules dismissal after time ms. Example: showToast(a, 4000), then showToast(b, 7000) two
     * seconds later, leaves b on screen until nine seconds after the first call. Nothing happens
     * if the popup or the decor view is null.
     */
    public void showToast(String message, int time) {
        if (toast != null) {
            View parentLayout = getWindow().getDecorView();
            if (parentLayout != null) {
                tvToastMessage.setText(message);
                toastHandler.removeCallbacks(toastDismiss);
                if (!toast.isShowing())
                    toast.showAtLocation(parentLayout, Gravity.BOTTOM, 0, getPopupPadding());
                toastHandler.postDelayed(toastDismiss, time);
            }
        }
    }

    void dismissToast() {
        toastHandler.removeCallbacks(toastDismiss);
        if (toast != null)
            toast.dismiss();
    }
   
   @Override
   protected void onResume()
   {
       // Marks the activity as in the foreground; onPause clears it.
       statusIsOpen = true;
       if(isLauncherActivity())  // launcher activity
       {
           Utils.checkGeoServices(this);
       }
	  //рабоатет ли сервис онлайн?
	  //если нет-запускаем и цепляемся
	  //если да-цепляемся ( с проверкой подключения сервиса к серверу)
       System.out.println("ONLINE SERVICE PlacechatActivity ON_RESUME " + getActName() );
  
	   PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);  
	   pm.isScreenOn();
	   // A dummy manager means nothing is bound yet. A service that was started, and not only
	   // bound, keeps running after unbindService until stopService, so it is started first when
	   // not running. An already bound manager only needs connectToServer.
	   if (mServiceManager.isDummy())
	   {
		   if(!ServiceUtils.CheckOnlineService(getApplicationContext()))
			   startService(new Intent(this, OnlineService.class));
	
		   bindService(new Intent(this, OnlineService.class), mConnection, Context.BIND_AUTO_CREATE);
	   }
	   else
		   connectToServer();
	   
       // The receivers are registered here and unregistered in onPause, so events reach only a
       // resumed activity.
       IntentFilter intFilt = new IntentFilter(); 
       intFilt.addAction("server_response");
       registerReceiver(getOnlineServiceReciever(), intFilt);
       registerReceiver(gpsServiceReceiver, new IntentFilter("LOCATION_CHANGED"));
       registerReceiver(stickerReciever, new IntentFilter("StickersLoaded"));
       
       super.onResume();
   }
   /**
    * Expects "object" to hold a JSON array string and shows the first element's "info" as a long
    * toast. Example: [{"info":"X"}] shows "X". An empty array or empty info shows nothing, and
    * missing info or invalid JSON throws a JSONException that is caught and printed.
    */
   void handleServerError(Bundle extra)
   {
       if(extra.containsKey("object"))
       {
           String errorJsonString = extra.getString("object");

           try {
               JSONArray arr = new JSONArray(errorJsonString);
               if(arr.length() > 0)
               {
                   JSONObject json = arr.getJSONObject(0);
                   if(json != null)
                   {
                       String info = json.getString("info");
                       if(info!= null &&!info.contentEquals(""))
                           Toast.makeText(this,info, Toast.LENGTH_LONG).show();
                   }
               }
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }
   }
   /**
    * CODE_ERROR 0 restarts through errorFinishLogic. Code 1 shows an error dialog that restarts
    * when it is closed, or restarts at once if the message is null or empty. Any other code,
    * including the default -1 for a missing key, does nothing.
    */
   void handleAuthError(Bundle extra)
   {
       String errorMessage = extra.getString("error_message");

       int errorType = extra.getInt("CODE_ERROR", -1);
       switch (errorType)
       {
          //case 0: need to return on splash
           case 0:
           {
        	   errorFinishLogic();
           }
           break;
          //case 1: show dialog with message
           case 1:
           {
               if(errorMessage == null || errorMessage.contentEquals(""))
               {
            	   errorFinishLogic();
               }
               else
               {
                     DialogHelper.createAndShowErrorDialog(this, errorMessage, errorMessage, new Runnable() {

                         @Override
                         public void run() {
                             errorFinishLogic();                             
                         }
                     });
               }
           }
             break;
           
       }
   }
   
   @Override
   protected void onDestroy() 
   {   	 
	   destroyLogic();
	   super.onDestroy();
   }
   /**
    * Trims the file cache. A launcher activity then marks everything for update, clears the rooms
    * and flags them for sync. If preventDisconnect is false, it also clears the session, releases
    * the databases and notifications, and sends a disconnect before disconnecting. Every caller
    * unbinds; a launcher without preventDisconnect also stops the service.
    */
   private void destroyLogic()
   {
	   if(destroyLogicDone)
		   return;
	   destroyLogicDone=true;
	   cleanGarbage();
	  
	   if(isLauncherActivity())  // launcher activity
	   {
		   UpdateReminder.getInstance().setUpdateAll();		
           SessionDataRooms.getInstance(this).getRooms().clear();
           SessionDataRooms.getInstance(this).setIsNeedSync(true);
            
	   }
		   if(!preventDisconnect&&isLauncherActivity())
		   {
			   System.out.println("PLACE_CHAT_ACTIVITY : NOT PREVENT DISCONNECT!!!");

			   if(isLauncherActivity())
               {
                   SessionData.getInstance().clear();
                   DBHelper.getInstance(this).release(); // Close all databases
                   NotificationUtils.getInstance(this).releaseNotifications();
			   try{
				   // The disconnect message is sent before the link is closed. A
				   // NullPointerException from either call is caught, so teardown continues to
				   // unbind.
				   mServiceManager.sendDisconnect();
				   System.out.println("ONLINE SERVICE destroyLogic " + getActName() );
				   mServiceManager.disconnect();
                   }catch (NullPointerException e)
                   {
                        e.printStackTrace();
                   }
               }

		   }

		   // unbindService throws if this activity is not bound, for example after the service
		   // disconnected or before binding, so the exception is caught.
		   try{unbindService(mConnection);} catch(Exception e)	     {			   e.printStackTrace();		   }
		   if(isLauncherActivity()&&!preventDisconnect)
		   {
			   try{stopService(new Intent(this, OnlineService.class));}catch (Exception e){e.printStackTrace();}
		   }
  	   
   }
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
	System.out.println("ONLINE SERVICE PlacechatActivity onRetainCustomNonConfigurationInstance");
	// Retained across configuration changes as text, for example "true " followed by getActName().
	return isLauncherActivity() + " "+getActName();
   }
   
   @Override
   protected void onPause() 
   {
       statusIsOpen = false;
       dismissToast();
       tvToastMessage.setText("");
       System.out.println("ONLINE SERVICE  PlacechatActivity ON_PAUSE " + getActName() );
            
       // The subclass must return the same receiver instance that onResume registered, or
       // unregistering throws.
       unregisterReceiver(getOnlineServiceReciever());      
       unregisterReceiver(stickerReciever);
      
       try {
			unregisterReceiver(gpsServiceReceiver);
	   }
       catch (Exception e) {  }
       
	   PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE); 
       // The screen state is captured now, because the background check runs a second later.
       boolean isScreenOn = pm.isScreenOn();
	  
	   super.onPause();
	 
	   // A pause caused by this activity starting another one sets the flag. The flag skips the
	   // background check once and is cleared here; any other pause schedules the check unless
	   // isNeedToDisconnectOnPause returns false.
	   if(!isPreventSentToBackground&&isNeedToDisconnectOnPause())
	    runBackgroundStateChecker(isScreenOn);
	   else isPreventSentToBackground=false;
   }
   
   /**
    * After 1000 ms on the shared handler, disconnects a real manager if another package's activity
    * is on top or the screen was off when the activity paused. A dummy manager is left alone.
    */
   private void runBackgroundStateChecker(final boolean isScreenOn)
   {
	   Handler handler = Utils.getHandler();
	    handler.postDelayed(new Runnable() {
	        public void run() {
			   if((isApplicationBroughtToBackground()||!isScreenOn)&&!mServiceManager.isDummy())
			   {
					if(!mServiceManager.isDummy())
					{
						try
						{
							System.out.println("ONLINE SERVICE runBackgroundStateChecker "+getActName() );
							mServiceManager.disconnect();
						}
						catch (NullPointerException e)	     {		e.printStackTrace();     }							
					}
	         }
	        }
	    }, 1000);
   }
   
   
   private boolean statusIsOpen;
   /**
    * Set by startActivity, startActivityForResult or the setter, so that the next onPause does not
    * treat navigation inside the app as going to the background.
    */
   private boolean isPreventSentToBackground=false;
   
	public void setPreventSentToBackground(boolean state)
	{
		isPreventSentToBackground=state;
	}
	
    @Override
    public void startActivityForResult(Intent intent, int requestCode){
    	isPreventSentToBackground=true;
       super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void startActivity(Intent intent) {
    	isPreventSentToBackground=true;

        super.startActivity(intent);
     }

    
   /**
    * Reads the top running task. It returns true only when the top activity's package differs from
    * this app's package, and false when the task list is empty.
    */
   private boolean isApplicationBroughtToBackground() {
       ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
       List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(1);
       if (!tasks.isEmpty()) {
           ComponentName topActivity = tasks.get(0).topActivity;
           System.out.println("PACkage name : " + topActivity.getShortClassName());
           if (!topActivity.getPackageName().equals(getPackageName())) {
               return true;
           }
       }
       return false;
   }
   
   
	/**
	 * Trims the file cache; destroyLogic calls it on each teardown.
	 */
	private void cleanGarbage()
	{
		FileCache fileCache = new FileCache(this);
		fileCache.checkCacheSize();
	}
   
   void setPreventDisconnect(boolean preventDisconnect)
   {
       this.preventDisconnect = preventDisconnect;
   }
   
   protected boolean getPreventDisconnect()
   {
       return this.preventDisconnect;
   }

	
	/**
	 * A return inside try still runs the finally block, so a repeated call skips only the stack
	 * trace and the analytics report. destroyLogic runs at most once, and the default handler
	 * still receives the exception. A Throwable raised while reporting is ignored.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try
		{
			if(mCrashing)
	           return;

			mCrashing = true;
			
			ex.printStackTrace();

			AnalyticsUtils.SendException(this, ex);
            System.out.println("CRAAAAAAAASH in " + getActName());

		} catch (Throwable e) {
		} finally {
            System.out.println("PlacechatActivity handler finally");
		    destroyLogic();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
		}
	}
	
	/**
	 * Starts a connection only if the manager has neither connected before nor begun connecting,
	 * so repeated resumes don't start parallel attempts.
	 */
	private void connectToServer()
	{
		if(!mServiceManager.getWasConnect()&&!mServiceManager.isBeginConnect())
			mServiceManager.startConnect();
	}
   
	  /**
	   * Subclasses return false to keep the connection open when paused.
	   */
	  protected boolean isNeedToDisconnectOnPause()
	  {
		  return true;
	  }
	  
	  private boolean getStatusIsOpen()
	   {
		   return statusIsOpen;
	   }

	  /**
	   * Clears preventDisconnect so that a launcher activity tears down fully. It then runs
	   * destroyLogic and opens SplashActivity with NEW_TASK and CLEAR_TASK, which finishes the
	   * activities left in the task.
	   */
	  @SuppressLint("InlinedApi") 
	  public void errorFinishLogic()
	  {
		   setPreventDisconnect(false);
		   destroyLogic();     
		   Intent intent = new Intent(this, SplashActivity.class);
		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		   startActivity(intent);	
	  }


	/**
	 * Built during each onCreate and kept in accGuestDialog for callers to show. Back dismisses
	 * the dialog; the register button opens registration in guest mode.
	 */
	private void createGuestAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View guestDialog = View.inflate(getApplicationContext(), R.layout.guest_alert_dialog, null);
		
		ImageButton backButton = (ImageButton) guestDialog.findViewById(R.id.btnBackGuest);
		TextView guestDialogTitel = (TextView) guestDialog.findViewById(R.id.guestDialogTitel);
		guestDialogTitel = FontAdapter.setupTextView(guestDialogTitel, "fonts/gothic.ttf");
		TextView dialogText = (TextView) guestDialog.findViewById(R.id.dialog_text);
		dialogText = FontAdapter.setupTextView(dialogText, "fonts/gothic.ttf");
		Button registr = (Button) guestDialog.findViewById(R.id.reg_button);
		registr = (Button) FontAdapter.setupTextView(registr, "fonts/gothicb.ttf");


		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				accGuestDialog.dismiss();
			}
		});
		
		registr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToRegistrationAsGuest();
			}
		});

		builder.setView(guestDialog);
		accGuestDialog = builder.create();
	}

	/**
	 * Any touch on the content dismisses the dialog; returning false leaves the touch unconsumed.
	 */
	private void createNoInternetDialog() {

		noInternetDialog = new Dialog(this, R.style.CustomDialog);
		View noInternetView = View.inflate(getApplicationContext(), R.layout.dialog_no_internet, null);

		TextView tvNoinet = (TextView) noInternetView.findViewById(R.id.tvNoConnection);
		tvNoinet = FontAdapter.setupTextView(tvNoinet, "fonts/gothic.ttf");

		noInternetView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				noInternetDialog.dismiss();
				return false;
			}
		});
		noInternetDialog.setContentView(noInternetView);
	}

	public void jumpToRegistrationAsGuest() {
		// The guestFlag extra tells RegistrationActivity the user comes from guest mode.
		Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class).putExtra("guestFlag", "jump_to_reg_as_guest");
		startActivity(intent);
	}

    /**
     * Resolves a fixed public host on the thread pool, and get() blocks the caller until the
     * lookup finishes. The result is true only when the lookup succeeds with a non-empty host
     * name. Any exception, in the lookup or while waiting, gives false.
     */
    public static boolean isOnline() {
            boolean result = false;
            try{
            	 class CheckForConnection extends AsyncTask<Boolean, Boolean, Boolean> {
 
     	            @Override
     	            protected Boolean doInBackground(Boolean... params) {
     	            	boolean state=false;
     	            	try{
     	                 InetAddress adres = InetAddress.getByName("www.google.com");
     	                 if(adres.getHostName().equals("")){
     	                	 state = false;
     	                 }else{
     	                	 state = true;
     	                 }

     	            	}
     	            	catch(Exception e){
     	            		e.printStackTrace();
     	            	 }
     	            	return state;
     	            }
     	            @Override
     	            protected void onPostExecute(Boolean aBoolean) {
     	                super.onPostExecute(aBoolean);
     	            }
     	        }
            result =  new CheckForConnection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            }catch(Exception e){
            }
            return result;
    }
   
}
