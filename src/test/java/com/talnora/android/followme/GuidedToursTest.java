/*
 * Exercises the guided-tour screens against the synced sample show under Robolectric: the tour
 * list, one tour's stop list, and a stop's web page with its image, exhibitor link, directions
 * link and audio. Screens are driven in a chain, with the Intent captured from one screen's click
 * used to build the next screen. Background work such as image download, HTML generation and audio
 * preparation is awaited by loops that sleep and then drain the paused main looper, for at most
 * 100 rounds. Other tests rebuild a stop page from a stripped theme, and check a premium tour
 * before and after a purchase is recorded.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GuidedToursTest {

	/**
	 * The first test waits until ImageCaching reports this URL downloaded before opening the stop
	 * page, then expects the URL verbatim in the page's img tag.
	 */
	private static final String STOP_IMAGE = "https://static.vendor.example/test_show/tours/stop_cobalt.png";

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row view through the adapter and clicks it with item id 0. Returns the next
	 * Intent that the list's activity started, or null if it started none; the list's context must
	 * be an Activity for the cast.
	 */
	private static Intent click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
	}

	/**
	 * Each round sleeps 50 ms so background threads can post their results, then runs every task
	 * queued on the main looper. Callers repeat this until the result they wait for appears.
	 */
	private static void idle(int times) throws InterruptedException {
		for (int n = 0; n < times; n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aToursStopsAndAStopsPageWithItsImageAudioAndDirections() throws Exception {
		Context ctx = SampleShow.sync();
		// Every media source reports a 125000 ms duration with no preparation delay, so the stop
		// page's duration label reads "02 : 05" (125 s is 2 min 5 s).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		GuidedToursList tours = Robolectric.buildActivity(GuidedToursList.class, new Intent(ctx, GuidedToursList.class)).setup().get();
		ListView list = tours.getListView();
		// The header, the standard tours' section and its one tour: premium tours are not listed here.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Robotics Highlights", text(list.getAdapter().getView(2, null, list), R.id.list_complex_title));
		// Position 2 is the tour row, after the header and section rows.
		Intent i = click(list, 2);
		assertEquals("gt1", i.getStringExtra("tourId"));

		GuidedTourDetail tour = Robolectric.buildActivity(GuidedTourDetail.class, i).setup().get();
		assertEquals("Robotics Highlights", tour.getTitle().toString());
		assertEquals("0/1 files downloaded", text(tour.getListView(), R.id.tourAudio2));
		ListView stops = tour.getListView();
		// The stop list has 5 rows, and row 3 carries stopNumber 1, so stop numbers are not list
		// positions.
		assertEquals(5, stops.getAdapter().getCount());
		View stop = stops.getAdapter().getView(3, null, stops);
		assertEquals("Smart sensors", text(stop, R.id.list_complex_title));
		assertEquals("Cobalt Sensors, 310", text(stop, R.id.list_complex_caption));
		Intent s = click(stops, 3);
		assertEquals(1, s.getIntExtra("stopNumber", -1));

		// Gives the image download up to 100 × 50 ms, so the page is built only after the image is
		// in the cache.
		for (int n = 0; n < 100 && !ImageCaching.imageDownloaded(ctx, STOP_IMAGE); n++) {
			Thread.sleep(50);
		}
		GuidedTourStopActivity page = Robolectric.buildActivity(GuidedTourStopActivity.class, s).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The page's HTML is loaded asynchronously, so this polls until loadDataWithBaseURL has
		// been called.
		for (int n = 0; n < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == null; n++) {
			idle(1);
		}
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<img class=\"icon\" src=\"" + STOP_IMAGE + "\">"));
		assertTrue(html, html.contains("<a href=\"test-show://exhibitor?exhibitor=ex3\">Cobalt Sensors</a>"));
		assertTrue(html, html.contains("<a href=\"test-show://exhibitorSearch?startBooth=3\">Get Directions From \"Robot arms\"</a>"));
		// Returning true means the page handled the custom-scheme link itself by starting TileMap
		// with id 1 for startBooth=3, rather than letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "test-show://exhibitorSearch?startBooth=3"));
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(TileMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getLongExtra("id", 0));

		// The first stop has the tour's audio: fetched and played.
		Intent first = new Intent(ctx, GuidedTourStopActivity.class);
		first.putExtra("tourId", "gt1");
		first.putExtra("stopNumber", 0);
		GuidedTourStopActivity audio = Robolectric.buildActivity(GuidedTourStopActivity.class, first).setup().get();
		// The duration label tvRight stays empty until the player has been prepared, so this polls
		// until it has text.
		for (int n = 0; n < 100 && text(audio.getWindow().getDecorView(), R.id.tvRight).isEmpty(); n++) {
			idle(1);
		}
		assertEquals("02 : 05", text(audio.getWindow().getDecorView(), R.id.tvRight));
		audio.playButton(null);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void aStopsPageComesFromAThemeWithoutHeaderFooterOrResources() throws Exception {
		Context ctx = SampleShow.sync();
		// Rewrites the synced theme.json without header, footer and resources, so the stop's HTML
		// begins directly with its h1.
		File themeFile = new File(ShellUtils.getFilesDir(ctx), "theme.json");
		JSONObject theme = new JSONObject(SyncEngine.getThemeData(ctx));
		theme.remove("header");
		theme.remove("footer");
		theme.remove("resources");
		Files.write(themeFile.toPath(), theme.toString().getBytes("UTF-8"));
		// The static HTML cache is cleared before the load so the page is built from the altered
		// theme and not from a copy cached by an earlier test.
		GuidedTourStopActivity.cachedHTML.clear();
		Intent i = new Intent(ctx, GuidedTourStopActivity.class);
		i.putExtra("tourId", "gt1");
		i.putExtra("stopNumber", 2);
		WebView web = (WebView) Robolectric.buildActivity(GuidedTourStopActivity.class, i).setup().get().findViewById(R.id.webview);
		for (int n = 0; n < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == null; n++) {
			idle(1);
		}
		// Cleared again before the assertion, so the stripped HTML stays out of later tests even
		// if the check fails.
		GuidedTourStopActivity.cachedHTML.clear();
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h1>Keynote room</h1>"));
	}

	@Test
	public void aPremiumTourStaysLockedUntilItsPurchaseIsRecorded() {
		Context ctx = SampleShow.sync();
		Intent i = new Intent(ctx, GuidedTourDetail.class);
		i.putExtra("tourId", "gt2");
		// With no purchase recorded, the stop list, the purchase button and the audio layout are
		// all GONE.
		GuidedTourDetail locked = Robolectric.buildActivity(GuidedTourDetail.class, i).setup().get();
		assertEquals(View.GONE, locked.getListView().getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.purchaseButton).getVisibility());
		assertEquals(View.GONE, locked.getListView().findViewById(R.id.tourAudioLayout).getVisibility());

		// Records a premium document, order-1 for tour_insider; a new detail screen built from the
		// same Intent then lists the tour's stops.
		UserDatabase.addPremiumDocument(ctx, "order-1", "tour_insider", 0, 1804690800L);
		GuidedTourDetail owned = Robolectric.buildActivity(GuidedTourDetail.class, i).setup().get();
		assertEquals(View.VISIBLE, owned.getListView().getVisibility());
		assertEquals("Behind the scenes", text(owned.getListView().getAdapter().getView(2, null, owned.getListView()), R.id.list_complex_title));
	}
}
