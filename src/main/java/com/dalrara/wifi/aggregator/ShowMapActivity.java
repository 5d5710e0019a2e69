/*
 * Shows a Google map of WiFi hotspots near the device or near a searched place, and lets the user
 * save one of them as a WiFi network. onCreate finds the map and starts a location client. When
 * the client connects, onConnected centres the camera on the last known fix, draws a RADIUS circle
 * and calls onLocationFound. onLocationFound fetches and parses hotspots on a worker thread and
 * posts them through handler to addMarkersToMap, which records each marker with its HotSpotInfo in
 * markers. Tapping an info window finds the hotspot in markers and, after a confirm dialog,
 * addNetwork scans for it; add saves it only when a scan result matches both its SSID and its MAC
 * address. A place search takes the same circle-and-fetch path through onActivityResult and
 * onPlaceSelected.
 */
package com.dalrara.wifi.aggregator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
 * Acts as its own listener for the location client, for marker and info-window taps, and for place
 * selection, so every callback works on this activity's fields.
 */
public class ShowMapActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, PlaceSelectionListener {
    /**
     * Built and connected in onCreate; onConnected reads the last location through it, and
     * onDestroy disconnects it only while it is still connected.
     */
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * Stays null until initilizeMap gets the map from the fragment; onConnected skips the camera
     * move and the circle while it is null.
     */
    private GoogleMap googleMap;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, and
     * onCreate runs on the main thread.
     */
    Handler handler;
    /**
     * Links each marker on the map to the hotspot behind it, so onInfoWindowClick can tell which
     * network was tapped. Entries are only ever added, so each new fetch adds its markers next to
     * the earlier ones.
     */
    Map<Marker, HotSpotInfo> markers;
    /**
     * Request code that onActivityResult checks to pick out the place picker's result.
     */
    private static final int REQUEST_SELECT_PLACE = 1000;
    /**
     * Sent as the search radius with every hotspot request, and also used as the circle's radius
     * in metres, so changing it affects both.
     */
    private static final int RADIUS = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showmap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        handler = new Handler();
        markers = new HashMap<Marker, HotSpotInfo>();

        // Only the location services API is added. connect() returns at once, and the result
        // arrives later through onConnected or onConnectionFailed on this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // The map is looked up before connect() is called, so it is in place when the later
        // onConnected callback moves the camera. If the lookup fails, the error is only printed
        // and googleMap stays null.
        try {
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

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

        // The search item opens the place autocomplete screen, and its result comes back through
        // onActivityResult under REQUEST_SELECT_PLACE. If Play services is missing or needs
        // repair, the error is printed and the item is still reported as handled.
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
            // Any other item goes to the base class, and its return value is passed back.
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    /**
     * The null check means the lookup happens only until it succeeds. getMap can return null when
     * the map is not ready; in that case no listeners are set and a later call tries again.
     */
    private void initilizeMap() {
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

            // check if map is created successfully or not
            if (googleMap != null) {
                googleMap.setOnMarkerClickListener(this);
                googleMap.setOnInfoWindowClickListener(this);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(true);

            }
        }
    }

    /**
     * Adds one marker per hotspot. Each marker's hue comes from MarkerUtil.getbitmap, given the
     * batch size and the index, so markers in one batch can have different colours. The place name
     * becomes the title and the hotspot title the snippet, and each marker is stored in markers
     * for onInfoWindowClick. This must run on the main thread, which is why it is reached through
     * handler.
     */
    private void addMarkersToMap(ArrayList<HotSpotInfo> infoList){
        for(int i=0; i<infoList.size(); i++) {
            HotSpotInfo info = infoList.get(i);
            BitmapDescriptor defaultMarker = BitmapDescriptorFactory.defaultMarker(MarkerUtil.getbitmap(infoList.size(), i));
            LatLng point = new LatLng(info.lat, info.lng);
            Marker ret = googleMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title(info.placeName)
                    .snippet(info.title)
                    .icon(defaultMarker));
            markers.put(ret, info);
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Set<Marker> markers_set = markers.keySet();
        for (Marker marker : markers_set) {
            builder.include(marker.getPosition());
        }


    }


