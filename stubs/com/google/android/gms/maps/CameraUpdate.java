// Stands in for com.google.android.gms.maps.CameraUpdate (Google Maps, served by no registry): a move
// of the map's camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    private final LatLng target;
    private final CameraPosition position;

    CameraUpdate(LatLng target, CameraPosition position) {
        this.target = target;
        this.position = position;
    }

    /** The camera after this move from the current one: a new centre, or a whole new position. */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
    }
}
