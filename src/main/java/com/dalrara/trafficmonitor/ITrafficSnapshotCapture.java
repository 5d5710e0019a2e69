/*
 * Callback that receives monitor state changes and the updated received and transmitted byte
 * totals.
 */
package com.dalrara.trafficmonitor;

public interface ITrafficSnapshotCapture {
	void status();
	void update(long totalRx, long totalTx);
}
