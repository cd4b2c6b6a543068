/*
 * Robolectric tests of the News screen. Each test syncs the sample show from the stub server and
 * builds the activity through its lifecycle. It then reads the URL the WebView last loaded and
 * fetches that URL itself to check the page. The second test also drives the options menu to check
 * that a sync reopens the screen on the same feed.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Reads the whole response body as UTF-8, so the assertions run against the same page the
	 * WebView would load. Try-with-resources closes the stream even if the read throws.
	 */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void itLoadsTheShowsNewsPageWhichListsTheNewsItems() throws Exception {
		Context ctx = SampleShow.sync();
		// As Main opens it.
		News news = Robolectric.buildActivity(News.class, new Intent(ctx, News.class)).setup().get();

		String url = shadowOf(news.webView).getLastLoadedUrl();
		assertEquals("https://" + SyncEngine.getServerUrl(ctx) + "/test-show/news/android", url);
		assertEquals("News", news.getTitle().toString());
		String page = fetch(url);
		assertTrue(page.contains("<a href=\"https://www.eventvendor.example/test_show/news/1\">Registration is open</a>"));
		// Checks order, not just presence: the first headline's offset must be lower than the
		// second's, so it is listed above.
		assertTrue(page.indexOf("Demo schedule posted") < page.indexOf("Acme unveils its robot arm"));
	}

	@Test
	public void aFeedNameLoadsOnlyThatFeedAndSyncReopensItWithTheFeed() throws Exception {
		Context ctx = SampleShow.sync();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("feedName", "Exhibitor News");
		News news = Robolectric.buildActivity(News.class, News.handleNewsAction(ctx, parameters)).setup().get();

		String url = shadowOf(news.webView).getLastLoadedUrl();
		// The space in the feed name arrives form-encoded as a plus in the query string.
		assertTrue(url.endsWith("/test-show/news/android?feedName=Exhibitor+News"));
		String page = fetch(url);
		assertTrue(page.contains("Acme unveils its robot arm"));
		assertFalse(page.contains("Registration is open"));

		RoboMenu menu = new RoboMenu(news);
		news.onPrepareOptionsMenu(menu);
		// After onPrepareOptionsMenu fills the menu, item 0 is picked as the sync action. It must
		// start News again with the same feedName extra and finish the current screen.
		news.onOptionsItemSelected(menu.getItem(0));
		Intent again = shadowOf(news).getNextStartedActivity();
		assertEquals(News.class.getName(), again.getComponent().getClassName());
		assertEquals("Exhibitor News", again.getStringExtra("feedName"));
		assertTrue(news.isFinishing());
	}
}
