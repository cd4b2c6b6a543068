/*
 * Robolectric tests of EventRating, the native screen for rating a session with rating bars and a
 * comment box. The screen shows the show's question texts, hides the unused fourth and fifth
 * questions, and prefills a rating saved earlier. Its options menu item saves to
 * userScheduleRatings and logs an "Event Rated" action. Back only asks for confirmation once
 * something was edited.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventRatingTest {

	/**
	 * The rating of the opening keynote, opened with the schedule's server id as the "id" extra
	 * (its caller, the event detail, is not in the project).
	 */
	private static EventRating open(Context ctx) {
		Intent i = new Intent(ctx, EventRating.class);
		i.putExtra("id", "sc1");
		return Robolectric.buildActivity(EventRating.class, i).create().start().resume().get();
	}

	private static String text(EventRating screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static RatingBar bar(EventRating screen, int id) {
		return (RatingBar) screen.findViewById(id);
	}

	@Test
	public void itAsksTheShowsQuestionsAndSavesTheRating() {
		Context ctx = SampleShow.sync();
		EventRating screen = open(ctx);

		assertEquals("Rating", screen.getTitle().toString());
		assertEquals("Overall Rating", text(screen, R.id.overall_text));
		assertEquals("How useful was the content?", text(screen, R.id.q1_text));
		assertEquals("Would you recommend this session?", text(screen, R.id.q3_text));
		// The sample show has no fourth or fifth question, so those views are hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.q4_text).getVisibility());
		assertEquals(View.GONE, bar(screen, R.id.q5_rating).getVisibility());

		bar(screen, R.id.overall_rating).setRating(4);
		bar(screen, R.id.q1_rating).setRating(5);
		bar(screen, R.id.q3_rating).setRating(2);
		((EditText) screen.findViewById(R.id.comments)).setText("Great demos");
		// onPrepareOptionsMenu fills the fake menu, and item 0 is the save action.
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(screen.onOptionsItemSelected(menu.getItem(0)));

		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = 'sc1'", null);
		assertTrue(c.moveToFirst());
		// Bars left untouched, q2, q4 and q5, are stored as 0.
		assertEquals("4 5 0 2 0 0 Great demos", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getString(6));
		c.close();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = 'Event Rated' AND objectId = 'sc1'", null));

		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(screen.isFinishing());
		// The screen stays open until the confirmation dialog's neutral button is pressed.
		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSavedRatingIsShownAgainAndBackAsksOnlyOnceItChanged() {
		Context ctx = SampleShow.sync();
		// Saves rating 3, q1 4, q2 1 and q3 5 with a comment, which the screen must show again.
		UserDatabase.rateSession(ctx, "sc1", 3, 4, 1, 5, 0, 0, "Too short");

		EventRating screen = open(ctx);
		assertEquals(3f, bar(screen, R.id.overall_rating).getRating(), 0f);
		assertEquals(1f, bar(screen, R.id.q2_rating).getRating(), 0f);
		assertEquals("Too short", text(screen, R.id.comments));
		screen.onBackPressed();
		// With nothing edited, back finishes at once and no dialog appears.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertTrue(screen.isFinishing());

		screen = open(ctx);
		((EditText) screen.findViewById(R.id.comments)).setText("Too short, but good");
		// After editing the comment, back shows a dialog and keeps the screen open.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
