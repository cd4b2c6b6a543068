package com.talnora.android.followme;

import android.os.SystemClock;

/**
 * The launcher's screens (the shows list and a show's details), timed like the show's screens.
 * They belong to no show, so they have none of TimedDualPaneActivity's panes, action bar field or
 * sponsor splash, and their time goes into the launcher's statistics (ShellStats).
 */
public class TimedShellActivity extends TimedActivity {

	/**
	 * One start time only: a second timeAction before stopTimingAction restarts the clock, and the
	 * ids are not matched.
	 */
	private long timingStart;

	@Override
	protected void timeAction(String action, String id, String subId) {
		timingStart = SystemClock.elapsedRealtime();
	}

	@Override
	protected void stopTimingAction(String action, String id, String subId) {
		// Whole seconds; a visit under one second logs 0.
		ShellStats.logAction(this, action, id, subId, (SystemClock.elapsedRealtime() - timingStart) / 1000);
	}
}
