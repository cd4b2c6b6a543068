/*
 * Checks the ads. The full-screen ad screen must show its downloaded creative as an image map
 * whose areas link to the web or into the show. A web link must start a browser Intent. The
 * special offer screen must turn a touch into a view of its coupon link. A second test checks that
 * the banner rotation hands out only live banner ads in turn, and nothing when none is live.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdViewTest {

	/**
	 * Creative of the ad with rowid 1; the screen shows it only from the local copy.
	 */
	private static final String FULL_AD = "https://static.vendor.example/test_show/ads/full_acme.png";

	@Test
	public void theFullScreenAdShowsItsCreativeWithItsAreasAndAnOffersPageRunsItsAction() throws Exception {
		Context ctx = SampleShow.sync();
		// As Main's banner opens it: the creative fetched, then the screen with the ad's rowid.
		AdEngine.loadCreatives(ctx, 1);
		// loadCreatives downloads in the background. The loop polls up to 100 times, 50 ms apart
		// (about five seconds), then goes on either way.
		for (int i = 0; i < 100 && !ImageCaching.imageDownloaded(ctx, FULL_AD); i++) {
			Thread.sleep(50);
		}
		Intent i = new Intent(ctx, FullScreenAdView.class);
		i.putExtra("ad", 1L);
		FullScreenAdView ad = Robolectric.buildActivity(FullScreenAdView.class, i).setup().get();
		assertEquals("Acme Robotics", ad.getTitle().toString());
		String page = shadowOf(ad.webView).getLastLoadDataWithBaseURL().data;
		// The page points at the local copy, not the remote URL, which is why the download has to
		// finish first.
		assertTrue(page, page.contains("<img src=\"" + ImageCaching.localURLForURL(ctx, FULL_AD, false) + "\" usemap=\"#ad\" />"));
		assertTrue(page, page.contains("<area shape=\"rect\" coords=\"0,0,32,24\" href=\"https://www.acme.example/robots\" />"));
		assertTrue(page, page.contains("coords=\"0,24,32,48\" href=\"test-show://exhibitor?exhibitor=ex1\""));
		// Returning true means the web view does not load the link itself; the screen starts an
		// activity for it instead.
		assertTrue(shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, "https://www.acme.example/robots"));
		assertEquals(Uri.parse("https://www.acme.example/robots"), shadowOf(ad).getNextStartedActivity().getData());

		Intent offer = new Intent(ctx, SpecialOfferDetail.class);
		offer.putExtra("url", "https://static.vendor.example/test_show/ads/full_coupon_acme.png");
		offer.putExtra("id", 3L);
		SpecialOfferDetail detail = Robolectric.buildActivity(SpecialOfferDetail.class, offer).setup().get();
		assertEquals("Special Offer Details", detail.getTitle().toString());
		// Unlike the full-screen ad, the offer page uses the remote URL exactly as given in the
		// extra.
		assertTrue(shadowOf(detail.webView).getLastLoadDataWithBaseURL().data.contains("<img src=\"https://static.vendor.example/test_show/ads/full_coupon_acme.png\""));
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10) is enough to start the coupon's view Intent.
		detail.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent action = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, action.getAction());
		assertEquals("https://www.acme.example/coupon", action.getDataString());
	}

	@Test
	public void theBannerShowsTheLiveAdsInTurnAndNeverOneThatIsNotLive() {
		Context ctx = SampleShow.sync();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			shown.add(AdEngine.getNextAd(ctx).serverId);
		}
		// ad1 and ad3 alternate, each call moving to the next and wrapping around, and no other ad
		// appears.
		assertEquals(Arrays.asList("ad1", "ad3", "ad1", "ad3", "ad1"), shown);

		FMDatabase.getDatabase(ctx).execSQL("UPDATE ads SET live = 0 WHERE type = 'banner'");
		// With every banner switched off, getNextAd returns null rather than an ad that is not
		// live.
		assertNull(AdEngine.getNextAd(ctx));
	}
}
