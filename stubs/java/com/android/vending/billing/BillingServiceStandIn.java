// Stand-in for Google Play's in-app billing service (bound with action com.android.vending.billing.InAppBillingService.BIND): answers "unpaid" unless test code sets BillingServiceStandIn.paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    /** Only test code sets this. false: every purchase is cancelled by the user; true: purchases go through. */
    public static volatile boolean paid = false;

    /** The purchase data (JSON text) of every purchase completed, oldest first. */
    public static final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Bought and not yet consumed: purchase token to purchase data. */
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    private static int lastOrder;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers OK for any API version and type, whereas Google Play answers with an error
            // code for versions or types it does not support.
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    try {
                        // Each requested sku gets a detail with its id as the title and an empty
                        // price and description, unlike Google Play, which returns the store
                        // listing.
                        details.add(new JSONObject().put("productId", sku).put("type", type)
                                .put("title", sku).put("description", "").put("price", "").toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            if (!paid) {
                result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return result;
            }
            int order = nextOrder();
            String purchaseData;
            try {
                purchaseData = new JSONObject()
                        .put("orderId", "standin." + order)
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload == null ? "" : developerPayload)
                        .put("purchaseToken", "standin-token-" + order)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Intent purchase = new Intent(BillingServiceStandIn.this, PurchaseActivityStandIn.class)
                    .putExtra(PurchaseActivityStandIn.EXTRA_PURCHASE_DATA, purchaseData);
            PendingIntent buyIntent = PendingIntent.getActivity(BillingServiceStandIn.this, order, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", buyIntent);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (String purchaseData : owned.values()) {
                    try {
                        items.add(new JSONObject(purchaseData).getString("productId"));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    data.add(purchaseData);
                    // Signatures are empty strings here, whereas Google Play signs each purchase's
                    // data.
                    signatures.add("");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                owned.remove(purchaseToken);
            }
            // The answer follows the paid flag and not whether the token was owned; Google Play
            // answers item not owned for a token it does not hold.
            return paid ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Called by the purchase screen when a purchase goes through. */
    static void recordPurchase(String purchaseData) {
        try {
            String token = new JSONObject(purchaseData).getString("purchaseToken");
            synchronized (owned) {
                owned.put(token, purchaseData);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        purchases.add(purchaseData);
    }

    private static synchronized int nextOrder() {
        return ++lastOrder;
    }
}
