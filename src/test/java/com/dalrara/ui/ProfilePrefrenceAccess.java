package com.dalrara.ui;

import android.content.Context;
import android.view.View;

import org.robolectric.Robolectric;

/** Binds the profile dialog's view as its preference screen does (the bind call is protected). */
public class ProfilePrefrenceAccess {

    public static void bind(Context context, View view) {
        new ProfilePrefrence(context, Robolectric.buildAttributeSet().build()).onBindDialogView(view);
    }
}
