/*
 * Shows a form for requesting a meeting inside one offered time window, or for proposing changes
 * to an existing meeting when the launching intent carries a "meetingid" extra. onCreate reads the
 * exhibitor, attendee and slot JSON from the extras and sets a default 30-minute meeting at the
 * start of the window. The two time buttons open pickers that rewrite the shared meetingStartTime,
 * meetingEndTime and durationInMins fields. On Schedule, the required fields are checked first and
 * then validateTimes runs. A new request inserts an unsynced row into meetings, while a change
 * proposal writes a meetingResponses row only after a conflict check against the user's schedule.
 * Both paths push user information on a background thread and finish with RESULT_OK.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener and text watcher, so every button and both text fields
 * report back to onClick and onTextChanged here.
 */
public class MeetingRequestDetail extends TimedDualPaneActivity implements View.OnClickListener, TextWatcher {

	private Button btnSchedule;
	private Button btnCancel;
	private Button btnStart;
	private Button btnEnd;

	private String exhibitorServerId;
	private String attendeeId;
	/**
	 * Bounds of the offered slot, read from the slot JSON in epoch milliseconds; every window
	 * check in validateTimes and the default meeting times are measured against these.
	 */
	private Date windowStartTime;
	private Date windowEndTime;
	/**
	 * Kept in step with the two meeting times: the end picker recomputes it after moving the end,
	 * and the start picker uses it to shift the end so the length stays the same.
	 */
	private long durationInMins;
	private Date meetingStartTime;
	private Date meetingEndTime;

	/**
	 * Error text handed to setError on empty required fields; built once in onCreate and reused
	 * for both fields.
	 */
	private SpannableStringBuilder ssbuilder;
	private String estring = "Required";

	private EditText etTopic;
	private EditText etLocation;
	private SimpleDateFormat timeFormatter;
	private Context ctx;
	private String name;
	/**
	 * Kept after onCreate because onClick, proposeMeetingChanges and meetingConflictCheck all look
	 * up "meetingid" in it later.
	 */
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getApplicationContext();
		setContentView(R.layout.meeting_request_detail);
		// Starts as an empty object, so if there are no extras or the JSON fails to parse, optLong
		// below returns 0 and both window bounds become the epoch.
		JSONObject meetingSlot = new JSONObject();
		actionBar.setTitle(SyncEngine.localizeString(this, "Request Meeting"));

		UserDatabase.logAction(this, "finalizing meeting request", exhibitorServerId, attendeeId);

		extras = getIntent().getExtras();

