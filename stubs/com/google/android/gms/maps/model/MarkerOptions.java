// Stands in for com.google.android.gms.maps.model.MarkerOptions (Google Maps, served by no registry):
// the marker to add to a map; the stand-in map draws no markers.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }
}
