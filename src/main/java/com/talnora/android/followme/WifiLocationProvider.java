package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The visitor's position from the Wi-Fi access points in hearing. The show lists each place's
 * access points (placeWifiSignals: the place's rowid, the BSSID, the position in the map's
 * units). While started, it scans every few seconds; the place with the most of its access
 * points heard is where the visitor is, at the centre of those points weighted by their signal
 * strength (a point 6 dB stronger counts twice as much), counted from the place's offset. The
 * certainty is the share of the place's access points heard, from 0 to 100.
 */
public class WifiLocationProvider {

	public interface WifiLocationProviderDelegate {
		void wifiLocationUpdated(int placeId, float x, float y, float certainty);
	}

	/**
	 * In milliseconds: a new scan is asked for every 10 seconds while started.
	 */
	private static final long SCAN_INTERVAL = 10000;

	private final Context ctx;
	private final WifiLocationProviderDelegate delegate;
	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A scan result that arrives after stop, or from a scan started elsewhere while
			// stopped, is ignored.
			if (running) {
				locate(wifiManager.getScanResults());
			}
		}
	};

	private final Runnable scan = new Runnable() {
		public void run() {
			if (running) {
				wifiManager.startScan();
				// It reschedules only while running, and stop removes the pending post, so no scan
				// starts after stop.
				handler.postDelayed(this, SCAN_INTERVAL);
			}
		}
	};

	public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
		this.ctx = ctx;
		this.delegate = delegate;
		this.wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void start() {
		// Together with the guard in stop, this keeps registerReceiver and unregisterReceiver
		// paired however often either is called.
		if (running) {
			return;
		}
		running = true;
		ctx.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		scan.run();
	}

	public void stop() {
		if (!running) {
			return;
		}
		running = false;
		handler.removeCallbacks(scan);
		ctx.unregisterReceiver(scanReceiver);
	}

	private void locate(List<ScanResult> results) {
		if (results == null || results.isEmpty()) {
			return;
		}
		HashMap<String, Integer> levels = new HashMap<String, Integer>();
		for (ScanResult result : results) {
			if (result.BSSID != null) {
				// BSSIDs are lowercased here and in the query below, so case never stops a match.
				// If a BSSID appears twice in one scan, its later level is the one kept.
				levels.put(result.BSSID.toLowerCase(Locale.US), result.level);
			}
		}

		// For each place: its access points, those heard, their summed weight and weighted x and y.
		HashMap<Integer, double[]> places = new HashMap<Integer, double[]>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeWifiSignals.placeId, placeWifiSignals.bssid, placeWifiSignals.x - places.offsetX, placeWifiSignals.y - places.offsetY FROM placeWifiSignals INNER JOIN places ON places.rowid = placeWifiSignals.placeId", null);
		while (c.moveToNext()) {
			double[] sums = places.get(c.getInt(0));
			if (sums == null) {
				sums = new double[5];
				places.put(c.getInt(0), sums);
			}
			sums[0]++;
			// A listed access point with no BSSID counts toward the place's total but is never
			// heard, which lowers its certainty.
			Integer level = c.isNull(1) ? null : levels.get(c.getString(1).toLowerCase(Locale.US));
			if (level != null) {
				// The level is in dBm: -50 gives about 0.00316 and -56 about 0.00158, so 6 dB more
				// nearly doubles the weight.
				double weight = Math.pow(10, level / 20.0);
				sums[1]++;
				sums[2] += weight;
				sums[3] += weight * c.getDouble(2);
				sums[4] += weight * c.getDouble(3);
			}
		}
		c.close();

		int bestPlace = -1;
		double[] best = null;
		for (int place : places.keySet()) {
			double[] sums = places.get(place);
			// Most access points heard wins; on a tie, the greater summed weight (stronger
			// signals) wins. A place with none heard never wins.
			if (sums[1] > 0 && (best == null || sums[1] > best[1] || (sums[1] == best[1] && sums[2] > best[2]))) {
				bestPlace = place;
				best = sums;
			}
		}
		if (best != null) {
			// best[2] is above zero because at least one point was heard with a positive weight.
			// Certainty example: 3 of 4 points heard gives 75.
			delegate.wifiLocationUpdated(bestPlace, (float) (best[3] / best[2]), (float) (best[4] / best[2]), (float) (100 * best[1] / best[0]));
		}
	}
}
