package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * Brings the open show's data from the server (SyncEngine.syncShow) behind a progress dialog,
 * shows the show's sponsor graphic while it lasts, then opens the dashboard (Main). A show
 * synced within the hour opens without a sync unless the caller asks for one ("force_sync"). A
 * failed sync says so; a show synced before still opens with its last data.
 */
public class LaunchScreen extends ActionBarActivity {

	/** Milliseconds the launch screen waits before the sync, unless the caller says "no_delay". */
	private static final long START_DELAY = 1000;
	/**
	 * One hour in milliseconds.
	 */
	private static final long SYNC_INTERVAL = 60 * 60 * 1000;

	/**
	 * Runs on the main thread; onDestroy drops its pending callbacks.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	private Bitmap sponsor;
	/** When the sponsor graphic appeared (SystemClock.uptimeMillis), 0 while none is shown. */
	private long sponsorShownAt;
	/** Set once the activity is destroyed, also when it is only being recreated. */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_screen);
		getSupportActionBar().hide();

		Bundle extras = getIntent().getExtras();
		boolean noDelay = extras != null && extras.getBoolean("no_delay", false);
		boolean forceSync = extras != null && extras.getBoolean("force_sync", false);

		// Without a synced show record there is no sponsor graphic to find.
		if (hasData(this)) {
			showSponsor(false);
		}
		long lastSync = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getLong("lastSync", 0);
		// All three are needed to skip the sync: no forced sync, data present, and the last
		// successful sync under an hour ago.
		if (!forceSync && hasData(this) && new Date().getTime() - lastSync < SYNC_INTERVAL) {
			openMainAfterSponsor();
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					new SyncTask().execute();
				}
			}, noDelay ? 0 : START_DELAY);
		}
	}

	/**
	 * Whether the show has a single sponsor graphic for its launch.
	 * @param forceReload read the show record again (after a sync)
	 */
	public static boolean hasLegacySponsorLaunch(Context ctx, boolean forceReload) {
		JSONObject graphics = SyncEngine.getShowRecord(ctx, forceReload, true).optJSONObject("graphics");
		return graphics != null && graphics.has("sponsor");
	}

	/**
	 * Whether a sync ever brought the open show's record.
	 */
	private static boolean hasData(Context ctx) {
		return new File(ShellUtils.getFilesDir(ctx), "show.json").isFile();
	}

	private void showSponsor(boolean forceReload) {
		// At most once: a graphic shown before the sync stays after it, and the wait is counted
		// from its first appearance.
		if (sponsor != null) {
			return;
		}
		// The multiple launch graphics take precedence over the single one.
		if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(this, forceReload)) {
			sponsor = SponsorGraphics.loadNextSponsorBitmap(this);
		} else if (hasLegacySponsorLaunch(this, forceReload)) {
			sponsor = SyncEngine.fullScreenImage(this, "sponsor", SyncEngine.getShowRecord(this).optJSONObject("graphics"), false);
		}
		if (sponsor != null) {
			ImageView image = (ImageView) findViewById(R.id.image);
			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setImageBitmap(sponsor);
			// Uptime rather than wall-clock time, so a clock change does not shorten or lengthen
			// the wait.
			sponsorShownAt = SystemClock.uptimeMillis();
		}
	}

	private class SyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LaunchScreen.this);
			progressDialog.setMessage(SyncEngine.localizeString(LaunchScreen.this, "Updating show data") + "...");
			progressDialog.setIndeterminate(true);
			// Not cancellable: the screen waits for the sync to end.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return SyncEngine.syncShow(LaunchScreen.this, null);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A screen destroyed meanwhile, also one being recreated, does nothing more: it
			// records no sync and opens nothing.
			if (isFinishing() || destroyed) {
				return;
			}
			if (success) {
				SharedPreferences.Editor e = ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs", MODE_PRIVATE).edit();
				// Recorded only after a successful sync, so a failed one is tried again on the
				// next launch.
				e.putLong("lastSync", new Date().getTime());
				e.commit();
				showSponsor(true);
				openMainAfterSponsor();
			} else {
				syncFailed();
			}
		}
	}

	/**
	 * Tells the user the sync failed: a show synced before opens with its last data, one never
	 * synced cannot open and the screen closes.
	 */
	private void syncFailed() {
		// Decided once, so the message and the button agree.
		final boolean hasData = hasData(this);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(SyncEngine.localizeString(this, "syncFailedTitle", "Unable to update"));
		if (hasData) {
			b.setMessage(SyncEngine.localizeString(this, "syncFailedMessage", "The show's data could not be updated. The data downloaded last is shown."));
		} else {
			b.setMessage(SyncEngine.localizeString(this, "downloadFailedMessage", "The show's data could not be downloaded. Please check your connection and try again."));
		}
		// Only the button closes the dialog, so the screen always either opens Main or finishes.
		b.setCancelable(false);
		b.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (hasData) {
					openMain();
				} else {
					finish();
				}
			}
		});
		b.show();
	}

	/**
	 * Opens the dashboard once the sponsor graphic has been shown for the show's
	 * "sponsor_launch_duration" seconds (3 by default), at once without one.
	 */
	private void openMainAfterSponsor() {
		long wait = 0;
		if (sponsorShownAt > 0) {
			// For example 2.5 seconds is 2500 ms: a graphic shown at uptime 10000 with now at
			// 11000 waits 1500 ms more.
			long duration = (long) (SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 3f) * 1000);
			// Zero when the graphic has already been shown long enough.
			wait = Math.max(0, sponsorShownAt + duration - SystemClock.uptimeMillis());
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				// Nothing opens when the user has left meanwhile.
				if (!isFinishing()) {
					openMain();
				}
			}
		}, wait);
	}

	private void openMain() {
		SplashScreen.Queue.clear(this);
		Intent i = new Intent(this, Main.class);
		startActivity(i);
		// Finished so that Back from Main does not come here.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set so that a sync still running finds the screen gone in onPostExecute.
		destroyed = true;
		// Drops a sync not started yet and a pending opening of Main.
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