    /**
     * Uses the last cached fix instead of waiting for a new one. With no fix, nothing is fetched
     * or drawn until the user searches for a place. Zoom 17 is the same zoom onPlaceSelected uses.
     */
    @Override
    public void onConnected(Bundle arg0) {
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if(mLastLocation != null){

            if(googleMap != null) {
                LatLng ltlng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ltlng, 17));
                addorUpdateCircle(ltlng);
            }

            onLocationFound(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }


    /**
     * The request runs on a new thread so the network call stays off the main thread. Results
     * reach the map through handler, which was created on the main thread in onCreate. Any
     * exception drops the whole batch with an error toast. A single entry missing one of the keys
     * read below makes getString throw, so none of the hotspots are shown.
     */
    public void onLocationFound(final double lat, final double lng) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetch the hotspots around the given location
                    String response = HttpUtil.getNetworks(lat, lng, "00000000000000", RADIUS);
                    JSONObject obj = new JSONObject(response);
                    int status = obj.getInt("status");
                    // Only a status of 4 is parsed. Any other status ends the thread quietly, with
                    // no toast and no markers.
                    if (status == 4) {

                        final ArrayList<HotSpotInfo> hotspots = new ArrayList<HotSpotInfo>();
                        JSONArray array = obj.getJSONArray("hotspots_wifi");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject xobj = array.getJSONObject(i);
                            String ssid = xobj.getString("ssid");
                            String macaddress = xobj.getString("apmacaddress");
                            String key_mgmt = xobj.getString("key_mgmt");
                            String network = xobj.getString("network");
                            // These locals hide the lat and lng parameters, so inside the loop
                            // they hold each hotspot's own coordinates.
                            double lat = xobj.getDouble("latitudine");
                            double lng = xobj.getDouble("longitudine");
                            String hotspot = xobj.getString("hotspot");
                            String comments = xobj.getString("comments");

                            HotSpotInfo info = new HotSpotInfo();
                            info.lat = lat;
                            info.lng = lng;
                            // An empty or "NA" hotspot name falls back to the SSID. For example,
                            // hotspot "NA" with ssid "Cafe" gives "Cafe", and hotspot "Lobby"
                            // gives "Lobby". title and placeName always end up with the same value
                            // here.
                            info.title = (TextUtils.isEmpty(hotspot) || hotspot.equals("NA")) ? ssid : hotspot;
                            info.placeName = (TextUtils.isEmpty(hotspot) || hotspot.equals("NA")) ? ssid : hotspot;
                            info.ssid = ssid;
                            info.macaddress = macaddress;
                            info.key_mgmt = key_mgmt;
                            info.comments = comments;
                            info.network = network;

                            hotspots.add(info);

                        }

