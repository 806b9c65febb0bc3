// Stand-in for Google Play's purchase screen, started through the BUY_INTENT of BillingServiceStandIn: no UI; the purchase goes through at once and the result carries RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivityStandIn extends Activity {

    static final String EXTRA_PURCHASE_DATA = "com.android.vending.billing.PURCHASE_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String purchaseData = getIntent().getStringExtra(EXTRA_PURCHASE_DATA);
        if (purchaseData == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BillingServiceStandIn.RESULT_USER_CANCELED));
        } else {
            BillingServiceStandIn.recordPurchase(purchaseData);
            setResult(RESULT_OK, new Intent()
                    .putExtra("RESPONSE_CODE", BillingServiceStandIn.RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
        }
        finish();
    }
}
