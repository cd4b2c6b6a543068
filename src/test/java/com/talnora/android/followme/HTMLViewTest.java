/*
 * Checks the generic HTML screen. It loads the html extra as given and takes its title from the
 * title extra. When showCloseButton is true, it shows a close button that finishes the screen. Its
 * web view client routes links by scheme: web links and show links start activities, an unknown
 * show action starts nothing, and other URLs stay in the web view.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTMLViewTest {

	/**
	 * The tip sheet, opened the way HitListToVisit opens it.
	 */
	private static HTMLView openTipSheet(Context ctx) {
		Intent i = new Intent(ctx, HTMLView.class);
		i.putExtra("html", "<p>Tap <b>Route</b> to view the path.");
		i.putExtra("title", "Hit List Help");
		i.putExtra("showCloseButton", true);
		// Only create, start and resume are run here; Robolectric's setup would also call
		// postCreate and make the screen visible.
		return Robolectric.buildActivity(HTMLView.class, i).create().start().resume().get();
	}

	@Test
	public void itShowsTheHtmlAndTitleOfItsIntentAndCloses() {
		Context ctx = SampleShow.sync();
		HTMLView view = openTipSheet(ctx);

		assertEquals("<p>Tap <b>Route</b> to view the path.", shadowOf(view.webView).getLastLoadDataWithBaseURL().data);
		assertEquals("Hit List Help", view.getTitle().toString());
		Button close = (Button) view.findViewById(R.id.closeButton);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void webLinksOpenOutsideShowLinksTheirScreenAndOtherLinksStayInTheWebView() {
		Context ctx = SampleShow.sync();
		HTMLView view = openTipSheet(ctx);
		WebViewClient client = shadowOf(view.webView).getWebViewClient();

		// True, together with an ACTION_VIEW Intent, means the web link leaves the screen's web
		// view.
		assertTrue(client.shouldOverrideUrlLoading(view.webView, "https://www.eventvendor.example/floorplan"));
		Intent browser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.eventvendor.example/floorplan", browser.getDataString());

		// The show scheme's host names the screen, here News. Its query parameters become extras
		// with their escapes decoded, so %20 becomes a space.
		assertTrue(client.shouldOverrideUrlLoading(view.webView, "test-show://news?feedName=Exhibitor%20News"));
		Intent news = shadowOf(view).getNextStartedActivity();
		assertEquals(News.class.getName(), news.getComponent().getClassName());
		assertEquals("Exhibitor News", news.getStringExtra("feedName"));

		// An unknown show action is still taken (true) but starts nothing, as the final null check
		// shows.
		assertTrue(client.shouldOverrideUrlLoading(view.webView, "test-show://nosuchaction?id=1"));
		// False lets the web view load the file URL itself.
		assertFalse(client.shouldOverrideUrlLoading(view.webView, "file:///android_asset/index.html#top"));
		assertNull(shadowOf(view).getNextStartedActivity());
	}
}
