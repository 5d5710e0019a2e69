/*
 * Captures device-wide TrafficStats transmitted and received byte counters at construction.
 */
package com.dalrara.trafficmonitor;

import android.net.TrafficStats;

class TrafficRecord {
	long tx;
	long rx;

	TrafficRecord() {
		tx = TrafficStats.getTotalTxBytes();
		rx = TrafficStats.getTotalRxBytes();
	}
}
