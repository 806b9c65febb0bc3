/*
 * Hosts a map fragment with a back button and sets its result before the user can leave. onCreate
 * sets that result up front, so every exit, including the back button, hands
 * MainActivity.RESULT_CODE and a back_from_chat extra to the caller. The service-connection hooks
 * and the broadcast receiver do nothing here. The map fragment is removed when the activity is
 * destroyed.
 */
package com.pritelio.placechat.release.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.views.CustomMapFragmentLight;
import com.pritelio.placechat.release.views.MapView;

public class MapActivity extends PlacechatActivity {

	public static final String TAG = "MapActivity";
	private Intent intent;
	private Context context;
	MapView mapView;
	private FragmentManager fm;
	private CustomMapFragmentLight cmfl;
	private ProgressDialog progressDialog;
	private MessageReceiver receiver;
	
	private ImageButton btnBackFromMapPlace;

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}

	@Override
	protected String getActName() {
		return "Little_Map_Activity";
	}

	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		// Returns the receiver created in onCreate, or null if called earlier.
		return receiver;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view_from_places);
		context = this;
		receiver = new MessageReceiver();
		// The back_from_chat value is this class's TAG, so the caller can tell which screen
		// returned.
		intent = new Intent().putExtra("back_from_chat", TAG);
		setResult(MainActivity.RESULT_CODE, intent);
		// context is this activity, so the cast only serves to reach getSupportFragmentManager.
		fm = ((MapActivity) context).getSupportFragmentManager();
		cmfl = (CustomMapFragmentLight) fm.findFragmentById(R.id.map_from_places);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.receiving_data));
		progressDialog.setMessage(getResources().getString(R.string.please_wait));

		btnBackFromMapPlace = (ImageButton)findViewById(R.id.btnBackFromMapPlace);
		btnBackFromMapPlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(context instanceof MapActivity) {
					finish();
				}
			}
		});
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {
	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
	}

	@Override
	protected void onServiceConnectedLogicConnectedServer() {
	}

	@Override
	protected void onDestroy() {
		// Removal uses commitAllowingStateLoss because by destroy time the state may already be
		// saved, where a plain commit would throw; it runs before super.onDestroy.
		fm.beginTransaction().remove(cmfl).commitAllowingStateLoss();
		super.onDestroy();
	}

	public class MessageReceiver extends BroadcastReceiver {
		public MessageReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
