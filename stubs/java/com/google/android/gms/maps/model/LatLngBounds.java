/*
 * Stand-in for Google Play services (a device service and a map renderer that cannot run here):
 * only the members the two map activities call, doing the plain work they need.
 */
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public static class Builder {
        public Builder include(LatLng point) {
            return this;
        }
    }
}
