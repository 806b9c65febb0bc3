// Stand-in for Google Play services' Plus entry point: sign-in answers a static stand-in account.
// A run or test sets it with setStandInAccount (the one place for it); PeopleApi and AccountApi read it.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private static String accountName;
    private static Person person;

    private Plus() {
    }

    /** Sets (or with nulls clears) the signed-in account's e-mail name and profile. */
    public static synchronized void setStandInAccount(String name, Person profile) {
        accountName = name;
        person = profile;
    }

    static synchronized String currentAccountName() {
        return accountName;
    }

    static synchronized Person currentPerson() {
        return person;
    }
}
