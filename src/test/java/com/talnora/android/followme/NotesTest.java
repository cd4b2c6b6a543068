/*
 * Robolectric tests of the Notes screen and the two stores it writes: map notes tied to a place
 * and a point, and notes linked to an exhibitor. The helpers build a Notes activity from an
 * intent, type into its edit text and pick Save or an Actions item, as a user would. The tests
 * then read the rows back through MapNote or UserDatabase, or reopen the note to see its text
 * restored. The last test follows the Actions dialog for emailing a map note and moving one.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.shotmobile.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * onOptionsItemSelected gets a bare item that carries only the title Save. Saving must finish
	 * the activity, and every caller of this helper checks that through the assertion here.
	 */
	private static Notes writeAndSave(Intent intent, String text) {
		Notes notes = Robolectric.buildActivity(Notes.class, intent).setup().get();
		((EditText) notes.findViewById(R.id.noteEditText)).setText(text);
		notes.onOptionsItemSelected(new RoboMenuItem().setTitle("Save"));
		assertTrue(notes.isFinishing());
		return notes;
	}

	private static String noteText(Notes notes) {
		return ((EditText) notes.findViewById(R.id.noteEditText)).getText().toString();
	}

	@Test
	public void aNoteDroppedOnTheMapIsSavedAtItsPointAndOpensAgainFromTheMap() {
		Context ctx = SampleShow.sync();
		HashMap<String, String> parameters = droppedOnHallA();
		writeAndSave(Notes.handleNotesActivity(ctx, parameters), "Meet Ann at the coffee cart");

		// Map notes are fetched per map id. The note dropped with map 1 appears there exactly once
		// and not on map 2, and the noteX and noteY strings come back as the floats 150.5 and 320.
		HashMap<String, MapNote> onTheMap = MapNote.getMapNotes(ctx, 1);
		assertEquals(1, onTheMap.size());
		MapNote note = onTheMap.values().iterator().next();
		assertEquals(150.5f, note.x, 0.001f);
		assertEquals(320f, note.y, 0.001f);
		assertTrue(MapNote.getMapNotes(ctx, 2).isEmpty());

		// A tap on the pin (TileMapView.onNoteSingleTap) opens the note with its text.
		parameters = new HashMap<String, String>();
		parameters.put("map", "1");
		// Reopening passes the saved note's id instead of coordinates, so the screen loads the
		// existing text rather than starting a new note.
		parameters.put("mapNoteId", Long.toString(note.id));
		parameters.put("placeServerId", "1");
		Notes reopened = Robolectric.buildActivity(Notes.class, Notes.handleNotesActivity(ctx, parameters)).setup().get();
		assertEquals("Meet Ann at the coffee cart", noteText(reopened));
		assertEquals("Notes", reopened.getTitle().toString());
	}

	@Test
	public void aShowLinkInAPageOpensTheExhibitorsNotesWhichKeepTheText() {
		Context ctx = SampleShow.sync();
		Intent page = new Intent(ctx, HTMLView.class).putExtra("html", "<a href=\"test-show://notes?exhibitor=ex2\">My notes</a>");
		HTMLView view = Robolectric.buildActivity(HTMLView.class, page).setup().get();
		// A true return means the client handled the show-scheme link itself by starting Notes,
		// instead of letting the WebView navigate.
		assertTrue(shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, "test-show://notes?exhibitor=ex2"));
		Intent opened = shadowOf(view).getNextStartedActivity();
		assertEquals(Notes.class.getName(), opened.getComponent().getClassName());

		writeAndSave(opened, "Ask about the planning demo");
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT linkedId, noteType, notes, synced FROM userNotes", null);
		assertTrue(c.moveToFirst());
		// Joining the four columns checks in one assertion that the note is linked to ex2 with
		// type exhibitor, holds the typed text, and has synced set to 0.
		assertEquals("ex2 exhibitor Ask about the planning demo 0", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3));
		c.close();
		// A fresh Notes built from the same intent shows the text is read back from storage, not
		// kept in the first activity.
		assertEquals("Ask about the planning demo", noteText(Robolectric.buildActivity(Notes.class, opened).setup().get()));
	}

	@Test
	public void aNewMapNoteIsEmailedAsAMapNoteAndMovedByItsId() {
		Context ctx = SampleShow.sync();
		// Actions, Email Note: the text is kept as the map note
		writeAndPickAction(ctx, "Meet Ann at the coffee cart", 0);
		// Item 0 of Actions stores the text as the map note without Save being picked, and
		// userNotes stays empty.
		assertEquals("Meet Ann at the coffee cart", mapNoteText(ctx));
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userNotes", null));

		// Actions, Move Note on another new note, saved: the map gets the note's id to move it
		Notes notes = writeAndPickAction(ctx, "Second note", 1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper after the positive button lets the dialog's posted work run
		// before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notes).getResultCode());
		// Returns -1 if the extra is absent. The id it holds must find the stored note at x 150.5.
		long moved = shadowOf(notes).getResultIntent().getLongExtra("moveMapNote", -1);
		assertEquals(150.5f, MapNote.getMapNote(ctx, moved).x, 0.001f);
	}

	/** The parameters TileMapView.dropNote gives for a long press on Exhibit Hall A. */
	private static HashMap<String, String> droppedOnHallA() {
		// Every value of the map is a string, so Notes has to parse the coordinates "150.5" and
		// "320.0" itself.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("map", "1");
		parameters.put("placeServerId", "1");
		parameters.put("noteX", "150.5");
		parameters.put("noteY", "320.0");
		return parameters;
	}

	/** A new note dropped on Exhibit Hall A, written and then the item of its Actions menu picked. */
	private static Notes writeAndPickAction(Context ctx, String text, int item) {
		// Each call starts a new note at the same point in Exhibit Hall A.
		Notes notes = Robolectric.buildActivity(Notes.class, Notes.handleNotesActivity(ctx, droppedOnHallA())).setup().get();
		((EditText) notes.findViewById(R.id.noteEditText)).setText(text);
		notes.onOptionsItemSelected(new RoboMenuItem().setTitle("Actions"));
		// clickOnItem picks by position in the Actions list, so item 0 and item 1 depend on the
		// order of that list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return notes;
	}

	private static String mapNoteText(Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes FROM userMapNotes", null);
		// Gives null when the table holds no row, so an absent map note shows up as a failed
		// comparison.
		String text = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return text;
	}
}
