/*
 * Wraps a latitude/longitude pair that defaults to two fixed constants. It has checks that reject
 * an all-zero pair or the default pair, and a "lat,lon" text form.
 */
package com.pritelio.placechat.release.models;

import com.google.android.gms.maps.model.LatLng;

public class ModelLocation {
	public double Longitude;
	public double Latitude;
	public final static double DEFAULT_LATITUDE = 55.754118;
	public final static double DEFAULT_LONGITUDE = 37.620539;
	public ModelLocation(){
		Longitude = ModelLocation.DEFAULT_LONGITUDE;
		Latitude = ModelLocation.DEFAULT_LATITUDE;
	}
	public ModelLocation(LatLng coordinates) {
		Latitude = coordinates.latitude;
		Longitude = coordinates.longitude;
	}
	
	public Boolean CheckLocation(){
		Boolean proverka = true;
		// Double.compare treats -0.0 as different from 0.0, so only exact positive zeros on both
		// axes give false; (0.0, 5.0) passes.
		if(  (Double.compare(this.Latitude, 0.) == 0) && (Double.compare(this.Longitude, 0.) == 0) ){
			System.out.println("NULEVIE KOORDINATI");
			proverka = false;
		}
		return proverka;
	}
	public Boolean CheckMoscow(){
		Boolean proverka = true;
		// Gives false only when both values equal the constants the no-argument constructor sets,
		// so a freshly built default instance fails this check.
		if(  (Double.compare(this.Latitude, ModelLocation.DEFAULT_LATITUDE) == 0) && (Double.compare(this.Longitude, ModelLocation.DEFAULT_LONGITUDE) == 0) ){
			System.out.println("MOSCOW KOORDINATI");
			proverka = false;
		}
		return proverka;		
	}
	@Override
	public String toString(){
		// Latitude comes first, e.g. the default gives "55.754118,37.620539".
		return (Latitude + "," + Longitude);
	}
}
