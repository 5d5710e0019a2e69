/*
 * Fills a spinner with one entry per region that libphonenumber supports, each one rendered by
 * entry. The list is sorted as plain strings and built once, inside the constructor.
 */
package com.dalrara.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The countries of registration step 1, "Country name (+calling code)", sorted by name.
 */
public class StepSpinnerAdapter extends ArrayAdapter<String> {

    public StepSpinnerAdapter(Context context) {
        // countries() runs as an argument to super(), before the adapter exists, which is why it
        // must stay static.
        super(context, android.R.layout.simple_spinner_item, countries());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private static List<String> countries() {
        List<String> list = new ArrayList<String>();
        for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            list.add(entry(region));
        }
        // The whole display string is sorted, so the order follows the English country name and
        // not the region code.
        Collections.sort(list);
        return list;
    }

    /**
     * The list entry of a region code, e.g. "it" gives "Italy (+39)".
     */
    public static String entry(String region) {
        String code = region.toUpperCase(Locale.US);
        // The name is always English whatever the device locale. The calling code is looked up
        // with the upper-cased region, because libphonenumber's region codes are upper case.
        return new Locale("", code).getDisplayCountry(Locale.ENGLISH) + " (+"
                + PhoneNumberUtil.getInstance().getCountryCodeForRegion(code) + ")";
    }
}
