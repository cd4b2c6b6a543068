/*
 * Opens the map screen for a static place whose image is not yet on disk. The screen must download
 * the image, then load an HTML page that shows the local file, with the web view's built-in zoom
 * controls on.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GraphicMapTest {

	private static final String IMAGE = "https://static.vendor.example/test_show/maps/overview.png";

	@Test
	public void aStaticPlaceShowsItsImageToPanAndZoomOnceDownloaded() throws Exception {
		Context ctx = SampleShow.sync();
		// Deleted first so the screen must fetch the image rather than find a copy left behind by
		// another test.
		ImageCaching.deleteImage(ctx, IMAGE);
		// The Intent Places and Main build for a place of type "static".
		GraphicMap map = Robolectric.buildActivity(GraphicMap.class, new Intent(ctx, GraphicMap.class).putExtra("id", 3L)).setup().get();
		assertEquals("Show Floor Overview", map.getTitle().toString());
		assertTrue(map.webView.getSettings().getBuiltInZoomControls());

		ShadowWebView web = shadowOf(map.webView);
		// The page loads only after the download finishes. The loop idles the main looper every 10
		// ms, up to 500 times, until the page appears.
		for (int i = 0; i < 500 && web.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String path = ImageCaching.localPathForURL(ctx, IMAGE, false);
		assertNotNull(path);
		// A width of 80 shows the file on disk is a complete image that can be decoded.
		assertEquals(80, BitmapFactory.decodeFile(path).getWidth());
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<img src=\"" + Uri.fromFile(new File(path))));
	}
}
