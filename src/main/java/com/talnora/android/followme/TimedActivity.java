package com.talnora.android.followme;

import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

/**
 * A screen whose time in the foreground goes into the user's statistics: while it is shown, the
 * action set by setTimedAction (with the object it shows, setTimedId and setTimedSubId) is timed
 * in UserDatabase, and the pause logs it with its duration. A screen without an action is not
 * timed.
 */
public class TimedActivity extends ActionBarActivity {

	private String timedAction;
	private String timedId;
	private String timedSubId;
	private boolean resumed;

	public void setTimedAction(String action) {
		retime(action, timedId, timedSubId);
	}

	public void setTimedId(String id) {
		retime(timedAction, id, timedSubId);
	}

	public void setTimedSubId(String subId) {
		retime(timedAction, timedId, subId);
	}

	/**
	 * Changing what the screen is while it is shown ends the timing of what it was (it is logged
	 * for that) and starts timing the new one.
	 */
	private void retime(String action, String id, String subId) {
		// TextUtils.equals treats two nulls as equal. An unchanged screen is not logged again.
		if (TextUtils.equals(action, timedAction) && TextUtils.equals(id, timedId) && TextUtils.equals(subId, timedSubId)) {
			return;
		}
		// Stopping under the old values logs what the screen was. While paused, the values are
		// only stored.
		if (resumed) {
			stopTiming();
		}
		timedAction = action;
		timedId = id;
		timedSubId = subId;
		if (resumed) {
			startTiming();
		}
	}

	private void startTiming() {
		// With no action, nothing is timed; the ids may be null.
		if (timedAction != null) {
			timeAction(timedAction, timedId, timedSubId);
		}
	}

	private void stopTiming() {
		if (timedAction != null) {
			stopTimingAction(timedAction, timedId, timedSubId);
		}
	}

	/**
	 * Starts timing in the open show's statistics; the launcher's screens keep their own.
	 */
	protected void timeAction(String action, String id, String subId) {
		UserDatabase.timeAction(this, action, id, subId);
	}

	protected void stopTimingAction(String action, String id, String subId) {
		UserDatabase.stopTimingAction(this, action, id, subId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		startTiming();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		stopTiming();
	}
}
