// Stand-in for Google Play services' OnMapReadyCallback (maps v2).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
