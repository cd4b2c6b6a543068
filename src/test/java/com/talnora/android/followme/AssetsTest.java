/*
 * Robolectric tests of the Assets screen, which shows the user's badge image and document images
 * in the show's page template. userWithAssets links an account through Main's Link Account dialog
 * and then syncs, which brings the assets. The tests check the check-in image: it is shown from
 * the local cache when there is a cached copy and from the server URL otherwise, and a sync from
 * the menu downloads it again and rebuilds the page.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

	private static final String CHECKIN = "https://static.vendor.example/test_show/checkin.png";
	private static final String PARKING = "https://static.vendor.example/test_show/parking.png";

	/**
	 * The user's badge image and assets, the check-in image among them, as the sync after Main's
	 * Link Account brings them.
	 */
	private static Context userWithAssets() throws Exception {
		// Synced under the device id "dev-assets", through FriendsUpdateTest's helper.
		Context ctx = FriendsUpdateTest.syncAs("dev-assets");
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, new Intent(ctx, Main.class)).setup();
		MainTest.menu(main.get(), "Link Account");
		AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) link.findViewById(R.id.email_address)).setText("pat.lee@example.com");
		((EditText) link.findViewById(R.id.password)).setText("booth42");
		// Pressing Link Account's positive button links in the background; Main then finishes and
		// starts the next screen with force_sync set.
		MainTest.press(link, AlertDialog.BUTTON_POSITIVE);
		Screens.waitUntil(main.get()::isFinishing);
		assertTrue(shadowOf(main.get()).getNextStartedActivity().getBooleanExtra("force_sync", false));
		// Main is stopped before the sync is run here directly, in place of the screen that Main
		// started.
		main.pause().stop();
		assertTrue(SyncEngine.syncShow(ctx, null));
		return ctx;
	}

	private static Assets open(Context ctx) {
		return Robolectric.buildActivity(Assets.class, new Intent(ctx, Assets.class)).setup().get();
	}

	@Test
	public void itShowsTheCachedCheckinImageAndTheOtherAssetsInTheShowsTemplate() throws Exception {
		Context ctx = userWithAssets();
		// The cached URL is taken before the screen opens and is compared with the page's image.
		String cached = ImageCaching.localURLForURL(ctx, CHECKIN, true).toString();
		Assets assets = open(ctx);

		assertEquals("Registration", assets.getTitle().toString());
		assertEquals("<h1>My Badge</h1><div class=\"checkin\"><img src=\"" + cached + "\" /><p>To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration</p></div>"
				+ "<h2>My Documents</h2><p><img src=\"" + PARKING + "\" /></p>", shadowOf(assets.webView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void anImageNotCachedYetIsShownFromTheServerWhileItDownloads() throws Exception {
		Context ctx = userWithAssets();
		Assets assets = open(ctx);

		String page = shadowOf(assets.webView).getLastLoadDataWithBaseURL().data;
		// Without the localURLForURL call the other tests make, the page first points at the
		// server URL.
		assertTrue(page.contains("<img src=\"" + CHECKIN + "\" />"));
		// Polls for up to 200 × 25 ms = 5 s while the background download finishes.
		for (int i = 0; i < 200 && !ImageCaching.imageDownloaded(ctx, CHECKIN); i++) {
			Thread.sleep(25);
		}
		assertTrue(ImageCaching.imageDownloaded(ctx, CHECKIN));
	}

	@Test
	public void syncDownloadsTheCheckinImageAgainAndRebuildsThePage() throws Exception {
		Context ctx = userWithAssets();
		String cached = ImageCaching.localURLForURL(ctx, CHECKIN, true).toString();
		Assets assets = open(ctx);
		// Kept in order to compare its identity: only a new load replaces this object.
		ShadowWebView.LoadDataWithBaseURL first = shadowOf(assets.webView).getLastLoadDataWithBaseURL();

		RoboMenu menu = new RoboMenu(assets);
		assets.onPrepareOptionsMenu(menu);
		// Menu item 0 starts the sync; idling the main looper in the loop delivers its results to
		// the screen.
		assertTrue(assets.onOptionsItemSelected(menu.getItem(0)));
		for (int i = 0; i < 200 && shadowOf(assets.webView).getLastLoadDataWithBaseURL() == first; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotSame(first, shadowOf(assets.webView).getLastLoadDataWithBaseURL());
		assertTrue(shadowOf(assets.webView).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + cached + "\" />"));
		assertTrue(ImageCaching.imageDownloaded(ctx, CHECKIN));
	}
}