                        // hotspots is final and is not changed after this post, so the main thread
                        // reads the finished list.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The size toast appears even when the list is empty; markers are
                                // added only when there is at least one hotspot.
                                App.getinstance().showtoast("Hotspot list size is " + hotspots.size());
                                if (hotspots.size() > 0) {
                                    addMarkersToMap(hotspots);
                                }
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
        // scanReceiver is non-null only while a scan is still pending, because the receiver sets
        // it to null when it unregisters itself. Calling unregisterReceiver twice on the same
        // receiver throws IllegalArgumentException.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        if (scanReceiver != null)
            unregisterReceiver(scanReceiver);
        super.onDestroy();
    }


    /**
     * The single search-area circle. addorUpdateCircle creates it on first use and only moves it
     * after that.
     */
    Circle circle;

    /**
     * The scan receiver addNetwork is still waiting on, or null.
     */
    BroadcastReceiver scanReceiver;

    /**
     * Returning false keeps the map's default behaviour, which centres on the marker and opens its
     * info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Finds the tapped marker's hotspot by walking markers and comparing with equals. If WiFi is
     * off, only a toast is shown. Otherwise isSSIDExist checks the saved configurations by SSID
     * and MAC address. A match shows a notice; no match shows a dialog whose Add button runs
     * addNetwork on a new thread, because that work should stay off the main thread.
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
                    boolean exist = WiFiManager.isSSIDExist(this, info.ssid, info.macaddress, list);

                    if(exist){
                        AlertHelper.displayMessage(this, "WiFi info", info.ssid + " already added");
                    }else{
                        AlertHelper.displayMessage(this, "WiFi info", "Do you want to add " + info.ssid, "Add", "Ignore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addNetwork(info);
                                    }
                                });
                                t.start();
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
                // Stops after the first matching marker. A marker that is not in markers leads to
                // no action at all.
                return;
            }

        }

    }

    /**
     * Geocodes free text and keeps the first of up to five matches. It returns null if the
     * geocoder returns null or if any exception is caught; an empty list makes get(0) throw, and
     * the catch turns that into a null result.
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


    /**
     * Creates the circle on the first call and only moves its centre on later calls, so there is
     * at most one circle. It has a 1-pixel blue outline and a fill with zero alpha, which makes
     * the fill fully transparent.
     */
    private void addorUpdateCircle(LatLng latlng){
        if(circle == null) {
            circle = googleMap.addCircle(new CircleOptions()
                    .center(latlng)
                    .radius(RADIUS)
                    .strokeWidth(1)
                    .strokeColor(Color.parseColor("#4285f4"))
                    .fillColor(Color.parseColor("#00FFFFFF")));
        }else{
            circle.setCenter(latlng);
        }
    }

    @Override
    public void onError(Status arg0) {

    }

    /**
     * Draws the circle, starts the fetch for the chosen place and animates the camera there at
     * zoom 17. The fetch runs on its own thread, so markers can appear before or after the
     * animation ends.
     */
    @Override
    public void onPlaceSelected(Place place) {

        LatLng latlng = place.getLatLng();

        addorUpdateCircle(latlng);

        onLocationFound(latlng.latitude, latlng.longitude);

        CameraPosition camPos = new CameraPosition.Builder()
                .target(latlng)   //Centers the map on the selected place
                .zoom(17)         //Sets the zoom
                .build();                   //Creates a CameraPosition from the builder

        CameraUpdate cameraUpdate =
                CameraUpdateFactory.newCameraPosition(camPos);


        googleMap.animateCamera(cameraUpdate);

        addorUpdateCircle(latlng);

    }


    /**
     * Only the place picker's result is handled: success goes to onPlaceSelected, an error status
     * goes to onError, and a cancel does nothing. The base method is still called for every
     * request code.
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
     * The receiver unregisters itself on the first scan-results broadcast, so each call handles
     * exactly one scan; onDestroy unregisters it when no scan came. It is registered before
     * startScan so the broadcast cannot arrive before it is listening. Without a Handler argument,
     * onReceive runs on the main thread even though this method is called from a worker thread.
     */
    private void addNetwork(final HotSpotInfo info) {


        App.getinstance().showtoast("Trying to add network");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {

                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    unregisterReceiver(this);
                    scanReceiver = null;

                    // Scan results are read inside the receiver, after the broadcast, so the list
                    // comes from the scan addNetwork just started.
                    List<ScanResult> scanResults = wifiManager.getScanResults();

                    add(info, scanResults);
                }
            }
        };

        scanReceiver = receiver;
        registerReceiver(receiver, intentFilter);
        wifiManager.startScan();

    }

    /**
     * Runs on the main thread from the scan receiver. It saves the network only when some scan
     * result has a matching SSID, as judged by WiFiManager.compareSSID, and a BSSID exactly equal
     * to the stored MAC address. For example, a result with the right SSID but a different BSSID
     * is skipped, and the "not found" toast is shown.
     */
    private void add(HotSpotInfo info, List<ScanResult> list){
        boolean found = false;

        for (ScanResult result : list) {

            String _ssid = result.SSID;
            if (WiFiManager.compareSSID(_ssid, info.ssid)) {
                if(result.BSSID.equals(info.macaddress)){

                    found = true;
                    break;
                }
            }
        }

        if(found){
            App.getinstance().showtoast("SSID found in scan list so adding");
            WiFiManager.addWiFi(App.getinstance(), info.ssid,  info.key_mgmt, info.network);
        }else{
            App.getinstance().showtoast("SSID not found in scan list");
        }
    }


}
