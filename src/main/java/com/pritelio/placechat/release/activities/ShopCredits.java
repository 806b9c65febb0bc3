/*
 * Sells heart credits through Google Play in-app billing and offers a free viral pack earned by
 * inviting friends. onCreate binds to the Play billing service, tags three purchase buttons with
 * SKUs and shows the stored balance from SessionData. A tap asks the billing service for a buy
 * intent. The purchase result returns in onActivityResult, where the purchase is consumed on a
 * background thread and reported to the app's server through creditTransaction. Server answers
 * arrive as broadcasts in LocalBroadcastReceiver, which updates the balance, its colouring and
 * whether the viral offer is enabled.
 */
package com.pritelio.placechat.release.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.models.SessionData;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCredits extends BillingActivity {

	/**
	 * Intent extra whose string value onResume sends to analytics as the screen name.
	 */
	public static final String FROM_WHICH = "from_which";


	/**
	 * Result extra from AddFriendsActivity; a non-empty value is the social network sent with the
	 * viral credit transaction.
	 */
	public static final String SOCIAL_NET_FLAG = "social_net_flag";

	/**
	 * Request code for AddFriendsActivity started by the viral button, matched in
	 * onActivityResult.
	 */
	public static final int VIRALITY_REQ_CODE = 8352;
	/**
	 * Request code for the Play purchase flow; onActivityResult uses it to clear the background
	 * flag and parse the purchase.
	 */
	private static final int BILLING_REQUEST_CODE = 1002;
	/**
	 * Boolean extra set to true when this screen opens AddFriendsActivity.
	 */
	public static final String SEND_REQ_FOR_HEARTS = "send_rquest_for_hearts";

	public static final String STICKER_SCREEN = "Shop_Credits_Stickers";
	public static final String MENU_SCREEN = "Shop_Credits_Menu";

	private RelativeLayout rlBtn1Click;
	private RelativeLayout rlBtn2Click;
	private RelativeLayout rlBtn3Click;
	private RelativeLayout rlShowCase;
	private RelativeLayout rlNotAvailable;
	private View btnViralBuy;

	private LocalBroadcastReceiver receiver = new LocalBroadcastReceiver();
	private Button btnGoBack;

	/**
	 * Colours the balance box red only when the balance is exactly zero; any other value, negative
	 * included, gets the neutral colours. Runs at creation and after each successful credit
	 * transaction.
	 */
	private void setAvailableHeartsLayout(int number) {

		if (number == 0) {
			tvHeartsAvailableCount.setTextColor(Color.parseColor("#D32F2F"));
			tvHeartsAvailableLabel.setTextColor(Color.parseColor("#D32F2F"));
			findViewById(R.id.rlBorder1).setBackgroundColor(
					Color.parseColor("#f44336"));
			findViewById(R.id.rlHeartsBalance).setBackgroundColor(
					Color.parseColor("#FFEBEE"));
		} else {
			tvHeartsAvailableCount.setTextColor(Color.parseColor("#000000"));
			tvHeartsAvailableLabel.setTextColor(Color.parseColor("#666666"));
			findViewById(R.id.rlBorder1).setBackgroundColor(
					Color.parseColor("#eeeeee"));
			findViewById(R.id.rlHeartsBalance).setBackgroundColor(
					Color.parseColor("#ffffff"));
		}

	}

	private TextView tvHeartsAvailableCount;
	private TextView tvHeartsAvailableLabel;

	/**
	 * Must run after setContentView, because every lookup here reads the inflated layout. Both
	 * panels start invisible: the purchase showcase fades in later through onBillingConnected, and
	 * the not-available panel fades in at once if the inherited bindStatus flag is false.
	 */
	private void setLocalViews() { // connecting all the views

		rlBtn1Click = (RelativeLayout) findViewById(R.id.rlBtn1Click);
		rlBtn2Click = (RelativeLayout) findViewById(R.id.rlBtn2Click);
		rlBtn3Click = (RelativeLayout) findViewById(R.id.rlBtn3Click);
		btnViralBuy = findViewById(R.id.imageButton4);
		rlShowCase = (RelativeLayout) findViewById(R.id.rlShowCase);
		rlNotAvailable = (RelativeLayout) findViewById(R.id.rlNotAvailable);
		tvHeartsAvailableCount = (TextView) findViewById(R.id.tvHeartsAvailableCount);
		TextView tvShowCaseWindowLabel = (TextView) findViewById(R.id.tvShowCaseWindowLabel);
		tvHeartsAvailableLabel = (TextView) findViewById(R.id.tvHeartsAvailableLabel);

		TextView tvWantMore = (TextView) findViewById(R.id.tvWantMore);
		TextView tvBuyFor1 = (TextView) findViewById(R.id.tvBuyFor1);
		TextView tvBuyFor2 = (TextView) findViewById(R.id.tvBuyFor2);
		TextView tvBuyFor3 = (TextView) findViewById(R.id.tvBuyFor3);
		TextView tvHearts3 = (TextView) findViewById(R.id.tvHearts3);
		TextView tvHearts10 = (TextView) findViewById(R.id.tvHearts10);
		TextView tvHearts30 = (TextView) findViewById(R.id.tvHearts30);
		TextView tvNotAvailable = (TextView) findViewById(R.id.tvNotAvailable);
		btnGoBack = (Button) findViewById(R.id.btnGoBack);



		FontAdapter.setupTextView(tvShowCaseWindowLabel,
				"fonts/gothic.ttf");
		FontAdapter.setupTextView(tvHeartsAvailableLabel,
				"fonts/gothic.ttf");
		FontAdapter.setupTextView(tvHeartsAvailableCount,
				"fonts/gothic.ttf");

		FontAdapter.setupTextView(tvWantMore, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvBuyFor1, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvBuyFor2, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvBuyFor3, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvHearts3, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvHearts10, "fonts/gothic.ttf");
		FontAdapter.setupTextView(tvHearts30, "fonts/gothic.ttf");

		FontAdapter.setupTextView(tvNotAvailable, "fonts/gothic.ttf");

		FontAdapter.setFontButton(btnGoBack, "fonts/gothicb.ttf");

		FontAdapter.setupTextView(
				(TextView) findViewById(R.id.tvGetFreeInfo), "fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView) findViewById(R.id.tvFree),
				"fonts/gothicb.ttf");
		FontAdapter.setupTextView((TextView) findViewById(R.id.tvGet),
				"fonts/gothic.ttf");
		FontAdapter.setupTextView((TextView) findViewById(R.id.tvHearts11),
				"fonts/gothic.ttf");

		rlShowCase.setVisibility(View.INVISIBLE);
		rlNotAvailable.setVisibility(View.INVISIBLE);
		if (!bindStatus) {
			displayNotAvailable();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_case_like_activity);
		setLocalViews();

		// setPackage makes the intent explicit for the Play Store package. mService stays null
		// until mServiceConn.onServiceConnected runs.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The SKU is the tag set on the button further down; a view without a tag does
				// nothing.
				String sku = (String) v.getTag();
				try {
					if (sku != null) {
						// API version 3, item type inapp and no developer payload. Any exception
						// in this block is caught and only printed, including one raised while
						// mService is still null before the connection completes.
						Bundle buyIntentBundle = mService.getBuyIntent(3,
								getPackageName(), sku, "inapp", null);
						int responseCode = buyIntentBundle
								.getInt("RESPONSE_CODE");

						// Code 0 means success. The background flag is set before the Play flow
						// opens and is cleared again in onActivityResult under
						// BILLING_REQUEST_CODE.
						if (responseCode == 0) {
							setPreventSentToBackground(true);
							PendingIntent pendingIntent = buyIntentBundle
									.getParcelable("BUY_INTENT");

							// The three zeros are the flagsMask, flagsValues and extraFlags
							// arguments; the result comes back under BILLING_REQUEST_CODE.
							startIntentSenderForResult(
									pendingIntent.getIntentSender(),
									BILLING_REQUEST_CODE, new Intent(), Integer
											.valueOf(0).intValue(), Integer
											.valueOf(0).intValue(), Integer
											.valueOf(0).intValue());

						} else {
							// Turns a non-zero response code into a name for the toast. A code
							// outside 1 to 8 leaves resp empty, so the toast shows no text.
							String resp = "";
							switch (buyIntentBundle.getInt("RESPONSE_CODE")) {
							case 1:
								resp = "BILLING_RESPONSE_RESULT_USER_CANCELED";
								break;

							case 2:
								resp = "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE";
								break;
							case 3:
								resp = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
								break;
							case 4:
								resp = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
								break;
							case 5:
								resp = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
								break;
							case 6:
								resp = "BILLING_RESPONSE_RESULT_USER_CANCELED";
								break;
							case 7:
								resp = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
								break;
							case 8:
								resp = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
								break;
							}

							Toast.makeText(ShopCredits.this, resp,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		rlBtn1Click.setOnClickListener(itemClickListener);
		rlBtn2Click.setOnClickListener(itemClickListener);
		rlBtn3Click.setOnClickListener(itemClickListener);

		// The result of the invite flow comes back to onActivityResult under VIRALITY_REQ_CODE.
		btnViralBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent viralIntent = new Intent(ShopCredits.this,
						AddFriendsActivity.class);
				viralIntent.putExtra(SEND_REQ_FOR_HEARTS, true);
				startActivityForResult(viralIntent, VIRALITY_REQ_CODE);
			
			}
		});

		// Buttons 1 to 3 map, in order, to hearts_3, hearts_10 and hearts_30. Tagging after the
		// listeners are attached is fine, because the tag is read only at click time.
		rlBtn1Click.setTag(skus[0]);
		rlBtn2Click.setTag(skus[1]);
		rlBtn3Click.setTag(skus[2]);

		findViewById(R.id.btnBackFromShowCase).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Shows the cached balance straight away; for example, 0 shows "0" in the red layout until
		// a broadcast updates it.
		int heartsFromSP = SessionData.getInstance().getCreditBalance();

		tvHeartsAvailableCount.setText(String.valueOf(heartsFromSP));
		setAvailableHeartsLayout(heartsFromSP);

		btnGoBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Null until the billing service connects, and null again after a disconnect.
	 */
	private IInAppBillingService mService;

	/**
	 * onDestroy checks mService, so unbinding happens only while a connection is live.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Order matters: index 0, 1 and 2 are the SKUs of buttons 1, 2 and 3.
	 */
	private String[] skus = { "hearts_3", "hearts_10", "hearts_30" };

	/**
	 * consumePurchase is a blocking binder call, so it runs on its own thread. It runs
	 * independently of the server report sent in onActivityResult, and a failure is only printed.
	 */
	private void consumeProduct(final String token, final String id) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mService.consumePurchase(3, getPackageName(), token);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Queries Play for the three SKUs on a separate thread. DETAILS_LIST is read only when
	 * RESPONSE_CODE is 0.
	 */
	@SuppressWarnings("unused")
	private void getSkuDetails() {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				Bundle querySkus = new Bundle();
				ArrayList<String> skuList = new ArrayList<String>();
				skuList.addAll(Arrays.asList(skus));
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				try {
					Bundle skuDetails = mService.getSkuDetails(3,
							getPackageName(), "inapp", querySkus);

					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						skuDetails.getStringArrayList("DETAILS_LIST");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		t.start();
	}

	/**
	 * Alpha is set to 0 before the view becomes visible so it does not flash at full opacity; it
	 * then animates to 1 over 600 ms using the nineoldandroids helpers.
	 */
	private void displayButtons() { // animation

		ViewHelper.setAlpha(rlShowCase, 0f);
		rlShowCase.setVisibility(View.VISIBLE);
		Animator anim = ObjectAnimator.ofFloat(rlShowCase, "alpha", 1f)
				.setDuration(600);
		anim.start();
	}

	/**
	 * Reveals the purchase buttons once the base class reports that billing is connected.
	 */
	@Override
	void onBillingConnected() {

		displayButtons();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any exception from reading the extra or sending the screen is swallowed, so analytics
		// cannot interrupt onResume.
		try {
			String fromWhich = getIntent().getStringExtra(FROM_WHICH);
			AnalyticsUtils.SendScreen(this, fromWhich);
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when a service is currently connected.
		if (mService != null) {
			unbindService(mServiceConn);
		}

	}

	@Override
	protected void onServiceConnectedLogicBeforeConnectedToServer() {
	}

	@Override
	protected void onServiceConnectedLogicConnectedServer() {
		// Asks the server for the product list once connected; a productList event is handled by
		// the receiver's second branch.
		getOnlineServiceManager().productList();
	}

	@Override
	protected void onServiceConnectedLogicNotConnectedServer() {

	}

	@Override
	protected String getActName() {
		return "Show Case Likes";
	}

	/**
	 * Supplies the receiver that handles the online service's broadcasts.
	 */
	@Override
	protected BroadcastReceiver getOnlineServiceReciever() {
		return receiver;
	}

	@Override
	protected boolean isLauncherActivity() {
		return false;
	}

	/**
	 * Expects extras holding an "event" name and a JSON string under "object". Only the
	 * credit_transaction and productList events are acted on.
	 */
	class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle b = intent.getExtras();
			String event = b.getString("event");

			// credit_transaction: type, productId, likeBalance

			if (event.equals("credit_transaction")) {
				try {
					JSONObject jObj = new JSONObject(b.getString("object", ""));
					// A true "bool" means the server accepted the transaction. On a viral
					// transaction the free offer is disabled, and likeBalance is saved to
					// SessionData and shown; for example, likeBalance 10 shows "10" with the
					// neutral colours. A false value shows the failure toast.
					if (jObj.getBoolean("bool")) {

						if (jObj.optString("type").contentEquals("viral")) {
							setEnabledViral(false);
						}
						String productId = jObj.getString("productId");
						AnalyticsUtils.sendCreditsBuy(ShopCredits.this,
								productId);
						SessionData.getInstance().setCreditBalance(
								jObj.getInt("likeBalance"));
						tvHeartsAvailableCount.setText(String.valueOf(jObj
								.getInt("likeBalance")));

						setAvailableHeartsLayout(jObj.getInt("likeBalance"));
						showToast(
								getString(R.string.bill_hearts_status_ok),
								2000);

					}

					else {
						showToast(
								getString(R.string.bill_status_fail),
								2000);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (event.equals("productList")) {

				try {
					// The payload is an outer array whose first element is the product array. For
					// the hearts_viral entry, a buyStatus of true disables the offer and false
					// enables it.
					JSONArray jResponse = new JSONArray(b.getString("object",
							""));
					JSONObject jObj;
					JSONArray jArr;
					jArr = jResponse.getJSONArray(0);
					System.out.println("PRODUCT_LIST " + jResponse.toString());
					for (int i = 0; i < jArr.length(); i++) {
						jObj = jArr.getJSONObject(i);
						if (jObj.getString("productId").equals("hearts_viral")) {
							setEnabledViral(!jObj.getBoolean("buyStatus"));
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * When disabled, the three offer labels turn grey (#CDCDCD) and the offer image drops to half
	 * opacity; when enabled, the labels turn white and the image is fully opaque.
	 */
	private void setEnabledViral(boolean enabled) {

		btnViralBuy.setEnabled(enabled);
		if (enabled) {
			((TextView) findViewById(R.id.tvFree)).setTextColor(getResources()
					.getColor(R.color.WHITE));
			((TextView) findViewById(R.id.tvGet)).setTextColor(getResources()
					.getColor(R.color.WHITE));
			((TextView) findViewById(R.id.tvHearts11))
					.setTextColor(getResources().getColor(R.color.WHITE));
			findViewById(R.id.imageView100).setAlpha(1);

		} else {
			((TextView) findViewById(R.id.tvFree)).setTextColor(Color
					.parseColor("#CDCDCD"));
			((TextView) findViewById(R.id.tvGet)).setTextColor(Color
					.parseColor("#CDCDCD"));
			((TextView) findViewById(R.id.tvHearts11)).setTextColor(Color
					.parseColor("#CDCDCD"));
			findViewById(R.id.imageView100).setAlpha(0.5f);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BILLING_REQUEST_CODE) {

			// Cleared for every result code, cancelled flows included, so the flag set before
			// launch never stays on.
			setPreventSentToBackground(false);
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(
							data.getStringExtra("INAPP_PURCHASE_DATA"));
					// A purchaseState of 0 means purchased. The token is consumed, and the server
					// is told the product, token, order and package. Any missing data or bad JSON
					// is ignored silently.
					if (jo.getInt("purchaseState") == 0) {
						String id = jo.getString("productId");
						String token = jo.getString("purchaseToken");
						String order = jo.getString("orderId");
						consumeProduct(token, id);

						getOnlineServiceManager().creditTransaction(
								"buy",
								"money",
								new JSONObject().put("productId", id)
										.put("purchaseToken", token)
										.put("orderId", order)
										.put("package", getPackageName()));
					}
				} catch (Exception e) {
				}
			}
		} else if (requestCode == VIRALITY_REQ_CODE) {
			if (resultCode == RESULT_OK) {
				String network = "";

				// The viral transaction is sent only when the invite screen returned a non-empty
				// network. The server's answer arrives later as a credit_transaction broadcast.
				if (data.getExtras().containsKey(SOCIAL_NET_FLAG)) {
					network = data.getExtras().getString(SOCIAL_NET_FLAG);
				}

				if (!network.equals("")) {
					System.out.println("VIRALITY: OK" + network);
					try {
						getOnlineServiceManager().creditTransaction(
								"buy",
								"viral",
								new JSONObject()
										.put("productId", "hearts_viral")
										.put("social_flag", network));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		}

	}

	/**
	 * Fades in the not-available panel over 500 ms, starting from zero alpha for the same reason
	 * as displayButtons.
	 */
	void displayNotAvailable() { // animation

		ViewHelper.setAlpha(rlNotAvailable, 0f);
		rlNotAvailable.setVisibility(View.VISIBLE);
		Animator anim = ObjectAnimator.ofFloat(rlNotAvailable, "alpha", 1)
				.setDuration(500);
		anim.start();
	}

}
