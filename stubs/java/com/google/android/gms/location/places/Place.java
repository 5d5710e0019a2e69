/*
 * Stand-in for Google Play services (a device service and a map renderer that cannot run here):
 * only the members the two map activities call, doing the plain work they need.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
