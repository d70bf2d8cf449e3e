// Stands in for com.google.android.gms.maps.model.LatLng (Google Maps, play-services-maps, which no
// registry serves): a point on the earth.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
