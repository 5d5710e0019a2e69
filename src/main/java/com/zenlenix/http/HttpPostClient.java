/*
 * Sends URL-encoded form POSTs through one shared, lazily built HTTP client and retries when no
 * answer arrives. Every public entry point follows the same pattern: up to three attempts through
 * post, with a randomised back-off that doubles after each failed try. They differ only in how the
 * outcome is reported: as a returned string, through a listener, or not at all. post never throws
 * for network trouble. Instead it marks a connection error in a ServerResponse, and each caller
 * turns that into an IOException to reach its retry branch.
 */
package com.zenlenix.http;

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
    private static final int BACKOFF_MILLI_SECONDS = 1500;
    private static HttpClient HTTP_CLIENT = null;
    private static final int MAX_ATTEMPTS = 3;
    private static final Random random = new Random();
    private static int CONNECT_TIMEOUT_IN_MS = 30000;
    private static int SOCKET_TIMEOUT_IN_MS = 30000;

    /**
     * Synchronized so that concurrent first calls create only one client. That client pools up to
     * 100 connections, applies 30-second connect and read timeouts, and serves http on port 80 and
     * https on 443.
     */
    public static synchronized HttpClient getHttpClient() {
        if (HTTP_CLIENT == null) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT_IN_MS);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_IN_MS);
            ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            HTTP_CLIENT = new DefaultHttpClient(cm, httpParameters);
        }
        return HTTP_CLIENT;
    }

    public static String postRequest(String serverUrl, Map<String, String> params) {
        // Starting delay is 1500 ms plus 0–999 ms. For example, with 2000 ms the first failure
        // sleeps 2000, the second sleeps 4000, and the third gives up without sleeping.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Stays empty unless a server answers, so callers get "" after three failed attempts or an
        // interrupt.
        String finalResponse = "";
        int i = 1;
        while (true) {
            if (i > MAX_ATTEMPTS) {
                break;
            }
            try {
                ServerResponse r = post(serverUrl, params);
                // Any HTTP status counts as an answer. Only a connection error leads to another
                // attempt, after the back-off below.
                if (!r.isConnectionError()) {
                    finalResponse = r.getServerResponse();
                    break;
                }
                // Rethrowing sends the failure into the catch below, where the attempt count
                // decides between retrying and giving up; the stored exception becomes the cause.
                throw new IOException(r.excemption);
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    return finalResponse;
                }
                try {
                    Thread.sleep(backoff);
                    backoff *= 2;
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag that sleep cleared, so code further up can still
                    // see it.
                    Thread.currentThread().interrupt();
                    return finalResponse;
                }
            }
            i++;
        }
        return finalResponse;
    }

    /**
     * Runs entirely on the calling thread, sleeps included. With a non-null listener, exactly one
     * of onSuccess or onError is called: success, the third failure and an interrupt each end the
     * method through one of them.
     */
    public static void postRequestAsync(String serverUrl, Map<String, String> params, HttpPostListener listener) {
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        int i = 1;
        while (true) {
            if (i > MAX_ATTEMPTS) {
                break;
            }
            try {
                ServerResponse r = post(serverUrl, params);
                if (!r.isConnectionError()) {
                    if (listener != null) {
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
                    Thread.currentThread().interrupt();
                    if (listener != null) {
                        listener.onError();
                        return;
                    }
                }
                backoff *= 2;
            }
            i++;
        }
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Uses the same three-attempt retry as the others, but returns nothing, so the caller learns
     * neither the response nor whether any attempt succeeded.
     */
    public static void postRequest2(String serverUrl, Map<String, String> params, HttpPostListener listener) {
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        int i = 1;
        while (true) {
            if (i > MAX_ATTEMPTS) {
                return;
            }
            try {
                ServerResponse r = post(serverUrl, params);
                if (!r.isConnectionError()) {
                    return;
                }
                throw new IOException(r.excemption);
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    return;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Here the delay doubles after every pass that does not return, the same growth as the
            // other two methods.
            backoff *= 2;
            i++;
        }
    }

    /**
     * Copies each map entry into a form pair and sends the pairs as a UTF-8 URL-encoded body. Any
     * exception thrown while encoding, executing or reading the response is caught and stored,
     * with the connection-error flag set. Otherwise the status code and full body are filled in.
     */
    private static ServerResponse post(String endpoint, Map<String, String> params) throws IOException {
        ServerResponse r = new ServerResponse();
        List<NameValuePair> parameterList = new ArrayList<>();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            parameterList.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        HttpClient httpclient = getHttpClient();
        HttpPost httppost = new HttpPost(endpoint);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(parameterList, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            String strrsp = EntityUtils.toString(response.getEntity());
            r.mstatus = response.getStatusLine().getStatusCode();
            r.setServerResponse(strrsp);
        } catch (Exception excemption) {
            r.setConnectionError(true);
            excemption.printStackTrace();
            r.excemption = excemption;
        }
        return r;
    }
}
