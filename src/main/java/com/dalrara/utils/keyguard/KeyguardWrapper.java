/*
 * Abstract contract whose subclasses bind to an activity and implement unlock and lock.
 */
package com.dalrara.utils.keyguard;

import android.app.Activity;

public abstract class KeyguardWrapper {

    public abstract void unlock();

    public abstract void lock();

    public abstract void initActivity(Activity activity);
}
