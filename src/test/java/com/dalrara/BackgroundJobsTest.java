/*
 * Exercises the app's background behaviour against AppTestBase's local portal. It covers parameter
 * sync after a boot broadcast or a direct call, Wi-Fi and connectivity broadcasts, the Wi-Fi
 * auto-connect that adds the SSID_MCELL networks, and the traffic monitor that asks band.php for
 * more data. Each test starts from provisionedPhone's registered account on row 1 and queues
 * portal replies in answers. It then checks what the app wrote to preferences, the account
 * provider, its SQLite file, broadcasts and started services. waitFor bridges the app's own
 * threads.
 */
package com.dalrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalrara.api.SipProfile;
import com.dalrara.db.DBProvider;
import com.dalrara.service.DeviceStateReceiver;
import com.dalrara.service.SipService;
import com.dalrara.trafficmonitor.ITrafficSnapshotCapture;
import com.dalrara.trafficmonitor.TrafficMonitor;
import com.dalrara.ui.App;
import com.dalrara.ui.MVNOService;
import com.dalrara.ui.prefs.PrefsFast;
import com.dalrara.utils.Compatibility;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.wifi.WiFiConnectService;
import com.dalrara.wifi.WiFiManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Parameter sync, device broadcasts, Wi-Fi auto-connect and the data-use monitor. */
public class BackgroundJobsTest extends AppTestBase {

    /**
     * Reply template for sendparameters.php with three %s slots: is_mvno, domain, and the digit of
     * the single exception row for countrycode 39. The other values are fixed and asserted in the
     * sync test, e.g. byteApproval 2048.
     */
    static final String PARAMS = "{\"is_mvno\":\"%s\",\"enablecalloption3g\":\"1\",\"enablecalloptionwifi\":\"1\","
            + "\"enablecalloption3gint\":\"0\",\"enablecalloptionwifiint\":\"1\",\"didport\":\"0687654321\","
            + "\"stun\":\"stun.example\",\"lowband\":\"1\",\"mcc\":\"222\",\"mnc\":\"88\",\"byteApproval\":\"2048\","
            + "\"domain\":\"%s\",\"port\":\"5060\",\"transport\":\"2\",\"exception_list\":[{\"country\":\"Italy\","
            + "\"countrycode\":\"39\",\"adddigit\":\"0\",\"deldigit\":\"0\",\"digit\":\"%s\"}]}";

    /**
     * Set in provisionedPhone before each test.
     */
    private Application app;
    private WifiManager wifi;

