/*
 * Robolectric tests of the alerts list, the alert page and alert links. triggers inserts the
 * geofence and beacon triggers the device recorded; rows turns the list into strings, with day
 * titles as they are and unread alerts prefixed by "*", found by their bold title. click starts an
 * alert's page and page builds that AlertDetail and returns its HTML. The tests check the grouping
 * by day, the read marks after a resume, deep links, an alert deleted by a sync, the unread
 * counts, a German-language page and mark-all-read.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	/**
	 * The places and beacons the device met (triggers the device itself records): ga3 before
	 * ga1, so that a trigger's rowid is not its alert's; ga2 is not approved, ba2 has ended and
	 * ba3 was deleted by the show.
	 */
	static void triggers(Context ctx) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// The ga3 row goes in first, so the trigger rowids follow a different order than the
		// alerts' own.
		db.execSQL("INSERT INTO triggeredGeofencedAlerts (serverId, date, read) VALUES ('ga3', 1796000000, 0), ('ga1', 1796003600, 0), ('ga2', 1796007200, 0)");
		db.execSQL("INSERT INTO triggeredBeaconAlerts (serverId, triggerDate, read) VALUES ('ba1', 1796100000000, 0), ('ba2', 1789000000000, 0), ('ba3', 1796100000000, 0)");
	}

	/** The rows of the list: day titles, and alert titles with "*" before an unread one. */
	static List<String> rows(Alerts screen) {
		ListView list = (ListView) screen.findViewById(R.id.alertsList);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A null adapter gives an empty list instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Alert) {
				TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.list_complex_title);
				// Bold, compared with the shared default bold typeface, is how the list marks an
				// unread alert.
				rows.add((title.getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD) ? "*" : "") + title.getText());
			} else {
				// Non-Alert items are the day titles, printed through toString.
				rows.add(adapter.getItem(i).toString());
			}
		}
		return rows;
	}

	static Intent click(Alerts screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.alertsList);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return shadowOf(screen).getNextStartedActivity();
	}

	static String page(Intent i) {
		// setup() runs the page through resume, so its HTML is loaded by the time it is read.
		AlertDetail detail = Robolectric.buildActivity(AlertDetail.class, i).setup().get();
		return shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void alertsAreListedByDayReadOnesUnmarkedEachOpensItsPageAndOneDeletedGoes() throws Exception {
		Context ctx = SampleShow.sync();
		triggers(ctx);
		// As Main opens it.
		ActivityController<Alerts> controller = Robolectric.buildActivity(Alerts.class, new Intent(ctx, Alerts.class)).setup();
		Alerts screen = controller.get();
		assertEquals("Alerts", screen.getTitle().toString());
		assertEquals(Arrays.asList("Mon, Nov 30, 2026", "*You are near Acme", "Sun, Nov 29, 2026", "*Welcome to Hall A", "*Hall B lounge",
				"Fri, Nov 20, 2026", "*Demo at Acme", "*Keynote moved", "*Welcome to Test Show"), rows(screen));

		// Position 7 in the list above is "Keynote moved": 0 is Monday's title, 1 its alert, 2
		// Sunday's title, 3 and 4 its alerts, 5 Friday's title, and 6 and 7 its alerts.
		Intent conference = click(screen, 7);
		assertEquals(AlertDetail.class.getName(), conference.getComponent().getClassName());
		assertEquals(AlertConveniences.CONFERENCE_ALERT, conference.getStringExtra("type"));
		assertTrue(page(conference).contains("<h1>Keynote moved</h1><p class=\"date\">Sent at Friday Nov 20 <br> at 6:00 AM</p><div class=\"text\"><p dir=\"ltr\">The keynote is now in Room 1.</p>"));
		String beacon = page(click(screen, 1));
		assertTrue(beacon.contains("<h1>You are near Acme</h1>"));
		assertTrue(beacon.contains("<th>Exhibitor</th><td><a href=\"test-show://exhibitor?exhibitor=ex1\">Acme Robotics</a></td>"));
		assertTrue(page(click(screen, 3)).contains("<div class=\"text\"><p dir=\"ltr\">Coffee is served at the entrance.</p>"));
		// Pause and resume rebuild the list; the three alerts just opened have lost their "*".
		controller.pause().resume();
		assertEquals(Arrays.asList("Mon, Nov 30, 2026", "You are near Acme", "Sun, Nov 29, 2026", "Welcome to Hall A", "*Hall B lounge",
				"Fri, Nov 20, 2026", "*Demo at Acme", "Keynote moved", "*Welcome to Test Show"), rows(screen));

		// A link of the show to an alert (handleAlertAction) opens it by its serverId.
		FMUriLauncher.launchUri(screen, Uri.parse("test-show://alert?alert=al3"));
		String demo = page(shadowOf(screen).getNextStartedActivity());
		assertTrue(demo.contains("<h1>Demo at Acme</h1>"));
		assertTrue(demo.contains("Live robot demo at noon.<br>"));
		assertTrue(demo.contains("<a href=\"test-show://exhibitor?exhibitor=ex1\">Acme Robotics</a>"));

		// The show deletes al3: after the next sync it is gone.
		JSONArray rows = SampleShow.server().show(SampleShow.ABBREVIATION).getJSONObject("tables").getJSONArray("conferenceAlerts");
		JSONObject al3 = null;
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("serverId").equals("al3")) {
				al3 = (JSONObject) rows.remove(i);
			}
		}
		try {
			// The sync takes the deleted alert off the device, and the list drops it after the
			// next resume.
			assertTrue(SyncEngine.syncShow(ctx, null));
		} finally {
			rows.put(al3);
		}
		controller.pause().resume();
		assertEquals(Arrays.asList("Mon, Nov 30, 2026", "You are near Acme", "Sun, Nov 29, 2026", "Welcome to Hall A", "*Hall B lounge",
				"Fri, Nov 20, 2026", "Keynote moved", "*Welcome to Test Show"), rows(screen));
	}

	@Test
	public void unreadCountsFallAsAlertsAreReadAndAGeofencedAlertSpeaksTheUsersLanguage() {
		Context ctx = SampleShow.sync();
		triggers(ctx);
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userMessages (serverId, read, subject, date) VALUES ('m1', 0, 'Lunch?', 1796000000), ('m2', 1, 'Hello', 1796000000), ('m3', 0, 'Later', 4000000000)");
		// Unread counts: six alerts, and seven or eight once the messages are added, depending on
		// the flags given.
		assertEquals(6, AlertConveniences.getAllAlerts(ctx, false).size());
		assertEquals(7, AlertConveniences.getAllAlertsAndMessages(ctx, false, false).size());
		assertEquals(8, AlertConveniences.getAllAlertsAndMessages(ctx).size());

		// With the language set to "de", the geofenced alert shows its German title and text.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
		Alerts screen = Robolectric.buildActivity(Alerts.class, new Intent(ctx, Alerts.class)).setup().get();
		assertEquals("*Willkommen in Halle A", rows(screen).get(3));
		assertTrue(page(click(screen, 3)).contains("<h1>Willkommen in Halle A</h1><p class=\"date\">"));
		assertTrue(page(click(screen, 3)).contains("<div class=\"text\"><p dir=\"ltr\">Kaffee gibt es am Eingang.</p>"));
		// Opening an alert lowers the unread alert count from 6 to 5.
		assertEquals(5, AlertConveniences.getAllAlerts(ctx, false).size());

		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		// Menu item 0 followed by the dialog's positive button marks all alerts as read; idling
		// the main looper runs the work that was posted.
		assertTrue(screen.onOptionsItemSelected(menu.getItem(0)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, AlertConveniences.getAllAlerts(ctx, false).size());
		// Every alert is now read, while one message is still counted.
		assertEquals(1, AlertConveniences.getAllAlertsAndMessages(ctx, false, false).size());
		// The list still shows its rows, now without "*".
		assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
		assertTrue(rows(screen).contains("Willkommen in Halle A"));
	}

	@Test
	public void aLinkToAnAlertTheShowDeletedClosesItsPage() {
		SampleShow.sync();
		Intent link = AbstractsTest.follow("test-show://alert?alert=al-deleted");
		// A link to an alert id the show does not have opens a page that finishes at once.
		assertTrue(Robolectric.buildActivity(AlertDetail.class, link).setup().get().isFinishing());
	}
}
