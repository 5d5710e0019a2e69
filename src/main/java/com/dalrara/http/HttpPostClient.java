/*
 * Sends form-encoded POST requests over one lazily built, shared Apache HttpClient and retries
 * when the transport fails. Each public entry point calls post up to MAX_ATTEMPTS times. post
 * turns any exception into a ServerResponse flagged as a connection error, and the loop rethrows
 * that as an IOException to reach its back-off branch, where the wait doubles between tries.
 * postRequest returns the body or "", postRequestAsync reports through an HttpPostListener, and
 * postRequest2 retries the same way but reports nothing. All of them run on the calling thread.
 */
package com.dalrara.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpPostClient {

    /**
     * Total tries per request, the first one included.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Base of the first wait; a random 0–999 ms is added to it on each call.
     */
    private static final int BACKOFF_MILLI_SECONDS = 1500;

    private static final Random random = new Random();

    /**
     * Built once by getHttpClient and reused by every request.
     */
    private static HttpClient HTTP_CLIENT;

    private static int CONNECT_TIMEOUT_IN_MS = 30 * 1000; // 30 sec
    private static int SOCKET_TIMEOUT_IN_MS = 30 * 1000; // 30 sec

    /**
     * synchronized so that concurrent first calls cannot each build a client. The timeouts and
     * pool size are read only at that first build.
     */
    public static synchronized HttpClient getHttpClient() {

        if (HTTP_CLIENT == null) {
            HttpParams params = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_IN_MS);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_IN_MS);

            // Caps pooled connections across all routes at 100 for the thread-safe manager below.
            ConnManagerParams.setMaxTotalConnections(params, 100);

            // Set the specified protocol name and version
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Only the http and https schemes are registered, with 80 and 443 as default ports. A
            // URL with any other scheme fails inside execute, and post records that as a
            // connection error.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // ThreadSafeClientConnManager lets the one shared client serve callers on several
            // threads at once.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            HTTP_CLIENT = new DefaultHttpClient(cm, params);
        }
        return HTTP_CLIENT;
    }

    public static String postRequest(String serverUrl, Map<String, String> params) {
        // The first wait lands between 1500 and 2499 ms. For example, a draw of 300 gives an 1800
        // ms sleep after the first failure and 3600 ms after the second. The third failure ends
        // the loop with no sleep.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                ServerResponse r = post(serverUrl, params);
                // Any HTTP status, errors included, counts as success. Only an exception during
                // the request marks a connection error, which waits for the back-off below.
                if (!r.isConnectionError()) {
                    return r.getServerResponse();
                }
                // Wrapping the stored exception sends a connection error into the same catch as a
                // thrown IOException.
                throw new IOException(r.excemption);
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Thread.currentThread().interrupt();
                    return "";
                }
                backoff *= 2;
            }
        }

        // Reached after the third connection error. Callers get "" here, on an interrupt, and also
        // for a body that is really empty.
        return "";
    }

    /**
     * Adds every map entry to the form, in the map's iteration order. A null map throws
     * NullPointerException before the try, so it escapes to the caller instead of counting as a
     * connection error.
     */
    private static ServerResponse post(String endpoint, Map<String, String> params)
            throws IOException {
        ServerResponse r = new ServerResponse();
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // iterate over all parameters
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            nameValuePair.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(endpoint);
        try {
            // The form entity URL-encodes the names and values itself, as UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            // The status is stored in mstatus, but none of the retry loops reads it; only the
            // error flag steers them.
            String strrsp = EntityUtils.toString(response.getEntity());
            r.mstatus = response.getStatusLine().getStatusCode();
            r.setServerResponse(strrsp);
        } catch (Exception e) {
            // Any exception marks a connection error, such as a timeout, an unknown host, an
            // unregistered scheme or a failed read of the body. The cause is kept so the caller
            // can wrap it in its IOException.
            r.setConnectionError(true);
            e.printStackTrace();
            r.excemption = e;
        }

        return r;
    }

    /**
     * Despite returning void, this blocks the calling thread through every request and back-off
     * sleep, and the listener is called on that same thread. A null listener makes the call
     * fire-and-forget.
     */
    public static void postRequestAsync(String serverUrl, Map<String, String> params, HttpPostListener listener) {
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                ServerResponse r = post(serverUrl, params);
                if (!r.isConnectionError()) {
                    if (null != listener) {
                        listener.onSuccess(r.getServerResponse());
                    }
                    return;
                }
                throw new IOException(r.excemption);
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - report the error and exit.
                    Thread.currentThread().interrupt();
                    if (null != listener) {
                        listener.onError();
                        return;
                    }
                }
                backoff *= 2;
            }
        }
        // All attempts failed
        if (null != listener) {
            listener.onError();
        }
    }

    /**
     * Same retry loop as postRequest, but the listener is never called and the outcome is
     * discarded.
     */
    public static void postRequest2(String serverUrl, Map<String, String> params, HttpPostListener listener) {
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                ServerResponse r = post(serverUrl, params);
                if (!r.isConnectionError()) {
                    return;
                }
                throw new IOException(r.excemption);
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            backoff *= 2;
        }

    }
}
