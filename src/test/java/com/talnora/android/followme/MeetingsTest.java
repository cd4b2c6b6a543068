/*
 * Covers the meeting request flow and the attendee detail screen, using the stub server. schedule
 * walks the path an exhibitor's meeting request takes: the staff list for ex3 starts the schedule
 * for its one staff member, and that intent opens MeetingSchedule, whose selected day and view
 * description day reads. The first test books a slot and checks the server's stored meeting and
 * the shrunk free time. The second renders attendee pages and saves them through a provider
 * registered for the contacts authority. The third feeds a staff file with no slots.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The schedule as ExhibitorDetail's meeting request reaches it: Cobalt Sensors has one staff
	 * member, so its staff list opens her schedule at once.
	 */
	private static MeetingSchedule schedule(Context ctx) throws Exception {
		MeetingEmployeeList staff = Robolectric.buildActivity(MeetingEmployeeList.class,
				new Intent(ctx, MeetingEmployeeList.class).putExtra("exhibitorserverid", "ex3")).setup().get();
		// The request is not started at once, so the test waits until Robolectric records it.
		Screens.waitUntil(() -> shadowOf(staff).peekNextStartedActivityForResult() != null);
		Intent i = shadowOf(staff).getNextStartedActivityForResult().intent;
		assertEquals("att5", i.getStringExtra("attendeeid"));
		return Robolectric.buildActivity(MeetingSchedule.class, i).setup().get();
	}

	private static String day(MeetingSchedule schedule) {
		Spinner days = (Spinner) schedule.findViewById(R.id.schdaypicker);
		// The view's content description lists the day's free time or items, giving the asserts a
		// readable form of what is drawn.
		return days.getSelectedItem() + ": " + schedule.findViewById(R.id.schscheduleview).getContentDescription();
	}

	@Test
	public void aStaffMembersFreeTimeIsShownByDayAndAMeetingRequestedInItIsTakenOnTheServer() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-meeting-request");
		MeetingSchedule schedule = schedule(ctx);
		assertEquals("Schedule Meeting", schedule.getTitle().toString());
		Spinner days = (Spinner) schedule.findViewById(R.id.schdaypicker);
		assertEquals(2, days.getCount());
		assertEquals("Wednesday, Mar 10: Available, 2:00 PM - 4:00 PM", day(schedule));
		days.setSelection(1);
		// The spinner notifies its selection listener through the main looper, so idling it lets
		// the schedule redraw before the next read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Thursday, Mar 11: Available, 9:00 AM - 10:00 AM", day(schedule));
		days.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();

		// A tap in the free time opens the request for a meeting there.
		ScheduleView view = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		// The tap at 2:30 PM yields a request starting at 2:00 PM and lasting 30 minutes, as the
		// next asserts show.
		MyScheduleTest.touch(view, 14.5f);
		view.performClick();
		ShadowActivity.IntentForResult request = shadowOf(schedule).getNextStartedActivityForResult();
		MeetingRequestDetail detail = Robolectric.buildActivity(MeetingRequestDetail.class, request.intent).setup().get();
		assertEquals("Request Meeting", detail.getTitle().toString());
		assertEquals("Noor Haddad", text(detail, R.id.etEmployeeName));
		assertEquals("Wed, Mar 10, 2027 2:00 PM", text(detail, R.id.start_time_btn));
		assertEquals("Wed, Mar 10, 2027 2:30 PM", text(detail, R.id.end_time_btn));
		// With topic and location still empty the request is refused and the screen stays open.
		detail.findViewById(R.id.btnSchedule).performClick();
		assertFalse(detail.isFinishing());
		((EditText) detail.findViewById(R.id.etTopic)).setText("Sensor pricing");
		((EditText) detail.findViewById(R.id.etLocation)).setText("Booth 310");
		detail.findViewById(R.id.btnSchedule).performClick();
		assertTrue(detail.isFinishing());
		// Passing the detail's result code back to the schedule makes the schedule close too.
		shadowOf(schedule).receiveResult(request.intent, shadowOf(detail).getResultCode(), null);
		assertTrue(schedule.isFinishing());

		// The upload is not done by the time the screens close, so the test polls the user's data
		// on the stub server until the topic shows up.
		Screens.waitUntil(() -> String.valueOf(SampleShow.server().userData(SampleShow.ABBREVIATION, "dev-meeting-request")).contains("Sensor pricing"));
		JSONObject meeting = SampleShow.server().userData(SampleShow.ABBREVIATION, "dev-meeting-request").getJSONObject("tables").getJSONArray("meetings").getJSONObject(0);
		// The fields are joined into one string so a single assert reports every mismatch; the
		// date is checked in the server's stored form.
		assertEquals("ex3 att5 Noor Haddad 2703102000 30 Booth 310", meeting.getString("exhibitorServerId") + " " + meeting.getString("attendeeId") + " "
				+ meeting.getString("name") + " " + meeting.getString("date") + " " + meeting.getLong("duration") + " " + meeting.getString("location"));
		// A fresh schedule now starts the free time at 2:30 PM, since the booked half hour from
		// 2:00 is taken.
		assertEquals("Wednesday, Mar 10: Available, 2:30 PM - 4:00 PM", day(schedule(ctx)));
	}

	@Test
	public void anAttendeeOfAMeetingIsShownAndSavedToTheContactsWithTheirOwnDetailsOnly() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-attendees");
		String me = SyncEngine.getFmid(ctx);
		SampleShow.server().meetings(SampleShow.ABBREVIATION).add(new JSONObject().put("serverId", "mt-plan").put("name", "Liu Chen").put("topic", "Floor plan")
				.put("date", "2026/11/21 15:00:00 GMT").put("duration", 30).put("status", "pending")
				.put("attendees", new JSONArray().put(new JSONObject().put("attendeeId", "att2").put("name", "Liu Chen").put("title", "Planner").put("company", "Contoso")
						.put("phone", "555-0142").put("email", "liu@contoso.example")).put(new JSONObject().put("attendeeId", me).put("name", "Kim Park"))));
		assertTrue(SyncEngine.updateFriends(ctx));
		// Registering FakeContacts under the contacts authority routes the screen's inserts to it,
		// and its lastContactId names the row just written.
		FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);

		MeetingAttendeeDetail liu = Robolectric.buildActivity(MeetingAttendeeDetail.class, new Intent(ctx, MeetingAttendeeDetail.class).putExtra("attendeeId", "att2")).setup().get();
		assertEquals("Attendee", liu.getTitle().toString());
		String page = shadowOf(liu.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h1>Liu Chen</h1>\n<p class=\"title\">Planner</p>\n<p class=\"company\">Contoso</p>\n<p class=\"phone\">555-0142</p>\n"
				+ "<p class=\"email\">liu@contoso.example</p>\n<p><a href=\"test-show://addToContacts\">Add to Contacts</a></p>"));
		// Returning true means the WebView does not navigate; the add-to-contacts link is handled
		// by the screen instead.
		assertTrue(shadowOf(liu.webView).getWebViewClient().shouldOverrideUrlLoading(liu.webView, "test-show://addToContacts"));
		assertEquals("Saved to contacts!", ShadowToast.getTextOfLatestToast());
		ContactInfo saved = ContactAbstractor.getInstance().loadContact(ctx.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.lastContactId));
		assertEquals("Liu Chen liu@contoso.example 555-0142", saved.getDisplayName() + " " + saved.getEmailAddress() + " " + saved.getPhoneNumber());

		// An attendee without an email address or phone number is saved without the last one's.
		MeetingAttendeeDetail kim = Robolectric.buildActivity(MeetingAttendeeDetail.class, new Intent(ctx, MeetingAttendeeDetail.class).putExtra("attendeeId", me)).setup().get();
		page = shadowOf(kim.webView).getLastLoadDataWithBaseURL().data;
		// With no title, company, phone or email, each of those four paragraphs is replaced by an
		// empty line.
		assertTrue(page, page.contains("<h1>Kim Park</h1>\n\n\n\n\n<p><a href=\"test-show://addToContacts\">"));
		assertTrue(shadowOf(kim.webView).getWebViewClient().shouldOverrideUrlLoading(kim.webView, "test-show://addToContacts"));
		saved = ContactAbstractor.getInstance().loadContact(ctx.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.lastContactId));
		assertEquals("Kim Park", saved.getDisplayName());
		// Null here shows no email or phone was carried over from Liu's contact, which was saved
		// just before.
		assertNull(saved.getEmailAddress());
		assertNull(saved.getPhoneNumber());
	}

	@Test
	public void aStaffMemberWithoutSlotsOpensAScheduleWithoutDays() throws Exception {
		Context ctx = SampleShow.sync();
		// The staff file for ex3 is written straight into the meetings folder of the files
		// directory, listing att5 without any slots, so no sync is needed to open the schedule.
		File staff = new File(new File(ShellUtils.getFilesDir(ctx), "meetings"), "ex3.json");
		staff.getParentFile().mkdirs();
		Files.write(staff.toPath(), "[{\"attendee_id\": \"att5\", \"name\": \"Noor Haddad\"}]".getBytes("UTF-8"));
		MeetingSchedule schedule = Robolectric.buildActivity(MeetingSchedule.class,
				new Intent(ctx, MeetingSchedule.class).putExtra("exhibitorserverid", "ex3").putExtra("attendeeid", "att5")).setup().get();
		// A staff member with no slots leaves the day picker empty rather than failing.
		assertEquals(0, ((Spinner) schedule.findViewById(R.id.schdaypicker)).getCount());
	}
}
