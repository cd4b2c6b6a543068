/*
 * Exercises the meeting comment screen under Robolectric on the synced sample show: open starts it
 * with the extras it reads, send fills the body and picks the first menu item, and count totals a
 * table's rows. The tests then read the user database to check three things: a sent comment is
 * stored unsynced, the meeting's response row is flagged for upload whether it is new or already
 * synced, and an empty body stores nothing.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MeetingNewCommentTest {

	/**
	 * A comment on meeting m7 with Jane Roe, opened with the extras the screen reads (its caller,
	 * the meeting response detail, is not in the project).
	 */
	private static MeetingNewComment open(Context ctx) {
		Intent i = new Intent(ctx, MeetingNewComment.class);
		i.putExtra("to", "Jane Roe");
		i.putExtra("subject", "Product demo");
		i.putExtra("attendeeid", "att42");
		i.putExtra("meetingid", "m7");
		// Running create, start and resume fills the views from the extras before the test reads
		// them.
		return Robolectric.buildActivity(MeetingNewComment.class, i).create().start().resume().get();
	}

	private static void send(MeetingNewComment screen, String text) {
		((EditText) screen.findViewById(R.id.etBody)).setText(text);
		RoboMenu menu = new RoboMenu(screen);
		// Preparing the menu fills it, so item 0 is the send action, and the assert proves the
		// screen handled the selection.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(screen.onOptionsItemSelected(menu.getItem(0)));
	}

	private static int count(Context ctx, String table) {
		// The table name is concatenated into the SQL, so only the fixed names used below are
		// passed.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void theCommentIsStoredFlaggedForTheNextSync() {
		Context ctx = SampleShow.sync();
		MeetingNewComment screen = open(ctx);
		assertEquals("Compose", screen.getTitle().toString());
		assertEquals("To: Jane Roe", ((TextView) screen.findViewById(R.id.tvTo)).getText().toString());
		assertEquals("Subject: Product demo", ((TextView) screen.findViewById(R.id.tvSubject)).getText().toString());

		send(screen, "Can we meet at booth 12 instead?");
		assertTrue(screen.isFinishing());
		// The LIKE pattern fixes the date's layout without tying the test to a moment: digits
		// split by slashes and colons, then a space and any zone text.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingComments WHERE meetingServerId = 'm7' AND attendeeId = 'att42' AND text = ? AND synced = 0 AND date LIKE '____/__/__ __:__:__ %'",
				new String[] { "Can we meet at booth 12 instead?" }));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingResponses WHERE meetingId = 'm7' AND synced = 0", null));
	}

	@Test
	public void anEarlierSyncedResponseIsFlaggedAgainAndAnEmptyCommentIsNotStored() {
		Context ctx = SampleShow.sync();
		ContentValues response = new ContentValues();
		response.put("meetingId", "m7");
		response.put("response", 1);
		response.put("synced", 1);
		UserDatabase.getDatabase(ctx).insert("meetingResponses", null, response);

		send(open(ctx), "See you there");
		// One row, not two: the earlier response is updated in place, keeping response = 1 and
		// resetting synced to 0.
		assertEquals(1, count(ctx, "meetingResponses"));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingResponses WHERE meetingId = 'm7' AND response = 1 AND synced = 0", null));

		MeetingNewComment screen = open(ctx);
		send(screen, "");
		assertTrue(screen.isFinishing());
		assertEquals(1, count(ctx, "meetingComments"));
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingComments WHERE text = ''", null));
	}
}
