/*
 * Exercises the app's helper utilities through their public static calls against the base class's
 * scripted portal. Each test registers a reply per endpoint in answers, calls a helper, then
 * inspects the form recorded in requests and what the listeners heard. Both listener fields append
 * to the shared heard list, so checks on heard depend on the order in which callbacks arrive. The
 * remaining tests cover byte-size formatting, MD5 hashing, lenient JSON readers and thin wrappers
 * over the clipboard, window flags and the camera list.
 */
package com.dalrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.dalrara.http.HttpPostListener;
import com.dalrara.http.HttpUtil;
import com.dalrara.http.JSonHelper;
import com.dalrara.utils.FileUtil;
import com.dalrara.utils.HashUtil;
import com.dalrara.utils.JsonUtil;
import com.dalrara.utils.MemoryUtil;
import com.dalrara.utils.clipboard.ClipboardWrapper;
import com.dalrara.utils.keyguard.Keyguard5;
import com.dalrara.utils.video.VideoUtils3;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The helpers' public calls. */
public class HelpersTest extends AppTestBase {

    /**
     * Copy-on-write so callbacks arriving on a worker thread can append while the test thread
     * reads; JUnit builds a new test object per method, so each test starts empty.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    /**
     * Records a success as the raw body and a failure as the literal "error", so one equality
     * check shows both outcome and order.
     */
    private final HttpPostListener dalraraListener = new HttpPostListener() {
        public void onSuccess(String response) {
            heard.add(response);
        }

        public void onError() {
            heard.add("error");
        }
    };

    /**
     * Same recording as the other listener, typed for the second client package's interface so
     * both HttpPostClient variants report into one list.
     */
    private final com.zenlenix.http.HttpPostListener zenlenixListener = new com.zenlenix.http.HttpPostListener() {
        public void onSuccess(String response) {
            heard.add(response);
        }

        public void onError() {
            heard.add("error");
        }
    };

    /**
     * Prefixes the endpoint with the portal.url system property; if that property is unset, string
     * concatenation yields the text null instead.
     */
    private static String url(String endpoint) {
        return System.getProperty("portal.url") + endpoint;
    }

    @Test
    public void portalCallsSendTheirFormsAndHandBackTheAnswers() {
        // The reply echoes the form's request field, so the expected bodies reveal the action each
        // helper sent: put_value for postNetwork, get_list_hotspot for getNetworks.
        answers.put("wifinetwork.php", form -> "{\"status\":4,\"for\":\"" + form.get("request") + "\"}");
        Location here = new Location("gps");
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        // The latitude 41.9 is sent as the text "41.9".
        HttpUtil.postNetwork(here, "u", "CafeNet", "aa:bb", "pw", "WPA_PSK", dalraraListener);
        assertEquals("41.9", requests.get("wifinetwork.php").get(HttpUtil.LATITUDE));
        // requests keeps the latest form per endpoint, so put below reflects this second call,
        // whose SERIAL field must read NA.
        HttpUtil.postNetwork(45.0, 9.0, "u", "Library", "2nd floor", "LibNet", "11:22", "", "NONE", dalraraListener);
        Map<String, String> put = requests.get("wifinetwork.php");
        assertEquals("Library", put.get(HttpUtil.HOTSPOT));
        assertEquals("NA", put.get(HttpUtil.SERIAL));
        // Both postNetwork replies reach the listener, so heard holds two identical entries before
        // testip adds a third.
        assertEquals(Collections.nCopies(2, "{\"status\":4,\"for\":\"put_value\"}"), heard);
        // getNetworks returns the body directly instead of using a listener, and the radius 500 is
        // sent as text.
        assertEquals("{\"status\":4,\"for\":\"get_list_hotspot\"}", HttpUtil.getNetworks(41.9, 12.5, "u", 500));
        assertEquals("500", requests.get("wifinetwork.php").get(HttpUtil.RADIUS));

        // checkmSim takes the ICCID from the telephony service, so the serial set here must match
        // the ICCID field checked below.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimSerialNumber("8939880000000000001");
        answers.put("stayconnect.php", form -> "{\"success\":1}");
        assertEquals("{\"success\":1}", HttpUtil.checkmSim());
        assertEquals("8939880000000000001", requests.get("stayconnect.php").get(HttpUtil.ICCID));
        answers.put("balanceband.php", form -> "{\"status\":\"0\"}");
        assertEquals("{\"status\":\"0\"}", HttpUtil.dataUsage());
        answers.put("json", form -> "{\"status\":\"success\",\"query\":\"127.0.0.1\"}");
        HttpUtil.testip(dalraraListener);
        // The testip reply is the third entry, after the two postNetwork answers.
        assertEquals("{\"status\":\"success\",\"query\":\"127.0.0.1\"}", heard.get(2));
    }

