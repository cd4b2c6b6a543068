/*
 * Tests the ShowDetail page of a show, reached from the launcher or reopened from an earlier
 * intent. open(ctx, name) uses ShellTest's launch and position helpers, then builds the activity
 * from the intent that Shell started. open(intent) waits until the show name is filled in, because
 * the page loads in the background. The tests cover downloading and then opening a show, a preview
 * show that opens only with its code, and the server's forced-show setting, which redirects once
 * per repeat period. enterPreviewCode holds a touch for five seconds on the looper clock to bring
 * up the code dialog.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailTest {

	/**
	 * The show's page, opened from the launcher's row of the show, once it is filled in.
	 */
	private static ShowDetail open(Context ctx, String name) throws InterruptedException {
		Shell shell = ShellTest.launch(ctx);
		shell.lv.getRefreshableView().performItemClick(null, ShellTest.position(shell, name), 0);
		return open(shadowOf(shell).getNextStartedActivity());
	}

	private static ShowDetail open(Intent i) throws InterruptedException {
		final ShowDetail detail = Robolectric.buildActivity(ShowDetail.class, i).setup().get();
		// A filled-in show name marks the end of loading; the other fields are read only after it.
		ShellTest.waitFor(() -> text(detail, R.id.show_name).length() > 0);
		return detail;
	}

	private static String text(ShowDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private static boolean shown(ShowDetail detail, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aShowIsDownloadedFromItsPageAndThenOpened() throws Exception {
		Context ctx = SampleShow.open();
		ShowDetail detail = open(ctx, "Test Show 2027");
		assertEquals("Lakeside Hall, Chicago", text(detail, R.id.show_location));
		// The pattern accepts any day from 10 to 19 at either end of the range.
		assertTrue(text(detail, R.id.show_dates).matches("Mar 1\\d, 2027 - Mar 1\\d, 2027"));
		assertEquals("Download", text(detail, R.id.show_launch));
		assertTrue(text(detail, R.id.download_size).startsWith("Est. Download Size: "));
		assertTrue(shown(detail, R.id.show_icon));
		assertEquals(View.GONE, detail.findViewById(R.id.tags_installed).getVisibility());

		// The stored abbreviation is removed, so the check further on proves that the click sets
		// it again.
		ctx.getSharedPreferences("Prefs", 0).edit().remove("fm_abbreviation").commit();
		detail.findViewById(R.id.show_launch).performClick();
		Intent launch = shadowOf(detail).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra("no_delay", false));
		assertEquals(SampleShow.ABBREVIATION, SyncEngine.abbreviation(ctx));
		// The newest entry of the pending shell stats records the install.
		assertEquals("Show Installed", ShellStats.pending(ctx).getJSONObject(ShellStats.pending(ctx).length() - 1).getString("action"));

		// Syncing installs the show's data, so reopening with the same intent shows the installed
		// state.
		SampleShow.sync();
		detail = open(detail.getIntent());
		assertEquals("Open", text(detail, R.id.show_launch));
		assertEquals("Installed", text(detail, R.id.installed_text));
		assertTrue(shown(detail, R.id.tags_installed));
		// Once installed, the size label shows the current size instead of the download estimate.
		assertTrue(text(detail, R.id.download_size).startsWith("Current App Size: "));
		detail.findViewById(R.id.show_launch).performClick();
		assertEquals(LaunchScreen.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Holds the finger on the view for five seconds, then enters the code in the dialog.
	 */
	private static void enterPreviewCode(View target, String code) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, never UP, so the press is still held while the looper clock
		// advances five seconds.
		target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Idling advances the main looper's clock by five seconds while the press is held, after
		// which the code dialog is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Preview code required", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.username)).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aShowInPreviewOpensOnlyWithItsCode() throws Exception {
		Context ctx = SampleShow.open();
		ShowDetail detail = open(ctx, "Preview Expo 2028");
		assertEquals("Coming Soon", text(detail, R.id.show_launch));
		assertEquals("Featured", text(detail, R.id.featured_text));
		assertEquals("Locked", text(detail, R.id.locked_text));
		assertTrue(shown(detail, R.id.line2));
		// it has no icon: the launch button takes the long press, and a tap does nothing
		assertEquals(View.GONE, detail.findViewById(R.id.show_icon).getVisibility());
		View launch = detail.findViewById(R.id.show_launch);
		launch.performClick();
		// A plain tap on a locked preview show starts nothing.
		assertNull(shadowOf(detail).getNextStartedActivity());

		enterPreviewCode(launch, "LATE28");
		// A wrong code shows an error dialog and starts no activity.
		assertEquals("Incorrect Preview Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(detail).getNextStartedActivity());

		// The spaces around the code do not stop it from matching.
		enterPreviewCode(launch, " EARLY28 ");
		assertEquals(LaunchScreen.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("preview-expo", SyncEngine.abbreviation(ctx));
		// Opening by preview code stores the locked flag in Prefs.
		assertTrue(ctx.getSharedPreferences("Prefs", 0).getBoolean("locked", false));
	}

	@Test
	public void theServerCanSendTheUserToAShowOncePerRepeatPeriod() throws Exception {
		Context ctx = SampleShow.open();
		JSONObject settings = SampleShow.server().shellData().getJSONObject("settings");
		// The forced code uses an underscore, and the redirect below carries the hyphenated
		// abbreviation.
		settings.put("forcedShowCode", "preview_expo").put("forcedRepeatPeriod", 30);
		ShowDetail detail;
		try {
			// The settings are removed in finally; the page already opened keeps its copy, which
			// the click below uses.
			detail = open(ctx, "Test Show 2027");
		} finally {
			settings.remove("forcedShowCode");
			settings.remove("forcedRepeatPeriod");
		}
		detail.findViewById(R.id.show_launch).performClick();
		Intent forced = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowDetail.class.getName(), forced.getComponent().getClassName());
		assertEquals("preview-expo", forced.getStringExtra("abbreviation"));
		// The redirect replaces this page instead of stacking on it.
		assertTrue(detail.isFinishing());

		ShowDetail forcedDetail = open(forced);
		assertEquals("Preview Expo 2028", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// This flag in SlugPrefs records that the forced dialog was shown, which starts the repeat
		// period.
		assertTrue(ctx.getSharedPreferences("SlugPrefs", 0).getBoolean("forcedDialogDisplayed", false));
		assertEquals("Coming Soon", text(forcedDetail, R.id.show_launch));

		// within the period the user's own choice stands
		detail = open(detail.getIntent());
		// The reopened page loaded its settings after they were removed, so they are put back
		// directly; with the flag set, the click opens the user's own show.
		detail.settings.put("forcedShowCode", "preview_expo").put("forcedRepeatPeriod", 30);
		detail.findViewById(R.id.show_launch).performClick();
		assertEquals(LaunchScreen.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}
}
