/*
 * Shows a splash screen, then opens the next screen after a delay of 1.5 seconds. onCreate sets up
 * the notification and smiley singletons, shows a toast when the launch intent carries fail_flag,
 * stores a notification icon size on first run, and restarts the GPS service. onResume checks
 * Google Play services; on failure it shows the error dialog, whose result comes back in
 * onActivityResult. Otherwise it makes sure the online service is running and starts one of three
 * delayed threads: registration when no key is stored, main screen with push extras, or plain main
 * screen. Pressing back interrupts a thread that is still sleeping, so no screen opens.
 */
package com.pritelio.placechat.release.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.NotificationUtils;
import com.pritelio.placechat.release.PlaceChatApplication;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.SmilesLoader;
import com.pritelio.placechat.release.adapters.NetworkAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.services.OnlineService;
import com.pritelio.placechat.release.services.PlaceChat_GPS_Service;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

public class SplashActivity extends Activity
{
	private static final String SCREEN_NAME = "Splash Screen";
	AsyncTask<Void, Void, Void> stopGpsServices;
	private Context context;
	/**
	 * Filled in onResume from push extras and read by toMainActivityPush, which clears key, id and
	 * uniquePushId after launching but leaves typeRoom.
	 */
	private String key = null, id = null, typeRoom = null, 
					uniquePushId = null;

	
	/**
	 * Passed to showErrorDialogFragment and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	
	public static final int RES_CODE = 1231;
	private Boolean networkState;
	
	@Override
	protected void onStart()
	{
		System.out.println("PlacechatActivity flurry onStart() SPLASH_ACTIVITY");
		//Flurry start
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogLevel(Log.DEBUG);
			FlurryAgent.setContinueSessionMillis(60*1000);
			FlurryAgent.setLogEvents(true);
			((PlaceChatApplication) getApplication()).setSesstionId();
		//end		
			
			super.onStart();
		
			// Picks the debug or release analytics key from AnalyticsUtils.isDebuggable; the
			// session is closed again in onStop.
			if(AnalyticsUtils.isDebuggable(this))
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_DEBUG_API_KEY");
			else
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		System.out.println("PlacechatActivity flurry onStop() SPLASH_ACTIVITY");
		
		super.onStop();
		FlurryAgent.onEndSession(this);	
	}
	@Override
	public void onBackPressed() 
	{
		// Only a thread that is inside sleep (TIMED_WAITING) is interrupted; the
		// InterruptedException lands in its empty catch before startActivity, so nothing is
		// launched. A thread never started is NEW, so isAlive is false and it is skipped.
		if(toRegistrationActivity.isAlive() && 
				toRegistrationActivity.getState().equals(Thread.State.TIMED_WAITING))
			toRegistrationActivity.interrupt();
		if(toMainActivityPush.isAlive() && 
				toMainActivityPush.getState().equals(Thread.State.TIMED_WAITING))
			toMainActivityPush.interrupt();
		if(toMainActivity.isAlive() && 
				toMainActivity.getState().equals(Thread.State.TIMED_WAITING))
			toMainActivity.interrupt();
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        NotificationUtils.getInstance(this);
        SmilesLoader.getInstance(this);
        
        context = getApplicationContext();
        if(getIntent()!=null&&getIntent().getExtras()!=null)
        {
        	Bundle b = getIntent().getExtras();
        	// Only the presence of the key matters; its value is never read.
        	if(b.keySet().contains("fail_flag"))
        		Toast.makeText(this, getString(R.string.fail_auth_str), Toast.LENGTH_LONG).show();
        }
        checkDensity(context);
        // If the GPS service is already running it is stopped first, so the startService below
        // restarts it fresh rather than leaving the old instance.
        if(CheckService(getString(R.string.PLACECHAT_GPS_SERVICE_PACKAGENAME)))
		{
			stopService(new Intent(context, PlaceChat_GPS_Service.class));
		}
        
        
        startService(new Intent(context, PlaceChat_GPS_Service.class));
        
	}
	
	/**
	 * Sleeps 1500 ms, then opens registration with CLEAR_TOP and closes the splash; any exception,
	 * including an interrupt from onBackPressed, is swallowed and nothing opens.
	 */
	Thread toRegistrationActivity= new Thread()
	{
		public void run()
		{
			try 
			{
				sleep(1500);
				SplashActivity.this.startActivity(new Intent(context, RegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} catch (Exception e) 
			{
				
			}
		}
	};
	
	/**
	 * Runs only while the stored size is 0, which is treated as not yet set, so the size is picked
	 * once per install. The values are 24 scaled by density: high density is 24 × 1.5 = 36. Any
	 * density not listed falls into default and gets 72.
	 */
	private void checkDensity(Context context)
	{
		//check density
		if(SettingsAdapter.ReadNotIconSize(context)==0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    switch(metrics.densityDpi){
		        case DisplayMetrics.DENSITY_HIGH:
		        	SettingsAdapter.WriteNotIconSize(getApplicationContext(), 36);
		            break;
		        case DisplayMetrics.DENSITY_MEDIUM:
		        	SettingsAdapter.WriteNotIconSize(getApplicationContext(), 24);
		        	break;
		        case DisplayMetrics.DENSITY_LOW:
		        	SettingsAdapter.WriteNotIconSize(getApplicationContext(), 18);
		        	break;
		        case DisplayMetrics.DENSITY_XHIGH:
		        	SettingsAdapter.WriteNotIconSize(getApplicationContext(), 48);
		        	break;
		        case DisplayMetrics.DENSITY_XXHIGH:
		        	SettingsAdapter.WriteNotIconSize(getApplicationContext(), 72);
		        	break;
		        default:
		        	SettingsAdapter.WriteNotIconSize(getApplicationContext(), 72);
	        }
		}
	}
	/**
	 * Carries the push extras key, _id, set and typeRoom into MainActivity, then clears three of
	 * the fields after launching.
	 */
	Thread toMainActivityPush= new Thread()
	{
		public void run()
		{
			try 
			{
				sleep(1500);
				SplashActivity.this.startActivity(new Intent(context, MainActivity.class).
						putExtra("key", key).
						putExtra("_id", id).
						putExtra("set", uniquePushId).
						putExtra("typeRoom", typeRoom).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
				key = null;
				id = null;
				uniquePushId = null;
				finish();
			} catch (Exception e) 
			{
				
			}
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			// Only a cancelled Play services dialog closes the app; any other result just breaks,
			// and onResume runs the check again when the screen returns.
			case REQUEST_CODE_RECOVER_PLAY_SERVICES:
				if (resultCode == RESULT_CANCELED) {
					// Leave the application.
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// onResume runs on every return to this screen, including after the Play services dialog,
		// so the whole check and routing repeats.
		final int checkGooglePlayServices =	GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
	if (checkGooglePlayServices != ConnectionResult.SUCCESS) 
		{
			AnalyticsUtils.sendGooglePlayServicesError(this, String.valueOf(checkGooglePlayServices));
		
			GooglePlayServicesUtil.showErrorDialogFragment(checkGooglePlayServices, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
		} 
		else 
		{	
			// A missing network only produces a toast; routing below still goes ahead.
			networkState = NetworkAdapter.CheckNetworkState(this);
			
			if(!networkState)
				Toast.makeText(this, getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
			
			if(!CheckService(getString(R.string.SERVICE_ONLINE_PACKAGENAME)))
			{
				System.out.println("STARTING ONLINE SERVICE");
				startService(new Intent(context, OnlineService.class));
			}
			
				// An empty stored key means the user is not registered yet, so registration is
				// opened instead of the main screen.
				if("".equals(SettingsAdapter.ReadKey(getApplicationContext())))
				{
					if (toRegistrationActivity.getState().equals(Thread.State.NEW)) 
					{
						toRegistrationActivity.start();
					}
				}
				else 
				{
					//from push
					if(getIntent().hasExtra("key")&&getIntent().hasExtra("_id")&&
							getIntent().hasExtra("set"))
					{
						System.out.println("POOSH SPLASH "+getIntent().getExtras().get("key")+" "+getIntent().getExtras().get("_id") +" "+getIntent().getExtras().get("set")+" "+getIntent().getExtras().get("typeRoom"));
						
						// The branch runs only when key, _id and set are all present; typeRoom is
						// optional and may be null.
						key = getIntent().getStringExtra("key");
						id = getIntent().getStringExtra("_id");
						typeRoom = getIntent().getStringExtra("typeRoom");
								uniquePushId = getIntent().getStringExtra("set");
						
					}
					
					if(key!=null && id!=null && uniquePushId!=null)
					{		
						// A Thread can be started only once, and a second start throws
						// IllegalThreadStateException; the NEW check keeps repeated onResume calls
						// from doing that.
						if (toMainActivityPush.getState().equals(Thread.State.NEW)) 
						{
							toMainActivityPush.start();
						}
					}
					else
					{
						//normal start
						if (toMainActivity.getState().equals(Thread.State.NEW)) 
						{
							toMainActivity.start();
						}
					}
				}

			
				System.out.println("FINISH SPLASH ACTIVITY");
		}
		
	}
	/**
	 * The same 1500 ms delay and interrupt behaviour as the other two threads, but it opens
	 * MainActivity with no extras.
	 */
	Thread toMainActivity= new Thread()
	{
		public void run()
		{
			try 
			{
				sleep(1500);
				
				SplashActivity.this.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} catch (Exception e) 
			{
				
			}
		}
	};
	
	/**
	 * Asks ActivityManager for up to 500 running services and returns true if any service class
	 * name equals serviceName exactly. An empty list gives false.
	 */
	private Boolean CheckService(String serviceName) 
	{
		Boolean isServiceFound = false;
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rs = 
            manager.getRunningServices(500); 
		int servicesFound = 0;
	
		for (int i = 0; i < rs.size(); i++) 
		{
	        ActivityManager.RunningServiceInfo rsi = rs.get(i);
	
	        if (rsi.service.getClassName().equals(serviceName)) 
	        {
	            servicesFound++;
	            isServiceFound = true;
	        }
		}		
		return isServiceFound;
	}
	
	/**
	 * Broadcasts the launcher's INSTALL_SHORTCUT intent with the app name, icon and an intent back
	 * to this activity; duplicate=false asks the launcher not to add a second copy. It reads the
	 * context field, so it needs onCreate to have run.
	 */
	public void CheckShortCut()
	{
	      Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	      shortcutintent.putExtra("duplicate", false);
	      shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

	      Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
	      shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

	      Intent intent = new Intent(context, SplashActivity.class);
	      shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	      sendBroadcast(shortcutintent);
	
	}
	
}
