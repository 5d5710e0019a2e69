/*
 * Handles system broadcasts (boot, Wi-Fi state, connectivity, package add/remove) and an
 * app-defined account-activation action, and also re-syncs account parameters from the server.
 * Every network broadcast first calls trafficManager(false). When Wi-Fi connects, it checks the
 * SSID with WiFiManager.ismCell, then stores a signal icon and broadcasts UI and timer updates.
 * Connectivity changes, once provisioning is done, switch the SIP or MVNO service depending on
 * ismvno(). ondevicerebbot runs on a new thread: it waits a delay chosen by the caller's source
 * code, fetches parameters through HttpUtil.syncparams, writes them to preferences, updates the
 * account and profile, and broadcasts a UI refresh and a SIP restart.
 */
package com.dalrara.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dalrara.R;
import com.dalrara.api.SipProfile;
import com.dalrara.db.Db;
import com.dalrara.http.HttpPostListener;
import com.dalrara.http.HttpUtil;
import com.dalrara.http.JSonHelper;
import com.dalrara.logging.LoggingManager;
import com.dalrara.ui.App;
import com.dalrara.ui.MVNOService;
import com.dalrara.ui.account.SipAccountHelper;
import com.dalrara.ui.prefs.PrefsFast;
import com.dalrara.utils.AppUtil;
import com.dalrara.utils.CallHandlerPlugin;
import com.dalrara.utils.Compatibility;
import com.dalrara.utils.ExtraPlugins;
import com.dalrara.utils.PhoneCapabilityTester;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.PreferencesProviderWrapper;
import com.dalrara.utils.RewriterPlugin;
import com.dalrara.utils.Util;
import com.dalrara.wifi.WiFiConnectService;
import com.dalrara.wifi.WiFiManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		LoggingManager.getRecInstance().appendLog(action);

		// All three network actions pass through trafficManager(false) first, so Wi-Fi state and
		// connectivity broadcasts also get the branch-specific handling below.
		if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
				action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) ||
				action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			App.getinstance().trafficManager(false);
		}

        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// The boot-time sync runs only after provisioning_done is true; before that, a reboot
			// triggers nothing here.
			boolean setup = PreferenceUtil.getbool("provisioning_done",false);
			if(setup)
			{
				DeviceStateReceiver.ondevicerebbot(App.getinstance().prefProviderWrapper,DeviceStateReceiver.FROM_BOOT);
			}

        }
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // The extra may be missing, and disconnect events do not pass isConnected, so both
            // cases are ignored.
            final NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if(ni!=null)
			{
				if (ni.isConnected())
				{
					// aggressive_mode defaults to true when the preference has never been set.
					boolean aggressive_mode = PreferenceUtil.getbool("aggressive_mode",true);
					WiFiConnectService.checkservice(aggressive_mode,false);
					WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
					// The SSID goes to ismCell exactly as getConnectionInfo reports it; on Android
					// it is usually wrapped in double quotes.
					String ssid = mWifiInfo.getSSID();
					boolean found = WiFiManager.ismCell(ssid);
					LoggingManager.getwifiinstance().appendLog("DevcieStateReceiver found ="+found+" SSID ="+ssid);
					// On a recognised network it stores the current Wi-Fi icon level, refreshes
					// the UI, stops the timer and refreshes the Wi-Fi notification. Otherwise it
					// stores the no-signal drawable id and restarts the timer.
					if(found)
					{
						int wifi_level = SipNotifications.getwifiIcon();
						PreferenceUtil.setprofile("mcell_wifi_signal_level",wifi_level);
						Intent ui = new Intent("update_ui");
						App.getinstance().sendBroadcast(ui);
						Intent timer = new Intent("action_stop_timer");
						App.getinstance().sendBroadcast(timer);
						Intent notification = new Intent("update_wifi_notification");
						App.getinstance().sendBroadcast(notification);
					}
					else
					{
						PreferenceUtil.setprofile("mcell_wifi_signal_level",R.drawable.ic_signal_x);
						Intent ui = new Intent("update_ui");
						App.getinstance().sendBroadcast(ui);
						Intent timer = new Intent("action_restart_timer");
						App.getinstance().sendBroadcast(timer);
					}
				}
			}


        }
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean setup = PreferenceUtil.getbool("provisioning_done",false);
			if(setup)
			{
				// A missing extra defaults to false, so it is handled as a connectivity gain.
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				LoggingManager.getinstance().appendLog("noConnectivity = "+noConnectivity);
				if (noConnectivity) {
					// On loss of all connectivity, only non-MVNO users get
					// startstopSipservcie(true); for MVNO users nothing happens.
					boolean mvno = App.getinstance().ismvno();
					if(!mvno){
						App.getinstance().startstopSipservcie(true);
					}
				}
				else{
					// When connectivity returns, MVNO users have the MVNO service turned on. Other
					// users have it turned off first and then get startstopSipservcie(true).
					boolean mvno = App.getinstance().ismvno();
					if(mvno){
						MVNOService.checkmvnoservice(true);
					}
					else{
						MVNOService.checkmvnoservice(false);
						App.getinstance().startstopSipservcie(true);
					}
				}
			}
        } else if (action.equals("com.dalrara.accounts.activate")) {
        	// Throws SecurityException if neither the sender nor this app holds CONFIGURE_SIP, so
        	// the account is never touched without it.
        	context.enforceCallingOrSelfPermission("android.permission.CONFIGURE_SIP", null);
        	long accountId = intent.getLongExtra("id", -1L);
        	
        	// Back forward compat
        	if(accountId == -1L) {
        		// Older senders put the id as an int, and getLongExtra returns its -1 default on
        		// that type mismatch, so the int form is read next.
        		accountId = intent.getIntExtra("id", -1);
        	}
        	
        	if(accountId != -1L) {
        		
	        	boolean active = intent.getBooleanExtra("active", true);
	            
	            ContentValues cv = new ContentValues();
	            // The "active" extra defaults to true, so an intent without it activates the
	            // account.
	            cv.put("active", active);

	            // update returns the number of rows changed, which is 0 when no account has that
	            // id.
	            int done = context.getContentResolver().update(
	            		ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId), cv, null, null);

	        	// The SIP service is started only when a row actually changed and the current
	        	// connection is valid for incoming calls.
	        	if(done > 0 && App.getinstance().prefProviderWrapper.isValidConnectionForIncoming()) {
	            	Intent sipService = new Intent(context, SipService.class);
	            	context.startService(sipService);
	            }
        	}
            
        }
			else if(Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action) || Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
			// Reset plugins / plugin prefs
			CallHandlerPlugin.clearAvailableCallHandlers();
			RewriterPlugin.clearAvailableRewriters();
			ExtraPlugins.clearDynPlugins();
			PhoneCapabilityTester.deinit();
		}
	}
	
	/**
	 * Returns at once, because the delay and the HTTP sync run on a new thread. FROM_BOOT waits 30
	 * s, FROM_PUSH waits 1 to 15 s from AppUtil.getRandomNumber, and any other value starts at
	 * once.
	 */
	public static void ondevicerebbot(final PreferencesProviderWrapper prefWrapper, final int from){

		Thread thread = new Thread(new Runnable() {
			public void run() {

				if(from == FROM_BOOT){
					LoggingManager.getinstance().appendLog("FROM_BOOT");
					try {
						// An interrupt just ends the wait early, and the sync still runs.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}
				else if(from == FROM_PUSH){
					LoggingManager.getpushInstance().appendLog("FROM_PUSH");
					int random_number = AppUtil.getRandomNumber(1,15);
					LoggingManager.getpushInstance().appendLog("Delay for "+random_number+" s");
					// Whole seconds are converted to milliseconds, e.g. 7 gives 7000 ms; at most
					// 15 gives 15000, well within int range.
					long delay = random_number*1000;
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
				}
				else{
					LoggingManager.getinstance().appendLog("FROM_OTHER");
				}

				// When the phone number or country code was never stored, empty strings are sent
				// to syncparams.
				String phone = PreferenceUtil.getprofile("phone_number","");
				String prefix = PreferenceUtil.getprofile("country_code","");
				HttpUtil.syncparams(prefix, phone, from, new HttpPostListener() {
					@Override
					public void onSuccess(String data) {

						if(from == FROM_PUSH)
						{
							LoggingManager.getpushInstance().appendLog("Response is " + data);
						}
						try {
							// One try block covers the whole response, so a parse failure stops
							// the remaining updates, while preferences already written stay
							// written.
							JSONObject responseObj = new JSONObject(data);
							String date = Util.getdate();
							PreferenceUtil.setprofile("last_sync",date);

							int isMVNO = JSonHelper.getInt(responseObj, "is_mvno");
							PreferenceUtil.setprofile("mvno",isMVNO);
							// "boot" holds the same MVNO flag as a string, e.g. 1 becomes "1".
							PreferenceUtil.setprofile("boot",isMVNO+"");

							int enablecalloption3g = JSonHelper.getInt(responseObj, "enablecalloption3g");
							int enablecalloptionwifi = JSonHelper.getInt(responseObj, "enablecalloptionwifi");
							PreferenceUtil.setprofile("enablecalloption3g",enablecalloption3g);
							PreferenceUtil.setprofile("enablecalloptionwifi",enablecalloptionwifi);

							int enablecalloption3gint = JSonHelper.getInt(responseObj, "enablecalloption3gint");
							int enablecalloptionwifiint = JSonHelper.getInt(responseObj, "enablecalloptionwifiint");
							PreferenceUtil.setprofile("enablecalloptionwifiint",enablecalloptionwifiint);
							PreferenceUtil.setprofile("enablecalloption3gint",enablecalloption3gint);

							String didport = JSonHelper.getString(responseObj,"didport");
							// A missing or empty didport is stored as "", so any earlier port
							// value is cleared.
							if(!TextUtils.isEmpty(didport))
							{
								PreferenceUtil.setprofile("did_port",didport);
							}
							else
							{
								PreferenceUtil.setprofile("did_port","");
							}

							// The STUN server is written through the passed-in wrapper, and only
							// when the key is present; otherwise the earlier value stays.
							if (responseObj.has("stun")) {
								String stunserver = responseObj.getString("stun");
								prefWrapper.setPreferenceStringValue("stun_server",stunserver);
							}
							int lowband = JSonHelper.getInt(responseObj,"lowband");
							PreferenceUtil.setprofile("lowband",lowband);

							Compatibility.updateCodePrefrences(App.getinstance().prefWrapper);

							String mcc = JSonHelper.getString(responseObj,"mcc");
							String mnc = JSonHelper.getString(responseObj,"mnc");
							long byteApproval = JSonHelper.getLong(responseObj,"byteApproval");
							PreferenceUtil.setprofile("mcc",mcc);
							PreferenceUtil.setprofile("mnc",mnc);
							PreferenceUtil.setprofile("byteApproval",byteApproval);

							String domain = JSonHelper.getString(responseObj,"domain");
							String port = JSonHelper.getString(responseObj,"port");
							int transport = JSonHelper.getInt(responseObj,"transport");

							// The old domain and port are read before being overwritten, so
							// updateAccount receives the previous values together with the newly
							// stored ones.
							String olddomain = PreferenceUtil.getprofile("domain","");
							String oldport = PreferenceUtil.getprofile("port","");
							PreferenceUtil.setprofile("domain",domain);
							PreferenceUtil.setprofile("port",port);
							PreferenceUtil.setprofile("transport",transport);

							// Only push and boot syncs rewrite the SIP account; FROM_OTHER stores
							// the new values but leaves the account unchanged.
							if(from == FROM_PUSH || from == FROM_BOOT)
							{
								SipAccountHelper.updateAccount(App.getinstance(),olddomain,oldport);
							}

							if(from == FROM_PUSH)
							{
								LoggingManager.getpushInstance().appendLog("Params updated");
							}


							boolean mvno = App.getinstance().ismvno();
							// MVNO users get the outgoing profile and the MVNO service on; others
							// get the MVNO service off and the always profile.
							if(mvno)
							{
								PrefsFast.outgoingprofile(App.getinstance());
								MVNOService.checkmvnoservice(true);
							}
							else
							{
								MVNOService.checkmvnoservice(false);
								PrefsFast.alwaysprofile(App.getinstance());
							}

							Intent account_ui = new Intent("update_account_ui");
							App.getinstance().sendBroadcast(account_ui);

							// Sent only after every preference above has been written, so the UI
							// and SIP restart see the synced values.
							Intent i = new Intent("com.dalrara.service.ACTION_SIP_REQUEST_RESTART");
							App.getinstance().sendBroadcast(i);

							// Each exception_list entry is added through Db.addtoCountryTable; the
							// inner catch skips a bad entry and the loop carries on with the next.
							if (responseObj.has("exception_list")) {

								JSONArray subArray = JSonHelper.getJSONArray(responseObj, "exception_list");

								Db dbObj = new Db();
								for (int x = 0; x < subArray.length(); x++) {
									JSONObject eachObj = subArray.getJSONObject(x);
									try
									{
										String country = JSonHelper.getString(eachObj, "country");
										String countrycode = JSonHelper.getString(eachObj, "countrycode");
										int adddigit = JSonHelper.getInt(eachObj, "adddigit");
										int deletedigit = JSonHelper.getInt(eachObj, "deldigit");
										int digit = JSonHelper.getInt(eachObj, "digit");
										dbObj.addtoCountryTable(country, countrycode, adddigit, deletedigit,digit);
									}
									catch(Exception ex)
									{
										if(from == FROM_PUSH)
										{
											LoggingManager.getpushInstance().appendLog("DB Exception"+ex.toString());
										}
									}

								}
							}

						} catch (Exception ex) {
							// Failures are logged only for push syncs; boot and other syncs fail
							// silently.
							if(from == FROM_PUSH)
							{
								LoggingManager.getpushInstance().appendLog("Main Exception"+ex.toString());
							}
						}

					}

					@Override
					public void onError() {

						// Network errors are logged only for push syncs; nothing is retried here.
						if(from == FROM_PUSH)
						{
							LoggingManager.getpushInstance().appendLog("onError()");
						}

					}
				});

			}
		});
		thread.start();
	}
	/**
	 * Source codes passed as "from" to ondevicerebbot and on to syncparams; they choose the delay
	 * and whether the account is rewritten.
	 */
	public static final int FROM_BOOT = 0;
	public static final int FROM_PUSH = 1;
	public static final int FROM_OTHER = 2;
}
