/*
 * Checks the meeting screen opened from a message, using a stub server. The test puts a meeting
 * and a message naming it on the server, syncs them into the user database, and opens the screen
 * by meeting id. respond taps a button and polls the database until the answer is marked synced,
 * after which the test reads both the server's meeting object and the refreshed screen. The
 * comment button's intent and the screen for an unknown meeting id are checked last.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingResponseDetailTest {

	private static String text(MeetingResponseDetail screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the button and waits until the server has the response. */
	private static void respond(Context ctx, MeetingResponseDetail screen, int button, int response) throws Exception {
		// Clearing every synced flag first means the loop below can only succeed once this tap's
		// answer has been uploaded, not on an earlier one.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE meetingResponses SET synced = 0");
		screen.findViewById(button).performClick();
		String[] args = { "mt1", Integer.toString(response) };
		// At most 400 waits of 25 ms, about ten seconds; idling the main looper lets callbacks
		// posted by the upload run, and the assert after the loop fails if the row never turns
		// synced.
		for (int i = 0; i < 400 && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingResponses WHERE meetingId = ? AND response = ? AND synced = 1", args); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetingResponses WHERE meetingId = ? AND response = ? AND synced = 1", args));
	}

	@Test
	public void aMeetingOfAMessageIsShownAndTheUsersAnswerReachesTheServer() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-meetings");
		StubServer server = SampleShow.server();
		String me = SyncEngine.getFmid(ctx);
		// The user is the second attendee and has no accepted field, while Mara has accepted = 1;
		// the later asserts show how each case is drawn.
		JSONObject meeting = new JSONObject().put("serverId", "mt1").put("name", "Mara Voss").put("topic", "Robot arm pricing").put("location", "Booth 12")
				.put("date", "2026/11/20 16:00:00 GMT").put("duration", 30).put("status", "pending").put("exhibitorServerId", "ex1").put("attendeeId", "att1")
				.put("attendees", new JSONArray().put(new JSONObject().put("attendeeId", "att1").put("name", "Mara Voss").put("accepted", 1))
						.put(new JSONObject().put("attendeeId", me).put("name", "Kim Park")));
		server.meetings(SampleShow.ABBREVIATION).add(meeting);
		server.messages(SampleShow.ABBREVIATION).add(new JSONObject().put("serverId", "msg-mt1").put("from", "att1").put("to", me)
				.put("subject", "Meeting: Robot arm pricing").put("message", "Can we meet?").put("date", 1795170000).put("meetingId", "mt1"));
		assertTrue(SyncEngine.updateFriends(ctx));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages WHERE meetingId = 'mt1' AND subject = 'Meeting: Robot arm pricing' AND read = 0", null));

		// As Messages opens it for that message.
		MeetingResponseDetail screen = Robolectric.buildActivity(MeetingResponseDetail.class, new Intent(ctx, MeetingResponseDetail.class).putExtra("meetingid", "mt1")).setup().get();
		assertEquals("Meeting", screen.getTitle().toString());
		assertEquals("Robot arm pricing", text(screen, R.id.tvMeetingTopic));
		assertEquals("With: Mara Voss", text(screen, R.id.tvMeetingWith));
		// The server's 16:00 GMT is shown as 10:00 AM, six hours earlier, with the duration
		// appended in minutes.
		assertEquals("When: Fri, Nov 20, 2026 10:00 AM (30 min)", text(screen, R.id.tvMeetingWhen));
		assertEquals("Where: Booth 12", text(screen, R.id.tvMeetingWhere));
		assertEquals("Status: pending", text(screen, R.id.tvMeetingStatus));
		// Kim Park comes first although listed second on the server, and only an attendee with
		// accepted = 1 gets the marker.
		assertEquals("Attendees: Kim Park\nMara Voss (accepted)", text(screen, R.id.tvMeetingAttendees));

		respond(ctx, screen, R.id.btnAccept, 1);
		// The stub server changes the same JSON object the test added, so its status shows what
		// the upload did.
		assertEquals("accepted", meeting.getString("status"));
		assertEquals("Status: accepted", text(screen, R.id.tvMeetingStatus));
		assertEquals("Attendees: Kim Park (accepted)\nMara Voss (accepted)", text(screen, R.id.tvMeetingAttendees));
		respond(ctx, screen, R.id.btnDecline, 0);
		assertEquals("declined", meeting.getString("status"));
		// Index 1 is the user's own attendee entry, set to 0 by the decline.
		assertEquals(0, meeting.getJSONArray("attendees").getJSONObject(1).getInt("accepted"));
		assertEquals("Status: declined", text(screen, R.id.tvMeetingStatus));

		screen.findViewById(R.id.btnComment).performClick();
		Intent comment = shadowOf(screen).getNextStartedActivity();
		assertEquals(MeetingNewComment.class.getName(), comment.getComponent().getClassName());
		assertEquals("Mara Voss", comment.getStringExtra("to"));
		assertEquals("Robot arm pricing", comment.getStringExtra("subject"));
		// attendeeid carries the user's own id rather than the meeting owner's.
		assertEquals(me, comment.getStringExtra("attendeeid"));
		assertEquals("mt1", comment.getStringExtra("meetingid"));

		MeetingResponseDetail gone = Robolectric.buildActivity(MeetingResponseDetail.class, new Intent(ctx, MeetingResponseDetail.class).putExtra("meetingid", "mt-none")).setup().get();
		assertEquals("This meeting is no longer available.", text(gone, R.id.tvMeetingTopic));
		assertEquals(View.GONE, gone.findViewById(R.id.llResponse).getVisibility());
	}
}
