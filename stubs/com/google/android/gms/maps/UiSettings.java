// Stands in for com.google.android.gms.maps.UiSettings (Google Maps, served by no registry): the map's
// on-screen controls, which the stand-in map does not draw.
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
