/*
 * Robolectric tests of the exhibitor screens after a sample-show sync. They cover the A-to-Z list
 * with letter headers and search, browsing by category and by location, and the locate-me search
 * that opens a booth on the map. They also cover the exhibitor page's web links: bookmarks,
 * visits, notes, booth, products and handouts, whether locked or open. Finally they test meeting
 * requests sent to an exhibitor's staff. Screens are opened and clicked through helpers from
 * AbstractsTest. Links on pages are fired by calling the WebViewClient directly. Anything loaded
 * in the background is awaited with ExhibitorAvailabilityTest.waitFor.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.click;
import static com.talnora.android.followme.AbstractsTest.follow;
import static com.talnora.android.followme.AbstractsTest.open;
import static com.talnora.android.followme.AbstractsTest.page;
import static com.talnora.android.followme.AbstractsTest.tap;
import static com.talnora.android.followme.ExhibitorAvailabilityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

	private static final String CATALOG = "https://static.vendor.example/test_show/exhibitors/acme-catalog.pdf";
	/**
	 * Each letter header is followed by its exhibitors. Headers appear only for letters that are
	 * in use, and the accented name is filed under E.
	 */
	private static final List<String> ALL = List.of("A", "Acme Robotics", "B", "Blue Sky Software", "C", "Cobalt Sensors",
			"E", "\u00c9cran Systems", "Epsilon Drives");

	/** The list as shown: section titles and each row's title. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Plain String items are the section headers. For every other item the row view is
			// built, with a null convertView so it is a fresh view, and its title text is read.
			rows.add(adapter.getItem(i) instanceof String ? (String) adapter.getItem(i)
					: ((TextView) adapter.getView(i, null, list).findViewById(R.id.list_complex_title)).getText().toString());
		}
		return rows;
	}

	private static Exhibitors exhibitors(Intent intent) throws Exception {
		Exhibitors list = open(Exhibitors.class, intent);
		// The screen shows another adapter until the data has loaded. Only then is it replaced by
		// a SeparatedListAdapter, so the test waits on the type.
		waitFor(() -> list.getListAdapter() instanceof SeparatedListAdapter);
		return list;
	}

	private static void search(Exhibitors list, String text) throws Exception {
		// Filtering installs a new adapter, so a changed reference means the search has finished.
		// If the text led to no new adapter, waitFor would fail.
		ListAdapter before = list.getListAdapter();
		((EditText) list.findViewById(R.id.searchText)).setText(text);
		waitFor(() -> list.getListAdapter() != before);
	}

	@Test
	public void exhibitorsAToZAreSearchableAndBrowsedByCategoryAndByLocation() throws Exception {
		SampleShow.sync();
		ExhibitorLauncher launcher = open(ExhibitorLauncher.class, follow("test-show://exhibitors"));
		launcher.findViewById(R.id.allExhibitorsButton).performClick();
		Exhibitors all = exhibitors(shadowOf(launcher).getNextStartedActivity());
		assertEquals(ALL, rows(all.getListView()));
		search(all, "sensors");
		assertEquals(List.of("C", "Cobalt Sensors"), rows(all.getListView()));
		// Position 1 is the row just below header "C". Its click passes exhibitor id 3.
		assertEquals(3, click(all, all.getListView(), 1).getLongExtra("id", 0));

		launcher.findViewById(R.id.allCategoriesButton).performClick();
		ExhibitorCategories categories = open(ExhibitorCategories.class, shadowOf(launcher).getNextStartedActivity());
		// Each category title carries its exhibitor count in parentheses.
		assertEquals(List.of("Automation (2)", "Software (2)"), rows(categories.getListView()));
		Exhibitors automation = exhibitors(click(categories, categories.getListView(), 0));
		assertEquals(List.of("A", "Acme Robotics", "C", "Cobalt Sensors"), rows(automation.getListView()));

		launcher.findViewById(R.id.allLocationsButton).performClick();
		ExhibitorLocations locations = open(ExhibitorLocations.class, shadowOf(launcher).getNextStartedActivity());
		assertEquals(List.of("Exhibit Hall A", "Hall B"), rows(locations.getListView()));
		Exhibitors hallB = exhibitors(click(locations, locations.getListView(), 1));
		assertEquals(List.of("E", "\u00c9cran Systems"), rows(hallB.getListView()));
	}

	@Test
	public void aCategoryLinkListsThatCategoryUnderPlainLettersAndAnUnknownOneListsAll() throws Exception {
		SampleShow.sync();
		Exhibitors software = exhibitors(follow("test-show://exhibitors?category=cat2"));
		assertEquals("Software", software.getTitle().toString());
		assertEquals(List.of("B", "Blue Sky Software", "E", "\u00c9cran Systems"), rows(software.getListView()));
		search(software, "sky");
		assertEquals(List.of("B", "Blue Sky Software"), rows(software.getListView()));
		// A category id that does not exist falls back to the full list, not an empty one.
		assertEquals(ALL, rows(exhibitors(follow("test-show://exhibitors?category=nosuch")).getListView()));
	}

	@Test
	public void locateMeFindsAnExhibitorOrRoomByNameOrBoothAndOpensItsBoothOnTheMap() throws Exception {
		Context ctx = SampleShow.sync();
		ExhibitorSearchList locate = open(ExhibitorSearchList.class, new Intent(ctx, ExhibitorSearchList.class).putExtra("comingFromPlace", 1L));
		EditText field = (EditText) locate.findViewById(R.id.searchField);
		field.setText("room");
		// Advancing the main looper's clock lets any search work posted with a delay run before
		// the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of("Room 1"), rows(locate.getListView()));
		// "31" appears in no name, so this match comes from the booth rather than the name.
		field.setText("31");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of("Cobalt Sensors"), rows(locate.getListView()));

		Intent map = click(locate, locate.getListView(), 0);
		assertEquals(TileMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getLongExtra("id", 0));
		assertEquals("3", map.getStringExtra("initialBoothServerId"));
		assertTrue(map.getBooleanExtra("clickThroughAllowed", false));
	}

	@Test
	public void routingToABoothWithNoKnownStartOpensItsMap() throws Exception {
		Context ctx = SampleShow.sync();
		ExhibitorSearchList locate = open(ExhibitorSearchList.class, new Intent(ctx, ExhibitorSearchList.class).putExtra("routing", true));
		((EditText) locate.findViewById(R.id.searchField)).setText("31");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Routing without a known start does not open anything directly. It shows a choice dialog,
		// and its first item opens the map.
		assertNull(click(locate, locate.getListView(), 0));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent map = shadowOf(locate).getNextStartedActivity();
		assertEquals(TileMap.class.getName(), map.getComponent().getClassName());
		assertEquals("3", map.getStringExtra("initialBoothServerId"));
	}

	@Test
	public void anExhibitorsPageKeepsBookmarkVisitAndNotesShowsBoothAndProductsAndDownloadsAnOpenHandout() throws Exception {
		Context ctx = SampleShow.sync();
		ExhibitorDetail detail = open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex1"));
		String page = page(detail);
		// The page HTML is the assertion message, so a failure shows what was actually rendered.
		assertTrue(page, page.contains("<h1>Acme Robotics</h1>") && page.contains("Industrial robots and arms.") && page.contains("<th>Founded</th><td>1998</td>")
				&& page.contains(">Automation</a>") && page.contains("href=\"booth://1:1\"") && page.contains("Arm X2</a>") && page.contains(">Acme catalog</a>"));

		WebViewClient client = shadowOf(detail.webView).getWebViewClient();
		// Calling the client with these URLs stands in for taps on the page's links. Each one must
		// update the user database or start the matching screen.
		client.shouldOverrideUrlLoading(detail.webView, "test-show://toggleBookmark");
		client.shouldOverrideUrlLoading(detail.webView, "test-show://toggleVisit");
		client.shouldOverrideUrlLoading(detail.webView, "bookmarkproduct://pr1");
		assertTrue(UserDatabase.isExhibitorBookmarked(ctx, "ex1") && UserDatabase.isExhibitorVisited(ctx, "ex1") && UserDatabase.isProductBookmarked(ctx, "pr1"));
		client.shouldOverrideUrlLoading(detail.webView, "test-show://notes");
		Intent notes = shadowOf(detail).getNextStartedActivity();
		// The three extras are joined so one assertion checks the linked id, the type and the name
		// together.
		assertEquals("ex1 exhibitor Acme Robotics", notes.getStringExtra("linkedId") + " " + notes.getStringExtra("type") + " " + notes.getStringExtra("linkedName"));
		client.shouldOverrideUrlLoading(detail.webView, "booth://1:1");
		Intent map = shadowOf(detail).getNextStartedActivity();
		// The booth link "1:1" becomes map id 1 and booth id 1, plus the exhibitor to select.
		assertEquals("1 1 ex1", map.getLongExtra("id", 0) + " " + map.getLongExtra("initialBoothId", 0) + " " + map.getStringExtra("selectedExhibitorId"));
		client.shouldOverrideUrlLoading(detail.webView, "test-show://product?product=pr1");
		assertEquals(ProductDetail.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		File record = new File(ShellUtils.getFilesDir(ctx), "show.json");
		JSONObject show = SyncEngine.getShowRecord(ctx);
		// Removing exhibitorHandouts from locked_features and rewriting show.json unlocks
		// handouts. clearCache makes SyncEngine read the changed record instead of a cached copy.
		show.getJSONObject("locked_features").remove("exhibitorHandouts");
		try (FileOutputStream out = new FileOutputStream(record)) {
			out.write(show.toString().getBytes("UTF-8"));
		}
		SyncEngine.clearCache();
		client.shouldOverrideUrlLoading(detail.webView, "test-show://handout?url=" + CATALOG);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		// The download runs in the background. The row must be completed and tagged as this
		// exhibitor's handout.
		waitFor(() -> UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1 AND type = ? AND owningServerId = ?",
				new String[] { CATALOG, "exhibitorHandout", "ex1" }));

		// With the language preference set to German, the next page uses the translated texts.
		// Non-ASCII letters come out as numeric entities.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("language", "de").commit();
		page = page(open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex2")));
		assertTrue(page, page.contains("<h1>Blauer Himmel Software</h1>") && page.contains("Planungssoftware f&#252;r Fabriken.") && page.contains(">Programme</a>"));
	}

	@Test
	public void aSecureWebsiteKeepsItsOneScheme() throws Exception {
		Context ctx = SampleShow.sync();
		// With a website that already has https, the link keeps that single scheme, and its text
		// drops the scheme.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE exhibitors SET website = 'https://www.acme.example' WHERE serverId = 'ex1'");
		String page = page(open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex1")));
		assertTrue(page, page.contains("<a href=\"https://www.acme.example\">www.acme.example</a>"));
	}

	@Test
	public void anExhibitorsCategoryLinkListsThatCategory() throws Exception {
		SampleShow.sync();
		ExhibitorDetail detail = open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex1"));
		assertEquals(List.of("A", "Acme Robotics", "C", "Cobalt Sensors"), rows(exhibitors(tap(detail, "exhibitorcategory://1")).getListView()));
	}

	@Test
	public void anExhibitorsRouteLinkOpensTheSearchForTheStart() throws Exception {
		SampleShow.sync();
		ExhibitorDetail detail = open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex1"));
		// The route link passes this exhibitor's booth on as the destination, and the search
		// screen asks for the start.
		assertEquals("1", open(ExhibitorSearchList.class, tap(detail, "test-show://exhibitorSearch")).getIntent().getStringExtra("destinationBooth"));
	}

	@Test
	public void aMeetingRequestListsTheProfileSavedInMyProfile() throws Exception {
		Context ctx = SampleShow.sync();
		MyProfile profile = MyProfileTest.open(ctx);
		MyProfileTest.link(profile, "test-show://submitForm?first_name=Ann&last_name=Lee&email=ann%40example.com&phone=555-0100");
		// The profile has to be saved and its answers complete before a meeting request will share
		// it.
		MyProfileTest.pageAnswersComplete(profile, true);
		ExhibitorDetail detail = open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex1"));
		assertNull(tap(detail, "test-show://requestMeeting"));
		AlertDialog sharing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String shared = shadowOf(sharing).getMessage().toString();
		// The sharing dialog ends with the saved name, email and phone, one per line.
		assertTrue(shared, shared.endsWith(":\n\nAnn Lee\nann@example.com\n555-0100\n"));
		sharing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The first started activity is consumed, so the next peek only sees what the second
		// request starts.
		shadowOf(detail).getNextStartedActivity();
		// answered once: the next request goes straight on to the staff
		assertNull(tap(detail, "test-show://requestMeeting"));
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(MeetingEmployeeList.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aHandoutTheShowLocksAsksForTheCodeAndNothingIsDownloadedWhenTheServerRefusesIt() throws Exception {
		Context ctx = SampleShow.sync();
		ExhibitorDetail detail = open(ExhibitorDetail.class, follow("test-show://exhibitor?exhibitor=ex1"));
		// The attempts are counted beforehand, so get(tried) is exactly the attempt this test
		// makes.
		int tried = SampleShow.server().unlockAttempts("test-show").size();
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "test-show://handout?url=" + CATALOG);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(prompt).getView()).setText("GUESS-7");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Wait until the code prompt is replaced by the server's answer.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != prompt);
		assertEquals("Incorrect Code", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals("exhibitorHandouts", SampleShow.server().unlockAttempts("test-show").get(tried).getString("feature"));
		// A refused code leaves no download row and starts no screen.
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ?", new String[] { CATALOG }));
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void theExhibitorsStaffAreListedAndAMeetingRequestedWithOneReachesTheServer() throws Exception {
		Context ctx = SampleShow.sync();
		MeetingEmployeeList staff = open(MeetingEmployeeList.class, new Intent(ctx, MeetingEmployeeList.class).putExtra("exhibitorserverid", "ex1"));
		waitFor(() -> staff.getListAdapter() != null);
		// "Any" comes first, so position 1 is the first named staff member, who is attendee att3.
		assertEquals(List.of("Any", "Ines Acosta", "Jonas Berg"), rows(staff.getListView()));
		MeetingSchedule schedule = open(MeetingSchedule.class, click(staff, staff.getListView(), 1));
		assertEquals("att3", schedule.getIntent().getStringExtra("attendeeid"));

		// A tap at 10:30 on the first day, Wed Mar 10, in Ines's slot from 10:00 (16:00 UTC) to noon.
		ScheduleView day = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		// The tap's y is 10.5 hours times the hour height in dp, times the density for pixels. The
		// x lies just inside the right edge.
		float y = 10.5f * ScheduleView.HOUR_HEIGHT * day.getResources().getDisplayMetrics().density;
		// The ACTION_DOWN sets the touch position that performClick then acts on.
		day.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, day.getWidth() - 10, y, 0));
		day.performClick();
		MeetingRequestDetail request = open(MeetingRequestDetail.class, shadowOf(schedule).getNextStartedActivity());
		((EditText) request.findViewById(R.id.etTopic)).setText("Arm demo");
		((EditText) request.findViewById(R.id.etLocation)).setText("Booth 101");
		request.findViewById(R.id.btnSchedule).performClick();

		String device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		waitFor(() -> {
			// The server is queried with an empty key when the device has no ANDROID_ID.
			JSONObject sent = SampleShow.server().userData("test-show", device == null ? "" : device);
			JSONArray meetings = sent == null ? null : sent.optJSONObject("tables").optJSONArray("meetings");
			return meetings != null && meetings.length() == 1 && meetings.optJSONObject(0).optString("topic").equals("Arm demo");
		});
		JSONObject meeting = SampleShow.server().userData("test-show", device == null ? "" : device).getJSONObject("tables").getJSONArray("meetings").getJSONObject(0);
		// The fields are joined so one assertion checks exhibitor, attendee, location, encoded
		// start and the 30-minute duration.
		assertEquals("ex1 att3 Booth 101 2703101600 30", meeting.getString("exhibitorServerId") + " " + meeting.getString("attendeeId") + " "
				+ meeting.getString("location") + " " + meeting.getString("date") + " " + meeting.getInt("duration"));
		SyncEngine.downloadMeetingJSON(ctx, "ex1");
		// After the download, the new busy slot ends 30 minutes after the tapped start, matching
		// the meeting's duration.
		assertEquals("2027/03/10 16:30:00 +0000", SyncEngine.getMeetingJSON(ctx, "ex1").getJSONObject(0).getJSONArray("busy_slots").getJSONObject(0).getString("end_time"));
	}
}
