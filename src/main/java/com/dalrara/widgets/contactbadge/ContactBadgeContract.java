/*
 * Declares a contact badge implementation that supplies an image view and accepts a contact URI;
 * the constructor ignores every argument.
 */
package com.dalrara.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class ContactBadgeContract {

    public ContactBadgeContract(Context context, AttributeSet attrs, int defStyle, QuickContactBadge topBadge) {

    }
    public abstract ImageView getImageView();

    public abstract void assignContactUri(Uri uri);
}
