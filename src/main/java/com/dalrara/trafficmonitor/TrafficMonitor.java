/*
 * Counts device-wide traffic while NetHelper.ismCell holds, persists the totals, and syncs with
 * the server through HttpUtil.bandconsumption once they reach the "byteApproval" threshold. The
 * constructor reloads the totals and calls startstop, which posts start() on the handler. start()
 * syncs, takes a baseline snapshot and schedules updateTask every 15 seconds. updateTask adds the
 * difference between snapshots to the totals and syncs at the threshold. The preference flags
 * "one_mb_band_allowed" and "allowed_band_synced" decide whether sync contacts the server.
 */
package com.dalrara.trafficmonitor;

import android.os.Handler;

import com.dalrara.auth.AuthHelper;
import com.dalrara.http.HttpUtil;
import com.dalrara.http.JSonHelper;
import com.dalrara.logging.LoggingManager;
import com.dalrara.ui.App;
import com.dalrara.utils.FileUtil;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.wifi.WiFiManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrafficMonitor {
	public static final long REFRESH_INTERVAL = 15 * 1000;
	/**
	 * 1,048,576 bytes, the default threshold when "byteApproval" is not stored.
	 */
	public static final long ONE_MB_USAGE = 1024 * 1024;
	/**
	 * Guards start and stop so each acts only once per state change.
	 */
	private boolean running;
	private Handler handler;
	
	private ArrayList<Long> bandQueue;
	
	private ITrafficSnapshotCapture delegate;

	private long totalRx;
	private long totalTx;
	
	/**
	 * After stop both are null, so the first snapshot after start only sets the baseline.
	 */
	TrafficSnapshot latestnapShot;
	TrafficSnapshot prevsnapShot;

	/**
	 * It reschedules itself only in the final branch; after a successful sync, clear() reschedules
	 * it instead.
	 */
	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			LoggingManager.getbandInstance().appendLog("on updateTask");
			takeSnapshot();
			// With the default threshold, totals of 700,000 and 400,000 (1,100,000) trigger a
			// sync.
			if ((TrafficMonitor.this.totalRx + TrafficMonitor.this.totalTx) >= PreferenceUtil.getprofile("byteApproval", ONE_MB_USAGE)) {
				LoggingManager.getbandInstance().appendLog("totalRx + totalTx > so trying to sync");
				LoggingManager.getbandInstance().appendLog("Total bytes consumed = " + (totalRx + totalTx));
				LoggingManager.getbandInstance().appendLog("Total MB consumed = " + FileUtil.getFileSize(totalRx + totalTx));
				// Clearing both flags makes sync contact the server instead of returning true
				// early.
				PreferenceUtil.setbool("allowed_band_synced", false);
				PreferenceUtil.setbool("one_mb_band_allowed", false);
				if (!sync(false, totalRx, totalTx))
					TrafficMonitor.this.stop();
				else
					clear();
			} else if (!NetHelper.ismCell()) {
				TrafficMonitor.this.stop();
			} else
				handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};
	
	public TrafficMonitor(Handler handler, ITrafficSnapshotCapture delegate) {
		this.handler = handler;
		this.delegate = delegate;
		bandQueue = new ArrayList<Long>();
		totalRx = PreferenceUtil.getprofile("totalRx", 0L);
		totalTx = PreferenceUtil.getprofile("totalTx", 0L);
		startstop(false);
	}
	
	public synchronized void startstop(boolean frompush) {
		if (AuthHelper.isProvisioned()) {
			// Resetting running inside the posted task lets start() proceed even if the monitor
			// was already running.
			if (frompush) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TrafficMonitor.this.running = false;
						start();
					}
				});
			} else if (NetHelper.ismCell()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						start();
					}
				});
			} else {
				LoggingManager.getbandInstance().appendLog("not connected to mCell");
				stop();
			}
		}
	}

	private synchronized void start() {
		if (!running) {
			running = true;
			LoggingManager.getbandInstance().appendLog("start()");
			if (delegate != null)
				delegate.status();
			// Reports the threshold amount as received bytes; fromstart true keeps the counters
			// unchanged.
			if (!sync(true, PreferenceUtil.getprofile("byteApproval", ONE_MB_USAGE), 0L)) {
				LoggingManager.getbandInstance().appendLog("sync return false so stopping()");
				stop();
			} else {
				takeSnapshot();
				handler.postDelayed(updateTask, REFRESH_INTERVAL);
			}
		}
	}

	/**
	 * Returns true without a request while either flag is set. Otherwise the result is true only
	 * for request_status 1, and any other status returns false.
	 */
	private boolean sync(boolean fromstart, long _totalRx, long _totalTx) {
		
		boolean allowed = false;
		if (!PreferenceUtil.getbool("one_mb_band_allowed", false)) {
			if (!PreferenceUtil.getbool("allowed_band_synced", false)) {
				// Set before the request so later calls skip the server. The catch block resets it
				// so the next call retries.
				PreferenceUtil.setbool("allowed_band_synced", true);
				long totoalconsumed = _totalRx + _totalTx;
				try {
					String response = HttpUtil.bandconsumption(totoalconsumed);
					LoggingManager.getbandInstance().appendLog("response is");
					LoggingManager.getbandInstance().appendLog(response);
					JSONObject jobject = new JSONObject(response);
					// An exception up to here leaves the counters intact, so the same bytes are
					// reported on the next attempt.
					int status = JSonHelper.getInt(jobject, "request_status");
				// a sync from start() leaves the running counters untouched;
				// otherwise the reported amount is taken off the counters
				if (!fromstart) {
					// When called from updateTask with totalRx 700,000 and totalTx 400,000, both
					// counters drop to 0, and are stored so a restart doesn't report them again.
					totalRx -= _totalRx;
					totalTx -= _totalTx;
					PreferenceUtil.setprofile("totalRx", totalRx);
					PreferenceUtil.setprofile("totalTx", totalTx);
				}
				// Status 0 reconnects Wi-Fi but leaves allowed false, so the caller stops. Status 1
				// stores the approval, so later syncs skip the server until the next threshold.
				if (status == 0) {
					PreferenceUtil.setbool("one_mb_band_allowed", false);
					LoggingManager.getbandInstance().appendLog("reconnecting wifi status " + WiFiManager.reconnect());
					
				} else if (status == 1) {
					PreferenceUtil.setbool("one_mb_band_allowed", true);
					allowed = true;
				}
				} catch(Exception e) {
					LoggingManager.getbandInstance().appendLog("Traffic Monitor Exception " + e.getMessage());
					PreferenceUtil.setbool("allowed_band_synced", false);
				}
			} else {
				LoggingManager.getbandInstance().appendLog("ALLOWED_BAND_SYNCED");
				allowed = true;
			}
		} else {
			LoggingManager.getbandInstance().appendLog("ONE_MB_BAND_ALLOWED");
			allowed = true;
		}
		return allowed;
	}
	
	/**
	 * Removes the pending updateTask so no tick runs after stopping.
	 */
	private synchronized void stop() {
		if (running) {
			running = false;
			LoggingManager.getbandInstance().appendLog("stop()");
			if (delegate != null)
				delegate.status();
			handler.removeCallbacks(updateTask);
			latestnapShot = null;
			prevsnapShot = null;
		}
	}

	/**
	 * Pushes the current totals at once so a new delegate shows values without waiting for a tick.
	 */
	public void setdelegate(ITrafficSnapshotCapture iDelegate) {
		delegate = iDelegate;
		if (delegate != null)
			delegate.update(totalRx, totalTx);
	}

	/**
	 * Removing before reposting keeps a single pending updateTask. It saves the counters that sync
	 * has already reduced.
	 */
	public void clear() {
		LoggingManager.getbandInstance().appendLog("Reset counter clear()");
		handler.removeCallbacks(updateTask);
		PreferenceUtil.setprofile("totalRx", totalRx);
		PreferenceUtil.setprofile("totalTx", totalTx);
		if (delegate != null)
			delegate.update(totalRx, totalTx);
		handler.postDelayed(updateTask, REFRESH_INTERVAL);
	}

	/**
	 * Stops instead of counting when the ismCell check fails.
	 */
	public void takeSnapshot() {
		if (!NetHelper.ismCell())
			stop();
		else {
			LoggingManager.getbandInstance().appendLog("on takeSnapshot");
			prevsnapShot = latestnapShot;
			latestnapShot = new TrafficSnapshot(App.getinstance());
			if (prevsnapShot != null) {
				// For example, rx moving from 5,000,000 to 5,300,000 between ticks adds 300,000 to
				// totalRx.
				long d_rx = latestnapShot.device.rx - prevsnapShot.device.rx;
				long d_tx = latestnapShot.device.tx - prevsnapShot.device.tx;
				totalRx += d_rx;
				totalTx += d_tx;
				PreferenceUtil.setprofile("totalRx", totalRx);
				PreferenceUtil.setprofile("totalTx", totalTx);
			}
			LoggingManager.getbandInstance().appendLog("totalRx + totalTx = " + FileUtil.getFileSize(totalRx + totalTx));
			if (delegate != null)
				delegate.update(totalRx, totalTx);
		}
	}

}
