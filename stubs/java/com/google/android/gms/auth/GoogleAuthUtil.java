// Stand-in for Google Play services' GoogleAuthUtil: local tokens made from the account name, no network.
// clearToken forgets a token, so the next getToken makes a new one.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GoogleAuthUtil {

    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static int issued;

    private GoogleAuthUtil() {
    }

    /** Returns "standin-token-&lt;account&gt;-&lt;n&gt;" for the account and scope; IOException without an account. */
    public static synchronized String getToken(Context context, String accountName, String scope) throws IOException {
        if (accountName == null || accountName.length() == 0) {
            throw new IOException("no account");
        }
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = "standin-token-" + accountName + "-" + (++issued);
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        for (Iterator<String> it = tokens.values().iterator(); it.hasNext();) {
            if (it.next().equals(token)) {
                it.remove();
            }
        }
    }
}
