/*
 * A lazily created singleton that holds the latest accepted location and the last position
 * reported as a move. setNewLocation stores the new fix only when both ModelLocation checks pass.
 * It then reports whether the stored location lies at least 250 m from the last reported one.
 * getLocation returns the stored fix.
 */
package com.pritelio.placechat.release.models;

import android.location.Location;

public class LocationHelper {

    private static volatile LocationHelper mDefaultInstance = null;
    private volatile ModelLocation location = null;
    ModelLocation lastUpdatedLocation;
    private static final float DISTANCE_UPDATES = 250.0f; // meters

    private LocationHelper() {

    }

    /**
     * Double-checked locking on the volatile field; the local copy saves a second volatile read on
     * the fast path.
     */
    public static LocationHelper getInstance() {
        LocationHelper localInstance = mDefaultInstance;
        if (localInstance == null) {
            synchronized (LocationHelper.class) {
                localInstance = mDefaultInstance;
                if (localInstance == null) {
                    mDefaultInstance = localInstance = new LocationHelper();
                }
            }

        }
        return localInstance;
    }

    public synchronized boolean setNewLocation(ModelLocation locationNew) {
        if (locationNew.CheckMoscow() && locationNew.CheckLocation())
            location = locationNew;
        boolean Updated = true;
        try {
            if (location != null) {
                float[] distanceRes = new float[1];
                // On the first call lastUpdatedLocation is null, so this throws and the catch
                // leaves Updated true; a null location also leaves it true.
                Location.distanceBetween(location.Latitude, location.Longitude, lastUpdatedLocation.Latitude,
                        lastUpdatedLocation.Longitude, distanceRes);
                // Example: 120 m away returns false and keeps the old reference point; 300 m away
                // returns true.
                if (distanceRes[0] < DISTANCE_UPDATES)
                    Updated = false;
            }
        } catch (Exception e) {
            // no previous location to compare with: treat as updated
        }

        // Records locationNew as the reference point for later distance checks.
        if (Updated)
            lastUpdatedLocation = locationNew;

        return Updated;
    }

    public synchronized ModelLocation getLocation() {
        return location;
    }

}
