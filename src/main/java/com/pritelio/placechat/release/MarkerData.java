/*
 * Holds the display data for one map place marker and exposes its coordinates to the map
 * clustering library through ClusterItem. Fields are public and can be set directly or through the
 * full constructor. Only that constructor sets the position, so an instance made with the
 * no-argument constructor returns null from getPosition. The sId value is set separately through
 * setsId.
 */
package com.pritelio.placechat.release;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MarkerData implements ClusterItem {
    public String type;
    public String name;
    public String catName;
    public String adress;
    public String distance;
    public String imageBitmapUnclicked;
    public String imageBitmapClicked;
    public String imageUrl;
    public Integer backRes = null;
    public Integer backResTapped = null;
    private LatLng mPosition;
    public float rating;
    public String sId;

    public MarkerData(){};

    public MarkerData(String type, String name,
                      String catName, String adress, String distance,
                      String imageBitmapUnclicked, String imageBitmapClicked, String imageUrl,
                      LatLng position, Integer backRes, Integer backResTapped, float rating) {

        this.type = type;
        this.name = name;
        this.catName = catName;
        this.adress = adress;
        this.distance = distance;
        this.imageBitmapUnclicked = imageBitmapUnclicked;
        this.imageBitmapClicked = imageBitmapClicked;
        this.imageUrl = imageUrl;
        this.mPosition = position;
        this.backRes = backRes;
        this.backResTapped = backResTapped;
        this.rating = rating;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    /**
     * The clustering library reads this position to group the item and place it on the map.
     */
    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
