/*
 * Holds a list of users together with one distance, both set by the constructor; the two constants
 * are each 250.
 */
package com.pritelio.placechat.release.models;

import java.util.ArrayList;

public class ModelFriendsDist {
    public static final int DISTANCE_STEP = 250;
    public static final int MAX_DISTANCE = 250;

    private ArrayList<ModUser> friends = new ArrayList<ModUser>();
    private int distance = 0;

    public ModelFriendsDist(int distance, ArrayList<ModUser> friends){
        this.friends = friends;
        this.distance = distance;
    }


}
