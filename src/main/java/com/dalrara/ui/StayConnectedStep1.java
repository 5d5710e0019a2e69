/*
 * Collects a phone number, typed twice, and a dialing prefix chosen from a country spinner, checks
 * them with libphonenumber, and sends them to the provisioning server on a background thread. The
 * spinner selection fills both prefix labels, and onClick later reads the first label back as the
 * prefix used for checking and for the request. Server replies arrive through an HttpPostListener,
 * and all UI work from them is posted to the Handler created in onCreate. Depending on the reply's
 * success code, the activity shows the server's message, stores the profile and creates the SIP
 * account, or stores the profile and moves on to StayConnectedStep2.
 */
package com.dalrara.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dalrara.R;
import com.dalrara.api.SipConfigManager;
import com.dalrara.http.HttpPostListener;
import com.dalrara.http.HttpUtil;
import com.dalrara.http.JSonHelper;
import com.dalrara.service.DeviceStateReceiver;
import com.dalrara.ui.account.SipAccountHelper;
import com.dalrara.utils.Compatibility;
import com.dalrara.utils.JsonUtil;
import com.dalrara.utils.Log;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.PreferencesProviderWrapper;
import com.dalrara.widgets.StepSpinnerAdapter;

import org.json.JSONObject;

public class StayConnectedStep1 extends Activity implements NotifyCountry,
	View.OnClickListener, App.SimInfoNotify {
    /**
     * The Next button is visible only while both number fields are non-empty (see
     * EdittextWatcher). It is also hidden and disabled while a provisioning request runs.
     */
    ImageButton next;
    /**
     * countryCodeText holds the prefix that onClick reads back; countryCodeText2 only mirrors it
     * for display.
     */
    TextView countryCodeText, countryCodeText2;
    EditText phoneNoField, confirmPhoneNoField;

    Spinner countrySpinner;
    private PreferencesProviderWrapper prefProviderWrapper;

    /**
     * A new dialog is created for each request by createDialog and set to null by dismiss, so
     * dismiss can safely be called several times.
     */
    private ProgressDialog progDialog;
    /**
     * Created in onCreate, so it is bound to the main looper; background callbacks post their UI
     * work through it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.step1);
	// This registers the activity for SIM info callbacks, which arrive in onLoad.
	App.getinstance().setSimInfoDelegate(this);

	// Created early because the log level and the later SIP account creation both read this
	// wrapper.
	prefProviderWrapper = new PreferencesProviderWrapper(this);
	Log.setLogLevel(prefProviderWrapper.getLogLevel());
	handler = new Handler();
	next = (ImageButton) findViewById(R.id.next_button);
	next.setOnClickListener(this);
	countrySpinner = (Spinner) findViewById(R.id.reg_country);
	countryCodeText = (TextView) findViewById(R.id.country_code);
	countryCodeText2 = (TextView) findViewById(R.id.country_code1);

	phoneNoField = (EditText) findViewById(R.id.phone_no);
	confirmPhoneNoField = (EditText) findViewById(R.id.confirm_phone_no);

	// One watcher serves both fields because Next depends on both lengths together.
	EdittextWatcher watcher = new EdittextWatcher();
	phoneNoField.addTextChangedListener(watcher);
	confirmPhoneNoField.addTextChangedListener(watcher);

	countrySpinner.setAdapter(new StepSpinnerAdapter(this));

	countrySpinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
			    int position, long arg3) {
			// getPrefix keeps the text between the parentheses, so an entry ending in "(+44)" sets
			// both labels to "+44".
			String item = (String) countrySpinner.getSelectedItem();
			String prefix = getPrefix(item);
			countryCodeText.setText(prefix);
			countryCodeText2.setText(prefix);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {

		    }
		});
	// After this, App can move the spinner to a country index through notifyCountry.
	App.getinstance().setNotifyDelegate(this);
	// On any device whose Build.MODEL differs from this exact string, Next is disabled and a
	// non-cancelable dialog finishes the activity when dismissed.
	if (!Build.MODEL.equals("Space Phone 5G")) {
	    next.setEnabled(false);
	    new AlertDialog.Builder(this)
		    .setTitle("Phone Not supported")
		    .setCancelable(false)
		    .setMessage(
			    "You phone doesn't support this application, please contact admin for more details")
		    .setNeutralButton(android.R.string.ok,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
				    finish();
				}
			    }).show();
	}
    }

    /**
     * Extracts the dialing prefix between the parentheses of a country entry.
     */
    private String getPrefix(String country) {
	String temp = country;
	// Without parentheses the whole entry is returned unchanged. Only the first "(" and the first
	// ")" after it are used.
	if (temp.contains("(")) {
	    temp = temp.substring(temp.indexOf("(") + 1, temp.length());
	}
	if (temp.contains(")")) {
	    temp = temp.substring(0, temp.indexOf(")"));
	}
	return temp;
    }

    @Override
    public void notifyCountry(final int country) {
	// Posted to App's handler because notifyCountry may be called off the UI thread. The int is
	// used directly as a spinner position.
	App.getinstance().mHandler.post(new Runnable() {

	    @Override
	    public void run() {
		countrySpinner.setSelection(country);

	    }
	});

    }

    @Override
    public void onClick(final View v) {
	// Disabled first so a second tap cannot start a second request. Each rejection path enables it
	// again.
	v.setEnabled(false);
	final String number = phoneNoField.getText().toString();
	String confirmNumber = confirmPhoneNoField.getText().toString();
	// This is a plain string comparison, so the two entries must match character for character,
	// including spaces.
	if (!number.equals(confirmNumber)) {
	    v.setEnabled(true);
	    new AlertDialog.Builder(StayConnectedStep1.this)
		    .setTitle("Confirmation number")
		    .setMessage("The Confirmation number must match your number")
		    .setNeutralButton(android.R.string.ok,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {

				}
			    }).show();

	} else {
	    final String prefix = countryCodeText.getText().toString();
	    // With prefix "+44" and number "7911", phoneStringnumber is "+447911" and is used for
	    // validation. number_to is "+44 7911" and is used for display in step 2.
	    final String phoneStringnumber = prefix + number;
	    final String number_to = prefix + " " + number;

	    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	    Phonenumber.PhoneNumber phoneNumber = null;
	    // parse the phone number
	    try {

		phoneNumber = phoneUtil.parse(phoneStringnumber, "");

	    } catch (Exception e) {
		System.err.println("NumberParseException was thrown: "
			+ e.toString());

	    }
	    // A parse exception leaves phoneNumber null, so such input falls through to the
	    // invalid-number dialog along with numbers the library rejects.
	    if (phoneNumber != null && phoneUtil.isValidNumber(phoneNumber)) {
		// The server and the stored country_code use the 00 form: "+44" becomes "0044". The "+"
		// form is kept separately as country_code_plus.
		final String dialPrefix = prefix.replace("+", "00");
		// The button is hidden and stays disabled while the request runs; only the error paths
		// show and enable it again.
		v.setVisibility(View.GONE);
		hideKeyboard();
		createDialog();
		// The network call runs off the main thread. The listener callbacks may run on any thread,
		// which is why every UI change inside them goes through handler.
		Thread t = new Thread(new Runnable() {
		    @Override
		    public void run() {
			HttpUtil.provisioning(dialPrefix, number,
				new HttpPostListener() {
				    @Override
				    public void onSuccess(final String response) {

					// hide the login progress dialog
					handler.post(new Runnable() {

					    @Override
					    public void run() {
						dismiss();
					    }
					});
					try {
					    // the response carries account credentials, so it is not logged
					    Log.v("ProvisioningActivity",
						    "Provisioning response received");

					    // A malformed body or a missing success or description key throws into the
					    // catch below. That path restores the button and shows an error dialog.
					    final JSONObject obj = new JSONObject(
						    response);
					    int success = obj
						    .getInt("success");
					    // Code -1 is a rejection: the server's description is shown as a toast,
					    // and the button comes back for another try.
					    if (success == -1) {
						final String descr = obj
							.getString("description");

						handler.post(new Runnable() {

						    @Override
						    public void run() {
							v.setVisibility(View.VISIBLE);
							v.setEnabled(true);
							Toast.makeText(
								getApplicationContext(),
								descr,
								Toast.LENGTH_SHORT)
								.show();
						    }
						});

					    } else if (success == 1) {
						// Code 1 stores the number and both prefix forms, then creates the SIP
						// account from the response (its push channel needs the number), and
						// closes this step.
						int lowband = JSonHelper
							.getInt(obj, "lowband");

						PreferenceUtil.setprofile(
							"lowband", lowband);
						Compatibility
							.updateCodePrefrences(App
								.getinstance().prefWrapper);
						PreferenceUtil.setprofile(
							"phone_number", number);
						PreferenceUtil.setprofile(
							"country_code",
							dialPrefix);
						PreferenceUtil.setprofile(
							"country_code_plus",
							prefix);
						SipAccountHelper.addAccount(
							getApplicationContext(),
							obj,
							prefProviderWrapper,
							true);

						DeviceStateReceiver
							.ondevicerebbot(
								prefProviderWrapper,
								DeviceStateReceiver.FROM_OTHER);

						postStartSipService();
						finish();
					    } else if (success == 2) {
						int lowband = JSonHelper
							.getInt(obj, "lowband");

						PreferenceUtil.setprofile(
							"lowband", lowband);

						Compatibility
							.updateCodePrefrences(App
								.getinstance().prefWrapper);
						String didport = JsonUtil
							.getString(obj,
								"didport");

						PreferenceUtil.setprofile(
							"phone_number", number);
						PreferenceUtil.setprofile(
							"country_code",
							dialPrefix);
						PreferenceUtil.setprofile(
							"country_code_plus",
							prefix);
						PreferenceUtil.setprofile(
							"did_port", didport);
						final String descr = obj
							.getString("description");

						handler.post(new Runnable() {

						    @Override
						    public void run() {
							Toast.makeText(
								getApplicationContext(),
								descr,
								Toast.LENGTH_SHORT)
								.show();
						    }
						});

						// call step2
						Intent intent = new Intent(
							getApplicationContext(),
							StayConnectedStep2.class);
						// Step 2 receives the display form with a space, not the stored number
						// without the prefix.
						intent.putExtra("number",
							number_to);
						startActivity(intent);
						finish();
					    }
					} catch (final Exception e) {
					    handler.post(new Runnable() {

						@Override
						public void run() {
						    e.printStackTrace();
						    v.setVisibility(View.VISIBLE);
						    v.setEnabled(true);
						    // hide the dialog
						    dismiss();
						    new AlertDialog.Builder(
							    StayConnectedStep1.this)
							    .setTitle("Error")
							    .setMessage(
								    "There is an error in response. Please try again later")
							    .setNeutralButton(
								    android.R.string.ok,
								    new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
										DialogInterface dialog,
										int which) {

									}
								    })
							    .show();
						}
					    });
					}
				    }

				    @Override
				    public void onError() {
					// A transport failure gets the same recovery as a bad response, but with a
					// connectivity message.
					handler.post(new Runnable() {

					    @Override
					    public void run() {
						v.setVisibility(View.VISIBLE);
						v.setEnabled(true);
						// hide the dialog
						dismiss();
						new AlertDialog.Builder(
							StayConnectedStep1.this)
							.setTitle("Error")
							.setMessage(
								"There is an error in communicating with server. Please check your internet connection and try again")
							.setNeutralButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(
									    DialogInterface dialog,
									    int which) {

								    }
								}).show();

					    }
					});

				    }
				});
		    }

		});
		t.start();

	    } else {
		v.setEnabled(true);
		new AlertDialog.Builder(StayConnectedStep1.this)
			.setTitle("Invalid phone number")
			.setMessage(
				"The entered phone number " + phoneStringnumber
					+ " is invalid. Please check your number and try again")
			.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog,
					    int which) {

				    }
				}).show();
	    }
	}

    }

    private void createDialog() {
	progDialog = new ProgressDialog(this);
	progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progDialog.setMessage("Please wait...    ");
	progDialog.show();
    }

    /**
     * The null and isShowing checks let onStop, the success path and the error paths all call this
     * without dismissing the same dialog twice.
     */
    private void dismiss() {
	if (progDialog != null && progDialog.isShowing()) {
	    progDialog.dismiss();
	    progDialog = null;
	}
    }

    @Override
    protected void onStop() {
	// hide the login progress dialog
	dismiss();

	// Dismissing before super.onStop keeps the progress dialog from outliving the visible
	// activity, for example after finish() or the move to step 2.
	super.onStop();
    }

    /**
     * STUN is switched on only when has_already_setup is false, so an earlier setup keeps its own
     * STUN setting.
     */
    private void postStartSipService() {
	if (!SipConfigManager.getPreferenceBooleanValue(this,
		"has_already_setup", false)) {
	    prefProviderWrapper.setPreferenceBooleanValue(
		    "enable_stun", true);

	}

    }

    private void hideKeyboard() {
	// Hide keyboard
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	// Both fields are cleared of the keyboard because either may hold focus when Next is tapped.
	imm.hideSoftInputFromWindow(phoneNoField.getWindowToken(), 0);
	imm.hideSoftInputFromWindow(
		confirmPhoneNoField.getWindowToken(), 0);
    }

    /**
     * The watcher only toggles visibility. The enabled state is handled by onClick and its
     * callbacks.
     */
    class EdittextWatcher implements TextWatcher {

	@Override
	public synchronized void afterTextChanged(Editable editable) {

	    int phoneLength = phoneNoField.getText().length();
	    int confirmLength = confirmPhoneNoField.getText().length();

	    if (phoneLength > 0 && confirmLength > 0) {
		next.setVisibility(View.VISIBLE);
	    } else {
		next.setVisibility(View.GONE);
	    }

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {

	}

    }

    /**
     * The SIM info callback registered in onCreate ignores its value here.
     */
    @Override
    public void onLoad(String value) {

    }

}
