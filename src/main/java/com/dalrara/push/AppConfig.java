/*
 * Holds the fixed Parse push settings and builds a per-user push channel name from the stored
 * phone number.
 */
package com.dalrara.push;

import android.text.TextUtils;

import com.dalrara.utils.PreferenceUtil;

public class AppConfig {

	public static final int NOTIFICATION_ID = 100;

		// Replace below strings with your parse key
	public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	public static final String PARSE_CHANNEL = "CountrySettings";

	/**
	 * Prefixes the stored phone number with "ch-"; returns an empty string when no number is
	 * stored, and callers take that to mean there is no user channel.
	 */
	public static String getuserchannel(){
		String username = PreferenceUtil.getphoneNo();
		if(!TextUtils.isEmpty(username))
		{
			return "ch-"+username;
		}
		return "";
	}
}
