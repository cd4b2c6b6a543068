/*
 * Robolectric tests of the launch screen's sync, checked only through what the screen shows and
 * starts. A good sync loads the sponsor image, fills the exhibitors table and, once three seconds
 * of main-looper time pass, starts Main and finishes. A failed sync shows a dialog worded by
 * whether earlier data exists, and opens Main only when it does. A screen recreated mid-sync
 * starts Main exactly once. `launch` builds the screen from an intent with extras, and `failure`
 * waits for the first alert that is not the progress dialog; `ShadowAlertDialog.reset` runs
 * between launches so "latest dialog" refers to the new one.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

	/**
	 * The launch screen as ShowDetail starts it, or with a forced sync as the dashboard's refresh
	 * does.
	 */
	private static LaunchScreen launch(Context ctx, boolean forceSync) {
		Intent i = new Intent(ctx, LaunchScreen.class);
		// Every launch in these tests carries this extra; the dashboard still only starts after
		// the looper is idled three seconds.
		i.putExtra("no_delay", true);
		if (forceSync) {
			i.putExtra("force_sync", true);
		}
		// `setup()` drives create, start and resume, so the screen has begun its sync before it is
		// returned.
		return Robolectric.buildActivity(LaunchScreen.class, i).setup().get();
	}

	private static AlertDialog failure() throws InterruptedException {
		// `ProgressDialog` is a subclass of `AlertDialog`, so the progress dialog shown during the
		// sync would satisfy a plain null check; only a non-progress alert counts as the failure
		// message.
		ShellTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void itSyncsTheShowShowsItsSponsorThenOpensTheDashboard() throws Exception {
		Context ctx = SampleShow.open();
		LaunchScreen screen = launch(ctx, false);
		ImageView image = (ImageView) screen.findViewById(R.id.image);
		// A drawable on the image view means the sync finished and the sponsor image was loaded.
		ShellTest.waitFor(() -> image.getDrawable() != null);
		assertTrue(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitors", null));
		// The dashboard is not started while the sponsor image is up.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Advances the main looper's clock three seconds so the delayed start of Main runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.talnora.android.followme.Main", main.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// synced within the hour: it opens at once, unless asked to sync
		ShadowAlertDialog.reset();
		screen = launch(ctx, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(shadowOf(screen).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aFailedSyncSaysSoAndOpensTheLastDataIfThereIsAny() throws Exception {
		// a show the server does not know, never synced: it cannot open
		Context ctx = SampleShow.open();
		// An abbreviation the stub server has no data for, on a device that never synced.
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "no-such-show").commit();
		LaunchScreen screen = launch(ctx, false);
		AlertDialog dialog = failure();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The show's data could not be downloaded."));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Acknowledging the failure closes the screen without opening anything, since there is no
		// data to show.
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// a show synced before that the server no longer answers for opens with its last data
		SampleShow.sync();
		File copy = new File(ctx.getFilesDir(), "gone-show");
		copy.mkdirs();
		// Copies only the top-level files of the synced show's directory into a "gone-show"
		// directory, so the show under its new abbreviation has data the server cannot refresh.
		for (File f : ShellUtils.getFilesDir(ctx).listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
			}
		}
		// Databases are reset before the abbreviation changes, so what the test reads afterwards
		// comes from the copied files of "gone-show".
		ShellUtils.resetDatabases(ctx);
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "gone-show").commit();
		ShadowAlertDialog.reset();
		// Forces a sync: per the note above, a show synced within the hour would otherwise open at
		// once without asking the server.
		screen = launch(ctx, true);
		dialog = failure();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The show's data could not be updated."));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.talnora.android.followme.Main", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Main opened on the copied data, which still has exhibitor rows.
		assertTrue(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitors", null));
	}

	@Test
	public void aScreenTurnedDuringTheSyncOpensTheDashboardOnce() throws Exception {
		Context ctx = SampleShow.open();
		ActivityController<LaunchScreen> controller = Robolectric.buildActivity(LaunchScreen.class,
				new Intent(ctx, LaunchScreen.class).putExtra("no_delay", true)).setup();
		// The sync is under way when the screen is recreated.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		controller.recreate();
		LaunchScreen turned = controller.get();
		// the syncs run one after the other (AsyncTask's serial executor), the new screen's last
		ShellTest.waitFor(() -> {
			// Each poll advances the looper a second so posted delays and results on the main
			// thread run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return turned.isFinishing();
		});
		// Ten more seconds give any later start, from either instance, time to be posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The application's record collects starts from both the old and the recreated instance,
		// so a second start of Main would show up here.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals("com.talnora.android.followme.Main", app.getNextStartedActivity().getComponent().getClassName());
		// Only one Main was started across both instances.
		assertNull(app.getNextStartedActivity());
		assertTrue(turned.isFinishing());
	}
}
