package com.pritelio.placechat.release.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Base of the screens that sell in-app products. It binds the in-app billing service for the
 * whole life of the activity: bindStatus tells whether the bind was accepted, and
 * onBillingConnected() runs once the service is connected.
 */
public abstract class BillingActivity extends PlacechatActivity {

	static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	/** True when bindService accepted the billing intent; false means billing is unavailable. */
	protected boolean bindStatus = false;

	/** The connected billing service, or null while not connected. */
	protected IInAppBillingService billingService;

	private final ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			if (billingService != null) {
				onBillingConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Explicit package: the billing service is declared in this app's own package.
		Intent billingIntent = new Intent(BILLING_BIND_ACTION);
		billingIntent.setPackage(getPackageName());
		try {
			bindStatus = bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bindStatus = false;
		}
	}

	/**
	 * Called on the main thread when the billing service is connected.
	 */
	void onBillingConnected() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bindStatus) {
			try {
				unbindService(billingConnection);
			} catch (IllegalArgumentException e) {
				// Not bound any more.
			}
			bindStatus = false;
			billingService = null;
		}
	}
}
