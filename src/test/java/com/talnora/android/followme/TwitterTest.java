/*
 * Walks the Twitter screen through a session against the sample server: list the show's tweets,
 * sign in through TwitterAuthorization's WebView, check the stored token, post from TwitterPost
 * and sync the list again. text renders one adapter row and reads a TextView from it. menu
 * prepares a RoboMenu and selects each item whose title matches, as a menu tap would. The number
 * of #testshow statuses already on the server is counted first, so the expected list sizes and
 * positions hold however many the server already has.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private static String text(Twitter screen, int position, int id) {
		// A null convertView makes the adapter build a fresh row for the position.
		View row = screen.getListAdapter().getView(position, null, screen.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void menu(Twitter screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Every item with a matching title is selected, not only the first.
			if (menu.getItem(i).getTitle().equals(title)) {
				screen.onOptionsItemSelected(menu.getItem(i));
			}
		}
	}

	@Test
	public void itListsTheShowsTweetsSignsInAndListsTheTweetPosted() throws Exception {
		Context ctx = SampleShow.sync();
		int posted = 0;
		for (JSONObject status : SampleShow.server().statuses()) {
			posted += status.getString("text").contains("#testshow") ? 1 : 0;
		}
		// As Main's Twitter item opens it.
		Twitter twitter = Robolectric.buildActivity(Twitter.class, new Intent(ctx, Twitter.class)).setup().get();
		// The list loads in the background, so the test waits for the adapter to appear.
		Screens.waitUntil(() -> twitter.getListAdapter() != null);
		ListAdapter shown = twitter.getListAdapter();
		assertEquals(3 + posted, shown.getCount());
		// Statuses already posted sit ahead of the seeded tweet, moving it down by posted places.
		assertEquals("Badges can be picked up from today #testshow", text(twitter, 2 + posted, R.id.content));
		assertEquals("@expo_news", text(twitter, 2 + posted, R.id.fromUser));

		menu(twitter, "Tweet");
		// Choosing Tweet before signing in starts TwitterAuthorization for a result.
		Intent authorization = shadowOf(twitter).getNextStartedActivityForResult().intent;
		assertEquals(TwitterAuthorization.class.getName(), authorization.getComponent().getClassName());
		TwitterAuthorization signIn = Robolectric.buildActivity(TwitterAuthorization.class, authorization).setup().get();
		Screens.waitUntil(() -> shadowOf(signIn.webView).getLastLoadedUrl() != null);
		String page = shadowOf(signIn.webView).getLastLoadedUrl();
		assertTrue(page.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		// Fetches the authorize page itself, to confirm it is a login form with a password field.
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("name=\"session[password]\""));
		}
		// Posts the credentials together with the query string of the authorize URL. The URL the
		// server sends back is the callback, which the WebView client has to intercept (returning
		// true) to finish signing in.
		String back = Screens.submitForm("https://api.twitter.com/oauth/authorize", page.substring(page.indexOf('?') + 1)
				+ "&session%5Busername_or_email%5D=ann_attends&session%5Bpassword%5D=tweet42");
		assertTrue(shadowOf(signIn.webView).getWebViewClient().shouldOverrideUrlLoading(signIn.webView, back));
		Screens.waitUntil(signIn::isFinishing);
		assertEquals(TwitterAuthorization.RESULT_AUTHORIZED, shadowOf(signIn).getResultCode());

		// The token is kept encrypted.
		SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);
		String stored = profile.getString(Twitter.ACCESS_TOKEN, "");
		// The stored value decrypts to a token starting with "at" and differs from it, so the
		// plain token is not what is stored. The empty string decrypts to the empty string.
		String token = TwitterAuthorization.decryptTwitter(stored);
		assertTrue(token.startsWith("at"));
		assertNotEquals(token, stored);
		assertTrue(TwitterAuthorization.decryptTwitter(profile.getString(Twitter.SECRET, "")).endsWith("-secret"));
		assertEquals("", TwitterAuthorization.decryptTwitter(""));

		// Handing RESULT_AUTHORIZED back to the list makes it start TwitterPost.
		shadowOf(twitter).receiveResult(authorization, TwitterAuthorization.RESULT_AUTHORIZED, null);
		Intent post = shadowOf(twitter).getNextStartedActivity();
		TwitterPost tweet = Robolectric.buildActivity(TwitterPost.class, post).setup().get();
		EditText field = (EditText) tweet.findViewById(R.id.postField);
		assertEquals("#testshow", field.getText().toString());
		// The field starts with "#testshow", which is 9 characters, so 140 − 9 = 131 characters
		// are left.
		assertEquals("131characters left", ((TextView) tweet.findViewById(R.id.charCountView)).getText().toString());
		field.append(" See you at booth 12");
		tweet.postClicked(null);
		assertEquals("Post successful.", ShadowToast.getTextOfLatestToast());
		assertTrue(tweet.isFinishing());
		// The newest status on the server is this post, sent from the account that signed in.
		JSONObject status = SampleShow.server().statuses().get(SampleShow.server().statuses().size() - 1);
		assertEquals("#testshow See you at booth 12", status.getString("text"));
		assertEquals("ann_attends", status.getString("from_user"));

		menu(twitter, "Sync");
		// Sync installs a new adapter, so the test waits for an adapter other than the one first
		// shown.
		Screens.waitUntil(() -> twitter.getListAdapter() != shown);
		assertEquals(4 + posted, twitter.getListAdapter().getCount());
		assertEquals("#testshow See you at booth 12", text(twitter, 0, R.id.content));
		// The new post tops the list, and its time is shown relative to now.
		assertTrue(text(twitter, 0, R.id.time).matches("Just Now|\\d+ seconds? ago"));
	}
}
