/*
 * Checks UserDatabase's per-user state on the synced sample show. It covers exhibitor bookmarks
 * and visits, which each toggle call flips; schedule bookmarks, which copy the session into
 * userScheduleItems; and action timings stored in userActions with their duration.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

	@Test
	public void bookmarksAndVisitsToggleOnAndOff() {
		Context ctx = SampleShow.sync();
		assertFalse(UserDatabase.isExhibitorBookmarked(ctx, "ex1"));
		UserDatabase.toggleExhibitorBookmark(ctx, "ex1");
		assertTrue(UserDatabase.isExhibitorBookmarked(ctx, "ex1"));
		assertEquals(1, UserDatabase.getBookmarkedExhibitors(ctx).size());
		UserDatabase.toggleExhibitorBookmark(ctx, "ex1");
		assertFalse(UserDatabase.isExhibitorBookmarked(ctx, "ex1"));
		assertTrue(UserDatabase.getBookmarkedExhibitors(ctx).isEmpty());

		UserDatabase.toggleExhibitorVisited(ctx, "ex3");
		assertTrue(UserDatabase.isExhibitorVisited(ctx, "ex3"));
		UserDatabase.toggleExhibitorVisited(ctx, "ex3");
		assertFalse(UserDatabase.isExhibitorVisited(ctx, "ex3"));
	}

	@Test
	public void aScheduleBookmarkCopiesTheSessionAndOnlyAllowedOnesCanBeRemoved() {
		Context ctx = SampleShow.sync();
		// Bookmarking session 1 copies its name and its 60-minute duration into userScheduleItems.
		UserDatabase.toggleScheduleBookmark(ctx, 1);
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE name = ? AND duration = 60", new String[] { "Opening Keynote" }));
		assertTrue(UserDatabase.canUnbookmarkSchedule(ctx, 1));

		// Session 3 can be unbookmarked before it is bookmarked, but once bookmarked
		// canUnbookmarkSchedule reports false.
		assertTrue(UserDatabase.canUnbookmarkSchedule(ctx, 3));
		UserDatabase.toggleScheduleBookmark(ctx, 3);
		assertFalse(UserDatabase.canUnbookmarkSchedule(ctx, 3));
	}

	@Test
	public void aTimedActionIsLoggedWithItsDuration() {
		Context ctx = SampleShow.sync();
		// Stopping a timing that was never started writes no row.
		UserDatabase.stopTimingAction(ctx, "Exhibitors", null);
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions", null));
		UserDatabase.timeAction(ctx, "Exhibitors", "ex1");
		UserDatabase.stopTimingAction(ctx, "Exhibitors", "ex1");
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = ? AND objectId = ? AND duration >= 0", new String[] { "Exhibitors", "ex1" }));
	}
}