    /**
     * The elapsed-time checks require the pauses between three failing tries to add up to at least
     * 1500 + 3000 = 4500 ms per client.
     */
    @Test
    public void bothClientsTryThreeTimesWithBackOffThenGiveUp() {
        final AtomicInteger tries = new AtomicInteger();
        // DROP makes the scripted server fail the request, and the counter records how many
        // attempts reached it.
        answers.put("dead", form -> {
            tries.incrementAndGet();
            return DROP;
        });
        answers.put("ok", form -> "yes " + form.get("a"));
        // The space in "b c" checks that form encoding round-trips, giving "yes b c".
        Map<String, String> form = Collections.singletonMap("a", "b c");

        long start = System.currentTimeMillis();
        // Once all tries fail, the synchronous call returns an empty string rather than throwing.
        assertEquals("", com.dalrara.http.HttpPostClient.postRequest(url("dead"), form));
        assertTrue(System.currentTimeMillis() - start >= 1500 + 3000);
        // getAndSet(0) checks and resets the count in one step, so each following call is counted
        // alone.
        assertEquals(3, tries.getAndSet(0));
        // The count is checked as soon as this call returns, so the test relies on the async
        // variant having finished its three tries by then.
        com.dalrara.http.HttpPostClient.postRequestAsync(url("dead"), form, dalraraListener);
        assertEquals(3, tries.getAndSet(0));
        assertEquals("yes b c", com.dalrara.http.HttpPostClient.postRequest(url("ok"), form));
        com.dalrara.http.HttpPostClient.postRequestAsync(url("ok"), form, dalraraListener);

        start = System.currentTimeMillis();
        assertEquals("", com.zenlenix.http.HttpPostClient.postRequest(url("dead"), form));
        assertTrue(System.currentTimeMillis() - start >= 1500 + 3000);
        assertEquals(3, tries.getAndSet(0));
        // The count is not reset between these two calls: three tries each gives the six expected.
        com.zenlenix.http.HttpPostClient.postRequestAsync(url("dead"), form, zenlenixListener);
        com.zenlenix.http.HttpPostClient.postRequest2(url("dead"), form, zenlenixListener);
        assertEquals(6, tries.get());
        assertEquals("yes b c", com.zenlenix.http.HttpPostClient.postRequest(url("ok"), form));
        com.zenlenix.http.HttpPostClient.postRequestAsync(url("ok"), form, zenlenixListener);
        // The expected list fixes both the number and the order of listener callbacks across the
        // two clients.
        assertEquals(Arrays.asList("error", "yes b c", "error", "yes b c"), heard);

        // The euro sign lies outside Latin-1, so both clients must encode form values in a charset
        // that can carry it.
        Map<String, String> euros = Collections.singletonMap("a", "5 \u20ac");
        com.dalrara.http.HttpPostClient.postRequest(url("ok"), euros);
        assertEquals("5 \u20ac", requests.get("ok").get("a"));
        requests.clear();
        com.zenlenix.http.HttpPostClient.postRequest(url("ok"), euros);
        assertEquals("5 \u20ac", requests.get("ok").get("a"));
    }

    @Test
    public void sizesHashesAndLenientJson() throws Exception {
        // 0 gives a bare "0" with no unit; 1536 / 1024 = 1.5 KB; 5368709120 is 5 × 1024³, so whole
        // gigabytes print without decimals.
        assertEquals("0", FileUtil.getFileSize(0));
        assertEquals("1.5 KB", FileUtil.getFileSize(1536));
        assertEquals("5 GB", FileUtil.getFileSize(5368709120L));
        // Memory use differs between runs, so only the shape is checked: digits with dot or comma,
        // a space, then B, KB, MB or GB.
        assertTrue(MemoryUtil.getcurrentusage().matches("[\\d.,]+ [KMG]?B"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.getMd5hash("abc"));
        assertEquals("d0e058a46b9757a25501d627425c7c2e", HashUtil.getMd5hash("citt\u00e0"));
        // Empty input returns an empty string rather than a digest.
        assertEquals("", HashUtil.getMd5hash(""));

        // Values are stored as types other than the ones the getters return, to check conversion:
        // string to int, double to int, int to string, string to boolean.
        JSONObject obj = new JSONObject("{\"n\":\"12\",\"f\":3.9,\"s\":5,\"b\":\"true\"}");
        assertEquals(12, JSonHelper.getInt(obj, "n"));
        // 3.9 becomes 3, so doubles are truncated, not rounded.
        assertEquals(3, JSonHelper.getInt(obj, "f"));
        assertEquals(0, JSonHelper.getInt(obj, "missing"));
        assertEquals(7L, JSonHelper.getLong(obj, "missing", 7L));
        assertEquals("5", JSonHelper.getString(obj, "s"));
        assertTrue(JSonHelper.getBoolean(obj, "b"));
        assertEquals(0, JSonHelper.getJSONArray(obj, "missing", new JSONArray()).length());
        assertEquals("", JsonUtil.getString(obj, "missing"));
        assertEquals("", JsonUtil.getString(null, "s"));
    }

    @Test
    public void clipboardKeyguardAndVideoWrappers() {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardWrapper.getInstance(app).setText("label", "+393331234567");
        assertEquals("+393331234567",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // initActivity must set FLAG_SHOW_WHEN_LOCKED on the window; the bitmask test ignores any
        // other flags.
        new Keyguard5().initActivity(activity);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(new VideoUtils3().getVideoCaptureDevices(app).isEmpty());
    }
}
