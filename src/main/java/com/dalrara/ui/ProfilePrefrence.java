/*
 * Dialog preference that shows stored profile values as text when its dialog opens. The
 * constructor sets the dialog layout, and onBindDialogView fills textview1 with the last sync
 * value, which defaults to "NA", and five numeric settings that default to 0, each on its own
 * line.
 */
package com.dalrara.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalrara.R;
import com.dalrara.utils.PreferenceUtil;

public class ProfilePrefrence extends DialogPreference{
	TextView textview;
	public ProfilePrefrence(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.profile_preference);
	}

	@Override
	protected void onBindDialogView(View view) {
		textview = (TextView)view.findViewById(R.id.textview1);
		String lastsync = PreferenceUtil.getprofile("last_sync", "NA");
		String mvno = String.valueOf(PreferenceUtil.getprofile("mvno", 0));
		String enable3g = String.valueOf(PreferenceUtil.getprofile("enablecalloption3g", 0));
		String enablewifi = String.valueOf(PreferenceUtil.getprofile("enablecalloptionwifi", 0));
		String enable3gint = String.valueOf(PreferenceUtil.getprofile("enablecalloption3gint", 0));
		String enablewifiint = String.valueOf(PreferenceUtil.getprofile("enablecalloptionwifiint", 0));
		// 3GInt is shown right after 3G and WiFiInt after WiFi, which is not the order they are
		// read in.
		textview.setText("Last Sync = " +lastsync + "\n\nMVNO = " + mvno + "\n3G = " + enable3g + "\n3GInt = " + enable3gint + "\nWiFi = " + enablewifi + "\nWiFiInt = " + enablewifiint + "\n");
		super.onBindDialogView(view);
	}
}