    @Before
    public void provisionedPhone() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Stores provisioning_done, the number, domain sip.portal.example, port 5060 and transport
        // 2, and adds the account row 1 that regUri reads back.
        registered(2);
        PreferenceUtil.setprofile("country_code", "0039");
        PreferenceUtil.setprofile("u", "3331234567");
        PreferenceUtil.setprofile("p", "pw");
        shadowOf(app).grantPermissions("android.permission.CONFIGURE_SIP");
    }

    private void portalSends(String mvno, String domain, String digit) {
        // Formatted once, so the lambda returns the same text whatever form arrives.
        final String params = String.format(PARAMS, mvno, domain, digit);
        answers.put("sendparameters.php", form -> params);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Returns every broadcast sent since the test began, not only new ones, so a contains
        // check can match an earlier send.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private String regUri() {
        // Reads the registration URI of account row 1 straight from the provider.
        return SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).reg_uri;
    }

    private void setRegUri(String uri) {
        ContentValues cv = new ContentValues();
        cv.put(SipProfile.FIELD_REG_URI, uri);
        // Writes row 1 directly, so a later rewrite by the sync can be told apart from this value.
        app.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), cv, null, null);
    }

    /** Cuts short the sync's boot wait, as the 30 s passing would. */
    private static void endBootWait() throws Exception {
        // Looks for a thread with a DeviceStateReceiver frame in a timed wait and interrupts it.
        // startsWith also matches nested classes, and waitFor keeps looking until such a thread
        // exists.
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith(DeviceStateReceiver.class.getName()) && t.getState() == Thread.State.TIMED_WAITING) {
                        t.interrupt();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private String countryDigit() {
        // Opens the app's database file directly, bypassing the provider, to read the country
        // exception stored by the sync.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("volte_voipapp.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT digit FROM country_exception WHERE countrycode = ?", new String[] { "39" })) {
            // Exactly one row for 39 must exist, so a second sync has to replace it rather than
            // add one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    private void connectTo(String ssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        // Fakes both what WifiManager reports and an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @Test
    public void syncAfterProvisioningStoresTheParametersAndTheCountries() throws Exception {
        portalSends("1", "sip2.portal.example", "10");
        // The sync is called directly with FROM_OTHER. Unlike the boot broadcasts in the next
        // test, no endBootWait precedes the waits here.
        DeviceStateReceiver.ondevicerebbot(App.getinstance().prefProviderWrapper, DeviceStateReceiver.FROM_OTHER);
        waitFor(() -> broadcasts().contains("com.dalrara.service.ACTION_SIP_REQUEST_RESTART"));
        waitFor(() -> app.getDatabasePath("volte_voipapp.db").exists());
        assertFalse(PreferenceUtil.getprofile("last_sync", "").isEmpty());
        assertEquals(1, PreferenceUtil.getprofile("mvno", 0));
        assertEquals(1, PreferenceUtil.getprofile("enablecalloptionwifiint", 0));
        assertEquals("0687654321", PreferenceUtil.getprofile("did_port", ""));
        assertEquals(2048L, PreferenceUtil.getprofile("byteApproval", 0L));
        assertEquals("sip2.portal.example", PreferenceUtil.getprofile("domain", ""));
        // The codec order is read from the default shared preferences.
        assertEquals("G729,SILK,PCMU,PCMA",
                PreferenceManager.getDefaultSharedPreferences(app).getString(Compatibility.CODECS_PRIORITY, ""));
        // The account row still points at sip.portal.example even though the stored domain is now
        // sip2.portal.example.
        assertEquals("sip:sip.portal.example:5060", regUri());
        // With is_mvno 1, MVNOService is started and use_wifi_in is turned off.
        assertTrue(services(true).contains(MVNOService.class.getName()));
        assertFalse(App.getinstance().prefProviderWrapper.getPreferenceBooleanValue("use_wifi_in", true));
        // The country table is polled because it may fill after the restart broadcast.
        waitFor(() -> "10".equals(countryDigit()));

        // Second sync with digit 11. It is awaited through countryDigit, since broadcasts() still
        // holds the first restart.
        portalSends("0", "sip2.portal.example", "11");
        DeviceStateReceiver.ondevicerebbot(App.getinstance().prefProviderWrapper, DeviceStateReceiver.FROM_OTHER);
        waitFor(() -> "11".equals(countryDigit()));
    }

    @Test
    public void bootSyncsOnlyWhenProvisionedAndRewritesTheAccountOnlyWhenTheServerMoved() throws Exception {
        portalSends("0", "sip.portal.example", "10");
        // If the sync rewrote the account every time, this value would be lost.
        setRegUri("sip:marker");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        endBootWait();
        // The domain matches the stored one, so reg_uri must keep the value set above.
        waitFor(() -> broadcasts().contains("com.dalrara.service.ACTION_SIP_REQUEST_RESTART"));
        assertEquals("sip:marker", regUri());

        // A new domain makes the sync rewrite reg_uri as sip:<domain>:<port>, here
        // sip:sip9.portal.example:5060.
        portalSends("0", "sip9.portal.example", "10");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        endBootWait();
        waitFor(() -> "sip:sip9.portal.example:5060".equals(regUri()));

        // Cleared so that only a request caused by the next boot could count.
        requests.clear();
        PreferenceUtil.setbool("provisioning_done", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 300 ms gives the call that must not happen a bounded chance to arrive.
        Thread.sleep(300);
        assertFalse(requests.containsKey("sendparameters.php"));
    }

    @Test
    public void wifiConnectedStoresTheMcellIconOrNone() {
        // A single CONNECTED broadcast is reused for both networks, so only connectTo changes what
        // the app sees.
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        connectTo(WiFiManager.SSID_MCELL, -50);
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        // SSID_MCELL at RSSI -50 stores ic_signal_5 and stops the timer. Any other SSID stores
        // ic_signal_x and restarts the timer.
        assertEquals(R.drawable.ic_signal_5, PreferenceUtil.getprofile("mcell_wifi_signal_level", 0));
        assertTrue(broadcasts().contains("action_stop_timer"));
        assertTrue(broadcasts().contains("update_wifi_notification"));

        connectTo("HomeNet", -50);
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_signal_x, PreferenceUtil.getprofile("mcell_wifi_signal_level", 0));
        assertTrue(broadcasts().contains("action_restart_timer"));
    }

    @Test
    public void connectivityAndActivationStartTheLineService() {
        // SipService is started even when the broadcast flags no connectivity.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services(true).contains(SipService.class.getName()));
        // With mvno 1 a connectivity change starts only MVNOService. services(true) drains its
        // queue, so the list holds just the starts since the last call.
        PreferenceUtil.setprofile("mvno", 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(MVNOService.class.getName()), services(true));

        connectTo("HomeNet", -60);
        PrefsFast.alwaysprofile(app);
        // The activate broadcast for row 1 with active false starts SipService and leaves the
        // row's active column at 0.
        app.sendBroadcast(new Intent("com.dalrara.accounts.activate").putExtra("id", 1L).putExtra("active", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services(true).contains(SipService.class.getName()));
        try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "active" }, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void connectServiceAddsTheMcellNetworkAboveTheOthers() throws Exception {
        WiFiConnectService.setdefaults();
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        // HomeNet starts far above the SSID_MCELL entry and must end at 500 or below, while the
        // added entry gets DEFAULT_PRIORITY.
        home.priority = 60000;
        wifi.addNetwork(home);
        ScanResult mcell = new ScanResult();
        mcell.SSID = WiFiManager.SSID_MCELL;
        shadowOf(wifi).setScanResults(Collections.singletonList(mcell));
        // Only create runs. The scan broadcast then drives the connect logic, and ACTION_RETRY is
        // the point at which the networks are checked.
        Robolectric.buildService(WiFiConnectService.class).create();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> broadcasts().contains(WiFiConnectService.ACTION_RETRY));
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"HomeNet\"")) {
                assertTrue(c.priority <= 500);
            } else {
                assertEquals(WiFiManager.SSID_MCELL_QOUTED, c.SSID);
                assertEquals(WiFiManager.DEFAULT_PRIORITY, c.priority);
                assertEquals(WifiEnterpriseConfig.Eap.PEAP, c.enterpriseConfig.getEapMethod());
                // The entry uses PEAP with the stored number as its identity.
                assertEquals("3331234567", c.enterpriseConfig.getIdentity());
            }
        }
        // Exactly two networks: the SSID_MCELL entry was added only once.
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void aKnownMcellNetworkOutOfRangeGivesWayToTheSecondInRange() throws Exception {
        PreferenceUtil.setbool("aggressive_mode", true);
        connectTo("HomeNet", -50);
        WifiConfiguration first = new WifiConfiguration();
        first.SSID = WiFiManager.SSID_MCELL_QOUTED;
        wifi.addNetwork(first);
        // The key is the prefix followed by the SSID. It marks the first network as already
        // handled.
        PreferenceUtil.setbool("priority_updated" + WiFiManager.SSID_MCELL, true);
        ScanResult second = new ScanResult();
        second.SSID = WiFiManager.SSID_MCELL_2;
        // Called directly with a scan holding only SSID_MCELL_2, so that network is added as a
        // second configuration and a retry is broadcast.
        new WiFiManager().AddorConnect(Collections.singletonList(second));
        assertEquals(2, wifi.getConfiguredNetworks().size());
        assertTrue(broadcasts().contains(WiFiConnectService.ACTION_RETRY));
    }

    @Test
    public void alreadyOnMcellOnlyStartsTheMonitor() throws Exception {
        PreferenceUtil.setbool("aggressive_mode", true);
        connectTo(WiFiManager.SSID_MCELL, -50);
        answers.put("band.php", form -> "{\"request_status\":1}");
        // An empty scan while already on SSID_MCELL adds no network, stops the timer and asks
        // band.php.
        new WiFiManager().AddorConnect(new ArrayList<ScanResult>());
        assertTrue(broadcasts().contains("action_stop_timer"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        waitFor(() -> requests.containsKey("band.php"));
        assertEquals("3331234567", requests.get("band.php").get("imsi"));
        // With no byteApproval stored in this test, the request carries 1048576.
        assertEquals("1048576", requests.get("band.php").get("byteApprovalLimit"));
    }

    @Test
    public void monitorAsksAgainAtTheThresholdAndStopsWhenRefused() throws Exception {
        // Approval step of 1000 bytes, with both traffic counters starting at zero.
        PreferenceUtil.setprofile("byteApproval", 1000L);
        connectTo(WiFiManager.SSID_MCELL, -50);
        answers.put("band.php", form -> "{\"request_status\":1}");
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        // Constructing the monitor sends the first band request, with limit 1000, once the looper
        // idles.
        new TrafficMonitor(new Handler(Looper.getMainLooper()), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000", requests.get("band.php").get("byteApprovalLimit"));

        ShadowTrafficStats.setTotalRxBytes(700);
        ShadowTrafficStats.setTotalTxBytes(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // 700 + 400 = 1100 bytes passes 1000, so after 15 simulated seconds it asks again with
        // limit 1100 and resets the stored totalRx to 0.
        assertEquals("1100", requests.get("band.php").get("byteApprovalLimit"));
        assertEquals(0L, PreferenceUtil.getprofile("totalRx", -1L));

        // Refused from now on. At 1500 + 600 = 2100 bytes the request carries 1000, and totalRx is
        // again 0.
        answers.put("band.php", form -> "{\"request_status\":0}");
        ShadowTrafficStats.setTotalRxBytes(1500);
        ShadowTrafficStats.setTotalTxBytes(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("1000", requests.get("band.php").get("byteApprovalLimit"));
        assertEquals(0L, PreferenceUtil.getprofile("totalRx", -1L));
        requests.clear();
        ShadowTrafficStats.setTotalRxBytes(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After the refusal, no request follows within 30 seconds, even at 5000 received bytes.
        assertTrue(requests.isEmpty());

        final long[] restored = new long[2];
        // A second monitor's delegate records whatever totals reach its update method.
        new TrafficMonitor(new Handler(Looper.getMainLooper()), null).setdelegate(new ITrafficSnapshotCapture() {
            public void status() {
            }

            public void update(long totalRx, long totalTx) {
                restored[0] = totalRx;
                restored[1] = totalTx;
            }
        });
        assertEquals(0L, restored[0]);
        assertEquals(0L, restored[1]);
    }
}
