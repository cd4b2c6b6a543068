/*
 * Walks the hit list, the route through a place's bookmarked booths. With no bookmarks, the hit
 * list link only shows a dialog that explains the list. With three booths bookmarked, the places
 * list counts them and the place's screen orders them by distance. Marking one booth as visited
 * makes the refreshed route start from that booth.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HitListTest {

	private static Intent followHitListLink(Context ctx) {
		HTMLView page = Robolectric.buildActivity(HTMLView.class, new Intent(ctx, HTMLView.class).putExtra("html", "<a href=\"test-show://hitList\">Hit List</a>")).setup().get();
		assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "test-show://hitList"));
		// The Intent the link started; the first test shows that it names no component when only
		// the dialog is shown.
		return shadowOf(page).getNextStartedActivity();
	}

	private static String rows(ListView list, int caption, int secondCaption) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is built fresh from the adapter and read as "caption / second caption; ".
			rows.append(((TextView) row.findViewById(caption)).getText()).append(" / ").append(((TextView) row.findViewById(secondCaption)).getText()).append("; ");
		}
		return rows.toString();
	}

	@Test
	public void theBookmarkedBoothsOfAPlaceAreVisitedNearestFirstFromTheLastOneVisited() {
		Context ctx = SampleShow.sync();
		// With nothing bookmarked the link only explains the hit list.
		assertNull(followHitListLink(ctx).getComponent());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("You must have bookmarked exhibitors"));

		for (String exhibitor : new String[] { "ex3", "ex1", "ex2" }) {
			UserDatabase.toggleExhibitorBookmark(ctx, exhibitor);
		}
		HitListPlaces places = Robolectric.buildActivity(HitListPlaces.class, followHitListLink(ctx)).setup().get();
		ListView list = places.getListView();
		// The regex drops everything up to the first "; ", which removes the first row, so only
		// the place rows are compared.
		assertEquals("Exhibit Hall A / 3 Out Of 3 Booths To Visit; ", rows(list, android.R.id.text1, android.R.id.text2).replaceFirst("^[^;]*; ", ""));
		// Row 1 is Exhibit Hall A, and its Intent carries placeId as the string "1".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent hall = shadowOf(places).getNextStartedActivity();
		assertEquals("1", hall.getStringExtra("placeId"));

		HitListToVisit toVisit = Robolectric.buildActivity(HitListToVisit.class, hall).setup().get();
		ListView booths = toVisit.getListView();
		// With no entrance to Hall A the way starts at its corner.
		assertEquals("Please Select Start Point / Tap to select a booth or exit to start at.; 1. Acme Robotics / 101; 2. Blue Sky Software / 205; 3. Cobalt Sensors / 310; ",
				rows(booths, R.id.caption, R.id.secondCaption));

		// Booth 310 checked, the refreshed way starts there: 205 is nearer than 101.
		booths.getAdapter().getView(3, null, booths).findViewById(R.id.bookmark).performClick();
		// A menu item titled "Sync" refreshes the route after the booth is marked.
		toVisit.onOptionsItemSelected(new RoboMenuItem().setTitle("Sync"));
		assertEquals("Start Point Selected / Tap to select a booth or exit to start at.; 1. Blue Sky Software / 205; 2. Acme Robotics / 101; Cobalt Sensors / 310; ",
				rows(booths, R.id.caption, R.id.secondCaption));
		// One of three booths visited shows as 33%.
		assertEquals("33% Visited", ((TextView) toVisit.findViewById(R.id.visitedTv)).getText().toString());
		// A freshly opened places list reads the visited state back, leaving 2 out of 3 to visit.
		assertEquals("Exhibit Hall A / 2 Out Of 3 Booths To Visit; ",
				rows(Robolectric.buildActivity(HitListPlaces.class).setup().get().getListView(), android.R.id.text1, android.R.id.text2).replaceFirst("^[^;]*; ", ""));
	}
}
