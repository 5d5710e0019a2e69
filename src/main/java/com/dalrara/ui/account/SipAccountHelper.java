/*
 * Turns provisioning JSON into a stored SIP account and keeps that account in step with later
 * profile changes. addAccount saves each provisioning value through PreferenceUtil, logs the data
 * without the password, then writes the account row through addTLSaccount when transport is 3 or
 * addaccount otherwise. toggleAccount and updateAccount later reread the domain, port and
 * transport profile keys that addAccount wrote and rewrite the same row. Every method works on the
 * profile loaded with database id 1. The TLS variants register on the given port but send traffic
 * through a proxy on the next port, which getproxyport computes.
 */
package com.dalrara.ui.account;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalrara.R;
import com.dalrara.api.SipProfile;
import com.dalrara.api.SipUri;
import com.dalrara.db.DBProvider;
import com.dalrara.http.JSonHelper;
import com.dalrara.logging.LoggingManager;
import com.dalrara.push.ParseUtils;
import com.dalrara.ui.App;
import com.dalrara.ui.StayConnectedManager;
import com.dalrara.ui.prefs.PrefsFast;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.PreferencesProviderWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SipAccountHelper {



	/**
	 * JSON keys read from the provisioning object passed to addAccount.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_PORT = "port";
	public static final String KEY_INUM = "inum";
	public static final String KEY_TRANSPORT = "transport";
	public static final String KEY_MNC = "mnc";
	public static final String KEY_MCC = "mcc";
	public static final String KEY_BYTE_APPROVAL = "byteApproval"; 
	public static final String KEY_DIDPORT = "didport"; 
	public static final String KEY_EXCEPTION_LIST = "exception_list";
	public static final String KEY_IS_MVNO = "is_mvno";

	
	
	/**
	 * The plain and "int" call option flags are stored separately; the plain ones are always read,
	 * the "int" ones only when present.
	 */
	public static final String KEY_ENABLE_CALL_OPTION_3G = "enablecalloption3g";
	public static final String KEY_ENABLE_CALL_OPTION_3G_INT = "enablecalloption3gint";
	public static final String KEY_ENABLE_CALL_OPTION_WIFI = "enablecalloptionwifi";
	public static final String KEY_ENABLE_CALL_OPTION_WIFI_INT = "enablecalloptionwifiint";

	public static final String KEY_COUNTRY_CODE = "countrycode";
	public static final String KEY_DIGIT = "digit";
	public static final String KEY_ADDDIGIT = "adddigit";
	public static final String KEY_DELDIGIT = "deldigit";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_LOWBAND = "lowband";
	public static final String KEY_STUN = "stun";



	/**
	 * Static synchronized, so two provisioning runs lock on the class and cannot interleave their
	 * preference and account writes. Throws JSONException when an optional key is present but has
	 * the wrong type, or when the data cannot be copied for logging.
	 */
	public static synchronized void addAccount(Context contenxt,JSONObject data,PreferencesProviderWrapper prefProviderWrapper,boolean startactivity) throws JSONException {
		String userClean = JSonHelper.getString(data, KEY_USERNAME);
		String passwordclean = JSonHelper.getString(data, KEY_PASSWORD);
		String hostwithport = JSonHelper.getString(data, KEY_DOMAIN);

		String hostport = JSonHelper.getString(data, KEY_PORT);
		String didport = JSonHelper.getString(data, KEY_DIDPORT);
		String inumstr = JSonHelper.getString(data, KEY_INUM);
		String mcc = JSonHelper.getString(data, KEY_MCC);
		String mnc = JSonHelper.getString(data, KEY_MNC);
		// byteApproval is read as a long, unlike the other numeric fields, which are read as ints.
		long byteApprovalstr = JSonHelper.getLong(data, KEY_BYTE_APPROVAL);

		// Store the values.
		PreferenceUtil.setprofile("u", userClean);
		PreferenceUtil.setprofile("p",passwordclean);
		PreferenceUtil.setprofile("inum",inumstr);

		PreferenceUtil.setprofile("mcc",mcc);
		PreferenceUtil.setprofile("mnc",mnc);
		PreferenceUtil.setprofile("byteApproval",byteApprovalstr);
		
		// A missing or empty didport is stored as an empty string, so a value saved by an earlier
		// provisioning run is overwritten rather than kept.
		if(!TextUtils.isEmpty(didport))
		{
			PreferenceUtil.setprofile("did_port",didport);
		}else{
			PreferenceUtil.setprofile("did_port","");
		}
		
		int transport = JSonHelper.getInt(data,KEY_TRANSPORT);

		PreferenceUtil.setprofile("domain",hostwithport);
		PreferenceUtil.setprofile("port",hostport);
		PreferenceUtil.setprofile("transport",transport);



		LoggingManager.getaccountInstance().appendLog("Add user");
		// Logs a copy of the data, so removing the password for the log leaves the caller's object
		// intact.
		JSONObject loggedData = new JSONObject(data.toString());
		loggedData.remove(KEY_PASSWORD);
		LoggingManager.getaccountInstance().appendLog(loggedData.toString());

		
		// Transport 3 is treated as TLS throughout this class. It turns on enable_tls, and
		// addTLSaccount forces transport 3 and the port+1 proxy whatever else the data says.
		if(transport == 3)
		{
			App.getinstance().prefProviderWrapper.setPreferenceBooleanValue("enable_tls", true);

			LoggingManager.getaccountInstance().appendLog("Add TLS account");
			addTLSaccount(App.getinstance(), userClean, passwordclean, hostwithport, hostport);
		}else{
			LoggingManager.getaccountInstance().appendLog("Add Normal account");
			addaccount(App.getinstance(), userClean, passwordclean, hostwithport, hostport,transport);
			LoggingManager.getaccountInstance().appendLog("Add user");
		}

		int mvno = JSonHelper.getInt(data, KEY_IS_MVNO);

		int enablecalloption3g = JSonHelper.getInt(data,KEY_ENABLE_CALL_OPTION_3G);
		int enablecalloptionwifi = JSonHelper.getInt(data,KEY_ENABLE_CALL_OPTION_WIFI);

		// These two keys are written only when present, so an absent key leaves any earlier saved
		// value unchanged.
		if(data.has(KEY_ENABLE_CALL_OPTION_3G_INT)){
			int v = data.getInt(KEY_ENABLE_CALL_OPTION_3G_INT);
			PreferenceUtil.setprofile("enablecalloption3gint",v);
		}		
		if(data.has(KEY_ENABLE_CALL_OPTION_WIFI_INT)){
			int v = data.getInt(KEY_ENABLE_CALL_OPTION_WIFI_INT);
			PreferenceUtil.setprofile("enablecalloptionwifiint",v);
		}

		// The presence of a stun key alone enables STUN and sets its server. An absent key does
		// not turn an earlier STUN setting off.
		if(data.has(KEY_STUN)){
			String v = data.getString(KEY_STUN);
			prefProviderWrapper.setPreferenceBooleanValue("enable_stun", true);
			prefProviderWrapper.setPreferenceStringValue("stun_server", v);

		}
		PreferenceUtil.setprofile("mvno", mvno);
		PreferenceUtil.setprofile("enablecalloption3g",enablecalloption3g);
		PreferenceUtil.setprofile("enablecalloptionwifi",enablecalloptionwifi);

		
		// Marked done only after the account row and profile values above are written.
		PreferenceUtil.setbool("provisioning_done", true);

		ParseUtils.subscribe(App.getinstance());		 

		// Runs after the mvno flag has been saved, and picks the outgoing or the always profile
		// from App's ismvno result.
		if(App.getinstance().ismvno())
		{
			PrefsFast.outgoingprofile(App.getinstance());
		}else{			
			PrefsFast.alwaysprofile(App.getinstance());
		}

		// Starts the StayConnectedManager activity from the App instance rather than from an
		// Activity, which is why FLAG_ACTIVITY_NEW_TASK is set.
		if(startactivity){
			Intent reqIntent = new Intent(App.getinstance(),StayConnectedManager.class);
			reqIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getinstance().startActivity(reqIntent);
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);
		}
	}	




	/**
	 * Builds the non-TLS account on the profile loaded from id 1 and inserts it. For example,
	 * hostwithport "h" and port "5060" give acc_id "<sip:user@h>", and reg_uri "sip:h:5060", which
	 * is also the only proxy.
	 */
	public static void addaccount(Context contenxt, String userClean, String passwordclean, String hostwithport,String hostport,int transport) {

		long dbId=1;
		SipProfile account = SipProfile.getProfileFromDbId(contenxt, dbId, DBProvider.ACCOUNT_FULL_PROJECTION);
		// fill all the parameters to the account here 
		account.wizard = "BASIC";
		account.display_name = contenxt.getString(R.string.app_name);
		String accountServer = hostwithport+":"+hostport;
		// Only the text before the first colon goes into acc_id. If the domain already carries a
		// port, that port is dropped from acc_id but kept in reg_uri.
		String[] serverParts = accountServer.split(":");
		account.acc_id = "<sip:" + SipUri.encodeUser(userClean) + "@" + serverParts[0].trim() + ">";
		
		String regUri = "sip:" + accountServer;
		account.reg_uri = regUri;
		account.proxies = new String[] {regUri};

		account.realm = hostwithport;
		account.username = userClean;
		// The password goes into the data field, with datatype 0 and the Digest scheme.
		account.data = passwordclean;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = transport; 

		// Uses insert, not update, so the stored row is created from the values filled in above.
		contenxt.getContentResolver()
		.insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
	}





  

	/**
	 * Same as addaccount, except that registration uses the given port while the single proxy uses
	 * port+1. For example, port "5061" gives reg_uri "sip:h:5061" and proxy "sip:h:5062".
	 * Transport is fixed at 3.
	 */
	public static void addTLSaccount(Context contenxt, String userClean, String passwordclean, String hostwithport,String hostport)	 {
		long dbId=1;
		SipProfile account = SipProfile.getProfileFromDbId(contenxt, dbId, DBProvider.ACCOUNT_FULL_PROJECTION);
		// fill all the parameters to the account here 
		account.wizard = "BASIC";
		account.display_name = contenxt.getString(R.string.app_name);
		String accountServer = hostwithport+":"+hostport;
		String proxyport = getproxyport(hostport);
		String proxyserver = hostwithport+":"+proxyport;
		String[] serverParts = accountServer.split(":");
		account.acc_id = "<sip:" + SipUri.encodeUser(userClean) + "@" + serverParts[0].trim() + ">";
		
		String regUri = "sip:" + accountServer;
		String proxyUri = "sip:" + proxyserver;
		account.reg_uri = regUri;
		account.proxies = new String[] {proxyUri};

		account.realm = hostwithport;
		account.username = userClean;
		account.data = passwordclean;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 3;
		contenxt.getContentResolver()
		.insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
	}

	/**
	 * Switches the stored row between TLS and non-TLS without changing the saved transport profile
	 * key. Only proxies and transport are changed, plus the enable_tls flag; acc_id and reg_uri
	 * are left as stored.
	 */
	public static void toggleAccount(Context contenxt,boolean secure)
	{
		String hostwithport = PreferenceUtil.getprofile("domain","");
		String hostport = PreferenceUtil.getprofile("port","");
		int defaulttransport = PreferenceUtil.getprofile("transport",-1);


		long dbId=1;
		SipProfile account = SipProfile.getProfileFromDbId(contenxt, dbId, DBProvider.ACCOUNT_FULL_PROJECTION);

		LoggingManager.getaccountInstance().appendLog("Toggle Account secure = "+secure);
		if(secure)
		{
			String proxyport = getproxyport(hostport);
			String proxyserver = hostwithport+":"+proxyport;
			String proxyUri = "sip:" + proxyserver;
			account.proxies = new String[] {proxyUri};
			account.transport = 3; 
			App.getinstance().prefProviderWrapper.setPreferenceBooleanValue("enable_tls", true);
		}else{
			String accountServer = hostwithport+":"+hostport;
			String regUri = "sip:" + accountServer;
			account.proxies = new String[] {regUri};
			// A saved transport of 1 is kept. Anything else, including 3 or the unset default -1,
			// becomes 2.
			account.transport = defaulttransport==1?1:2;
			App.getinstance().prefProviderWrapper.setPreferenceBooleanValue("enable_tls", false);
		}
		// Updates the existing row addressed by the loaded profile's id, rather than inserting a
		// new one.
		contenxt.getContentResolver()
		.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);
	}

	/**
	 * Rewrites the row after the profile's domain, port or transport may have changed. The caller
	 * passes the host and port that were in effect before the change, so they can be compared with
	 * the newly saved values.
	 */
	static public  void updateAccount(Context contenxt,String oldhost, String oldport)
	{

		String hostwithport = PreferenceUtil.getprofile("domain","");
		String hostport = PreferenceUtil.getprofile("port","");
		int transport = PreferenceUtil.getprofile("transport",-1);

		long dbId=1;
		SipProfile account = SipProfile.getProfileFromDbId(contenxt, dbId, DBProvider.ACCOUNT_FULL_PROJECTION);
		LoggingManager.getaccountInstance().appendLog("On Toggle Account");
		// Returns early when transport was never saved (-1). It also returns when the row's
		// transport and both the host and port match, since nothing then needs rewriting.
		if(transport==-1 ||     //protect from unset transport weirdness
				( (account.transport==transport) 
						&& (hostwithport.equals(oldhost)) 
						&& (hostport.equals(oldport))
						))
		{
			return;
		}	



		boolean secure = false;

		LoggingManager.getaccountInstance().appendLog("Sometihng has changed so trying to toggle account");

		if (transport == 3) {//we are doing TLS account again
			secure = true;
		}


		// Username comes from the "u" profile key saved by addAccount; it defaults to empty if
		// unset.
		String userClean = PreferenceUtil.getprofile("u", "");
		// here this account is going to get updated

		if(secure)
		{
			String accountServer = hostwithport+":"+hostport;
			String proxyport = getproxyport(hostport);
			String proxyserver = hostwithport+":"+proxyport;
			String[] serverParts = accountServer.split(":");
			account.acc_id = "<sip:" + SipUri.encodeUser(userClean) + "@" + serverParts[0].trim() + ">";		 
			String regUri = "sip:" + accountServer;
			String proxyUri = "sip:" + proxyserver;
			account.reg_uri = regUri;
			account.proxies = new String[] {proxyUri};
			account.realm = hostwithport;
			account.username = userClean;
			account.transport = 3; 
			App.getinstance().prefProviderWrapper.setPreferenceBooleanValue("enable_tls", true);

		}else{
			String accountServer = hostwithport+":"+hostport;
			String[] serverParts = accountServer.split(":");
			account.acc_id = "<sip:" + SipUri.encodeUser(userClean) + "@" + serverParts[0].trim() + ">";		 
			String regUri = "sip:" + accountServer;
			account.reg_uri = regUri;
			account.proxies = new String[] {regUri};
			account.realm = hostwithport;
			account.username = userClean;
			// The same mapping as toggleAccount: 1 stays 1, and every other non-TLS value becomes
			// 2.
			account.transport = transport==1?1:2; 
			App.getinstance().prefProviderWrapper.setPreferenceBooleanValue("enable_tls", false);

		}




		contenxt.getContentResolver()
		.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);



		// Broadcasts go out only after the row is updated, so the account UI and the SIP restart
		// both see the new values.
		Intent grintent  = new Intent("update_account_ui");
		App.getinstance().sendBroadcast(grintent);


		Intent in =  new Intent("com.dalrara.service.ACTION_SIP_REQUEST_RESTART");
		App.getinstance().sendBroadcast(in);

	}

	/**
	 * Returns the port plus one as a string, for example "5060" gives "5061". A null or empty port
	 * is returned unchanged. A non-numeric port, or one outside the int range, raises a parse
	 * exception that is swallowed, so the input string comes back as is.
	 */
	static String getproxyport(String hostport)
	{
		String port  = hostport;
		if(!TextUtils.isEmpty(port))
		{
			int p=0;
			try{
				p = Integer.parseInt(port);

				port = Integer.valueOf(p+1).toString();
			}catch(Exception ex){

			}
		}
		return port;		
	}
}
