// Stands in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps, served by no registry).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
