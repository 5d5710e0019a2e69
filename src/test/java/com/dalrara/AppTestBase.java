package com.dalrara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalrara.ui.account.SipAccountHelper;
import com.dalrara.utils.PreferenceUtil;
import com.parse.ParseTestHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared by the app's tests: an in-process portal (a JDK HttpServer on a free port, set as the
 * portal.url and ipapi.url settings before the app reads them) and a wait on the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** What the portal answers for an endpoint, from the request's form. */
    public interface Answer {
        String answer(Map<String, String> form);
    }

    /** An answer that drops the connection, as a phone without network sees it. */
    public static final String DROP = "DROP";

    protected static final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
    protected static final Map<String, Map<String, String>> requests = new ConcurrentHashMap<String, Map<String, String>>();
    private static HttpServer server;

    static {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String endpoint = path.substring(path.lastIndexOf('/') + 1);
                Map<String, String> form = new HashMap<String, String>();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                requests.put(endpoint, form);
                Answer answer = answers.get(endpoint);
                String text = answer == null ? "{}" : answer.answer(form);
                if (DROP.equals(text)) {
                    exchange.close();
                    return;
                }
                byte[] out = text.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ParseTestHelper.fastRetries();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("portal.url", base);
        System.setProperty("ipapi.url", base + "json");
    }

    @After
    public void resetShared() {
        answers.clear();
        requests.clear();
        ParseTestHelper.reset();
    }

    /** A provisioned phone whose account (row 1) is on sip.portal.example:5060 with that transport. */
    protected static void registered(int transport) {
        PreferenceUtil.setbool("provisioning_done", true);
        PreferenceUtil.setprofile("phone_number", "3331234567");
        PreferenceUtil.setprofile("domain", "sip.portal.example");
        PreferenceUtil.setprofile("port", "5060");
        PreferenceUtil.setprofile("transport", transport);
        SipAccountHelper.addaccount(RuntimeEnvironment.getApplication(), "3331234567", "pw", "sip.portal.example", "5060", transport);
    }

    /** The services the app started (or stopped) since the last call, by class name. */
    protected static List<String> services(boolean started) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<String>();
        for (Intent i; (i = started ? app.getNextStartedService() : app.getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Runs the main looper's work until the condition holds, for fifteen seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not reached", condition.call());
    }
}
