/*
 * Checks the hotspot map screens against canned wifinetwork.php replies, starting from a last
 * known GPS location at 41.9, 12.5 that the location service hands to the activity. Tests open
 * ShowMapActivity, poll until its markers map holds the expected count, and find markers by the
 * SSID of their HotSpotInfo. They cover the first listing and a place search, and a listing
 * rejected for a missing key. They also cover adding a network from an info window depending on
 * Wi-Fi state, configured networks and scan results, and the older map's search and back arrow.
 */
package com.dalrara.wifi.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.dalrara.AppTestBase;
import com.dalrara.R;
import com.dalrara.http.HttpUtil;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HotspotMapTest extends AppTestBase {

    /**
     * CafeNet uses WPA_PSK with key pass1234 and hotspot NA, while LibNet is open, named Library
     * and has a comment. Between them they cover both key types and both kinds of marker title.
     */
    static final String CAFE = "{\"ssid\":\"CafeNet\",\"apmacaddress\":\"aa:bb:cc:dd:ee:ff\",\"key_mgmt\":\"WPA_PSK\","
            + "\"network\":\"pass1234\",\"latitudine\":41.9001,\"longitudine\":12.5,\"hotspot\":\"NA\",\"comments\":\"\"}";
    static final String LIBRARY = "{\"ssid\":\"LibNet\",\"apmacaddress\":\"11:22:33:44:55:66\",\"key_mgmt\":\"NONE\","
            + "\"network\":\"\",\"latitudine\":41.9002,\"longitudine\":12.5,\"hotspot\":\"Library\",\"comments\":\"2nd floor\"}";

    private Application app;
    private WifiManager wifi;

    @Before
    public void deviceWithALastLocation() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        // Only the GPS provider gets a location, so it is the newest one the last-location lookup
        // can pick.
        here.setTime(1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void portalLists(final String... hotspots) {
        // Replaces the wifinetwork.php reply with status 4 and the given hotspot objects joined
        // into the hotspots_wifi array. Later requests get this list.
        answers.put("wifinetwork.php", form -> "{\"status\":4,\"hotspots_wifi\":[" + String.join(",", hotspots) + "]}");
    }

    private static ShowMapActivity openMap(int expectedMarkers) throws Exception {
        final ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
        // Markers arrive after setup, so this polls for the count. With 0 expected it returns at
        // once, which is why the missing-key test then waits for its toast.
        waitFor(() -> map.markers.size() == expectedMarkers);
        return map;
    }

    private static Marker markerOf(ShowMapActivity map, String ssid) {
        for (Map.Entry<Marker, HotSpotInfo> e : map.markers.entrySet()) {
            if (e.getValue().ssid.equals(ssid)) {
                return e.getKey();
            }
        }
        // Failing with the SSID as the message shows which hotspot had no marker.
        throw new AssertionError(ssid);
    }

    @Test
    public void showsTheHotspotsAroundTheLastLocationAndASearchedPlace() throws Exception {
        portalLists(CAFE, LIBRARY);
        ShowMapActivity map = openMap(2);
        assertEquals("Hotspot list size is 2", ShadowToast.getTextOfLatestToast());
        Map<String, String> asked = requests.get("wifinetwork.php");
        // The request is centred on the last known latitude 41.9 with radius 100.
        assertEquals("41.9", asked.get(HttpUtil.LATITUDE));
        assertEquals("100", asked.get(HttpUtil.RADIUS));
        assertEquals(41.9, map.circle.getCenter().latitude, 1e-9);
        // CafeNet, whose hotspot field is NA, is titled by its SSID; LibNet is titled by its
        // hotspot name, Library.
        assertEquals("CafeNet", markerOf(map, "CafeNet").getTitle());
        assertEquals("Library", markerOf(map, "LibNet").getTitle());

        // The next listing holds only LibNet, moved to latitude 45.0, as the reply for the
        // searched place.
        portalLists(LIBRARY.replace("41.9002", "45.0"));
        shadowOf(map).clickMenuItem(R.id.search);
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        // The search result carries 45.0 and 9.0 in the extras the place search reads, and the
        // circle moves there at once.
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_LATITUDE, 45.0).putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, 9.0));
        assertEquals(45.0, map.circle.getCenter().latitude, 1e-9);
        // The new marker joins the two already shown, 2 + 1 = 3, so the earlier markers stay.
        waitFor(() -> map.markers.size() == 3);
        assertEquals("45.0", requests.get("wifinetwork.php").get(HttpUtil.LATITUDE));
    }

    @Test
    public void aBatchWithAMissingKeyShowsNothing() throws Exception {
        // Dropping comments from LibNet alone is enough for no marker to appear, CafeNet's
        // included.
        portalLists(CAFE, LIBRARY.replace(",\"comments\":\"2nd floor\"", ""));
        ShowMapActivity map = openMap(0);
        waitFor(() -> "There is an error in loading the hotspots".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.markers.isEmpty());
    }

    @Test
    public void infoWindowAddsTheNetworkOnlyWhenTheScanShowsIt() throws Exception {
        portalLists(CAFE, LIBRARY);
        final ShowMapActivity map = openMap(2);
        wifi.setWifiEnabled(false);
        map.onInfoWindowClick(markerOf(map, "CafeNet"));
        // With Wi-Fi off the click only shows a toast. Idling the main looper lets the posted
        // toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WiFI is not available, please turn on WiFi first", ShadowToast.getTextOfLatestToast());
        wifi.setWifiEnabled(true);

        // A configured network with LibNet's quoted SSID and its BSSID makes the dialog report the
        // network as already added.
        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"LibNet\"";
        known.BSSID = "11:22:33:44:55:66";
        wifi.addNetwork(known);
        map.onInfoWindowClick(markerOf(map, "LibNet"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("already added"));

        // This scan sees CafeNet's name at another BSSID, which does not count as finding it.
        ScanResult elsewhere = new ScanResult();
        elsewhere.SSID = "CafeNet";
        elsewhere.BSSID = "00:00:00:00:00:01";
        scanAfterAdd(map, elsewhere);
        waitFor(() -> "SSID not found in scan list".equals(ShadowToast.getTextOfLatestToast()));

        ScanResult cafe = new ScanResult();
        // With the quoted SSID and the hotspot's own BSSID the network is added next to LibNet,
        // giving 2 configured networks.
        cafe.SSID = "\"CafeNet\"";
        cafe.BSSID = "aa:bb:cc:dd:ee:ff";
        scanAfterAdd(map, cafe);
        waitFor(() -> wifi.getConfiguredNetworks().size() == 2);
        List<String> ssids = new ArrayList<String>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            ssids.add(c.SSID);
            if (c.SSID.equals("\"CafeNet\"")) {
                // The key from the network field is stored in quotes, and WPA_PSK key management
                // is set from key_mgmt.
                assertEquals("\"pass1234\"", c.preSharedKey);
                assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
            }
        }
        assertTrue(ssids.contains("\"CafeNet\""));
    }

    /** Taps Add on the hotspot's dialog; the scan it starts finds what the device sees. */
    private void scanAfterAdd(ShowMapActivity map, ScanResult seen) {
        // The results are set before Add is tapped, so the scan that Add starts sees only this one
        // network.
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        map.onInfoWindowClick(markerOf(map, "CafeNet"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void olderMapAsksForTheHotspotsHereMovesToASearchedPlaceAndClosesFromItsBackArrow() throws Exception {
        ShowMapActivity_Old map = Robolectric.buildActivity(ShowMapActivity_Old.class).setup().get();
        // For the older activity the test waits for its request rather than for markers.
        waitFor(() -> requests.containsKey("wifinetwork.php"));
        assertEquals("41.9", requests.get("wifinetwork.php").get(HttpUtil.LATITUDE));

        shadowOf(map).clickMenuItem(R.id.search);
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_LATITUDE, 45.0).putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, 9.0));
        GoogleMap shown = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The camera position is read from a private field of the map by reflection, to check that
        // the search moved it to 45.0.
        Field camera = GoogleMap.class.getDeclaredField("cameraPosition");
        camera.setAccessible(true);
        assertEquals(45.0, ((CameraPosition) camera.get(shown)).target.latitude, 1e-9);

        Toolbar toolbar = (Toolbar) map.findViewById(R.id.toolbar);
        // Each ImageButton child of the toolbar is taken as the back arrow and clicked, which must
        // finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(map.isFinishing());
    }
}
