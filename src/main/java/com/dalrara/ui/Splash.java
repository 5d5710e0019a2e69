package com.dalrara.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalrara.utils.PreferenceUtil;
import com.dalrara.widgets.StepSpinnerAdapter;

/**
 * The launcher: sends a registered phone to the manager, any other to registration step 1.
 */
public class Splash extends Activity {

    /** Position of the phone's country in StepSpinnerAdapter's list, -1 when unknown. */
    static int countryPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkforLocation();
        Class<?> next = PreferenceUtil.getbool("provisioning_done", false)
                ? StayConnectedManager.class : StayConnectedStep1.class;
        startActivity(new Intent(this, next));
        finish();
    }

    /**
     * Finds the phone's country from the SIM, else from the network, and its place in the list.
     */
    public static void checkforLocation() {
        TelephonyManager tm = (TelephonyManager) App.getinstance().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getNetworkCountryIso();
        }
        countryPosition = TextUtils.isEmpty(iso) ? -1
                : new StepSpinnerAdapter(App.getinstance()).getPosition(StepSpinnerAdapter.entry(iso));
    }
}
