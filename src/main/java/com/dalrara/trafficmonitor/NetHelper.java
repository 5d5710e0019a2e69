/*
 * Reports whether WiFiManager.ismCell accepts the SSID of the current Wi-Fi connection. It returns
 * false when no connection info is available, and TrafficMonitor uses the result to decide whether
 * to keep counting.
 */
package com.dalrara.trafficmonitor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrara.ui.App;
import com.dalrara.wifi.WiFiManager;

public class NetHelper {
	public static boolean ismCell() {
		WifiManager wifiManager = (WifiManager) App.getinstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		boolean r = false;
		if (wifiInfo != null) {
			String ssid = wifiInfo.getSSID();
			r = WiFiManager.ismCell(ssid);	
		}
		return r;
	}
}
