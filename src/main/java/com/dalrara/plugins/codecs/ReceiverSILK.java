package com.dalrara.plugins.codecs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *  Receiver for the SILK codec plugin broadcast; the broadcast is not acted upon.
 */

public class ReceiverSILK extends BroadcastReceiver {
	
	/**
	 * Returns at once; with no async work, the receiver ends on return.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {		
	}
}
