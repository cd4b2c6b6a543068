/*
 * Robolectric tests of FMSearchableActivity. search sends the intent the system would and checks
 * the manifest routes it to this screen. It then waits for the result count to show. rows flattens
 * the list to "TYPE name" lines, and click taps the row matching one line. The tests check the
 * rows, the count text and the screen each row opens.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** The search the system starts from Main's search key, run until its count is shown. */
	private static FMSearchableActivity search(Context ctx, String query) throws InterruptedException {
		Intent i = new Intent(Intent.ACTION_SEARCH).setPackage(ctx.getPackageName()).putExtra(SearchManager.QUERY, query);
		// Confirms ACTION_SEARCH for this package resolves to the search screen before it is built
		// with an explicit class.
		assertEquals(FMSearchableActivity.class.getName(), ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		FMSearchableActivity a = Robolectric.buildActivity(FMSearchableActivity.class, i.setClass(ctx, FMSearchableActivity.class)).setup().get();
		// Results arrive later, so this polls up to 200 rounds of 50 ms, about 10 seconds, idling
		// the main looper until the count is visible.
		for (int n = 0; n < 200 && a.findViewById(R.id.resultCount).getVisibility() != View.VISIBLE; n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	/** Each row as "TYPE name". */
	private static String rows(FMSearchableActivity a) {
		ListView list = a.getListView();
		StringBuilder s = new StringBuilder();
		// An unset adapter yields an empty string rather than failing.
		for (int n = 0; list.getAdapter() != null && n < list.getAdapter().getCount(); n++) {
			View row = list.getAdapter().getView(n, null, list);
			s.append(((TextView) row.findViewById(R.id.type)).getText()).append(' ').append(((TextView) row.findViewById(R.id.title)).getText()).append('\n');
		}
		return s.toString();
	}

	private static Intent click(FMSearchableActivity a, String row) {
		ListView list = a.getListView();
		// The position is the index of the exact "TYPE name" line among the current rows.
		int position = Arrays.asList(rows(a).split("\n")).indexOf(row);
		// The position is passed as the id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, long id, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getLongExtra("id", 0));
	}

	@Test
	public void aQueryFindsExhibitorsSessionsSpeakersAndAlertsThatOpenTheirScreens() throws Exception {
		Context ctx = SampleShow.sync();
		FMSearchableActivity a = search(ctx, "robot");
		assertEquals("Search for \"robot\"", a.getTitle().toString());
		String rows = rows(a);
		// Event matches come before exhibitor matches.
		assertTrue(rows, rows.startsWith("EVENT Robots on the Line\nEXHIBITOR Acme Robotics\n"));
		// The count text must equal the number of rows shown.
		assertEquals(rows, "Your search returned " + rows.split("\n").length + " results.", ((TextView) a.findViewById(R.id.resultCount)).getText().toString());
		assertOpens(ExhibitorDetail.class, 1, click(a, "EXHIBITOR Acme Robotics"));
		assertOpens(EventDetail.class, 2, click(a, "EVENT Robots on the Line"));
		assertOpens(EventDetail.class, 92, click(a, "EVENT Night Robotics Hackathon"));
		assertOpens(SpeakerDetailHTML.class, 1, click(a, "SPEAKER Ada Lindqvist"));
		assertOpens(AlertDetail.class, 3, click(a, "ALERT Demo at Acme"));
	}

	@Test
	public void theSameQueryOnANewSearchScreenSearchesAgain() throws Exception {
		Context ctx = SampleShow.sync();
		String rows = rows(search(ctx, "robot"));
		assertTrue(rows, rows.contains("EXHIBITOR Acme Robotics\n"));
		// A new screen with the same query runs the search again and gives identical rows.
		assertEquals(rows, rows(search(ctx, "robot")));
	}

	@Test
	public void aSearchWithNoResultAndOneThatSkipsUnlistedSessions() throws Exception {
		Context ctx = SampleShow.sync();
		// "robot" alone matches, yet "robot zeppelin" returns nothing, so every word of a query
		// must match.
		for (String query : new String[] {"zeppelin", "robot zeppelin"}) {
			FMSearchableActivity a = search(ctx, query);
			assertEquals("", rows(a));
			assertEquals("Your search returned 0 results.", ((TextView) a.findViewById(R.id.resultCount)).getText().toString());
		}
		// Session 42 says "Questions from the floor." but is unlisted.
		assertEquals("EVENT Keynote Q&A\n", rows(search(ctx, "questions")));
	}
}
