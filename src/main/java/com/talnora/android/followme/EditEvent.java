/*
 * Lets the user create, edit, view or delete one personal schedule item with a title, location,
 * notes, start and end time and an optional exhibitor link. onCreate reads intent extras to pick
 * the mode: "id" loads an existing row, "friendserverid" makes it a read-only friend item, and
 * otherwise a new item runs from noon to one o'clock. Each date or time picker saves the current
 * dates, changes them, checks them with constrainTimes and refreshes the captions. Done checks the
 * title and length, warns about overlaps, writes the row and returns the start time.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditEvent extends TimedDualPaneActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Start and end of the item being edited; these are what the buttons show and what Done saves.
	 */
	private Date eventStartDate;
	private Date eventEndDate;
	/**
	 * The allowed window, from the earliest schedule date to one day past the show end (set in
	 * onCreate).
	 */
	private Date scheduleStartDate;
	private Date scheduleEndDate; 
	/**
	 * Snapshot taken by each picker callback just before it changes a date; constrainTimes
	 * restores it when the new values are rejected.
	 */
	private Date tempEventStartDate;
	private Date tempEventEndDate;
	private SimpleDateFormat dayFormatter;
	private boolean format24;
	private SimpleDateFormat timeFormatter;
	/**
	 * Row id of the item being edited; it stays 0 for a new item, which is how Done picks INSERT
	 * over UPDATE.
	 */
	private long editingId;
	RelativeLayout rlExhibitor;
	TextView tvExhibitorLabel;
	/**
	 * Row id in the exhibitors table, kept as a string for query arguments; null when no exhibitor
	 * is linked.
	 */
	private String exhibitorId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_schedule_item);
		// Both window ends must be loaded before any picker callback runs constrainTimes.
		scheduleStartDate = FMDatabase.getEarliestScheduleDate(this);
		scheduleEndDate = FMDatabase.getShowEndDate(this);
		Localize();
		/* Set up error text color */
		Context ctx = getApplicationContext();
		int ecolor = 0xffffffff; // whatever color you want
		String estring = SyncEngine.localizeString(this, "Required");
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
		// The span covers the whole localized "Required" text; the same builder is reused as the
		// name field's error in onCreate, on Done and in onTextChanged.
		ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0); 
		/* -------------------------- */
		Bundle extras = getIntent().getExtras();
		this.getSupportActionBar().hide();
		// Push the schedule end date one day later so events on the last show day are allowed
		Calendar calendar = Calendar.getInstance(FMDatabase.getTimeZone(ctx));
		calendar.setTime(scheduleEndDate);
		calendar.add(Calendar.DATE, 1);
		scheduleEndDate = calendar.getTime();
		EditText text = (EditText)findViewById(R.id.name);
		text.setHint(SyncEngine.localizeString(ctx, text.getHint().toString()));
        // A new item starts with an empty title, so the error is shown at once; when editing, the
        // setText below fires onTextChanged and clears it.
        text.setError(ssbuilder);
        EditText notes = (EditText)findViewById(R.id.notes);
        notes.setHint(SyncEngine.localizeString(ctx, notes.getHint().toString()));
        EditText location = (EditText)findViewById(R.id.location);
        location.setHint(SyncEngine.localizeString(ctx, location.getHint().toString()));
        TextView what = (TextView)findViewById(R.id.what);
        what.setText(SyncEngine.localizeString(ctx, what.getText().toString()));
        TextView where = (TextView)findViewById(R.id.where);
        where.setText(SyncEngine.localizeString(ctx, where.getText().toString()));
        TextView noteTitle = (TextView)findViewById(R.id.Notes);
        noteTitle.setText(SyncEngine.localizeString(ctx, noteTitle.getText().toString()));
        TextView from = (TextView)findViewById(R.id.from);
        from.setText(SyncEngine.localizeString(ctx, from.getText().toString()));
        TextView to = (TextView)findViewById(R.id.to);
        to.setText(SyncEngine.localizeString(ctx, to.getText().toString()));
        Button doneBtn = (Button)findViewById(R.id.done_btn);
        doneBtn.setText(SyncEngine.localizeString(ctx, doneBtn.getText().toString()));
        Button revertBtn = (Button)findViewById(R.id.revert_btn);
        revertBtn.setText(SyncEngine.localizeString(ctx, revertBtn.getText().toString()));
        
        Button deleteButton = (Button)findViewById(R.id.delete_btn);
        // The listener is registered before the stored title is filled in, so loading an existing
        // item updates the error state.
        text.addTextChangedListener(this);
		
		//Set up the Exhibitor link, hidden until an exhibitor is known
		
		//Passing the exhibitor
		rlExhibitor = (RelativeLayout) findViewById(R.id.rlExhibitor);
		tvExhibitorLabel = (TextView) findViewById(R.id.tvExhibitorLabel);
		// The link stays hidden unless setupExhibitorLink runs below.
		rlExhibitor.setVisibility(View.GONE);
		tvExhibitorLabel.setVisibility(View.GONE);
		
		if(extras != null){
			if(extras.containsKey("exhibitor")){
				// The "exhibitor" extra is a row id; the exhibitor's name is shown as the link and
				// also prefilled as the location.
				exhibitorId = Long.toString(extras.getLong("exhibitor"));
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", new String [] {exhibitorId});
				c.moveToFirst();
				setupExhibitorLink(exhibitorId, c.getString(0));
				location.setText(c.getString(0));
			} 
		}
		
	    
		// Only an existing item can be deleted, so the button is hidden unless an "id" extra is
		// present.
		if(extras == null || !extras.containsKey("id")) {
			// We're making a new event, so don't need the delete button
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setText(SyncEngine.localizeString(ctx, "Delete Schedule Item", "Delete Schedule Item"));
		}

		// Check to see if an args bundle is passed
		if(extras != null && extras.containsKey("id")) {
			// We're editing an existing event
			Cursor c;
			// This branch runs after the exhibitor prefill, so for an existing item the stored
			// location replaces the exhibitor's name.
			editingId = extras.getLong("id");
			// A friend's item is read from friendScheduleItems; its sixth column is exhibitorId
			// instead of exhibitorServerId, but both are matched against exhibitors.serverId
			// below.
			if (extras.getString("friendserverid") != null) {
				 c = UserDatabase.getDatabase(EditEvent.this).rawQuery("SELECT name, duration, date, notes, location, exhibitorId FROM friendScheduleItems WHERE rowId = ?", new String [] {Long.toString(extras.getLong("id"))});

			} else {
			    c = UserDatabase.getDatabase(this).rawQuery("SELECT name, duration, date, notes, location, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(editingId)});
			}
			c.moveToFirst(); // Better have results.

			// The date column holds seconds since the epoch, hence the multiplication into
			// milliseconds.
			eventStartDate = new Date(c.getLong(2) * 1000l);
			// Duration is stored in minutes. The cast applies to the float alone, so fractional
			// minutes are dropped: 90.5 becomes 90 minutes, or 5,400,000 ms.
			eventEndDate = new Date(eventStartDate.getTime() + (long) c.getFloat(1) * 60 * 1000);


			text.setText(c.getString(0));
	        notes.setText(c.getString(3));
	        location.setText(c.getString(4));
	        // The link is set up only when a server id is stored and a matching exhibitor row
	        // exists.
	        if(!c.isNull(5) && c.getString(5).length() > 0){
	        	Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] {c.getString(5)});
	        	if(exhibitor.moveToFirst()) {
	        		exhibitorId = exhibitor.getString(0);
	        		setupExhibitorLink(exhibitorId, exhibitor.getString(1));
	        	}
	        }
	        c.close();
		} else {
			// We're making an entirely new event. Default values:
			// Date: the passed "date" extra, otherwise the effective date
			// Start time: 12:00 PM
			// End time: 1:00 PM
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));

			// The "date" extra is in milliseconds; without it the day comes from
			// FMDatabase.getEffectiveDate.
			if (extras != null && extras.containsKey("date"))
				eventStartDate = new Date(extras.getLong("date"));
			else
				eventStartDate = FMDatabase.getEffectiveDate(this);
			// Only the day is kept: minutes, seconds and milliseconds are cleared, then the hour
			// is set to 12 for the start and 13 for the end, giving a one-hour default.
			cal.setTime(eventStartDate);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			eventStartDate = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, 13);
			eventEndDate = cal.getTime();
		}
		
		// Both formatters use the show's time zone so the captions match the calendar arithmetic
		// in the pickers.
		dayFormatter = Utils.getDateFormat(this);
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		// Passed to the time pickers so they follow the device's 12- or 24-hour setting.
		format24 = DateFormat.is24HourFormat(this);
		timeFormatter = Utils.getTimeFormat(this);
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		Button btn = (Button)findViewById(R.id.done_btn);
		btn.setOnClickListener(this);
        // This replaces the caption set earlier in onCreate with the localized "Done" key.
        btn.setText(SyncEngine.localizeString(this, "Done"));
		btn = (Button)findViewById(R.id.revert_btn);
		btn.setOnClickListener(this);
        btn.setText(SyncEngine.localizeString(this, "Cancel"));

		// Registers the four date and time buttons as click targets and shows their first
		// captions.
		updateButtonCaptions();
		// setReadOnly must come after updateButtonCaptions: on Android, setOnClickListener makes a
		// view clickable again, so in the other order the pickers would open on a friend's item.
		if(extras != null && extras.getString("friendserverid") != null) {
			setReadOnly();
		}
	}
	/**
	 * Stops the text fields from being edited and focused, makes the picker buttons unclickable,
	 * and hides Cancel, Delete and Done, so the screen can only be read.
	 */
	private void setReadOnly(){
		((EditText)findViewById(R.id.name)).setEnabled(false);
		((EditText)findViewById(R.id.name)).setKeyListener(null);
		((EditText)findViewById(R.id.location)).setEnabled(false);
		((EditText)findViewById(R.id.location)).setKeyListener(null);
		((EditText)findViewById(R.id.notes)).setEnabled(false);
		((EditText)findViewById(R.id.notes)).setKeyListener(null);
		((Button)findViewById(R.id.start_date_btn)).setClickable(false);
		((Button)findViewById(R.id.start_time_btn)).setClickable(false);
		((Button)findViewById(R.id.end_date_btn)).setClickable(false);
		((Button)findViewById(R.id.end_time_btn)).setClickable(false);
		((Button)findViewById(R.id.revert_btn)).setVisibility(View.GONE);
		((Button)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		((Button)findViewById(R.id.done_btn)).setVisibility(View.GONE);

	}
	
	/**
	 * Shows the exhibitor row with the name underlined and makes the row a click target; onClick
	 * then opens the exhibitor's detail screen using the exhibitorId field.
	 */
	private void setupExhibitorLink(String exhibitorId, String exhibitorName) {
		rlExhibitor.setVisibility(View.VISIBLE);
		rlExhibitor.setOnClickListener(this);
		tvExhibitorLabel.setVisibility(View.VISIBLE);
		TextView tvExhibitorTitle = (TextView) findViewById(R.id.tvExhibitorTitle);
		SpannableString exhibitorTitle = new SpannableString(exhibitorName);
		exhibitorTitle.setSpan(new UnderlineSpan(), 0, exhibitorTitle.length(), 0);
		tvExhibitorTitle.setText(exhibitorTitle);
	}
	/**
	 * Sets the labels, hints and button texts from fixed localization keys; onCreate calls it
	 * before the same views are localized again from their current text.
	 */
	private void Localize() {
		
		TextView What = (TextView) findViewById(R.id.what);
		What.setText(SyncEngine.localizeString(this, "Title"));
		EditText eventname = (EditText) findViewById(R.id.name);
		eventname.setHint(SyncEngine.localizeString(this, "Title"));
		TextView Where = (TextView) findViewById(R.id.where);
		Where.setText(SyncEngine.localizeString(this, "Location"));
		EditText eventlocation = (EditText) findViewById(R.id.location);
		eventlocation.setHint(SyncEngine.localizeString(this, "Location"));
		TextView Notes = (TextView) findViewById(R.id.Notes);
		Notes.setText(SyncEngine.localizeString(this, "Notes"));
		EditText notes = (EditText) findViewById(R.id.notes);
		notes.setHint(SyncEngine.localizeString(this, "Notes"));
		TextView From = (TextView) findViewById(R.id.from);
		From.setText(SyncEngine.localizeString(this, "Starts at"));
		TextView To = (TextView) findViewById(R.id.to);
		To.setText(SyncEngine.localizeString(this, "Ends at"));
		Button btn = (Button)findViewById(R.id.done_btn);
		btn.setText(SyncEngine.localizeString(this, "Done"));
		btn = (Button)findViewById(R.id.revert_btn);
		btn.setText(SyncEngine.localizeString(this, "Cancel"));
		
		
		
	}
	
	/**
	 * Reads eventStartDate and eventEndDate, so it must run after every change to them. It also
	 * re-registers the click listener on each date and time button every time it is called.
	 */
	private void updateButtonCaptions() {
		Button btn = (Button)findViewById(R.id.start_date_btn);
		btn.setOnClickListener(this);
		btn.setText(dayFormatter.format(eventStartDate));

		btn = (Button)findViewById(R.id.start_time_btn);
		btn.setOnClickListener(this);
		btn.setText(timeFormatter.format(eventStartDate));

		btn = (Button)findViewById(R.id.end_date_btn);
		btn.setOnClickListener(this);
		btn.setText(dayFormatter.format(eventEndDate));

		btn = (Button)findViewById(R.id.end_time_btn);
		btn.setOnClickListener(this);
		btn.setText(timeFormatter.format(eventEndDate));
	}

	/**
	 * Acts only when an "id" extra is present. After the user confirms, it removes the row from
	 * userScheduleItems, logs the action and closes the screen; "No" just dismisses the dialog.
	 */
	public void deleteEvent(View v) {
		final Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("id")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(SyncEngine.localizeString(this, "scheduleDelete", "Are you sure you want to delete this item?"));
			final Context event=this;
			builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					// The row is deleted outright rather than flagged through isDeleted.
					UserDatabase.getDatabase(event).execSQL("DELETE FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(extras.getLong("id"))});
					UserDatabase.logAction(event, "Removed Custom Schedule Item");
					EditEvent.this.finish();
				}
			});
			builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Returns true only when the event ends no earlier than it starts and both ends fall within
	 * the schedule window. On any failure it shows a toast, restores the dates saved in
	 * tempEventStartDate/tempEventEndDate and returns false. Those saved values are written by
	 * each picker before it changes a date.
	 */
	private boolean constrainTimes() {
		// Return FALSE if something's fishy
		long oldDuration;
		// A negative value means the end is before the start, e.g. start 14:00 and end 13:00 gives
		// -3,600,000 ms.
		oldDuration = eventEndDate.getTime() - eventStartDate.getTime();
		int dateStartCompare = eventStartDate.compareTo(scheduleStartDate); // Check to see if there's good compatibility
		int dateEndCompare = eventEndDate.compareTo(scheduleEndDate);
	
		// Checks run in order: negative length, then start outside the window, then end outside
		// the window; the first failure reverts both dates.
		if(oldDuration < 0) {
			
			CharSequence text = "Make sure your event doesn't end before it begins!";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
			// The user is trying to make the event end before it even starts
			// Revert changes before we constrain date
			
			eventEndDate = tempEventEndDate;
			eventStartDate = tempEventStartDate;
		} else {
			// Start must lie in the closed range from scheduleStartDate to scheduleEndDate.
			if(dateStartCompare < 0 || eventStartDate.compareTo(scheduleEndDate) > 0 ) {
			// The user is trying to make the event start outside of our schedule, which makes no sense
			// Revert changes before we constrain date 
			
			eventEndDate = tempEventEndDate;
			eventStartDate = tempEventStartDate;
			
			CharSequence text = "Make sure your event happens within the show!";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
			} else {
				
				// End must also lie in that range. Since scheduleEndDate is one day past the show
				// end, an item may run up to that later point.
				if(dateEndCompare > 0 || eventEndDate.compareTo(scheduleStartDate) < 0 ) {
					// The user is trying to make the event end outside of our availability, which makes no sense
					// Revert changes before we constrain date 
					
					eventEndDate = tempEventEndDate;
					eventStartDate = tempEventStartDate;
					CharSequence text = "Make sure your event happens within the show!";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(this, text, duration);
					toast.show();
					
				} else return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the proposed range with every stored, non-deleted user item that has a positive
	 * date, leaving out the item being edited. It shows one toast per overlapping item; it returns
	 * nothing, so the caller goes on saving.
	 */
	private void eventScheduleCheck(Date startDate, Date endDate){
		//Check against other events
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		Long storedEndTime, storedStartTime;
		Long newStartTime, newEndTime;
		Cursor c;
		Bundle extras = this.getIntent().getExtras();
		if(extras != null && extras.containsKey("id")) {
			//if you are editing exclude yourself from the calculations
			c = db.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE rowid IS NOT ? AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0", new String[]{Long.toString(extras.getLong("id"))});
		} else {
			//otherwise, you're creating new
			c = db.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
		}
		//cycle through existing events
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				storedStartTime = c.getLong(c.getColumnIndex("date"));
				// Stored times are in seconds and duration in minutes, so the duration is
				// multiplied by 60 to get the end in seconds.
				storedEndTime = storedStartTime + c.getLong(c.getColumnIndex("duration")) * 60;
				// The new times are brought down from milliseconds to seconds to match the stored
				// values.
				newStartTime = startDate.getTime()/1000;
				newEndTime = endDate.getTime()/1000;
				// Ranges are treated as half-open. Stored 12:00–13:00 against new 13:00–14:00
				// gives 13:00 < 13:00, which is false, so items that only touch end to end are not
				// reported.
				if(storedStartTime < newEndTime && newStartTime < storedEndTime) {
					//Overlapping event found.
					//Tell the user that they're trying to schedule during an existing event
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
					cal.setTime(new Date(storedStartTime*1000));
					Date start = cal.getTime();
					cal.setTime(new Date(storedEndTime*1000));
					Date end = cal.getTime();
					String name;
					// An item with an empty name is described as "an event" in the message.
					if(c.getString(2).length() == 0){
						name = "an event";
				
					} else {
						name = c.getString(2);
					}
					String errorMessage = SyncEngine.localizeString(this, "Your schedule already contains") + " " + name + " " + SyncEngine.localizeString(this, "between")+ " " + timeFormatter.format(start) +" "+SyncEngine.localizeString(this, "and "+timeFormatter.format(end));
					
					Context context = getApplicationContext();
					int duration = Toast.LENGTH_LONG;
	
					Toast toast = Toast.makeText(context, errorMessage, duration);
					toast.show();
				}
			c.moveToNext();
			}
		}
		c.close();
	}

	@Override
	public void onClick(View v) {
		// Date and time buttons open pickers seeded from the current start or end in the show's
		// time zone; the other cases link to the exhibitor, save or cancel.
		switch(v.getId()) {
			case R.id.start_date_btn:
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(eventStartDate);
				DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						long oldDuration;
						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
						// The snapshot must be taken before the dates change so constrainTimes can
						// put them back.
						tempEventStartDate = eventStartDate;
						tempEventEndDate = eventEndDate;
						cal.setTime(eventStartDate);
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// The length is measured before the start is replaced, so the end moves
						// with it. For example, 12:00–13:00 moved to the next day stays one hour
						// long.
						oldDuration = eventEndDate.getTime() - eventStartDate.getTime();
						eventStartDate = cal.getTime();
						eventEndDate = new Date(eventStartDate.getTime() + oldDuration);
						// The result is not used here; either way the captions are refreshed to
						// show the kept or reverted dates.
						constrainTimes();
						updateButtonCaptions();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dlg.show();
				break;
			case R.id.start_time_btn:
				cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(eventStartDate);
				TimePickerDialog dlg2 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						long oldDuration;
						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
						tempEventStartDate = eventStartDate;
						tempEventEndDate = eventEndDate;
						cal.setTime(eventStartDate);
						// Only the hour and minute change; the day stays. For example, 12:00–13:00
						// set to 15:30 becomes 15:30–16:30.
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);
						oldDuration = eventEndDate.getTime() - eventStartDate.getTime();
						eventStartDate = cal.getTime();
						eventEndDate = new Date(eventStartDate.getTime() + oldDuration);
						constrainTimes();
						updateButtonCaptions();
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), format24);
				dlg2.show();
				break;
			case R.id.end_date_btn:
				cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(eventEndDate);
				dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
						tempEventStartDate = eventStartDate;
						tempEventEndDate = eventEndDate;
						// Only the end's day changes and the start stays put. Choosing a day
						// before the start makes the length negative, so constrainTimes reverts
						// both dates.
						cal.setTime(eventEndDate);
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						eventEndDate = cal.getTime();
						constrainTimes();
						updateButtonCaptions();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dlg.show();
				break;
			case R.id.end_time_btn:
				cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(eventEndDate);
				dlg2 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
						tempEventStartDate = eventStartDate;
						tempEventEndDate = eventEndDate;
						// Only the end's hour and minute change. For example, with a 12:00 start,
						// choosing 11:00 is rejected and reverted.
						cal.setTime(eventEndDate);
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);
						eventEndDate = cal.getTime();
						constrainTimes();
						updateButtonCaptions();
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), format24);
				dlg2.show();
				break;
			case R.id.rlExhibitor:
				if (exhibitorId != null) {
					Intent i = new Intent(this, ExhibitorDetail.class);
					// exhibitorId holds an exhibitors row id, passed on as a long under "id".
					i.putExtra("id", Long.parseLong(exhibitorId));
					startActivity(i);
				} else {
					System.out.println("Error linking to exhibitor");
				}
				break;
			case R.id.done_btn:
				EditText name = (EditText)findViewById(R.id.name);
				EditText location = (EditText)findViewById(R.id.location);
				EditText notes = (EditText)findViewById(R.id.notes);
				System.out.println (name.getText().toString());
				// Blank here means zero characters, without trimming, unlike the check in
				// onTextChanged.
				if(name.getText().toString().length() > 0) {
					// We're already ensuring that our times are proper
					//Check to see if the event is over 15 minutes
					if(eventEndDate.getTime() - eventStartDate.getTime() >= 1000*60*15 ){
						// Only warns about overlaps; saving continues after this call.
						eventScheduleCheck(eventStartDate, eventEndDate);
					} else {
						//at least tell the user that their event needs to be at least 15 minutes
						Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Events must be at least 15 minutes long"), Toast.LENGTH_SHORT);
						toast.show();
						// Each break in this case leaves onClick before any database write.
						break;
					}
				} else {
					// Event title is blank; don't allow it
					Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Your event must have a title"), Toast.LENGTH_SHORT);
					toast.show();
					name.setError(ssbuilder);
					break;
				}
				// editingId is still 0 when no "id" extra was given, so a non-zero value means
				// UPDATE.
				if(editingId != 0) {
					// Setting synced to 0 marks the row as changed. Duration is written as float
					// minutes, e.g. 90 minutes becomes "90.0"; the exhibitor link is left as it
					// was.
					UserDatabase.getDatabase(this).execSQL("UPDATE userScheduleItems SET synced = 0, name = ?, date = ?, duration = ? , notes = ?, location = ? where rowid = ?",
							new String[]{name.getText().toString(), Long.toString(eventStartDate.getTime() / 1000), Float.toString((((eventEndDate.getTime() - eventStartDate.getTime()) / 60f) / 1000)),
							notes.getText().toString(), location.getText().toString(), Long.toString(editingId)});
				} else {
					// Last-ditch check before adding a new event
					eventScheduleCheck(eventStartDate, eventEndDate);
					//get the exhibitor, if needed
					String exhibitorServerId = "";
					// Turns the linked exhibitor's row id into its server id for storage; with no
					// exhibitor, an empty string is stored.
					if(exhibitorId != null){
						Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT serverID from exhibitors WHERE rowId = ?", new String[] {exhibitorId});
						exhibitor.moveToFirst();
						exhibitorServerId = exhibitor.getString(0);
					}
					// Error checking's already done; our user's good to go
					UserDatabase.getDatabase(this).execSQL("INSERT INTO userScheduleItems (name, date, duration, color, notes, location, exhibitorServerId) values (?, ?, ?, ?, ?, ?, ?)",
							new String[]{name.getText().toString(), Long.toString(eventStartDate.getTime() / 1000), Float.toString((((eventEndDate.getTime() - eventStartDate.getTime()) / 60f) / 1000)),
							Integer.toString(0x000020C1), notes.getText().toString(), location.getText().toString(), exhibitorServerId});
					UserDatabase.logAction(this, "Added Custom Schedule Item");
				}
				
				// Result code 1 carries the saved start time in milliseconds under "currentDate".
				Intent intent = new Intent(this, MySchedule.class);
				intent.putExtra("currentDate", eventStartDate.getTime());
				setResult(1, intent);

				// If the user shares their schedule with friends, start up the sync engine
				if(UserDatabase.queryHasResults(this, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
					SyncEngine.setScheduleUpdateTimer(this);
				}

				finish();
				
				break;
			case R.id.revert_btn:
				// Cancel returns no data and leaves the database unchanged.
				this.setResult(Activity.RESULT_CANCELED, null);
				this.finish();
				break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	/**
	 * The "Required" error text built in onCreate; it must be set before onTextChanged or Done can
	 * use it.
	 */
	SpannableStringBuilder ssbuilder;
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-reads the name field instead of using s, since this activity listens only to that
		// field.
		EditText name = (EditText)findViewById(R.id.name);
		// Whitespace counts as blank here, so a title of spaces keeps the error shown; any other
		// character clears it.
		if(name.getText().toString().trim().length()<1){
			  //Show the "Required" error while the title is blank
			name.setError(ssbuilder);
		}
		else{
			name.setError(null);
		}
	}
}
