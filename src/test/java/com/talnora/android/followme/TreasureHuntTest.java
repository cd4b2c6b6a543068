/*
 * Drives the treasure hunt from its launch link to a found goal. openHunt goes through
 * FMUriLauncher from an HTMLView to build the TreasureHunt activity. page reads the HTML last
 * loaded into the hunt's WebView, and enter hands a huntCode link to the WebView's client, as a
 * tap would. The tests check the goal list markup, the completedGoals rows in UserDatabase, the
 * toasts for unknown or repeated codes, and the trip through MyProfile when no profile is stored.
 * fillProfile writes the FM_Profile preferences that count as a profile; the first test also polls
 * the sample server for the uploaded user data.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TreasureHuntTest {

	/**
	 * The hunt id shared by the launch link, the code links and the completedGoals queries.
	 */
	private static final String HUNT = "7972b11da60c5d175a54392b02fa65da";

	/**
	 * The hunt, opened by Main's Treasure Hunt link through FMUriLauncher.
	 */
	private static TreasureHunt openHunt(Context ctx) {
		HTMLView from = Robolectric.buildActivity(HTMLView.class, new Intent(ctx, HTMLView.class)).setup().get();
		FMUriLauncher.launchUri(from, Uri.parse("test-show://hunt?hunt=" + HUNT));
		// launchUri only starts an activity from the HTMLView. The test reads that intent back and
		// builds TreasureHunt from it, since Robolectric does not launch started activities by
		// itself.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(TreasureHunt.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(TreasureHunt.class, i).setup().get();
	}

	private static String page(TreasureHunt hunt) {
		// The hunt renders its page with loadDataWithBaseURL, so this reads the latest render,
		// including any re-render after a code is entered.
		return shadowOf(hunt.webView).getLastLoadDataWithBaseURL().data;
	}

	private static boolean enter(TreasureHunt hunt, String code) {
		WebViewClient client = shadowOf(hunt.webView).getWebViewClient();
		// Returns true when the client handles the code link itself rather than letting the
		// WebView load it.
		return client.shouldOverrideUrlLoading(hunt.webView, "test-show://huntCode?hunt=" + HUNT + "&code=" + code);
	}

	private static void fillProfile(Context ctx) {
		// commit writes the preferences before returning, so the hunt sees the profile straight
		// away.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ann")
				.putString("last_name", "Lee").putString("email", "ann@example.com").commit();
	}

	@Test
	public void mainsHuntLinkOpensTheHuntAndAFoundCodeMarksItsGoalAndReachesTheServer() throws Exception {
		Context ctx = SampleShow.sync();
		fillProfile(ctx);
		String device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Snapshot of what the server held for this device before the code is entered; the poll
		// below uses it to tell a new upload from the old one. A null device id is queried as the
		// empty string.
		JSONObject sentBefore = SampleShow.server().userData(SampleShow.ABBREVIATION, device == null ? "" : device);
		TreasureHunt hunt = openHunt(ctx);

		assertEquals("Expo Treasure Hunt", hunt.getTitle().toString());
		String page = page(hunt);
		assertTrue(page, page.contains("<li id=\"1\" class=\"notcompleted\"><a href=\"test-show://exhibitor?exhibitor=ex1\">Visit Acme Robotics</a>"));
		assertTrue(page, page.contains("<li id=\"2\" class=\"notcompleted\"><a href=\"https://www.eventvendor.example/test_show/guide\">Read the show guide</a>"));
		assertTrue(page, page.contains("<li id=\"3\" class=\"notcompleted\">Find the lounge<p>Ask at the coffee bar.</p><span class=\"points\">20 points</span>"));
		assertFalse(page.contains("noprofile"));

		assertTrue(enter(hunt, "LOUNGE-3"));
		page = page(hunt);
		assertTrue(page, page.contains("<li id=\"3\" class=\"completed\">"));
		assertTrue(page, page.contains("20 points found"));
		// Only one goal is found, so the page shows no completion message.
		assertFalse(page.contains("class=\"completed\">You completed"));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = 3", new String[] { HUNT }));

		JSONObject sent = null;
		// The upload is not awaited by the hunt, so the test polls every 50 ms, up to 100 times
		// (about 5 seconds). It stops once the server returns an object other than the snapshot;
		// the objects are compared by reference.
		for (int i = 0; i < 100; i++) {
			sent = SampleShow.server().userData(SampleShow.ABBREVIATION, device == null ? "" : device);
			if (sent != null && sent != sentBefore) {
				break;
			}
			Thread.sleep(50);
		}
		// The last completedGoals entry uploaded is the goal just found.
		JSONArray goals = sent.getJSONObject("tables").getJSONArray("completedGoals");
		assertEquals(HUNT, goals.getJSONObject(goals.length() - 1).getString("huntId"));
		assertEquals(3, goals.getJSONObject(goals.length() - 1).getInt("goalId"));
	}

	@Test
	public void withoutAProfileTheCodeWaitsForItAndAnUnknownOrRepeatedCodeMarksNothing() {
		Context ctx = SampleShow.sync();
		TreasureHunt hunt = openHunt(ctx);
		assertTrue(page(hunt).contains("noprofile"));

		// Without a profile, the code is held back: the hunt starts MyProfile for a result with
		// request code 1, passing the hunt and the code as extras, and no goal is saved yet.
		assertTrue(enter(hunt, "ARM-101"));
		ShadowActivity.IntentForResult forResult = shadowOf(hunt).getNextStartedActivityForResult();
		assertEquals(1, forResult.requestCode);
		Intent profile = shadowOf(hunt).getNextStartedActivity();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(HUNT, profile.getStringExtra("hunt"));
		assertEquals("ARM-101", profile.getStringExtra("code"));
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals", null));

		// MyProfile saved: it hands the code back.
		fillProfile(ctx);
		// Mimics MyProfile handing the code link back under "uri". Because the profile now exists,
		// receiveResult with request code 1 makes the hunt run the link and mark goal 1.
		Intent result = new Intent();
		result.putExtra("uri", "test-show://huntCode?hunt=" + HUNT + "&code=ARM-101");
		shadowOf(hunt).receiveResult(profile, 1, result);
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = 1", new String[] { HUNT }));

		// A repeated code and an unknown code are both still handled by the client, but they only
		// raise a toast, so the count stays at 1.
		assertTrue(enter(hunt, "ARM-101"));
		assertEquals("You have already found this one.", ShadowToast.getTextOfLatestToast());
		assertTrue(enter(hunt, "NO-SUCH-CODE"));
		assertEquals("That code is not part of the hunt.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals", null).getCount());
		assertTrue(page(hunt).contains("<li id=\"1\" class=\"completed\">"));
		// Neither code reopened MyProfile now that a profile is stored.
		assertNull(shadowOf(hunt).getNextStartedActivity());
	}
}
