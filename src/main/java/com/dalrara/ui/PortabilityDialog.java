/*
 * Shows a two-button dialog that names the stored did_port number and reports the user's choice
 * through Confirmation.
 */
package com.dalrara.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrara.utils.PreferenceUtil;

/**
 * Asks to confirm forwarding the calls to the line's did port.
 */
public class PortabilityDialog {

    public interface Confirmation {
        void oncancel();

        void onaccept();
    }

    private final Context context;
    private final Confirmation confirmation;

    public PortabilityDialog(Context context, Confirmation confirmation) {
        this.context = context;
        this.confirmation = confirmation;
    }

    public void show() {
        // did_port is read each time show runs; when it is unset, the message shows an empty
        // number.
        new AlertDialog.Builder(context)
                .setTitle("Call forwarding")
                .setMessage("Your calls will be forwarded to " + PreferenceUtil.getprofile("did_port", "")
                        + ". Do you want to continue?")
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmation.onaccept();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmation.oncancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key or a touch outside cancels the dialog. The Cancel button
                        // dismisses it instead, so oncancel runs once by either route.
                        confirmation.oncancel();
                    }
                })
                .show();
    }
}
