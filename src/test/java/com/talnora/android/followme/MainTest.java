/*
 * Tests the dashboard activity Main against the synced sample show: its navigation grid, options
 * menu, rotating ad banner and latest-alerts list. open() builds the activity and keeps its
 * controller in a field, so stop() can pause and stop it after each test and tests can pause and
 * resume it to make the dashboard reread the databases. Helpers click a grid cell or a menu item
 * and return the Intent the dashboard started, and press() clicks a dialog button and then drains
 * the main looper. Several tests change the show record or the databases first and then open or
 * resume the dashboard to see the effect.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Holds the dashboard last built by open, for stop() and for the pause and resume cycles that
	 * make it reload.
	 */
	private ActivityController<Main> controller;

	/**
	 * The dashboard as LaunchScreen opens it.
	 */
	private Main open(Context ctx) {
		controller = Robolectric.buildActivity(Main.class, new Intent(ctx, Main.class)).setup();
		return controller.get();
	}

	/** Stops the dashboard's banner timer. */
	@After
	public void stop() {
		// Null when the test never called open.
		if (controller != null) {
			controller.pause().stop();
		}
	}

	/**
	 * Clicks the dialog button of that constant, such as BUTTON_POSITIVE, then runs the main
	 * looper's queued tasks so that work posted by the click is done before the caller checks it.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent click(Main main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.navigation);
		// Passes the adapter's own item id for the position, as a real tap would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Picks the menu item of that title, and gives the screen it started.
	 */
	static Intent menu(Main main, String title) {
		// A fresh RoboMenu is filled by onCreateOptionsMenu on each call. The first item whose
		// title matches exactly is selected, and the result is null when the item started nothing,
		// as Link Account does by showing a dialog.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				main.onOptionsItemSelected(menu.getItem(i));
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError(title + " is not in the menu");
	}

	@Test
	public void eachCellOfTheSampleShowOpensItsScreenAndFriendsAsksForAProfileFirst() throws Exception {
		Context ctx = SampleShow.sync();
		// Turns on the friends feature by rewriting show.json. The SyncEngine cache is then
		// cleared so the dashboard reads the changed record instead of a cached one.
		File record = new File(ShellUtils.getFilesDir(ctx), "show.json");
		JSONObject show = SyncEngine.getShowRecord(ctx);
		show.getJSONObject("features").put("friends", true);
		try (FileOutputStream out = new FileOutputStream(record)) {
			out.write(show.toString().getBytes("UTF-8"));
		}
		SyncEngine.clearCache();
		Main main = open(ctx);
		GridView grid = (GridView) main.findViewById(R.id.navigation);
		// Lists the screen each cell should open, in grid order; ShowDocuments appears twice, and
		// the two cells are told apart by their type extra further down.
		List<Class<?>> screens = Arrays.asList(MySchedule.class, Tracks.class, Speakers.class, Exhibitors.class, Places.class,
				LocalBusinesses.class, ShowDocuments.class, ShowDocuments.class, Alerts.class, Twitter.class, News.class,
				Videos.class, Photos.class, Downloads.class, Library.class, PressCenterList.class, Friends.class);
		assertEquals(screens.size(), grid.getCount());
		TextView name = (TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.navigation_title);
		assertEquals("Exhibitors", name.getText().toString());

		// without a profile, Friends says so and offers the profile
		Intent started = click(main, screens.size() - 1);
		// Friends is the last cell; with no profile saved it starts nothing and shows the Profile
		// Empty dialog.
		assertNull(started);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Profile Empty", shadowOf(ask).getTitle().toString());
		// The dialog's neutral button opens MyProfile.
		press(ask, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(MyProfile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// With a first name, last name and email saved in FM_Profile, the Friends cell now opens
		// its screen like the other cells.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).edit().putString(MyProfile.FNAME, "Ann").putString(MyProfile.LNAME, "Lee")
				.putString(MyProfile.EMAIL, "ann@example.com").commit();

		List<String> opened = new ArrayList<String>();
		for (int p = 0; p < grid.getCount(); p++) {
			started = click(main, p);
			// Each entry is the class name, followed by a space and the type extra when there is
			// one, for example the ShowDocuments class name followed by " daily".
			opened.add(started.getComponent().getClassName() + (started.hasExtra("type") ? " " + started.getStringExtra("type") : ""));
		}
		List<String> expected = new ArrayList<String>();
		for (Class<?> c : screens) {
			expected.add(c.getName());
		}
		// Cells 6 and 7 both open ShowDocuments, with type "document" and "daily" respectively.
		expected.set(6, ShowDocuments.class.getName() + " document");
		expected.set(7, ShowDocuments.class.getName() + " daily");
		assertEquals(expected, opened);
	}

	@Test
	public void theMenuRefreshesLinksTheAccountAndOpensTheAboutPagesAndTheProfile() throws Exception {
		Context ctx = SampleShow.sync();
		Main main = open(ctx);
		assertEquals("http://api.showserver.example/test-show/about/android", menu(main, "About this App").getDataString());
		assertEquals("http://www.eventvendor.example/test-show/iphone/show.html", menu(main, "About Test Show 2027").getDataString());
		assertEquals(MyProfile.class.getName(), menu(main, "My Profile").getComponent().getClassName());

		// a wrong password links nothing
		String device = android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
		// Link Account shows a dialog for email and password instead of starting a screen, so no
		// Intent comes back.
		assertNull(menu(main, "Link Account"));
		AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) link.findViewById(R.id.email_address)).setText("pat.lee@example.com");
		((EditText) link.findViewById(R.id.password)).setText("wrong");
		press(link, AlertDialog.BUTTON_POSITIVE);
		// The failed link is reported in an Error dialog that appears after background work, so
		// the test waits for that title before it checks anything.
		Screens.waitUntil(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The stub server holds no linked account for this device after the wrong password.
		assertNull(SampleShow.server().linkedAccount("test-show", device));
		assertFalse(main.isFinishing());

		// the right one links the device and syncs again from scratch
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (name, isFromServer) VALUES ('Linked before', 1)");
		// The Intent returned here is null and ignored; the dialog is fetched again for the second
		// attempt.
		menu(main, "Link Account");
		link = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) link.findViewById(R.id.email_address)).setText("pat.lee@example.com");
		((EditText) link.findViewById(R.id.password)).setText("booth42");
		// Collects the linkAccount requests made while the lambda runs. The lambda presses OK and
		// waits until the password is saved in FM_Profile, which marks the link as done.
		List<String> requests = Screens.requests("linkAccount", () -> {
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			Screens.waitUntil(() -> "booth42".equals(ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).getString("OnlinePassword", null)));
		});
		// posted off the UI thread, with the email and password in the body
		assertEquals(Arrays.asList("POST https://api.showserver.example/test-show/android/linkAccount?device_id=" + device), requests);
		assertEquals("pat.lee@example.com", SampleShow.server().linkedAccount("test-show", device));
		assertEquals("booth42", ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).getString("OnlinePassword", null));
		// The server-marked schedule row inserted above is removed by the link, ready for a full
		// sync.
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE isFromServer <> 0", null));
		// After linking, the dashboard starts LaunchScreen with force_sync and finishes itself.
		Intent sync = shadowOf(main).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("force_sync", false));
		assertTrue(main.isFinishing());

		// A new dashboard is opened because the previous one is finishing; Refresh also sets
		// no_delay on the LaunchScreen Intent.
		main = open(ctx);
		sync = menu(main, "Refresh");
		assertEquals(LaunchScreen.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("force_sync", false) && sync.getBooleanExtra("no_delay", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void theBannerShowsTheLiveAdsInTurnAndOpensTheFullScreenAdOrTheAdsAction() throws Exception {
		Context ctx = SampleShow.sync();
		Main main = open(ctx);
		ImageView banner = (ImageView) main.findViewById(R.id.banner_view);
		// Waits until both banner images are cached before the banner turns are taken.
		ShellTest.waitFor(() -> ImageCaching.imageDownloaded(ctx, "https://static.vendor.example/test_show/ads/banner_acme.png")
				&& ImageCaching.imageDownloaded(ctx, "https://static.vendor.example/test_show/ads/banner_cobalt.png"));

		// the timer's turns, once the images are here: Acme's ad opens its full-screen ad, Cobalt's
		// runs its action
		Map<String, Intent> opened = new HashMap<String, Intent>();
		// Two calls to refreshAd show two ads in turn. Each ad is clicked, and the started Intent
		// is stored under the shown ad's serverId, so the checks below do not depend on the order
		// of the ads.
		for (int i = 0; i < 2; i++) {
			main.refreshAd();
			assertEquals(View.VISIBLE, banner.getVisibility());
			banner.performClick();
			opened.put(main.currentAd.serverId, shadowOf(main).getNextStartedActivity());
		}
		// Cobalt's ad3 opens its web address, while Acme's ad1 opens FullScreenAdView with the
		// ad's row id 1.
		assertEquals("https://www.cobalt.example/", opened.get("ad3").getDataString());
		Intent full = opened.get("ad1");
		assertEquals(FullScreenAdView.class.getName(), full.getComponent().getClassName());
		assertEquals(1, full.getLongExtra("ad", 0));
		// The action log must hold an 'Ad View' row for ad3 and an 'Ad Clicked' row for ad1, while
		// ad2 has no logged action at all.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = 'Ad View' AND objectId = 'ad3'", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = 'Ad Clicked' AND objectId = 'ad1'", null));
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE objectId = 'ad2'", null));
	}

	/**
	 * Returns the alert titles the list shows, in order, read from the views the adapter builds
	 * for each row.
	 */
	private static List<String> alerts(Main main) {
		ListView list = (ListView) main.findViewById(R.id.alerts);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.alerttitle)).getText().toString());
		}
		return shown;
	}

	@Test
	public void theDashboardShowsTheTwoLatestAlertsSentToAndroidUnderTheirTitleAndOpensOne() throws Exception {
		Context ctx = SampleShow.sync();
		Main main = open(ctx);
		View title = main.findViewById(R.id.activity_title);
		assertEquals(Arrays.asList("Demo at Acme", "Keynote moved"), alerts(main));
		assertEquals(View.VISIBLE, title.getVisibility());
		ListView list = (ListView) main.findViewById(R.id.alerts);
		// Clicking the first row, "Demo at Acme", opens AlertDetail for alert id 3.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getLongExtra("id", 0));

		// none sent yet: no title and no Alerts cell; one whose time has come shows on coming back
		FMDatabase.getDatabase(ctx).execSQL("UPDATE conferenceAlerts SET android = 0 WHERE serverId <> 'al4'");
		controller.pause().resume();
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(0, alerts(main).size());
		GridView grid = (GridView) main.findViewById(R.id.navigation);
		for (int i = 0; i < grid.getCount(); i++) {
			// Each grid item is compared with the alerts title's resource id; finding no match
			// means the grid has no Alerts cell.
			assertFalse(grid.getItemAtPosition(i).equals(R.string.alerts));
		}
		// Sets al4's date to 60 seconds ago, in seconds since the epoch, so on the next resume it
		// is due and is shown as the only alert.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE conferenceAlerts SET date = ? WHERE serverId = 'al4'", new Object[] { System.currentTimeMillis() / 1000 - 60 });
		controller.pause().resume();
		assertEquals(Arrays.asList("Closing party"), alerts(main));
		assertEquals(View.VISIBLE, title.getVisibility());
	}
}
