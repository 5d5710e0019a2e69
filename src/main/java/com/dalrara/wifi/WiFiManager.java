/*
 * Keeps the device joined to one of two named enterprise Wi-Fi networks, and also offers helpers
 * for SSID matching, adding plain hotspots and removing those two networks. AddorConnectAsync runs
 * AddorConnect on a new thread. AddorConnect checks an aggressive_mode preference, the API level
 * and the Wi-Fi state, returns early when already on either named network, and otherwise tries the
 * first SSID, then the second, through addorconnect. That method either creates a PEAP
 * configuration from stored credentials and lowers other networks' priorities, or reuses the
 * existing configuration and connects when a scan lists it. A per-SSID priority_updated preference
 * records that the priority rework was done.
 */
package com.dalrara.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.dalrara.logging.LoggingManager;
import com.dalrara.ui.App;
import com.dalrara.utils.AppUtil;
import com.dalrara.utils.Compatibility;
import com.dalrara.utils.PreferenceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class WiFiManager {
	
	/**
	 * The quoted copies below are computed once at class initialisation; these fields are not
	 * final, so reassigning a plain name later leaves its quoted copy unchanged.
	 */
	public static String SSID_MCELL = "Wor(l)d-dalraRa";
	public static String SSID_MCELL_QOUTED = getqoutedString(SSID_MCELL);
	public static String SSID_MCELL_2 = "Wor(l)d-dalraRa-2";
	public static String SSID_MCELL_2_QOUTED = getqoutedString(SSID_MCELL_2);

	/**
	 * Priority given to the named network; when any other network already reaches it, the others
	 * are reset to random values from 1 to 500 so this one ranks above them.
	 */
	public static final int DEFAULT_PRIORITY  = 50000;

	
	/**
	 * Each call starts a new thread with a new instance, so the caller never waits on the Wi-Fi
	 * work.
	 */
	public static void AddorConnectAsync(final List<ScanResult> scanResults){
		Thread t = new Thread(new Runnable() {
			public void run() {
				new WiFiManager().AddorConnect(scanResults);
			}
		});
		t.start();
	}
	
	public synchronized void AddorConnect(List<ScanResult> scanResults){
		
		LoggingManager.getwifiinstance().appendLog("WiFiManager AddorConnect()");
		
		if (!PreferenceUtil.getbool("aggressive_mode", false)){
			LoggingManager.getwifiinstance().appendLog("WiFiManager Aggressive mode is not on so stopping");
			return;
		}
		
		if (!Compatibility.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2)){
			LoggingManager.getwifiinstance().appendLog("WiFiManager is not compatible with this device so stopping");
			return;
		}
		
		WifiManager  wifiManager =  (WifiManager) App.getinstance().getSystemService(Context.WIFI_SERVICE); 
		
		if (!wifiManager.isWifiEnabled()){
			LoggingManager.getwifiinstance().appendLog("WiFiManager wifi isn't enable so stopping");
			return;	
		}
		
		String cssid = getConnectedssid(wifiManager);
		String ssid = mCellSSID(SSID_MCELL);
		String ssid2 = mCellSSID(SSID_MCELL_2);
		
		// getConnectionInfo usually reports the SSID wrapped in double quotes, which is why it is
		// compared with the quoted forms; when already joined, traffic is switched off and
		// action_stop_timer is broadcast.
		if (cssid.equals(ssid) || cssid.equals(ssid2)) {
			LoggingManager.getwifiinstance().appendLog("WiFiManager Already connected to mCell");
			App.getinstance().trafficManager(false);
			Intent ii = new Intent("action_stop_timer");
			App.getinstance().sendBroadcast(ii);
			return;
		}  
		
		// The second SSID is tried only when the first returns false: credentials are missing,
		// adding fails, or an existing configuration is absent from the scan.
		if (!addorconnect(wifiManager, scanResults, SSID_MCELL, cssid)){
			LoggingManager.getwifiinstance().appendLog("WiFimanager SSID_MCELL not so connecting to other");
			addorconnect(wifiManager, scanResults, SSID_MCELL_2, cssid);
		}
		
	}
	
	/**
	 * Returns true when a configuration was just added, or when an existing one appears in the
	 * scan and a connect was attempted; returns false otherwise.
	 */
	private boolean addorconnect(WifiManager  wifiManager, List<ScanResult> scanResults, String ssid, String cssid) {
		
		boolean added = false;
		int networkid  = findExistingConfig(wifiManager, ssid);
		LoggingManager.getwifiinstance().appendLog("WiFiManager findExistingConfig() " + networkid);

		
		if (networkid  == -1) { // does not exist

			// Credentials come from profile preferences; without both, no configuration can be
			// built, so this SSID is given up.
			String user = PreferenceUtil.getprofile("u", "");
			String passwd = PreferenceUtil.getprofile("p", "");

			if (TextUtils.isEmpty(user) || TextUtils.isEmpty(passwd)) {
				LoggingManager.getwifiinstance().appendLog("WiFiManager User or Password is empty");
				return false;
			}

			
			int highestprio = getHighestPriorityConfig(wifiManager);
			LoggingManager.getwifiinstance().appendLog("WiFiManager highest priority is = " + highestprio);
			// Example: if another saved network has priority 60000, every non-named network is
			// reset to 1..500 before the new one is added at 50000, leaving it on top.
			if (highestprio >= DEFAULT_PRIORITY){
				updateExistingPriorities(wifiManager, ssid);
				LoggingManager.getwifiinstance().appendLog("WiFiManager updateExistingPriorities");
				highestprio = DEFAULT_PRIORITY;
			}
			
			networkid = addEnterpriseNetwork(wifiManager, ssid, user, passwd, DEFAULT_PRIORITY);
			LoggingManager.getwifiinstance().appendLog("WiFiManager addNetwork() " + networkid);
			
			// Marks this SSID as done, so a later run that finds the configuration skips the
			// priority rework.
			PreferenceUtil.setbool("priority_updated" +  ssid, true);
			
			if (networkid == -1){
				LoggingManager.getwifiinstance().appendLog("WiFiManager There is error in adding network");
				return false;
			}
			
			added = true;
		} else { // already exists
			
			// Runs once per SSID for a configuration that existed before this code first saw it;
			// the two values read next are used only for logging.
			if (!PreferenceUtil.getbool("priority_updated" +  ssid, false)) {
				LoggingManager.getwifiinstance().appendLog("WiFiManager updating priority of existing networks");
				int highestprio = getHighestPriorityConfig(wifiManager, ssid);
				int mCellPriority = getmCellPriority(wifiManager, ssid);

				LoggingManager.getwifiinstance().appendLog("WiFiManager highest priority is = " + highestprio + " mcell priority =" + mCellPriority);
				updateExistingPriorities(wifiManager, ssid);
				LoggingManager.getwifiinstance().appendLog("WiFiManager updateExistingPriorities");
				highestprio = DEFAULT_PRIORITY;

				LoggingManager.getwifiinstance().appendLog("WiFiManager updating priority");
				
				// The stored configuration is fetched again so that its own priority can be raised
				// to DEFAULT_PRIORITY and written back with updateNetwork.
				WifiConfiguration network = getExistingConfig(wifiManager, ssid);
				network.priority = highestprio;
				updateNetwork(wifiManager, network);
				LoggingManager.getwifiinstance().appendLog("WiFiManager priority updated");
				
				PreferenceUtil.setbool("priority_updated" +  ssid, true);
			}
		}
		
		LoggingManager.getwifiinstance().appendLog("WiFiManager Current Connected SSID is " + cssid);
		boolean found = false;

		// A null or empty list from the caller falls back to the system's latest scan results.
		if (scanResults == null || scanResults.size() == 0) {
			scanResults = wifiManager.getScanResults();
		}
		
		if (!added) {

				String _ssid = "";
				// Scan SSIDs are normally unquoted, so compareSSID compares them with the plain
				// name; the loop stops at the first match.
				for (ScanResult result : scanResults) {
	
					_ssid = result.SSID;
	
					if (compareSSID(_ssid, ssid)) {
						found = true;
						break;
					}
	
				}
			
			

			if (found) {
				LoggingManager.getwifiinstance().appendLog("WiFiManager mCell SSID found in scan results so trying to connect");
				// connect disables every other network so the system joins this one, and traffic
				// is switched off afterwards.
				connect(wifiManager,networkid);
				App.getinstance().trafficManager(false);
			} else {
				LoggingManager.getwifiinstance().appendLog("WiFiManager mCell SSID not found");
				return false;
			}

		} else {
			LoggingManager.getwifiinstance().appendLog("WiFiManager Configurations added");
			// A fresh configuration skips the scan check: after AppUtil.delay it is enabled and
			// saved, and action_retry is broadcast through WiFiConnectService so the attempt
			// continues there.
			AppUtil.delay(8L);
			enableNetwork(wifiManager,networkid);

			WiFiConnectService.sendbroadcast("action_retry");
		}
		
		return true;

	}
	
	/**
	 * Quoted input is matched only against the quoted names and plain input only against the plain
	 * names; null or empty input gives false.
	 */
	public static boolean ismCell(String ssid) {

		boolean found = false;
		if (!TextUtils.isEmpty(ssid)) {
			if (isqoutedString(ssid)) {
				if (ssid.equals(SSID_MCELL_QOUTED)
						|| ssid.equals(SSID_MCELL_2_QOUTED)) {
					found = true;
				}
			} else {
				if (ssid.equals(SSID_MCELL) || ssid.equals(SSID_MCELL_2)) {
					found = true;
				}
			}
		}
		return found;
	}
	
	/**
	 * Returns null when no network is active, which isConnectedWifi treats as not connected.
	 */
	public static NetworkInfo getNetworkInfo(Context context)
	{
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conMan.getActiveNetworkInfo();
	}
	
	public static boolean isConnectedWifi(Context context)
	{
	    NetworkInfo cInfo = getNetworkInfo(context);
	    return cInfo != null && cInfo.isConnected() && cInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * Returns the SSID only when the supplicant state maps to CONNECTED or OBTAINING_IPADDR; when
	 * Wi-Fi is off or the device is not joined it returns an empty string.
	 */
	public static String getssid(Context context){
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if (wm.isWifiEnabled()) {

			WifiInfo currnetwork = wm.getConnectionInfo();
			SupplicantState supstate = currnetwork.getSupplicantState();
			DetailedState state = WifiInfo.getDetailedStateOf(supstate);
			if (state == DetailedState.CONNECTED || state == DetailedState.OBTAINING_IPADDR) {
				return currnetwork.getSSID();
			}
		}

		return "";
		
	}
 
	/**
	 * Unlike getssid, this reads the SSID without checking the connection state.
	 */
	private static String getConnectedssid(WifiManager wm){
		WifiInfo currnetwork = wm.getConnectionInfo();
		return currnetwork.getSSID();
	}
	
 	/**
 	 * Drops the current association and asks the system to join again, returning the reconnect
 	 * result; this logs through the band logger instead of the Wi-Fi logger.
 	 */
 	public static synchronized boolean reconnect() {
		WifiManager  wifiManager =  (WifiManager) App.getinstance().getSystemService(Context.WIFI_SERVICE);
		
		if (!wifiManager.isWifiEnabled()) {
			LoggingManager.getbandInstance().appendLog("WiFiManager wifi isn't enable so stopping");
			return false;
		}
		
		wifiManager.disconnect();
		return wifiManager.reconnect();
	}
	
	/**
	 * enableNetwork with true disables the other saved networks, so the following reconnect can
	 * only pick this one; the stop-timer broadcast is sent only when reconnect returns true.
	 */
	private static synchronized void connect(WifiManager  wifiManag,int networkid){
		wifiManag.disconnect();
		wifiManag.enableNetwork(networkid, true);
		boolean res = wifiManag.reconnect();
		if (res) {
			LoggingManager.getwifiinstance().appendLog("WiFiManager connected to mCell");
			Intent ii = new Intent("action_stop_timer");
			App.getinstance().sendBroadcast(ii);
		} else {
			LoggingManager.getwifiinstance().appendLog("WiFiManager reconnect() return false");
		}
	}
	
	/**
	 * Only the first argument's quoting decides the form: ("\"A\"", "A") quotes the second and
	 * matches, while ("A", "\"A\"") compares the plain strings and does not match.
	 */
	public static boolean compareSSID(String _ssid, String ssid){
		if (isqoutedString(_ssid))
			return _ssid.equals(getqoutedString(ssid));
		else
			return _ssid.equals(ssid);
	}
	
	/**
	 * True when a configured network has that SSID (by compareSSID) and that BSSID.
	 */
	public static boolean isSSIDExist(Context context, String ssid, String mac, List<WifiConfiguration> list) {
		if (list != null) {
			for (WifiConfiguration config : list) {
				// The BSSID must equal mac exactly, as String.equals compares it; a null mac never
				// matches.
				if (config.SSID != null && compareSSID(config.SSID, ssid) && mac != null && mac.equals(config.BSSID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when a configured network has that SSID; a null list holds none.
	 */
	public static boolean isSSIDExist(Context context, String ssid, List<WifiConfiguration> list) {
		if (list != null) {
			for (WifiConfiguration config : list) {
				if (config.SSID != null && compareSSID(config.SSID, ssid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds and enables a hotspot's network with the key management it names (KeyMgmt's names, e.g.
	 * NONE or WPA_PSK); for WPA_PSK the network value is its key.
	 */
	public static synchronized int addWiFi(Context context, String ssid, String key_mgmt, String network) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = getqoutedString(ssid);
		// The name is looked up in KeyMgmt.strings; an unknown name gives -1, which falls back to
		// NONE.
		int keyMgmt = Arrays.asList(WifiConfiguration.KeyMgmt.strings).indexOf(key_mgmt);
		wifiConfig.allowedKeyManagement.set(keyMgmt < 0 ? WifiConfiguration.KeyMgmt.NONE : keyMgmt);
		// A pre-shared key is set only for WPA_PSK with a non-empty value; other modes get no key.
		if (keyMgmt == WifiConfiguration.KeyMgmt.WPA_PSK && !TextUtils.isEmpty(network)) {
			wifiConfig.preSharedKey = getqoutedString(network);
		}
		int networkid = wifiManager.addNetwork(wifiConfig);
		LoggingManager.getwifiinstance().appendLog("WiFiManager addWiFi() " + ssid + " " + networkid);
		if (networkid != -1) {
			// A failed add (-1) is returned without enabling anything.
			enableNetwork(wifiManager, networkid);
		}
		return networkid;
	}
	
	/**
	 * Example: abc becomes "abc" with double quotes added, while an already quoted value comes
	 * back unchanged; a lone double-quote character also counts as quoted.
	 */
	public static String getqoutedString(String arg){
		if (!isqoutedString(arg)) 
			return "\"".concat(arg).concat("\""); 
		else
			return arg;
	}
	
	public static boolean isqoutedString(String arg){
		return (!TextUtils.isEmpty(arg) && arg.startsWith("\"") && arg.endsWith("\""));
	}
	
	public static String mCellSSID(String ssid){
		return getqoutedString(ssid);
		
	}
	
	/**
	 * Returns the id of the first saved configuration whose SSID equals the quoted name, or -1
	 * when there is none or the list is null.
	 */
	private synchronized static int findExistingConfig(WifiManager wifiManag, String ssid) {   
	    Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
	    if (existingConfigs !=null ){
	    	for (WifiConfiguration existingConfig : existingConfigs) {   
	    		String SSID = existingConfig.SSID;
	    		if (SSID != null && SSID.equals(getqoutedString(ssid))) {   
	    			return existingConfig.networkId;   
	    		}   
	    	}   
	    }
	    return -1;   
	}
	
	/**
	 * Same search as findExistingConfig, but it returns the configuration itself, or null.
	 */
	private synchronized static WifiConfiguration getExistingConfig(WifiManager wifiManag, String ssid) {   
	    Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
	    if (existingConfigs !=null ){
	    	for (WifiConfiguration existingConfig : existingConfigs) {   
	    		String SSID = existingConfig.SSID;
	    		if (SSID != null && SSID.equals(getqoutedString(ssid))) {   
	    			return existingConfig;   
	    		}   
	    	}   
	    }
	    return null;   
	}
	
	/**
	 * Example: min 1 and max 500 call nextInt(500), which gives 0..499; adding 1 yields 1..500.
	 */
	public static int randInt(int min, int max, Random rand) {

	    // nextInt is normally exclusive of the top value,
	    // so add 1 to make it inclusive
	    int randomNum = rand.nextInt((max - min) + 1) + min;

	    return randomNum;
	}
	
	/**
	 * Every saved network except the two named ones, including any with a null SSID, gets a fresh
	 * random priority from 1 to 500, and each change is written back.
	 */
	private synchronized static void updateExistingPriorities(WifiManager wifiManag, String mCellSSID ) {   
	    Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
	    Random rand = new Random();
	    if (existingConfigs !=null ){
	    	for (WifiConfiguration existingConfig : existingConfigs) {   
	    		String SSID = existingConfig.SSID;
	    		if (!ismCell(SSID)) {   
	    			existingConfig.priority = randInt(1, 500, rand);
	    			updateNetwork(wifiManag, existingConfig);
	    		}   
	    	}   
	    }
	}
	
	/**
	 * Returns 1 when no saved configuration has that SSID.
	 */
	private synchronized static int getmCellPriority(WifiManager wifiManag, String mCellSSID ) {   
	    Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
	    if (existingConfigs !=null ){
	    	for (WifiConfiguration existingConfig : existingConfigs) {   
	    		String SSID = existingConfig.SSID;
	    		if (SSID != null && SSID.equals(getqoutedString(mCellSSID))) {  
	    			return existingConfig.priority;
	    		}   
	    	}   
	    }
	    return 1;
	}
	
	/**
	 * Returns one more than the highest saved priority, limited: a highest of 300 gives 301, while
	 * a highest of 0 or of 70000 and above gives DEFAULT_PRIORITY.
	 */
	private synchronized static int findHighestPriorityConfig(WifiManager wifiManag) {   
		int hpriority = 0;
		Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
		if (existingConfigs !=null ) {
			for (WifiConfiguration existingConfig : existingConfigs) {   
				if (existingConfig.priority > hpriority) {
					hpriority =  existingConfig.priority;
				}
			} 
		}
		
		if (hpriority == 0 || hpriority >= (DEFAULT_PRIORITY + 20000)){
			LoggingManager.getwifiinstance().appendLog("WiFiManager setting priority limit =" +  hpriority);
			hpriority = DEFAULT_PRIORITY - 1;
		}
		
		return hpriority + 1;
	} 
	
	/**
	 * Highest priority among networks other than the two named ones, or 0 when there are none.
	 */
	private synchronized static int getHighestPriorityConfig(WifiManager wifiManag) {   
		int hpriority = 0;
		Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
		if (existingConfigs !=null ){
			for (WifiConfiguration existingConfig : existingConfigs) {  
				if (!ismCell(existingConfig.SSID)){
					if (existingConfig.priority > hpriority) {
						hpriority =  existingConfig.priority;
					}
				}
			}
		}
		return hpriority;
	} 
	
	/**
	 * Gives the same result as the one-argument form.
	 */
	private synchronized static int getHighestPriorityConfig(WifiManager wifiManag, String ssid) {   
		int hpriority = 0;
		Iterable<WifiConfiguration> existingConfigs = wifiManag .getConfiguredNetworks();
		if (existingConfigs !=null ){
			for (WifiConfiguration existingConfig : existingConfigs) {
				String SSID = existingConfig.SSID;
				if (!ismCell(SSID)){
					if (existingConfig.priority > hpriority) {
						hpriority =  existingConfig.priority;
					}
				}
			}
		}
		return hpriority;
	} 
	
	private synchronized static void updateNetwork(WifiManager wifiManag, WifiConfiguration wifiConfig ) {
		wifiManag.updateNetwork(wifiConfig);
	}
	
	/**
	 * Builds a PEAP configuration with the user name as both identity and anonymous identity;
	 * hiddenSSID lets the system probe for the network even when it is not broadcast. Returns the
	 * new id, or -1 on failure.
	 */
	private synchronized static int addEnterpriseNetwork(WifiManager wifiManag, String ssid, String userName, String passString, int priority){
		
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		WifiConfiguration wifiConfig = new WifiConfiguration();

		wifiConfig.priority = priority;
		wifiConfig.SSID = getqoutedString(ssid);

		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

		enterpriseConfig.setIdentity(userName);
		enterpriseConfig.setAnonymousIdentity(userName);
		enterpriseConfig.setPassword(passString);
		enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);

		wifiConfig.enterpriseConfig = enterpriseConfig;
		wifiConfig.hiddenSSID = true;

		int networkid = wifiManag.addNetwork(wifiConfig);
		return networkid;
	}
	
	/**
	 * Builds the same PEAP configuration as addEnterpriseNetwork and returns the id from
	 * addNetwork.
	 */
	private synchronized static int addWifiNetwork(WifiManager wifiManag, String ssid, String userName, String passString, int priority){
		
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		WifiConfiguration wifiConfig = new WifiConfiguration();

		wifiConfig.priority = priority;
		wifiConfig.SSID = getqoutedString(ssid);

		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

		
		enterpriseConfig.setIdentity(userName);
		enterpriseConfig.setAnonymousIdentity(userName);
		enterpriseConfig.setPassword(passString);
		enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);

		wifiConfig.enterpriseConfig = enterpriseConfig;
		wifiConfig.hiddenSSID = true;

		int networkid = wifiManag.addNetwork(wifiConfig);
		return networkid;
	}
	
	private synchronized static void addNetwork(String ssid, String password, String netw_sys_str) {
		
	}
	
	/**
	 * Removes both named configurations; each result is discarded.
	 */
	public synchronized static void removeNetwork() {
		removeNetwork(SSID_MCELL);
		removeNetwork(SSID_MCELL_2);
	}
	
	/**
	 * Returns false when the SSID has no saved configuration; otherwise returns the system's
	 * removal result.
	 */
	public static synchronized boolean removeNetwork(String ssid) {
		boolean result = false;
		WifiManager  wifiManag =  (WifiManager) App.getinstance().getSystemService(Context.WIFI_SERVICE); 
		int networkId = findExistingConfig(wifiManag, ssid);
		if (networkId  != -1) { // exists
			result = removeNetwork(wifiManag, networkId);
		}
		return result;
	}
	
	private synchronized static boolean removeNetwork(WifiManager  wifiManag, int networkId) {
 		return wifiManag.removeNetwork(networkId);
	}
	
	/**
	 * Called right after adding, so the new configuration is saved before it becomes the only
	 * enabled network.
	 */
	private synchronized static void enableNetwork(WifiManager  wifiManag,int networkid){
		// enable the network without disabling the others
		wifiManag.enableNetwork(networkid, false);
		// save configuration
		wifiManag.saveConfiguration();
		// enable the network and disable the others
		wifiManag.enableNetwork(networkid, true);
	}
}
