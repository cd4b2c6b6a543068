/*
 * Checks SocialActivity's merged social feed for the synced sample show. open waits for the items
 * to load, and row builds one row through a fresh SocialAdapter of width 480. SAMPLE_FEEDS_END
 * separates the sample show's items from ones that tests post to the fake server, so order and
 * kinds are asserted only over the sample items. The first test then turns off the Twitter filter,
 * posts a photo and pulls to refresh, and follows picture and Facebook links. The second test pins
 * the relative-time labels.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.SocialServices.FacebookPost;
import com.talnora.android.followme.SocialServices.Picture;
import com.talnora.android.followme.SocialServices.SocialItem;
import com.talnora.android.followme.SocialServices.Tweet;
import com.talnora.android.followme.shotmobile.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {

	/** The end of the sample show's feeds: later items were posted by the tests. */
	private static final long SAMPLE_FEEDS_END = 1735833600000L;

	private static SocialActivity open(Context ctx) throws Exception {
		SocialActivity screen = Robolectric.buildActivity(SocialActivity.class, new Intent(ctx, SocialActivity.class)).setup().get();
		Screens.waitUntil(() -> screen.items != null);
		return screen;
	}

	private static View row(SocialActivity screen, SocialItem item) {
		// The position is found by indexOf in the current items, so an item no longer listed gives
		// -1.
		return screen.new SocialAdapter(screen, 480).getView(Arrays.asList(screen.items).indexOf(item), null, null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void itMergesTheFeedsFiltersThemRefreshesAndOpensAnItemsLink() throws Exception {
		Context ctx = SampleShow.sync();
		SocialActivity screen = open(ctx);

		// The sample show's items, the newest first whatever their feed.
		List<SocialItem> sample = new ArrayList<SocialItem>();
		for (int i = 0; i < screen.items.length; i++) {
			// Each item's date is not after the previous one; equal dates are allowed.
			assertTrue(i == 0 || !screen.items[i].date.after(screen.items[i - 1].date));
			if (screen.items[i].date.getTime() <= SAMPLE_FEEDS_END) {
				sample.add(screen.items[i]);
			}
		}
		List<Class<?>> kinds = new ArrayList<Class<?>>();
		for (SocialItem item : sample) {
			kinds.add(item.getClass());
		}
		// Seven sample items, interleaved across the three feeds by date.
		assertEquals(Arrays.asList(Picture.class, Tweet.class, FacebookPost.class, Tweet.class, Picture.class, FacebookPost.class, Tweet.class), kinds);
		View tweet = row(screen, sample.get(1));
		assertEquals("TWITTER", text(tweet, R.id.type));
		assertEquals("@expo_news", text(tweet, R.id.fromUser));
		assertEquals("Doors open at 9 in Hall A #testshow", text(tweet, R.id.content));
		assertTrue(text(tweet, R.id.time).matches("\\d+ days ago"));
		// The sixth sample item, a Facebook post, has its content view hidden.
		assertEquals(View.GONE, row(screen, sample.get(5)).findViewById(R.id.content).getVisibility());
		assertEquals("Booth 12 at noon", text(row(screen, sample.get(0)), R.id.content));

		// Twitter's filter off: the other feeds only.
		screen.findViewById(R.id.icon_twitter).performClick();
		// The filter is applied in the background, so the test waits until the known tweet has
		// left the list.
		Screens.waitUntil(() -> !Arrays.asList(screen.items).contains(sample.get(1)));
		for (SocialItem item : screen.items) {
			assertFalse(item instanceof Tweet);
		}

		// A picture another attendee posts comes with a pull.
		HttpURLConnection upload = (HttpURLConnection) new URL("http://api.photoservice.example/test-show/iphone/uploadPhoto?caption=Hall%20B%20is%20full").openConnection();
		upload.setRequestMethod("POST");
		upload.setDoOutput(true);
		try (OutputStream out = upload.getOutputStream()) {
			out.write(Files.readAllBytes(Paths.get("stubs/server/data/files/test_show/logo.png")));
		}
		assertEquals(200, upload.getResponseCode());
		screen.onRefresh(screen.listView);
		// The new picture is the newest item, so it is expected at index 0 after the pull.
		Screens.waitUntil(() -> screen.items[0] instanceof Picture && ((Picture) screen.items[0]).caption.equals("Hall B is full"));

		// A picture's link opens the gallery; a Facebook post's opens the post.
		row(screen, screen.items[0]).performClick();
		assertEquals(PhotoGalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		for (SocialItem item : screen.items) {
			// The action ending in "/2" picks out one Facebook post.
			if (item instanceof FacebookPost && item.action.endsWith("/2")) {
				row(screen, item).performClick();
			}
		}
		assertEquals(Uri.parse("https://www.facebook.com/testshow/posts/2"), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void anItemOfLessThanASecondIsJustNowAndAnOlderOneHasItsAge() throws Exception {
		SocialActivity screen = open(SampleShow.sync());
		SocialActivity.SocialAdapter adapter = screen.new SocialAdapter(screen, 480);
		Tweet now = new Tweet();
		// adapter.now is the adapter's reference time, so this tweet's age is exactly zero.
		now.date = new Date(adapter.now);
		Tweet older = new Tweet();
		// (3 * 60 + 5) * 60 * 1000 is 11,100,000 ms, three hours and five minutes, which is shown
		// as whole hours.
		older.date = new Date(adapter.now - (3 * 60 + 5) * 60 * 1000);
		for (Tweet tweet : new Tweet[] { now, older }) {
			tweet.fromUser = "expo_news";
			tweet.content = "Hello";
		}
		// The items are replaced, so the adapter's rows come from these two tweets.
		screen.items = new SocialItem[] { now, older };
		// startsWith leaves room for any text after the label.
		assertTrue(text(adapter.getView(0, null, null), R.id.time).startsWith("Just Now"));
		assertEquals("3 hours ago", text(adapter.getView(1, null, null), R.id.time));
	}
}
