/*
 * Reports whether the device has an active network that is connected, asking ConnectivityManager;
 * a null active network counts as not connected.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final public class NetworkAdapter {

    public static Boolean CheckNetworkState(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

}
