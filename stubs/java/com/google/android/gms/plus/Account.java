// Stand-in for Google Play services' Plus Account API: answers the stand-in current account name.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {

    Account() {
    }

    /** The account name set by Plus.setStandInAccount, or null. */
    public String getAccountName(GoogleApiClient client) {
        return Plus.currentAccountName();
    }
}
