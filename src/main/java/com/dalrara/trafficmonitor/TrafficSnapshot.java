/*
 * Holds one TrafficRecord of device byte counters read when constructed.
 */
package com.dalrara.trafficmonitor;

import android.content.Context;

class TrafficSnapshot {
	TrafficRecord device;
	public TrafficSnapshot(Context ctxt) {	
		device = new TrafficRecord();	
	}
}
