// Stands in for com.google.android.gms.maps.model.Marker (Google Maps, served by no registry): a
// marker on the map. The stand-in map draws no markers, so there is no info window to show and
// nothing to drag.
package com.google.android.gms.maps.model;

public class Marker {

    public void showInfoWindow() {
    }

    public void setDraggable(boolean draggable) {
    }
}