		if(extras != null) {
			exhibitorServerId = extras.getString("exhibitorserverid");
			attendeeId = extras.getString("attendeeid");
			
			try {
				meetingSlot = new JSONObject(extras.getString("meetingjson"));	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		setTimedAction("Meeting Request Detail");
		setTimedId(attendeeId);

		// Opaque white for the "Required" error text.
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.WHITE);
		ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		timeFormatter = Utils.getDateTimeFormat(this);
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
		try {
			// optLong does not throw on a missing key; it returns 0, which gives Date(0).
			windowStartTime = new Date(meetingSlot.optLong("start_time"));
			windowEndTime = new Date(meetingSlot.optLong("end_time"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		((TextView)findViewById(R.id.tvEmployee)).setText("Employee");
		TextView etEmployeeName = ((TextView)findViewById(R.id.etEmployeeName));

		// A null attendee means the request is for any staff member: the label reads "Any", and
		// matchStaffMember fills in attendeeId and name during validation.
		if(attendeeId != null) {
			name = getAttendeeInfo(attendeeId).optString("name");
			etEmployeeName.setText(name);
		} else {
			etEmployeeName.setText("Any");
		}

		TextView tvTopic = (TextView) findViewById(R.id.tvTopic);
		tvTopic.setText(SyncEngine.localizeString(ctx, "Meeting Topic"));
		etTopic = (EditText) findViewById(R.id.etTopic);
		etTopic.setHint(SyncEngine.localizeString(ctx, "Enter a topic for your meeting"));
		etTopic.addTextChangedListener(this);

		TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvLocation.setText(SyncEngine.localizeString(ctx, "Location"));
		etLocation = (EditText) findViewById(R.id.etLocation);
		etLocation.setHint(SyncEngine.localizeString(ctx, "Enter a location for your meeting"));
		etLocation.addTextChangedListener(this);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setText(SyncEngine.localizeString(ctx, "Cancel"));

		btnSchedule = (Button) findViewById(R.id.btnSchedule);
		btnSchedule.setOnClickListener(this);

		// When editing an existing meeting, the topic cannot be changed, so the editable field is
		// hidden and a read-only label takes its place.
		if(extras.containsKey("meetingid")) {
			etTopic.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvTopicUneditable)).setVisibility(View.VISIBLE);

			btnSchedule.setText(SyncEngine.localizeString(ctx, "Propose Changes"));
		} else {
			btnSchedule.setText(SyncEngine.localizeString(ctx, "Request Meeting"));
		}

		// Worked example: for a window of 10:00–12:00, temp is 10:30, which fits, so the meeting
		// runs 10:00–10:30 and durationInMins is 30. For a window of 10:00–10:20, temp 10:30 is
		// past the window end, so the end is clipped to 10:20 and durationInMins is 20.
		long defaultLengthInMinutes = 30;

		// Meeting starts at beginning of window
		meetingStartTime = windowStartTime;
		Date temp = new Date(meetingStartTime.getTime() + (defaultLengthInMinutes * 60000));
		// If the default amount of time doesn't fit in the window,
		// meeting ends at end of window
		if(temp.getTime() > windowEndTime.getTime()) {
			meetingEndTime = windowEndTime;
		}
		else {
			meetingEndTime = temp;
		}

		durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000;

		// This must run after the times are set because it formats them; checkRequiredFields then
		// marks the fields that start out empty.
		updateButtons();
		checkRequiredFields();

		// Loads the stored location and topic in SELECT order (column 0 is location, column 1 is
		// topic). Setting etLocation here fires onTextChanged, which clears the "Required" error
		// that the call just above set.
		if(extras.containsKey("meetingid")) {
			String meetingId = extras.getString("meetingid");
			Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT location, topic FROM meetings WHERE serverId = ?",
					new String[] {
				meetingId
			});
			meeting.moveToFirst();
			etLocation.setText(meeting.getString(0));
			((TextView) findViewById(R.id.tvTopicUneditable)).setText(meeting.getString(1));
			meeting.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back records RESULT_CANCELED before finishing, and the key is still passed on to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Linear search of the staff array by attendee_id; returns the first match, or null when none
	 * matches. Entries that fail to read are skipped.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray allStaff = getAttendeeInfo();

		for(int i = 0; i < allStaff.length(); ++i) {
			try {
				JSONObject jsonObject = allStaff.getJSONObject(i);

				if(jsonObject.optString("attendee_id").equals(attendeeId)) {
					return jsonObject;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Any exception from getMeetingJSON is swallowed, and the method returns null in that case.
	 */
	private JSONArray getAttendeeInfo() {
		JSONArray meetingJSON;
		try {
			meetingJSON = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
			meetingJSON = null;
		}
		return meetingJSON;
	}

	/**
	 * The formatter's zone is reset to FMDatabase's time zone on each call, so the labels show
	 * times in that zone rather than the device zone. The buttons are also looked up and given
	 * their listener here, which is how onCreate first wires them.
	 */
	private void updateButtons() {
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		/* Start */
		btnStart = (Button) findViewById(R.id.start_time_btn);
		btnStart.setOnClickListener(this);
		btnStart.setText(timeFormatter.format(meetingStartTime));

		/* End */
		btnEnd = (Button) findViewById(R.id.end_time_btn);
		btnEnd.setOnClickListener(this);
		btnEnd.setText(timeFormatter.format(meetingEndTime));
	}

	@Override
	public void onClick(View v) {
		// The picker starts at the current start hour and minute. Only the hour and minute change,
		// so the date part of meetingStartTime is kept.
		if(v.getId() == R.id.start_time_btn) {
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(meetingStartTime);
			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(MeetingRequestDetail.this));
					// The duration is taken from the times as they stand before the start moves,
					// so the end shifts by the same amount. For example, 10:00–10:30 with a new
					// start of 11:15 becomes 11:15–11:45.
					durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000;
					cal.setTime(meetingStartTime);
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					meetingStartTime = cal.getTime();
					meetingEndTime = new Date(meetingStartTime.getTime() + (durationInMins * 60000));

					updateButtons();
				}

			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
			DateFormat.is24HourFormat(this));
			dialog.show();
		} else if(v.getId() == R.id.end_time_btn) {
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(meetingEndTime);
			// Only the end moves here. If the chosen end is before the start, durationInMins
			// becomes negative, and validateTimes rejects that because the meeting is shorter than
			// 15 minutes.
			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(MeetingRequestDetail.this));
					cal.setTime(meetingEndTime);
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					meetingEndTime = cal.getTime();
					durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000;

					updateButtons();
				}

			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
			dialog.show();
		}
		else if(v.getId() == R.id.btnCancel) {
			finish();
		}
		else if (v.getId() == R.id.btnSchedule) {
			// The required-field check comes first and shows its own dialog on failure.
			// validateTimes shows its own toasts. The database is written only when both pass, and
			// the presence of "meetingid" chooses between proposing changes and making a new
			// request.
			if(checkRequiredFields()) {
				if(validateTimes()) {
					if(extras.containsKey("meetingid")) {
						proposeMeetingChanges();
					} else {
						requestMeeting();		
					}
				}
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this,"Please complete all required fields."))
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert11 = builder.create();
				alert11.show();
			} 
		}
	}

	public void requestMeeting() {
		// Everything below runs inside the onConnectionEstablished callback rather than directly
		// from the click.
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				Toast.makeText(MeetingRequestDetail.this, SyncEngine.localizeString(MeetingRequestDetail.this, "Requesting meeting..."), Toast.LENGTH_LONG).show();
				EditText topic = (EditText) findViewById(R.id.etTopic);
				EditText location = (EditText) findViewById(R.id.etLocation);

				ContentValues values = new ContentValues();
				values.put("name", name);
				// The new row is stored with synced 0 and no serverId. The date is the start in
				// GMT as two-digit year, month, day, hour and minute, and the duration is in whole
				// minutes taken from the current times.
				values.put("synced", 0);
				values.put("duration", (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000);
				values.put("location", location.getText().toString());
				SimpleDateFormat format = new SimpleDateFormat ("yyMMddHHmm");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				values.put("date", format.format(meetingStartTime));
				values.put("exhibitorServerId", exhibitorServerId);
				values.put("attendeeId", attendeeId);
				values.put("topic", topic.getText().toString());
				UserDatabase.getDatabase(MeetingRequestDetail.this).insert("meetings", null, values);

				Toast toast = Toast.makeText(MeetingRequestDetail.this,
						SyncEngine.localizeString(MeetingRequestDetail.this, "You have requested a meeting with")
						+ " " + name + " " +
						SyncEngine.localizeString(MeetingRequestDetail.this, "you will be alerted when he/she responds"),
						Toast.LENGTH_LONG);
				toast.show();

				// The upload runs on its own thread with the application context held in ctx. The
				// result is set and the thread started before finish, so the activity closes
				// without waiting for the upload.
				Thread t = new Thread (new Runnable() {
					@Override
					public void run() {
						SyncEngine.sendUserInformation(ctx);
					}
				});
				MeetingRequestDetail.this.setResult(Activity.RESULT_OK);
				t.start();
				MeetingRequestDetail.this.finish();
			}});
	}

	private void proposeMeetingChanges() {
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				// Starts a response row for this meeting. Each field below is compared with the
				// stored meeting, and only the fields that differ are added to values.
				String meetingId = extras.getString("meetingid");
				boolean changesMade = false;
				ContentValues values = new ContentValues();
				values.put("meetingId", meetingId);
				values.put("response", 1);
				values.put("synced", 0);


				String[] columns = new String[] {
						"topic", "location", "date", "duration"
				};

				// Column indexes follow the columns array: 0 topic, 1 location, 2 date, 3
				// duration.
				Cursor meeting = UserDatabase.getDatabase(MeetingRequestDetail.this).query("meetings", columns, "serverId = ?", new String[] { meetingId }, null, null, null);
				meeting.moveToFirst();

				// Location is compared with surrounding whitespace trimmed on both sides, but the
				// untrimmed text is what gets stored.
				if(!meeting.getString(1).trim().equals(etLocation.getText().toString().trim())) {
					changesMade = true;
					values.put("location", etLocation.getText().toString());
				}

				Calendar originalStartTime = Calendar.getInstance();
				// The stored date text is parsed with the Date(String) constructor and compared to
				// the picked start in milliseconds. Any difference, down to the millisecond,
				// counts as a change.
				originalStartTime.setTime(new Date(meeting.getString(2)));

				if(originalStartTime.getTimeInMillis() != meetingStartTime.getTime()) {
					changesMade = true;

					SimpleDateFormat outgoingFormat = new SimpleDateFormat("yyMMddHHmm");
					outgoingFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					String outgoingString = outgoingFormat.format(meetingStartTime.getTime());
					values.put("date", outgoingString);
				}

				if(durationInMins != meeting.getInt(3)) {
					changesMade = true;
					values.put("duration", durationInMins);
				}

				// A conflict returns without finishing, so the screen stays open with the conflict
				// toast and nothing is written.
				if(changesMade) {
					// Disallow conflicting meetings
					if(meetingConflictCheck()) {
						// Abort method before responding or proposing changes
						return;
					}
					
					SQLiteDatabase db = UserDatabase.getDatabase(MeetingRequestDetail.this);

					// Works as an upsert: if a response row already exists for this meeting it is
					// updated; otherwise a new one is inserted.
					if(UserDatabase.getDatabase(MeetingRequestDetail.this).rawQuery("SELECT rowId FROM meetingResponses WHERE meetingId = ?", new String[] { meetingId } ).moveToFirst())
						db.update("meetingResponses", values, "meetingId = ?", new String[] { meetingId });
					else
						db.insert("meetingResponses", null, values);

					SharedPreferences prefs = ShellUtils.getSharedPreferences(MeetingRequestDetail.this, "Prefs", Activity.MODE_PRIVATE);

					// The user identified by FMID in prefs is marked accepted, every other
					// attendee of the meeting is marked not accepted, and the meeting's status is
					// set to accepted.
					db.execSQL("UPDATE meetingAttendees SET accepted = 1 WHERE meetingServerId = ? AND attendeeId = ?", new String[] { meetingId, prefs.getString("FMID", null) } );
					db.execSQL("UPDATE meetingAttendees SET accepted = 0 WHERE meetingServerId = ? AND attendeeId != ?", new String[] { meetingId, prefs.getString("FMID", null) } );
					db.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] { meetingId } );

					// Manually trigger background sync so user doesn't have to wait
					startBackgroundSync(MeetingRequestDetail.this);

					// Show notification that changes are being proposed
					Toast.makeText(MeetingRequestDetail.this, SyncEngine.localizeString(MeetingRequestDetail.this, "Proposing changes to meeting"), Toast.LENGTH_SHORT).show();

					MeetingRequestDetail.this.setResult(Activity.RESULT_OK);
					MeetingRequestDetail.this.finish();
				}				
				else {
					// With nothing changed the activity finishes without calling setResult, so no
					// RESULT_OK is returned.
					Toast.makeText(MeetingRequestDetail.this, "No changes", Toast.LENGTH_SHORT).show();
					MeetingRequestDetail.this.finish();
				}
			}
		});
	}

	/**
	 * Checks run in order and the first failure shows its toast and returns false. For example,
	 * 10:00–10:10 fails the 15-minute rule, since 10:00 plus 15 minutes is 10:15, which is later
	 * than 10:10. A start before the window, or an end after the window, gets the generic "No
	 * staff is available" toast.
	 */
	public boolean validateTimes() {
		boolean result;
		long start = meetingStartTime.getTime();
		long end = meetingEndTime.getTime();
		// Meeting must be at least 15 minutes long
		int minDuration = 60000 * 15;

		String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ")
		+ timeFormatter.format(meetingStartTime)
		+ SyncEngine.localizeString(ctx, " to ")
		+ timeFormatter.format(meetingEndTime);

		Toast genericScheduleToast = Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT);
		if(start + minDuration > end) {
			Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(this, "Meetings must be at least 15 minutes long"), Toast.LENGTH_SHORT);
			toast.show();
			result = false;
		}
		else if(start < windowStartTime.getTime())
		{
			genericScheduleToast.show();
			result = false;
		}
		else if(end < windowStartTime.getTime())
		{
			genericScheduleToast.show();
			result = false;
		}
		else if (end > windowEndTime.getTime())
		{
			genericScheduleToast.show();
			result = false;
		}
		else if (start > windowEndTime.getTime())
		{
			genericScheduleToast.show();
			result = false;
		}
		else if (end < start)
		{
			genericScheduleToast.show();
			result = false;
		}
		else if(attendeeId == null)
		{
			result = matchStaffMember();
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * For each staff entry, its meeting_slots minus its busy_slots (through handleConflicts)
	 * become free blocks. The first block in staff-array order that fully contains the meeting
	 * wins, and it sets attendeeId and name, which requestMeeting then stores.
	 */
	private boolean matchStaffMember()
	{
		JSONArray allStaff = SyncEngine.getMeetingJSON(this, exhibitorServerId);

		ArrayList<Utils.MeetingBlock> allMeetingSlots = new ArrayList<Utils.MeetingBlock>();

		for(int j = 0; j < allStaff.length(); j++) {
			try {
				JSONObject oneStaff = allStaff.getJSONObject(j);
				JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
				ArrayList<Utils.MeetingBlock> oneMemberAvailibility = MeetingSchedule.convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));
				ArrayList<Utils.MeetingBlock> oneMemberBusySlots = MeetingSchedule.convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));
				allMeetingSlots.addAll(MeetingSchedule.handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for(Utils.MeetingBlock block : allMeetingSlots){
			if(meetingStartTime.getTime() >= block.start.getTime() && meetingEndTime.getTime() <= block.end.getTime()) {
				attendeeId = block.attendeeId;
				name = getAttendeeInfo(attendeeId).optString("name");
				return true;
			}
		}

		String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ")
		+ timeFormatter.format(meetingStartTime)
		+ SyncEngine.localizeString(ctx, " to ")
		+ timeFormatter.format(meetingEndTime);

		Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT).show();

		return false;
	}

	/**
	 * The topic is checked only while it is visible, because editing an existing meeting hides it.
	 * Each field's error is set or cleared on every call, and false is returned if either field is
	 * empty.
	 */
	private boolean checkRequiredFields() {
		boolean valid = true;
		if (etTopic.getVisibility() == View.VISIBLE && etTopic.getText().length()<1) {
			etTopic.setError(ssbuilder);
			valid = false;
		} else
			etTopic.setError(null);

		if (etLocation.getText().length()<1) {
			etLocation.setError(ssbuilder);
			valid = false;
		} else
			etLocation.setError(null);
		return valid;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * Called on every keystroke in either field, so the error marks follow the text as it changes.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-validate the required fields as the user types
		checkRequiredFields();
	}

	@Override
	public void afterTextChanged(Editable s) {}

	/**
	 * Compares the proposed time with each schedule item that has a serverId and a matching
	 * meetings row, skipping the meeting being edited. An item's start is its date column in
	 * seconds times 1000, and its end is that start plus its duration in minutes.
	 */
	private boolean meetingConflictCheck() {
		// Get all of user's scheduled items
		Cursor scheduledMeetings = UserDatabase.getDatabase(this).rawQuery("SELECT date, duration, serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
		
		while(scheduledMeetings.moveToNext())
		{
			// See if any scheduled items are currently in the database
			Cursor meetings = UserDatabase.getDatabase(this).rawQuery("SELECT * FROM meetings WHERE serverID = ?", new String[] { scheduledMeetings.getString(2) } );
			
			// If there are, check if their starting dates conflict
			if(meetings.moveToFirst() && !scheduledMeetings.getString(2).equals(extras.getString("meetingid")))
			{
				Calendar scheduleItemStartDate = Calendar.getInstance();
				scheduleItemStartDate.setTimeInMillis(scheduledMeetings.getLong(0) * 1000);
				
				Calendar scheduleItemEndDate = Calendar.getInstance();
				scheduleItemEndDate.setTime(scheduleItemStartDate.getTime());
				scheduleItemEndDate.add(Calendar.MINUTE, scheduledMeetings.getInt(1));
				
				// Example: an item runs 10:00–10:30. A proposal of 09:45–10:15 fails this test
				// because 09:45 is not after 10:00, but it is caught below. A proposal of
				// 10:30–11:00 touches the item without overlapping and passes both tests.
				if(meetingStartTime.getTime() > scheduleItemStartDate.getTimeInMillis() && meetingStartTime.getTime() < scheduleItemEndDate.getTimeInMillis()) {
					showConflictError(scheduleItemStartDate, scheduleItemEndDate);
					return true;
				}
				
				// The end is tested separately because a meeting that starts at or before an item
				// but ends inside or after it would pass the start test.
				if(meetingEndTime.getTime() > scheduleItemStartDate.getTimeInMillis() && meetingStartTime.getTime() < scheduleItemEndDate.getTimeInMillis()) {
					showConflictError(scheduleItemStartDate, scheduleItemEndDate);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The times are formatted with timeFormatter, whose zone was last set in updateButtons, so
	 * they match the zone shown on the time buttons.
	 */
	private void showConflictError(Calendar scheduleItemStartDate, Calendar scheduleItemEndDate) {
		Toast.makeText(this, 
				SyncEngine.localizeString(this, "Your schedule already contains a meeting between") + " " + 
				timeFormatter.format(scheduleItemStartDate.getTime()) + " " + SyncEngine.localizeString(this, "and") + " " +
				timeFormatter.format(scheduleItemEndDate.getTime()),
				Toast.LENGTH_SHORT)
				.show();
	}
	
	/**
	 * The parameter shadows the ctx field. The upload runs off the main thread and nothing waits
	 * for it to finish.
	 */
	private void startBackgroundSync(final Context ctx) {
		Thread t = new Thread (new Runnable() {
			@Override
			public void run() {
				SyncEngine.sendUserInformation(ctx);
			}
		});
		
		t.start();
	}
}
