/*
 * Builds the parameter map for each server call and passes it to HttpPostClient. Every target is
 * BASE_URL plus a script name, except testip. Methods taking an HttpPostListener go through
 * postRequestAsync, which blocks the caller and answers through the listener. Methods returning
 * String use postRequest and give the body, or "" after three failed tries. Device and SIM values
 * come from Util, HashUtil, MediaTekDualSupport and the platform TelephonyManager. Two values are
 * created once from the clock and then kept in PreferenceUtil.
 */
package com.dalrara.http;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalrara.dualsimapi.MediaTekDualSupport;
import com.dalrara.logging.LoggingManager;
import com.dalrara.service.DeviceStateReceiver;
import com.dalrara.ui.App;
import com.dalrara.utils.HashUtil;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpUtil {

    /**
     * Read once, at class load, from the portal.url system property. Script names are appended
     * directly, so the value needs its trailing slash.
     */
    public static final String BASE_URL = System.getProperty("portal.url", "https://portal.example/");
    public static final String PREFIX = "prefix";
    public static final String NUMBER = "number";
    public static final String DEVICEID = "deviceid";
    public static final String IMEI = "imei";
    public static final String PINNUMBER = "pinnumber";
    public static final String REQUEST_TYPE = "request_type";
    public static final String IMSI_SLOT1 = "imsi_slot1";
    public static final String IMSI_SLOT2 = "imsi_slot2";
    public static final String SSID = "ssid";
    public static final String APP_MAC_ADDRESS = "apmacaddress";
    public static final String KEY_MGMT = "key_mgmt";
    public static final String NETWORK = "network";

    public static final String LATITUDE = "latitudine";

    public static final String LONGITUDE = "longitudine";

    public static final String PARAM_USERNAME = "username";
    public static final String HOTSPOT = "hotspot";
    public static final String COMMENTS = "comments";
    public static final String IMSI = "imsi";
    public static final String REQUEST = "request";
    public static final String ICCID = "ICCID";


    public static final String RADIUS = "rad";
    public static final String SERIAL = "serial";
    /**
     * Script shared by both postNetwork overloads and getNetworks; the REQUEST parameter selects
     * the action.
     */
    public static final String ADD_NETWORK = "wifinetwork.php";

    /**
     * The device id is passed through HashUtil.getMd5hash before sending, while the IMEI and
     * slot-1 IMSI go as Util returns them.
     */
    public static void provisioning(String prefix, String number, HttpPostListener listener) {
        String serverUrl = BASE_URL + "registrationnumber.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PREFIX, prefix);
        params.put(NUMBER, number);
        params.put(DEVICEID, HashUtil.getMd5hash(Util.getDeviceId()));
        params.put(IMEI, Util.getImei());
        params.put(IMSI_SLOT1, Util.getImsi());
        // The second slot's value comes from vendor reflection with index 1. On devices without
        // that class the key is still sent, with an empty value.
        params.put(IMSI_SLOT2, MediaTekDualSupport.getSubscriberId(1));

        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }
    public static void pinvalidation(String pincode, HttpPostListener listener) {
        String serverUrl = BASE_URL + "checkpinnumber.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PINNUMBER, pincode);
        params.put(DEVICEID, HashUtil.getMd5hash(Util.getDeviceId()));
        params.put(IMEI, Util.getImei());
        params.put(IMSI_SLOT1, Util.getImsi());
        params.put(IMSI_SLOT2, MediaTekDualSupport.getSubscriberId(1));

        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }

    public static void syncparams(String prefix,String number,int from,HttpPostListener listener) {
        String serverUrl = BASE_URL + "sendparameters.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PREFIX, prefix);
        params.put(NUMBER,number);
        // request_type is sent only for a push; any other source omits the key.
        if(from == DeviceStateReceiver.FROM_PUSH) {
            params.put(REQUEST_TYPE, "push");
        }
        params.put(DEVICEID, HashUtil.getMd5hash(Util.getDeviceId()));

        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }
    public static void requestcallback(String prefix, String number, HttpPostListener listener) {
        String serverUrl = BASE_URL + "requestcallback.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PREFIX, prefix);
        params.put(NUMBER, number);
        params.put(DEVICEID, HashUtil.getMd5hash(Util.getDeviceId()));

        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }

    /**
     * Runs on the calling thread and can sleep through two back-offs on failure. The imsi key
     * carries PreferenceUtil.getphoneNo(), the same value dataUsage sends as macserial.
     */
    public static String bandconsumption(long  limit) {
        String serverUrl = BASE_URL + "band.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put("imsi", PreferenceUtil.getphoneNo());
        params.put("mcc",PreferenceUtil.getprofile("mcc"));
        params.put("mnc", PreferenceUtil.getprofile("mnc"));
        // dataSessionID is the same on every call, because getsequence returns the clock value
        // stored by its first call.
        params.put("dataSessionID", Long.valueOf(getsequence()).toString());
        // Unlike dataSessionID, this is the current time and changes on each call.
        params.put("aws_timestamp", Long.valueOf(System.currentTimeMillis()).toString());
        params.put("byteApprovalLimit",Long.valueOf(limit).toString());
        params.put("requesttype", "dataauth");
        // convertToString does not URL-encode, so this log line can differ from the body actually
        // posted.
        LoggingManager.getbandInstance().appendLog("Bandwith consumption request bytes limit = "+limit);
        LoggingManager.getbandInstance().appendLog(convertToString(params));
        return HttpPostClient.postRequest(serverUrl, params);
    }

    public static String dataUsage() {
        String serverUrl = BASE_URL + "balanceband.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "balance");
        params.put("type", "2=number");
        params.put("macserial",PreferenceUtil.getphoneNo());

        return HttpPostClient.postRequest(serverUrl, params);
    }
    public static void testip(HttpPostListener listener) {
        // The only target outside BASE_URL; the ipapi.url system property overrides the default.
        String serverUrl = System.getProperty("ipapi.url", "http://ip-api.com/json");
        Map<String, String> params = new HashMap<String, String>();
        params.put(DEVICEID, HashUtil.getMd5hash(Util.getDeviceId()));
        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }

    /**
     * Joins entries as key=value with & between them, in the map's iteration order and without
     * URL-encoding. For example, a map yielding a=1 then b=x y gives "a=1&b=x y". An empty map
     * gives "" and a null value prints as "null".
     */
    public static String convertToString(Map<String, String> params) {
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        StringBuilder bodyBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        return bodyBuilder.toString();
    }
    /**
     * -1 means unset. The first call stores the current time, and every later call returns that
     * same value without incrementing it.
     */
    public static long getsequence() {
                long start = PreferenceUtil.getprofile("sequence",-1L);
                if (start == -1) {
                     start = System.currentTimeMillis();
                     PreferenceUtil.setprofile("sequence",start);
                }
                return start;
    }


    /**
     * location must be non-null. Coordinates are formatted with Double.toString, so 45.5 is sent
     * as "45.5", but magnitudes below 0.001 switch to E notation, such as 1.0E-4.
     */
    public static void postNetwork(Location location,String username,String ssid,String mac,String network,String key_mgmt,HttpPostListener listener) {

        String serverUrl = BASE_URL + ADD_NETWORK;
        Map<String, String> params = new HashMap<String, String>();
        params.put(REQUEST, "put_value");
        // SERIAL carries getImsi(), which is the SIM serial number or "NA", not getserial().
        params.put(SERIAL, getImsi());
        params.put(SSID, ssid);
        params.put(APP_MAC_ADDRESS, mac);
        params.put(KEY_MGMT, key_mgmt);
        params.put(NETWORK, network);
        params.put(LATITUDE, Double.valueOf(location.getLatitude()).toString());
        params.put(LONGITUDE, Double.valueOf(location.getLongitude()).toString());
        params.put(PARAM_USERNAME, username);

        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }
    /**
     * Same request as the Location overload, with hotspot and comments added and the coordinates
     * passed as plain doubles.
     */
    public static void postNetwork(double _lat, double _long,String username,String hotspot,String comments,String ssid,String mac,String network,String key_mgmt,HttpPostListener listener) {
        String serverUrl = BASE_URL + ADD_NETWORK;
        Map<String, String> params = new HashMap<String, String>();
        params.put(REQUEST, "put_value");
        params.put(SERIAL, getImsi());
        params.put(HOTSPOT, hotspot);
        params.put(COMMENTS, comments);
        params.put(SSID, ssid);
        params.put(APP_MAC_ADDRESS, mac);
        params.put(KEY_MGMT, key_mgmt);
        params.put(NETWORK, network);
        params.put(LATITUDE, Double.valueOf(_lat).toString());
        params.put(LONGITUDE, Double.valueOf(_long).toString());
        params.put(PARAM_USERNAME, username);

        HttpPostClient.postRequestAsync(serverUrl, params, listener);
    }

    /**
     * Synchronous hotspot-list query that returns the body or "". radius is widened to long before
     * formatting, so 500 is sent as "500".
     */
    public static String getNetworks(double _lat, double _long,String username,int radius) {
        String serverUrl = BASE_URL + ADD_NETWORK;
        Map<String, String> params = new HashMap<String, String>();
        params.put(REQUEST, "get_list_hotspot");
        params.put(LATITUDE, Double.valueOf(_lat).toString());
        params.put(LONGITUDE, Double.valueOf(_long).toString());
        params.put(PARAM_USERNAME, username);
        params.put(RADIUS, Long.valueOf(radius).toString());


        return HttpPostClient.postRequest(serverUrl, params);
    }

    /**
     * Same store-once pattern as getsequence under its own "serial" key; nothing in this class
     * calls it.
     */
    public static long getserial() {
        long start = PreferenceUtil.getprofile("serial",-1L);
        if (start == -1) {
            start = System.currentTimeMillis();
            PreferenceUtil.setprofile("serial",start);
        }
        return start;

    }
    /**
     * Despite its name, this reads the SIM serial number from the platform TelephonyManager, not
     * the IMSI; a null or empty result becomes "NA". App.getinstance() must be set. Without the
     * phone-state permission the platform throws SecurityException, which is not caught here.
     */
    public static String getImsi() {
        TelephonyManager tm = (TelephonyManager) App.getinstance().getSystemService(Context.TELEPHONY_SERVICE);
        String serial = tm.getSimSerialNumber();
        if (TextUtils.isEmpty(serial)) {
            serial = "NA";
        }
        return serial;
    }
    /**
     * Synchronous post of the ICCID and the hashed device id; returns the body or "".
     */
    public static String checkmSim() {
        String serverUrl = BASE_URL + "stayconnect.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(ICCID, Util.getICCID());
        params.put(DEVICEID, HashUtil.getMd5hash(Util.getDeviceId()));
        return HttpPostClient.postRequest(serverUrl, params);
    }


}
