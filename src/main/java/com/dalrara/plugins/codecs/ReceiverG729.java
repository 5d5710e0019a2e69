package com.dalrara.plugins.codecs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *  Receiver for the G729 codec plugin broadcast; the broadcast is not acted upon.
 */
public class ReceiverG729 extends BroadcastReceiver {
	
	/**
	 * The body is empty, so both the context and the intent go unread.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {		
    }
}
