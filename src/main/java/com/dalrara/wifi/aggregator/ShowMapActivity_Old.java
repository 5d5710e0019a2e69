/*
 * Fetches WiFi hotspots around the device's last known location, or around a place chosen in the
 * place search, and parses them into HotSpotInfo entries for the map. onCreate adds a toolbar with
 * a back arrow that finishes the activity, then connects a location services client. onConnected
 * and onPlaceSelected both pass coordinates to onLocationFound. That method fetches and parses on
 * a worker thread and posts the list through handler to addMarkersToMap on the main thread.
 * onInfoWindowClick looks up the tapped marker in markers and checks the saved WiFi configurations
 * before offering to add the network.
 */
package com.dalrara.wifi.aggregator;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.dalrara.R;
import com.dalrara.http.HttpUtil;
import com.dalrara.ui.App;
import com.dalrara.wifi.WiFiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the callback for the location client, for marker and info-window taps, and
 * for place selection.
 */
public class ShowMapActivity_Old extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, PlaceSelectionListener {
    /**
     * Built and connected in onCreate, and disconnected in onDestroy only while it is still
     * connected.
     */
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * Created in onCreate on the main thread, so work posted from the fetch thread runs there.
     */
    Handler handler;
    /**
     * onInfoWindowClick searches this map to match a tapped marker to its hotspot.
     */
    Map<Marker, HotSpotInfo> markers;
    private static final int REQUEST_SELECT_PLACE = 1000;
    /**
     * Sent as the search radius with every hotspot request.
     */
    private static int RADIUS = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showmap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow finishes this activity rather than going up to a parent screen.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        handler = new Handler();
        markers = new HashMap<Marker, HotSpotInfo>();

        // connect() returns at once, and onConnected follows once the client is ready.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Connect the client.
        mGoogleApiClient.connect();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        int id = item.getItemId();

