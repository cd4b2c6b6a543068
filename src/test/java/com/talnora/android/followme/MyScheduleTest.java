/*
 * Tests the user's own schedule screen on the synced sample show through a few shared helpers:
 * touch sends a down event at a time of day, longPress and choose work the context menu it raises,
 * and day reads the shown date with the view's description of its items. The tests bookmark
 * sessions or insert rows, move between days with the arrow buttons, and check four things: what
 * each day lists, which menu items a press offers, what removing writes, and how the editor adds,
 * changes and rejects an item. touch is also used by MeetingsTest.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyScheduleTest {

	static MySchedule open(Context ctx) {
		return Robolectric.buildActivity(MySchedule.class, new Intent(ctx, MySchedule.class)).setup().get();
	}

	static ScheduleView view(MySchedule screen) {
		return (ScheduleView) screen.findViewById(R.id.schedule);
	}

	static String day(MySchedule screen) {
		return ((TextView) screen.findViewById(R.id.dateText)).getText() + ": " + view(screen).getContentDescription();
	}

	/** Touches the view at the time of day (in hours), on the right of its items. */
	static void touch(ScheduleView view, float hours) {
		// y is the hour times the view's hour height in dp, scaled by density to pixels; at
		// density 1, 14.5 hours lies 14.5 × HOUR_HEIGHT pixels from the top.
		float y = hours * ScheduleView.HOUR_HEIGHT * view.getResources().getDisplayMetrics().density;
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent; the tests follow it with performClick or performLongClick,
		// which act at this spot.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - 5, y, 0));
	}

	/** The items of the context menu a long press at the time gives. */
	static ListAdapter longPress(ScheduleView view, float hours) {
		touch(view, hours);
		// The assert makes the helper fail when the press hits no item, since the dialog read next
		// would then be a stale one.
		assertTrue(view.performLongClick());
		return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
	}

	static String items(ListAdapter menu) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.getCount(); i++) {
			s.append(i > 0 ? ", " : "").append(menu.getItem(i));
		}
		return s.toString();
	}

	static void choose(int item) {
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Clicking the list row by position picks the menu item without needing its view.
		menu.getListView().performItemClick(null, item, item);
	}

	@Test
	public void mySchedulesDaysFollowTheArrowsAndALongPressRemovesAnItem() {
		Context ctx = SampleShow.sync();
		UserDatabase.toggleScheduleBookmark(ctx, 1);
		UserDatabase.toggleScheduleBookmark(ctx, 3);
		MySchedule screen = open(ctx);
		View left = screen.findViewById(R.id.leftButton), right = screen.findViewById(R.id.rightButton);
		assertEquals("Wed, Mar 10, 2027: Opening Keynote, 9:00 AM - 10:00 AM, Room 1", day(screen));
		// The left arrow is hidden on the first day and the right one on the last, so the schedule
		// runs over the three days seen here.
		assertEquals(View.INVISIBLE, left.getVisibility());
		right.performClick();
		assertEquals("Thu, Mar 11, 2027: Sensor Networks, 10:00 AM - 10:30 AM, Room 1", day(screen));
		right.performClick();
		assertEquals("Fri, Mar 12, 2027: ", day(screen));
		assertEquals(View.INVISIBLE, right.getVisibility());
		left.performClick();

		// The show keeps this one in the schedule: it can be viewed, not removed.
		assertEquals("View Bookmark", items(longPress(view(screen), 10.25f)));
		choose(0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
		// The extra is the session id passed to toggleScheduleBookmark, 3.
		assertEquals(3, detail.getLongExtra("id", 0));

		left.performClick();
		touch(view(screen), 12);
		// Noon has no item on the first day, so the long press is not handled and no menu appears.
		assertEquals(false, view(screen).performLongClick());
		assertEquals("View Bookmark, Remove Bookmark", items(longPress(view(screen), 9.5f)));
		choose(1);
		assertEquals("Wed, Mar 10, 2027: ", day(screen));
		// Removal leaves a row for sc1 with isDeleted = 1 and synced = 0.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = 'sc1' AND isDeleted = 1 AND synced = 0", null));
	}

	@Test
	public void anItemIsOnTheDaysItTakesUpInTheShowsTimeZone() {
		Context ctx = SampleShow.sync();
		// 10 PM to 1 AM, Chicago time
		UserDatabase.toggleScheduleBookmark(ctx, 92);
		// 11:30 PM on the second day in Chicago, already the third day in UTC
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (name, date, duration, location) VALUES ('Late Call', 1804829400, 20, '')");
		MySchedule screen = open(ctx);
		assertEquals("Wed, Mar 10, 2027: Night Robotics Hackathon, 10:00 PM - 1:00 AM, Hall B", day(screen));
		// 23.9 hours, 11:54 PM, still hits the session that runs past midnight.
		assertEquals("View Bookmark, Remove Bookmark", items(longPress(view(screen), 23.9f)));
		screen.findViewById(R.id.rightButton).performClick();
		assertEquals("Thu, Mar 11, 2027: Night Robotics Hackathon, 10:00 PM - 1:00 AM, Hall B\nLate Call, 11:30 PM - 11:50 PM", day(screen));
		// Cut at midnight: the session fills the day's first hour only.
		assertEquals("View Bookmark, Remove Bookmark", items(longPress(view(screen), 0.9f)));
		touch(view(screen), 1.1f);
		// At 1.1 hours nothing is there, since the session ends at 1:00 AM.
		assertEquals(false, view(screen).performLongClick());
		screen.findViewById(R.id.rightButton).performClick();
		// The third day is empty although Late Call's moment already falls on that day in UTC, so
		// days are split in the show's zone.
		assertEquals("Fri, Mar 12, 2027: ", day(screen));
	}

	@Test
	public void anItemOfTheUsersOwnIsAddedAndEditedAndShown() {
		Context ctx = SampleShow.sync();
		MySchedule screen = open(ctx);
		screen.findViewById(R.id.rightButton).performClick();
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		// Item 0 of the options menu opens the editor for a new item on the day shown, the second
		// day here.
		screen.onOptionsItemSelected(menu.getItem(0));
		Intent add = shadowOf(screen).getNextStartedActivity();
		EditEvent editor = Robolectric.buildActivity(EditEvent.class, add).setup().get();
		((EditText) editor.findViewById(R.id.name)).setText("Booth Visit");
		((EditText) editor.findViewById(R.id.location)).setText("Hall A");
		editor.findViewById(R.id.done_btn).performClick();
		assertTrue(editor.isFinishing());
		// Handing the editor's result back makes the schedule reload the day.
		shadowOf(screen).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// A new item defaults to noon for an hour, matching date 1804788000 and duration 60 in the
		// row below.
		assertEquals("Thu, Mar 11, 2027: Booth Visit, 12:00 PM - 1:00 PM, Hall A", day(screen));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userScheduleItems WHERE name = 'Booth Visit' AND date = 1804788000 AND duration = 60", null);
		assertTrue(c.moveToFirst());
		long rowid = c.getLong(0);
		c.close();

		touch(view(screen), 12.5f);
		view(screen).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		// Clicking the item passes its rowid, so the editor loads that row for changing.
		assertEquals(rowid, edit.getLongExtra("id", 0));
		editor = Robolectric.buildActivity(EditEvent.class, edit).setup().get();
		assertEquals("Hall A", ((EditText) editor.findViewById(R.id.location)).getText().toString());
		((EditText) editor.findViewById(R.id.name)).setText("Booth Visit, Acme");
		editor.findViewById(R.id.done_btn).performClick();
		shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("Thu, Mar 11, 2027: Booth Visit, Acme, 12:00 PM - 1:00 PM, Hall A", day(screen));
	}

	@Test
	public void anEndBeforeTheStartIsUndoneWithAWord() {
		Context ctx = SampleShow.sync();
		MySchedule screen = open(ctx);
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.getItem(0));
		EditEvent editor = Robolectric.buildActivity(EditEvent.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		editor.findViewById(R.id.end_time_btn).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 11:00 is before the default start of noon.
		picker.updateTime(11, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Make sure your event doesn't end before it begins!", ShadowToast.getTextOfLatestToast());
		// The end is reset to its previous 1:00 PM.
		assertEquals("1:00 PM", ((TextView) editor.findViewById(R.id.end_time_btn)).getText().toString());
	}
}
