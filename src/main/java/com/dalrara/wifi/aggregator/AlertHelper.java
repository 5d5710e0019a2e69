/*
 * Shows an alert dialog at once from a context. One variant has only an OK button; the other has
 * positive and negative buttons whose labels and listeners the caller supplies.
 */
package com.dalrara.wifi.aggregator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertHelper {

    public static void displayMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).show();
    }

    public static void displayMessage(Context context, String title, String message, String positive,
            String negative, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative).show();
    }
}
