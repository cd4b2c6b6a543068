/*
 * Robolectric tests of the session page, EventDetail, reached from a room's session list or from a
 * show link. The page is HTML loaded into a web view. Tests read the last loaded data and fire its
 * links through the web view client as a tap would. The tests cover My Schedule toggling, notes,
 * rating, handout download, and the static lookups that list screens use to mark sessions with
 * handouts or notes.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.DocumentsTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

	/** The session page a show link opens (FMUriLauncher's "event" action). */
	static ActivityController<EventDetail> openLink(Context ctx, String serverId) {
		// Launched from a plain context, the started activity is recorded on the application's
		// shadow rather than an activity's.
		FMUriLauncher.launchUri(ctx, Uri.parse("test-show://event?event=" + serverId));
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(EventDetail.class, i).setup();
	}

	static String page(EventDetail screen) {
		return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
	}

	static void tap(EventDetail screen, String url) {
		// Checks that the page really contains the link before faking the tap, and uses the page
		// as the failure message.
		assertTrue(page(screen), page(screen).contains("href=\"" + url + "\""));
		shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
	}

	static boolean scheduled(Context ctx, String serverId) {
		// Only schedule rows not flagged deleted count as scheduled.
		return UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted = 0", new String[] { serverId });
	}

	@Test
	public void aRoomListsItsSessionsAndOneOpensItsPage() {
		Context ctx = SampleShow.sync();
		// The room id is passed as an int extra.
		RoomSessionsList room = Robolectric.buildActivity(RoomSessionsList.class, new Intent(ctx, RoomSessionsList.class).putExtra("id", 4)).setup().get();
		ListView list = room.getListView();
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_complex_title)).getText().toString());
		}
		// The test expects these four sessions of room 4 in this order.
		assertEquals("[Opening Keynote, Robots on the Line, Sensor Networks, Keynote Q&A]", titles.toString());
		// Position 2 is "Sensor Networks", whose page the click must open.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
		Intent i = shadowOf(room).getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), i.getComponent().getClassName());
		assertTrue(page(Robolectric.buildActivity(EventDetail.class, i).setup().get()).contains("<h1>Sensor Networks</h1>"));
	}

	@Test
	public void theSessionPageAddsAndRemovesItFromMySchedule() {
		Context ctx = SampleShow.sync();
		EventDetail screen = openLink(ctx, "sc1").get();
		String html = page(screen);
		assertEquals("Event", screen.getTitle().toString());
		assertTrue(html, html.contains("<h1>Opening Keynote</h1><p class=\"time\">Wed, Mar 10, 2027 9:00 AM - 10:00 AM</p>"));
		assertTrue(html, html.contains("<a href=\"test-show://map?map=1&booth=4\">Room 1</a>"));
		assertTrue(html, html.contains("The year ahead in automation."));
		assertTrue(html, html.contains("<a href=\"test-show://speaker?speaker=sp1\">Ada Lindqvist</a> (Speaker)"));
		// The subsession's "&" is HTML-escaped in the link text.
		assertTrue(html, html.contains("<a href=\"test-show://event?event=sc91\">Keynote Q&amp;A</a> 10:00 AM - 10:30 AM"));

		tap(screen, "test-show://toggleSchedule");
		assertTrue(scheduled(ctx, "sc1"));
		assertTrue(page(screen).contains(">Remove from My Schedule<"));
		tap(screen, "test-show://toggleSchedule");
		assertFalse(scheduled(ctx, "sc1"));
		assertTrue(page(screen).contains(">Add to My Schedule<"));

		// A session the show keeps in the schedule can be added but not taken out.
		screen = openLink(ctx, "sc3").get();
		tap(screen, "test-show://toggleSchedule");
		assertTrue(scheduled(ctx, "sc3"));
		// Once added, this session's page has no toggle link at all.
		assertFalse(page(screen).contains("toggleSchedule"));
	}

	@Test
	public void theSessionPageShowsTheNotesAndRatesTheSession() {
		Context ctx = SampleShow.sync();
		ActivityController<EventDetail> controller = openLink(ctx, "sc1");
		EventDetail screen = controller.get();
		// The notes section is left out until a note exists.
		assertFalse(page(screen).contains("My Notes"));
		tap(screen, "test-show://notes?event=sc1");
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userNotes (linkedId, noteType, notes) VALUES ('sc1', 'event', 'Ask about cobots')");
		// The note is inserted behind the screen's back, so pause and resume make it rebuild the
		// page.
		controller.pause().resume();
		assertTrue(page(screen).contains("<h2>My Notes</h2><div class=\"notes\"><p dir=\"ltr\">Ask about cobots</p>"));

		tap(screen, "test-show://rateEvent");
		Intent rate = shadowOf(screen).getNextStartedActivity();
		assertEquals(EventRating.class.getName(), rate.getComponent().getClassName());
		assertEquals("sc1", rate.getStringExtra("id"));
	}

	@Test
	public void aHandoutDownloadsAndOpensForNotes() throws Exception {
		Context ctx = SampleShow.sync();
		EventDetail screen = openLink(ctx, "sc1").get();
		tap(screen, "test-show://sessionHandout?handout=sh1");
		// Before download the handout menu offers only downloading actions.
		assertArrayEquals(new String[] { "Download", "Download and Take Notes" }, menu());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String url = "https://static.vendor.example/test_show/keynote_slides.pdf";
		String path = null;
		// Polls by hand so it can also require completed = 1, the sessionHandout type and owning
		// server id 'se1'; it stops at the first match or after 100 tries.
		for (int i = 0; i < 100 && path == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1 AND type = 'sessionHandout' AND owningServerId = 'se1'", new String[] { url });
			path = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			Thread.sleep(100);
		}
		assertTrue(new File(path).length() > 0);

		tap(screen, "test-show://sessionHandout?handout=sh1");
		assertArrayEquals(new String[] { "Open", "Take Notes" }, menu());
		// Item 1, Take Notes, also starts ACTION_VIEW on the downloaded file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(path)), view.getData());
	}

	@Test
	public void theListsAdornmentsFindHandoutsAndNotesOfSubsessions() {
		Context ctx = SampleShow.sync();
		// sessionHasHandouts takes a numeric session id, while the subsession checks take a
		// schedule server id.
		assertTrue(EventDetail.sessionHasHandouts(ctx, 1));
		assertFalse(EventDetail.sessionHasHandouts(ctx, 2));
		assertFalse(EventDetail.subessionsHaveHandouts(ctx, "sc1"));
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO sessionHandouts (serverId, sessionId, name) VALUES ('sh91', 91, 'Q&A Sheet')");
		// The test expects a handout for session 91 to count as a handout of one of sc1's
		// subsessions.
		assertTrue(EventDetail.subessionsHaveHandouts(ctx, "sc1"));
		ArrayList<String> notes = new ArrayList<String>();
		notes.add("sc1");
		// A note on sc1 alone is not enough; a note on its subsession sc91 is.
		assertFalse(EventDetail.subsessionsHaveNotes(ctx, notes, "sc1"));
		notes.add("sc91");
		assertTrue(EventDetail.subsessionsHaveNotes(ctx, notes, "sc1"));
	}
}
