/*
 * Stand-in for Google Play services (a device service and a map renderer that cannot run here):
 * only the members the two map activities call, doing the plain work they need.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * The place search: its result Intent carries the chosen place as EXTRA_LATITUDE and
 * EXTRA_LONGITUDE, an error result its status code as EXTRA_STATUS.
 */
public class PlaceAutocomplete {

    public static final int RESULT_ERROR = 2;
    public static final String ACTION_SEARCH = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent data) {
        return new Place(new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0)));
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(data == null ? 0 : data.getIntExtra(EXTRA_STATUS, 0));
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_SEARCH).putExtra("mode", mode);
        }
    }
}
