// Stands in for com.google.android.gms.location.places.Place (Google Places, play-services-places,
// which no registry serves): a place found by the Places service.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    LatLng getLatLng();
}
