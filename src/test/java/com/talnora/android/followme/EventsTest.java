/*
 * Robolectric tests of the session list (Events), the track filter screens and the Tracks screen,
 * over the sample show's sessions. The helpers open, click and day mirror those in AbstractsTest,
 * and rows flattens a ListView into one string with section titles in brackets. The tests walk
 * from filters or track kinds to a day's sessions, search across days, carry the chosen tracks
 * along, and handle tracks or schedules that have no sessions.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	static <T extends Activity> T open(Class<T> screen, Intent i) {
		// A wrong target fails on this line, before the activity is built.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** The list's rows: a section's title in brackets, else the row's title. */
	static String rows(ListView list) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.list_header_title);
			TextView title = (TextView) row.findViewById(R.id.list_complex_title);
			// Checked in this order: a section header, then a complex row's title, and last the
			// row itself as a TextView, as filter rows such as "Browse by Day" are.
			rows.add(header != null ? "[" + header.getText() + "]" : title != null ? title.getText().toString() : ((TextView) row).getText().toString());
		}
		// List.toString gives the form "[a, b]" that the tests compare.
		return rows.toString();
	}

	static Intent click(Activity screen, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return shadowOf(screen).getNextStartedActivity();
	}

	static String day(Activity screen) {
		return ((TextView) screen.findViewById(R.id.dateText)).getText().toString();
	}

	@Test
	public void sessionsByDayAreSearchableAndOpenTheirPage() {
		Context ctx = SampleShow.sync();
		// Two kinds of tracks: the link asks how to browse.
		TracksFilterActivity filter = open(TracksFilterActivity.class, Events.handleEventsAction(ctx, new HashMap<String, String>()));
		assertEquals("[Browse by Day, Browse by Level, Browse by Track]", rows(filter.getListView()));
		Events events = open(Events.class, click(filter, filter.getListView(), 0));
		ListView list = events.getListView();
		assertEquals("Wed, Mar 10, 2027", day(events));
		assertEquals("[[9am], Opening Keynote, [11am], Robots on the Line, [10pm], Night Robotics Hackathon]", rows(list));
		// On the first day there is no earlier day, so the left button is hidden.
		assertEquals(View.INVISIBLE, events.findViewById(R.id.leftButton).getVisibility());
		events.findViewById(R.id.rightButton).performClick();
		assertEquals("Thu, Mar 11, 2027", day(events));
		assertEquals("[[10am], Sensor Networks]", rows(list));

		((EditText) events.findViewById(R.id.searchText)).setText("robot");
		// Searching hides the day bar and looks across every day: both matches come from different
		// days.
		assertEquals(View.GONE, events.findViewById(R.id.dateLayout).getVisibility());
		assertEquals("[Robots on the Line, Night Robotics Hackathon]", rows(list));
		// Row 1 of the search result is the hackathon, session id 92.
		Intent detail = click(events, list, 1);
		assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(92, detail.getLongExtra("id", 0));
		((EditText) events.findViewById(R.id.searchText)).setText("nothing like it");
		assertEquals(View.VISIBLE, events.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void aSearchWordGivenTwiceFindsTheSameSessions() {
		Context ctx = SampleShow.sync();
		Events events = open(Events.class, new Intent(ctx, Events.class));
		((EditText) events.findViewById(R.id.searchText)).setText("robot line robot");
		assertEquals("[Robots on the Line, Night Robotics Hackathon]", rows(events.getListView()));
	}

	@Test
	public void theTrackFilterKeepsItsSelectionDownTheWayAndStartsClearAgain() {
		Context ctx = SampleShow.sync();
		TracksFilterActivity filter = open(TracksFilterActivity.class, Events.handleEventsAction(ctx, new HashMap<String, String>()));
		// Row 2 is "Browse by Track".
		TracksListActivity tracks = open(TracksListActivity.class, click(filter, filter.getListView(), 2));
		assertEquals("[Automation, Sensing]", rows(tracks.getListView()));
		// Automation chosen: only the level is left to choose, and only the level it has.
		TracksFilterActivity next = open(TracksFilterActivity.class, click(tracks, tracks.getListView(), 0));
		assertEquals("[Browse by Day, Browse by Level]", rows(next.getListView()));
		TracksListActivity levels = open(TracksListActivity.class, click(next, next.getListView(), 1));
		assertEquals("[Beginner]", rows(levels.getListView()));
		Intent chosen = click(levels, levels.getListView(), 0);
		// Copied into a TreeMap so the keys print in a fixed order; selectedTracks maps each kind
		// of track to the id chosen for it.
		assertEquals("{Level=tr91, track=tr1}", new java.util.TreeMap<Object, Object>((HashMap<?, ?>) chosen.getSerializableExtra("selectedTracks")).toString());
		assertEquals("[[9am], Opening Keynote, [11am], Robots on the Line]", rows(open(Events.class, chosen).getListView()));

		// Back on the first screen nothing is chosen.
		Events all = open(Events.class, click(filter, filter.getListView(), 0));
		assertEquals("[[9am], Opening Keynote, [11am], Robots on the Line, [10pm], Night Robotics Hackathon]", rows(all.getListView()));
	}

	@Test
	public void theTracksScreenGoesFromAKindOfTrackToItsTracksAndTheirDays() {
		Context ctx = SampleShow.sync();
		Tracks kinds = open(Tracks.class, new Intent(ctx, Tracks.class));
		assertEquals("[Browse by Track, Browse by Level]", rows(kinds.getListView()));
		Tracks levels = open(Tracks.class, click(kinds, kinds.getListView(), 1));
		assertEquals("[Beginner, Expert]", rows(levels.getListView()));
		Tracks beginner = open(Tracks.class, click(levels, levels.getListView(), 0));
		assertEquals("[Browse by Track]", rows(beginner.getListView()));
		// Clicks the first list_complex_title view in the screen's layout, which starts the day
		// view, as Browse by Day does below.
		beginner.findViewById(R.id.list_complex_title).performClick();
		Intent days = shadowOf(beginner).getNextStartedActivity();
		assertEquals("[[9am], Opening Keynote, [11am], Robots on the Line]", rows(open(Events.class, days).getListView()));
	}

	@Test
	public void browsingTracksWithoutATypeListsTracksWhoseSessionsHaveOne() {
		Context ctx = SampleShow.sync();
		// Every session given the same type; the levels are still listed.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE sessions SET type = 'Talk'");
		Tracks kinds = open(Tracks.class, new Intent(ctx, Tracks.class));
		Tracks levels = open(Tracks.class, click(kinds, kinds.getListView(), 1));
		assertEquals("[Beginner, Expert]", rows(levels.getListView()));
	}

	@Test
	public void aKindOfTrackWithNoSessionsIsNotListedAndTheTappedKindOpens() {
		Context ctx = SampleShow.sync();
		// Adds a track of a new kind that no session uses.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO tracks (serverId, title, trackType) VALUES ('tr93', 'Lobby', 'Area')");
		Tracks kinds = open(Tracks.class, new Intent(ctx, Tracks.class));
		assertEquals("[Browse by Track, Browse by Level]", rows(kinds.getListView()));
		Intent level = click(kinds, kinds.getListView(), 1);
		// The tracktype extra is an array holding the kind that was tapped.
		assertEquals("[Level]", java.util.Arrays.toString(level.getStringArrayExtra("tracktype")));
		// Nor is it listed for a chosen track, with which it shares no session.
		Tracks levels = open(Tracks.class, level);
		Tracks beginner = open(Tracks.class, click(levels, levels.getListView(), 0));
		assertEquals("[Browse by Track]", rows(beginner.getListView()));
	}

	@Test
	public void theTracksScreensBrowseByDayListsEverySession() {
		Context ctx = SampleShow.sync();
		Tracks kinds = open(Tracks.class, new Intent(ctx, Tracks.class));
		kinds.findViewById(R.id.list_complex_title).performClick();
		Events days = open(Events.class, shadowOf(kinds).getNextStartedActivity());
		assertEquals("[[9am], Opening Keynote, [11am], Robots on the Line, [10pm], Night Robotics Hackathon]", rows(days.getListView()));
	}

	@Test
	public void aShowWithNoScheduledEventsOpensAnEmptyList() {
		Context ctx = SampleShow.sync();
		// With no schedules the list is empty and there is no later day to go to.
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM schedules");
		// As the dashboard and the Tracks screen's Browse by Day open it.
		Events events = open(Events.class, new Intent(ctx, Events.class));
		assertEquals(View.VISIBLE, events.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.INVISIBLE, events.findViewById(R.id.rightButton).getVisibility());
	}
}
