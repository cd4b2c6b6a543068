/*
 * Exercises Shell, the launcher's list of shows, against the sample show and the fake server's
 * shell data. waitFor pumps the main looper between short sleeps so that background refreshes can
 * post their results. launch starts Shell as the device does and waits for the first refresh, rows
 * renders the sectioned adapter as text, and position maps a show name to a ListView position. The
 * tests cover sections, search, pull-to-refresh, uninstall by long press, opening a show, a
 * required update, and the footer row. Tests that edit the shared server JSON restore it in
 * finally, so later tests see the defaults.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Idles the main thread until the condition holds (background work posts to it), or fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 tries of 25 ms, about ten seconds; the condition is checked before each sleep,
		// so one that already holds costs nothing.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check makes a timeout fail as an assertion instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The launcher, started as the device starts it, once its first refresh has listed the shows.
	 */
	static Shell launch(Context ctx) throws InterruptedException {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, Shell.class);
		final Shell shell = Robolectric.buildActivity(Shell.class, i).setup().get();
		// Both the adapter being set and the refresh having ended are needed, since the adapter
		// can exist while a refresh is still running.
		waitFor(() -> shell.sectionAdapter != null && !shell.lv.isRefreshing());
		return shell;
	}

	/**
	 * The rows of the list as shown: section titles, and the names of the shows.
	 */
	static String rows(Shell shell) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < shell.sectionAdapter.getCount(); i++) {
			Object item = shell.sectionAdapter.getItem(i);
			// Show rows are indented by two spaces and section titles are printed as they are,
			// e.g. a section title line followed by an indented show name line.
			rows.append(item instanceof FMShow ? "  " + ((FMShow) item).name : item).append("\n");
		}
		return rows.toString();
	}

	/**
	 * The list position of the show's row (the list's first row is the pull-to-refresh header).
	 */
	static int position(Shell shell, String name) {
		for (int i = 0; i < shell.sectionAdapter.getCount(); i++) {
			Object item = shell.sectionAdapter.getItem(i);
			if (item instanceof FMShow && ((FMShow) item).name.equals(name)) {
				// One is added for the pull-to-refresh header, so adapter index 1 becomes list
				// position 2.
				return i + 1;
			}
		}
		// An absent show fails the test instead of returning a position that would click the wrong
		// row.
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void itListsTheShowsBySectionSearchesRefreshesAndUninstallsOnALongPress() throws Exception {
		Context ctx = SampleShow.sync();
		final Shell shell = launch(ctx);
		// Each show appears once, under its section, in this order.
		assertEquals("Installed Shows\n  Test Show 2027\nFeatured Shows\n  Preview Expo 2028\n", rows(shell));
		ListView list = shell.lv.getRefreshableView();
		// fewer than ten shows: no search bar
		assertEquals(View.GONE, shell.etSearchText.getVisibility());

		// The text is not part of either show's name, yet the featured show stays, so the filter
		// looks at more than names.
		shell.etSearchText.setText("hamburg");
		waitFor(() -> rows(shell).equals("Featured Shows\n  Preview Expo 2028\n"));
		shell.etSearchText.setText("");
		waitFor(() -> rows(shell).startsWith("Installed Shows"));

		// a pull brings the server's data again
		JSONObject strings = SampleShow.server().shellData().getJSONObject("strings");
		// A changed title string on the server must appear after a pull, which shows that the
		// refresh fetches the strings again.
		strings.put("Installed Shows", "On This Device");
		try {
			shell.onRefresh(shell.lv);
			waitFor(() -> rows(shell).startsWith("On This Device\n  Test Show 2027\n") && !shell.lv.isRefreshing());
		} finally {
			// The shared server data is restored even if the wait fails.
			strings.remove("Installed Shows");
		}

		// a long press on an installed show offers to uninstall it
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(shell, "Test Show 2027"), 0);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// In this menu the positive button opens the show and the neutral one uninstalls it.
		assertEquals("Open", menu.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		menu.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling lets the confirmation dialog, posted by the click, be shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to uninstall Test Show 2027", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After uninstalling, the show moves from Installed to Upcoming Shows, and the next line
		// checks that its files directory is gone.
		waitFor(() -> rows(shell).equals("Featured Shows\n  Preview Expo 2028\nUpcoming Shows\n  Test Show 2027\n") && !shell.lv.isRefreshing());
		assertFalse(new File(ctx.getFilesDir(), SampleShow.ABBREVIATION).exists());

		// a show not installed has no uninstall
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(shell, "Test Show 2027"), 0);
		// The same menu for a show that is not installed hides the uninstall button.
		assertFalse(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
	}

	@Test
	public void aShowOfTheListOpensItsPage() throws Exception {
		Context ctx = SampleShow.open();
		Shell shell = launch(ctx);
		ListView list = shell.lv.getRefreshableView();
		int position = position(shell, "Preview Expo 2028");
		list.performItemClick(null, position, 0);
		Intent i = shadowOf(shell).getNextStartedActivity();
		assertEquals(ShowDetail.class.getName(), i.getComponent().getClassName());
		// The show's page is told which show to load by its abbreviation.
		assertEquals("preview-expo", i.getStringExtra("abbreviation"));
		TextView empty = (TextView) shell.findViewById(android.R.id.empty);
		// The empty-list view stays hidden while the list has rows.
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void aRequiredUpdateOfTheAppCannotBePutOff() throws Exception {
		Context ctx = SampleShow.open();
		JSONObject data = SampleShow.server().shellData();
		// With both values set to 10300, the launch brings up the required-update dialog checked
		// below.
		data.put("latest_android_version", 10300).put("minimum_android_version", 10300);
		Shell shell;
		try {
			shell = launch(ctx);
		} finally {
			// The defaults are put back so that later tests see no update dialog.
			data.put("latest_android_version", 10280).put("minimum_android_version", 10000);
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An update is required", shadowOf(dialog).getTitle().toString());
		// The dialog cannot be cancelled and has no negative button, so the update cannot be put
		// off.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(shell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://api.showserver.example/test-show/android", i.getDataString());
	}

	@Test
	public void aTapOnTheVersionRowUnderTheShowsOpensNothing() throws Exception {
		Shell shell = launch(SampleShow.open());
		ListView list = shell.lv.getRefreshableView();
		// The last list position is the version row, and tapping it starts no activity.
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(shell).getNextStartedActivity());
	}
}
