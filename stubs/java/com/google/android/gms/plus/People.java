// Stand-in for Google Play services' Plus People API: answers the stand-in current person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {

    People() {
    }

    /** The profile set by Plus.setStandInAccount, or null. */
    public Person getCurrentPerson(GoogleApiClient client) {
        return Plus.currentPerson();
    }
}
