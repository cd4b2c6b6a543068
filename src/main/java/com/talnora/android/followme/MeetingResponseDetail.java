/*
 * Loads one meeting row and its attendees from UserDatabase by the id in the intent, and shows
 * them through setText, which hides any field that has no value. The fields meetingId, name and
 * topic are shared state: onCreate sets the id and showMeeting sets name and topic, and onClick
 * later reads them. Accept and Decline first wait for a connectivity check, then respond. respond
 * writes the answer locally, redraws the meeting, and posts the answer on a new thread. Back on
 * the UI thread, a status from the server marks the answer synced and replaces the meeting's
 * status.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A meeting the user is invited to, opened from a message about it (extra "meetingid"): who it is
 * with, its topic, when and where, and who attends. The user accepts or declines it; the response
 * is kept in meetingResponses and sent to the server, and is marked synced once the server has it.
 */
public class MeetingResponseDetail extends TimedDualPaneActivity implements View.OnClickListener {

	public static final String CAPTION_CONTEXT = "Meetings";

	private String meetingId;
	private String name;
	private String topic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_response_detail);
		// The intent must carry extras with "meetingid"; if it has no extras, this line throws.
		meetingId = getIntent().getExtras().getString("meetingid");
		actionBar.setTitle(SyncEngine.localizeString(this, "Meeting", "Meeting", CAPTION_CONTEXT));
		setTimedAction("Meeting Response");
		setTimedId(meetingId);

		((Button) findViewById(R.id.btnAccept)).setText(SyncEngine.localizeString(this, "Accept", "Accept", CAPTION_CONTEXT));
		((Button) findViewById(R.id.btnDecline)).setText(SyncEngine.localizeString(this, "Decline", "Decline", CAPTION_CONTEXT));
		((Button) findViewById(R.id.btnComment)).setText(SyncEngine.localizeString(this, "Comment", "Comment", CAPTION_CONTEXT));
		findViewById(R.id.btnAccept).setOnClickListener(this);
		findViewById(R.id.btnDecline).setOnClickListener(this);
		findViewById(R.id.btnComment).setOnClickListener(this);
		showMeeting();
	}

	/**
	 * Sets name and topic only when the meeting exists, so after a miss they keep their earlier
	 * values, or null.
	 */
	private void showMeeting() {
		Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT name, topic, location, date, duration, status FROM meetings WHERE serverId = ?", new String[] { meetingId });
		boolean found = meeting.moveToFirst();
		findViewById(R.id.llResponse).setVisibility(found ? View.VISIBLE : View.GONE);
		if (!found) {
			meeting.close();
			setText(R.id.tvMeetingTopic, null, SyncEngine.localizeString(this, "meetingUnavailable", "This meeting is no longer available.", CAPTION_CONTEXT));
			return;
		}
		name = meeting.getString(0);
		topic = meeting.getString(1);
		setText(R.id.tvMeetingTopic, null, topic);
		setText(R.id.tvMeetingWith, "With", name);
		String when = meeting.getString(3);
		try {
			// The server's date text, in GMT, as MeetingRequestDetail reads it.
			SimpleDateFormat format = Utils.getDateTimeFormat(this);
			format.setTimeZone(FMDatabase.getTimeZone(this));
			// new Date(String) throws IllegalArgumentException for text it cannot parse. The catch
			// then leaves when as the raw column text.
			when = format.format(new Date(meeting.getString(3)));
		} catch (Exception e) {
			// shown as the server wrote it
		}
		// With a duration of 30 this reads "When: <date> (30 min)".
		setText(R.id.tvMeetingWhen, "When", when + " (" + meeting.getInt(4) + " " + SyncEngine.localizeString(this, "min", "min", CAPTION_CONTEXT) + ")");
		setText(R.id.tvMeetingWhere, "Where", meeting.getString(2));
		setText(R.id.tvMeetingStatus, "Status", SyncEngine.localizeString(this, meeting.getString(5), meeting.getString(5), CAPTION_CONTEXT));
		meeting.close();

		StringBuilder attendees = new StringBuilder();
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name, accepted FROM meetingAttendees WHERE meetingServerId = ? ORDER BY name", new String[] { meetingId });
		while (c.moveToNext()) {
			// Puts a newline only between names, so there is never a leading or trailing line
			// break.
			attendees.append(attendees.length() > 0 ? "\n" : "").append(c.getString(0));
			// A null accepted value means the attendee has not answered yet. A value of 1 shows
			// "accepted" and any other value shows "declined".
			if (!c.isNull(1)) {
				attendees.append(" (").append(SyncEngine.localizeString(this, c.getInt(1) == 1 ? "accepted" : "declined", c.getInt(1) == 1 ? "accepted" : "declined", CAPTION_CONTEXT)).append(")");
			}
		}
		c.close();
		setText(R.id.tvMeetingAttendees, "Attendees", attendees.toString());
	}

	private void setText(int id, String caption, String value) {
		TextView view = (TextView) findViewById(id);
		// With no caption the value is shown alone. With a caption the text reads "Caption:
		// value", localized.
		view.setText(caption == null ? value : SyncEngine.localizeString(this, caption, caption, CAPTION_CONTEXT) + ": " + (value == null ? "" : value));
		// A field is hidden whenever its value is null or empty, even if it has a caption. For
		// example, setText(id, "Where", "") hides the view.
		view.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnComment) {
			// MeetingNewComment stores the comment for the next sync.
			Intent i = new Intent(this, MeetingNewComment.class);
			i.putExtra("to", name);
			i.putExtra("subject", topic);
			i.putExtra("attendeeid", SyncEngine.getFmid(this));
			i.putExtra("meetingid", meetingId);
			startActivity(i);
		} else {
			// Only Accept gives 1; the other wired button, Decline, gives 0.
			final int response = v.getId() == R.id.btnAccept ? 1 : 0;
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					// respond runs only from this callback, that is, once the check reports a
					// connection.
					respond(response);
				}
			});
		}
	}

	/**
	 * Keeps the response (1 accepts, 0 declines) and the user's answer among the attendees, then
	 * sends it to the server in the background.
	 */
	private void respond(final int response) {
		ContentValues values = new ContentValues();
		values.put("meetingId", meetingId);
		values.put("response", response);
		values.put("synced", 0);
		// Keeps a single row per meeting. Answering again overwrites the earlier response and
		// resets synced to 0.
		if (UserDatabase.queryHasResults(this, "SELECT rowid FROM meetingResponses WHERE meetingId = ?", new String[] { meetingId })) {
			UserDatabase.getDatabase(this).update("meetingResponses", values, "meetingId = ?", new String[] { meetingId });
		} else {
			UserDatabase.getDatabase(this).insert("meetingResponses", null, values);
		}
		// Records the answer on the current user's attendee row. The Object[] lets the int
		// response bind alongside the string ids.
		UserDatabase.getDatabase(this).execSQL("UPDATE meetingAttendees SET accepted = ? WHERE meetingServerId = ? AND attendeeId = ?", new Object[] { response, meetingId, SyncEngine.getFmid(this) });
		// Only a decline changes the meeting's status locally. After an accept the status stays as
		// it was until the server returns one.
		if (response == 0) {
			UserDatabase.getDatabase(this).execSQL("UPDATE meetings SET status = 'declined' WHERE serverId = ?", new String[] { meetingId });
		}
		showMeeting();

		final Context ctx = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				final String status = send(ctx, response);
				runOnUiThread(new Runnable() {
					public void run() {
						// A null status leaves the row at synced = 0, and the user is told the
						// response will be sent later.
						if (status != null) {
							UserDatabase.getDatabase(ctx).execSQL("UPDATE meetingResponses SET synced = 1 WHERE meetingId = ?", new String[] { meetingId });
							UserDatabase.getDatabase(ctx).execSQL("UPDATE meetings SET status = ? WHERE serverId = ?", new String[] { status, meetingId });
							showMeeting();
						}
						Toast.makeText(MeetingResponseDetail.this, SyncEngine.localizeString(MeetingResponseDetail.this, status != null ? "Your response has been sent" : "Your response will be sent later", status != null ? "Your response has been sent" : "Your response will be sent later", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	/**
	 * Posts the response to the server.
	 * @return the meeting's status as the server answers it, or null when the server did not take it
	 */
	private String send(Context ctx, int response) {
		try {
			String answer = SyncEngine.postForm(ctx, "android/meetingResponse", "meeting_id", meetingId, "response", String.valueOf(response));
			// A null answer, or JSON without "status", gives null, which respond treats as not
			// taken.
			return answer == null ? null : new JSONObject(answer).optString("status", null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