        // The search item opens place autocomplete, and the choice comes back through
        // onActivityResult. If Play services is missing or needs repair, the error is printed and
        // the item still counts as handled.
        if(id == R.id.search){
            try {
                Intent intent = new PlaceAutocomplete.IntentBuilder(1).build(this);
                startActivityForResult(intent, REQUEST_SELECT_PLACE);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
        } else {
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }


    private void addMarkersToMap(ArrayList<HotSpotInfo> infoList){


    }


    /**
     * Uses only the cached last fix. With no fix, nothing is fetched until a place is searched.
     * The camera is not moved here.
     */
    @Override
    public void onConnected(Bundle arg0) {
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            onLocationFound(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }


    public void onLocationFound(final double lat, final double lng) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetch the hotspots around the given location
                    String response = HttpUtil.getNetworks(lat, lng, "00000000000000", RADIUS);
                    // The raw response is logged before parsing, so a body that JSONObject rejects
                    // can still be seen in the log.
                    Log.v("MapActivity", response);
                    JSONObject obj = new JSONObject(response);
                    int status = obj.getInt("status");
                    // As in ShowMapActivity, only status 4 is parsed, and any exception drops
                    // every entry with an error toast.
                    if (status == 4) {

                        final ArrayList<HotSpotInfo> hotspots = new ArrayList<HotSpotInfo>();
                        JSONArray array = obj.getJSONArray("hotspots_wifi");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject xobj = array.getJSONObject(i);
                            String ssid = xobj.getString("ssid");
                            // Each getString throws a JSONException when its key is missing, so
                            // every entry must have all of these keys or the whole batch fails
                            // through the catch.
                            xobj.getString("apmacaddress");
                            xobj.getString("key_mgmt");
                            xobj.getString("network");
                            // These locals hide the lat and lng parameters, so inside the loop
                            // they hold the hotspot's own position.
                            double lat = xobj.getDouble("latitudine");
                            double lng = xobj.getDouble("longitudine");
                            String hotspot = xobj.getString("hotspot");
                            String comments = xobj.getString("comments");

                            HotSpotInfo info = new HotSpotInfo();
                            info.lat = lat;
                            info.lng = lng;
                            // An empty or "NA" hotspot name falls back to the SSID; for example,
                            // hotspot "NA" with ssid "Cafe" gives title "Cafe".
                            info.title = (TextUtils.isEmpty(hotspot) || hotspot.equals("NA")) ? ssid : hotspot;
                            // placeName uses comments and falls back to the SSID when comments is
                            // empty or the hotspot field is "NA". For example, comments "Lobby"
                            // with hotspot "NA" still gives the SSID, because the second test is
                            // true.
                            info.placeName = (TextUtils.isEmpty(comments) || hotspot.equals("NA")) ? ssid : comments;
                            info.ssid = ssid;

                            hotspots.add(info);

                        }

                        // The list is final and no longer changed, so the main-thread runnable
                        // reads every parsed entry.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(hotspots.size() > 0){ addMarkersToMap(hotspots); }
                            }
                        });
                    }
                } catch (Exception e) {
                    App.getinstance().showtoast("There is an error in loading the hotspots");
                }
            }
        });
        t.start();

    }

    @Override
    protected void onDestroy() {
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }


    Circle circle;

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Finds the tapped marker's hotspot by walking markers. If WiFi is off, only a toast is shown.
     * Otherwise isSSIDExist checks the saved configurations by SSID alone, since no MAC address is
     * passed. A match shows a notice; no match shows a confirm dialog whose Add button shows a
     * toast.
     */
    @Override
    public void onInfoWindowClick(final Marker m) {

        Set<Marker> markers_set = markers.keySet();
        for (Marker marker : markers_set) {
            if (m.equals(marker)) {
                final HotSpotInfo info = markers.get(marker);

                final WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {

                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    boolean exist = WiFiManager.isSSIDExist(this, info.ssid, list);

                    if(exist){
                        AlertHelper.displayMessage(this, "WiFi info", info.ssid + " already added");
                    }else{
                        AlertHelper.displayMessage(this, "WiFi info", "Do you want to add " + info.ssid, "Add", "Ignore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.getinstance().showtoast("Work is in progress");
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                } else {
                    App.getinstance().showtoast("WiFI is not available, please turn on WiFi first");
                }
                // Stops after the first matching marker; a marker that is not in markers leads to
                // no action.
                return;
            }

        }

    }

    /**
     * Geocodes free text and keeps the first of up to five matches. It returns null if the
     * geocoder returns null or if any exception is caught, including the one get(0) throws on an
     * empty list.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;

        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);

            p1 = new LatLng(location.getLatitude(), location.getLongitude());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return p1;
    }

    @Override
    public void onError(Status arg0) {

    }

    /**
     * Starts the fetch for the chosen place, then animates the camera there at zoom 17. The map is
     * looked up from the fragment on each call because this class keeps no map field.
     */
    @Override
    public void onPlaceSelected(Place place) {

        LatLng latlng = place.getLatLng();

        onLocationFound(latlng.latitude, latlng.longitude);

        CameraPosition camPos = new CameraPosition.Builder()
                .target(latlng)   //Centers the map on the selected place
                .zoom(17)         //Sets the zoom
                .build();                   //Creates a CameraPosition from the builder

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap()
                .animateCamera(CameraUpdateFactory.newCameraPosition(camPos));


    }


    /**
     * Only the place picker's result is handled: success goes to onPlaceSelected, an error status
     * goes to onError, and a cancel does nothing. The base method still runs for every request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_PLACE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                onPlaceSelected(place);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                onError(status);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each animation update writes the current int value straight into circle's radius, so circle
     * must already be set when this starts. REVERSE mode makes one 300 ms leg run from 85 to 100
     * and the next from 100 back to 85.
     */
    public void animateCircle() {
        // Pulse the circle radius between 85 and 100 without end
        ValueAnimator vAnimator = ValueAnimator.ofInt(85, 100);

        vAnimator.setRepeatCount(ValueAnimator.INFINITE);
        vAnimator.setRepeatMode(ValueAnimator.REVERSE);
        vAnimator.setEvaluator(new IntEvaluator());
        vAnimator.setDuration(300);
        vAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                circle.setRadius(animatedValue);
            }
        });
        vAnimator.start();
    }


}
