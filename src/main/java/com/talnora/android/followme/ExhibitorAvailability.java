/*
 * Shows an exhibitor staff member's meeting availability slots as editable rows and posts them to
 * the server. On create it resolves the exhibitor and attendee ids, loads the meeting JSON in a
 * background task, keeps the slots of the matching attendee sorted by start time, and inflates one
 * row per slot into the llButtons layout. Each row's date and time buttons open pickers that check
 * the new value with constrainTimes, then update both listOfDates and the button captions. Saving
 * rebuilds timesToUpload from the row captions, not from listOfDates, and posts it in
 * UploadTimesTask. Adding or deleting a slot uploads at once without a dialog; Done and the back
 * prompt's Yes upload with a progress dialog and then close the screen.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitorAvailability extends TimedDualPaneActivity{
	/**
	 * Rebuilt from scratch on each saveTimesToJSON call and read by
	 * UploadTimesTask.doInBackground, so it must be filled before that task is executed.
	 */
	private JSONArray timesToUpload;
	/**
	 * Assigned in addNewRow; the delete listeners use it to remove their row.
	 */
	private LinearLayout ll;
	/**
	 * One map per row with "start_time" and "end_time" keys; a row's index here equals the
	 * position captured by its listeners and stored as its view tag when it was created.
	 */
	private List<HashMap<String, Date>> listOfDates;
	/**
	 * Resolved in getEmployeeAvailability and used both for loading the slots and in the upload
	 * URL.
	 */
	private String exhibitorId;
	private String attendeeId;
	
	/**
	 * Set by adding, deleting or picking a date or time; onBackPressed uses it to decide whether
	 * to ask about saving.
	 */
	boolean changesMade = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibitor_availability);

		Button btn = (Button) findViewById(R.id.addViewBtn);
		btn.setText(SyncEngine.localizeString(this, "Add Slot"));
		btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// addNewRow throws on date parsing or JSON errors; any failure closes the screen.
            	try {
            		if (!isConnectedToInternet())
            			popNoInternetDialog();
            		else {
	            		addNewRow();
	            		// Silent upload: the new default slot is posted straight away, with no
	            		// progress dialog and no closing afterwards.
	            		saveTimesToJSON(false, true);
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            		finish();
            	}
            }
		});
		
		btn = (Button) findViewById(R.id.doneBtn);
		btn.setText(SyncEngine.localizeString(this, "Done"));
		btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (!isConnectedToInternet())
        			popNoInternetDialog();
        		else
        			saveTimesToJSON(true, false);
            }
		});
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Set Availability"));
		
		// Starts the load; rows appear only when GetMeetingJson finishes.
		getEmployeeAvailability();
	}
	
	/**
	 * Pressing OK closes the whole activity, so editing can't go on offline.
	 */
	private void popNoInternetDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(SyncEngine.localizeString(this, "Internet Required"));
		dialog.setMessage(SyncEngine.localizeString(this, "editAvailabilityNoInternet",
				"Editing your availability requires access to the Internet. Please connect to wi-fi or cellular data and try again."));
		dialog.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.show();
	}
	
	private boolean isConnectedToInternet() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline here.
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
			return true;
		return false;
	}
		
    /**
     * Takes the exhibitor id as params[0], downloads the meeting JSON, then reads it back and
     * returns the meeting_slots of the first entry whose attendee_id equals attendeeId, sorted by
     * start time. It returns null when there is no meeting JSON, no matching attendee, or a JSON
     * error.
     */
    private class GetMeetingJson extends AsyncTask<String, Void, JSONArray> {
    	ProgressDialog pd;
    	public void onPreExecute() {
   	   		pd = ProgressDialog.show(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "Loading..."),
   	   				SyncEngine.localizeString(ExhibitorAvailability.this, "Please wait..."),false);
    	}
    	
		@Override
		public JSONArray doInBackground(String... params) {
   		 	SyncEngine.downloadMeetingJSON(ExhibitorAvailability.this, params[0]);
			JSONArray meetingJSON = SyncEngine.getMeetingJSON(ExhibitorAvailability.this, params[0]);
			JSONArray retArray = null;
   			if (meetingJSON != null) {     			
   				try {
   					for (int i = 0; i < meetingJSON.length(); i++ ) {
   						JSONObject jobj = meetingJSON.getJSONObject(i);
   						if (jobj.getString("attendee_id").equals(attendeeId)) {
   							final JSONArray employeeTimes = jobj.getJSONArray("meeting_slots");
   							List<JSONObject> timesList = new ArrayList<JSONObject>();
   							for (int j = 0; j < employeeTimes.length(); j++) {
   								timesList.add(employeeTimes.getJSONObject(j));
   							}
	   						// Sorts ascending by parsed start_time, so a slot starting at 09:00:00
	   						// +0000 comes before one starting at 10:30:00 +0000 on the same day.
	   						Collections.sort(timesList, new Comparator<JSONObject>(){
	   							public int compare(JSONObject a, JSONObject b){
	   								int compareResult = 0;
	   								SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	   								try {
	   									Date dateA = formatter.parse(a.getString("start_time"));
	   									Date dateB = formatter.parse(b.getString("start_time"));
	   									compareResult = dateA.compareTo(dateB);
	   								}
	   								catch (Exception e) {
	   									e.printStackTrace();
	   								}
	   								return compareResult;
	   							}
	   						});
	   						JSONArray sortedTimesArray = new JSONArray();
	   						for (JSONObject sortedObj : timesList) {
	   							sortedTimesArray.put(sortedObj);
	   						}
	   						retArray = sortedTimesArray;
	   						// Only the first matching attendee entry is used.
	   						break;
   						}
   					}
   				}
   				catch (Exception e) {
   					e.printStackTrace();
   					// Null leads onPostExecute to add no rows.
   					return null;
   				}
   			} 
   			return retArray;
		 }
		@Override
		public void onPostExecute(final JSONArray retArray) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			// With a null result the screen stays empty apart from the Add and Done buttons.
			if (retArray != null) {
				setupAvailabilityRows(retArray);
			}
		}
    }
    
    
    private void getEmployeeAvailability() {
		listOfDates = new ArrayList<HashMap<String,Date>>();
		
		// finish() only schedules closing; the lines below still run when no staff id is stored.
		String linkedStaffId = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("linkedStaffId", "");
		if (linkedStaffId.length() < 1)
			finish();
		
    	exhibitorId = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("linkedStaffExhibitorId", "");
    	attendeeId = SyncEngine.getFmid(this);
    	// Falls back to the local exhibitorStaff table, looking up the exhibitor by the linked
    	// staff server id.
    	if (exhibitorId == null || exhibitorId.length() == 0) {
    		Cursor exhId = FMDatabase.getDatabase(this).rawQuery(
				"SELECT exhibitorId FROM exhibitorStaff WHERE serverId = ?",
				new String[]{ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE)
					.getString("linkedStaffId", "")});
    		if (exhId.moveToFirst()) {
    			exhibitorId = exhId.getString(0);
    		}
    		exhId.close();
    	}
    	// The load starts only after both ids are known; without a connection the offline dialog
    	// closes the screen instead.
    	if (exhibitorId != null && attendeeId != null) {
    		if (!isConnectedToInternet()) {
    			popNoInternetDialog();
    		} else {
    			new GetMeetingJson().execute(exhibitorId);
    		}
    	}
    }
    
    /**
     * Rows are added in the sorted order, so the slot at index i gets position i in listOfDates;
     * any failing row closes the activity.
     */
    private void setupAvailabilityRows(JSONArray times) {
    	if (times != null) { 		
    		for (int i = 0; i < times.length(); i++) {
    			try {
    				addNewRow(times, i);
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    				finish();
    			}
    		}
    	}
    }
   
    /**
     * Builds a one-hour default slot in UTC from the effective date with the minute set to zero;
     * seconds are kept, so 14:37:20 UTC gives a start of 14:00:20 and an end of 15:00:20.
     */
    public void addNewRow() throws Exception {
    	changesMade = true;
		JSONArray time = new JSONArray();
		JSONObject defaultBlockTime = new JSONObject();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(FMDatabase.getEffectiveDate(this));
		cal.set(Calendar.MINUTE,0);
		String blockStartDate = formatter.format( cal.getTime() );
		cal.add(Calendar.HOUR_OF_DAY,1);
		String blockEndDate = formatter.format( cal.getTime() );
		defaultBlockTime.put("start_time", blockStartDate);
		defaultBlockTime.put("end_time", blockEndDate);
		time.put(defaultBlockTime);
		// Reuses the row builder with a one-element array at index 0.
		addNewRow(time, 0);
    }
   
    /**
     * Parses one slot's start_time and end_time, records it in listOfDates, and inflates a row
     * whose buttons show the slot's dates and times in the show time zone.
     */
    public void addNewRow(JSONArray timeJSONArray, int i) throws Exception {
    	JSONObject jobj = timeJSONArray.getJSONObject(i);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	 	SimpleDateFormat sdf = Utils.getDateFormat(this);
	 	SimpleDateFormat stf = Utils.getTimeFormat(this);
	 	stf.setTimeZone(FMDatabase.getTimeZone(this));
		Date startDate = formatter.parse( jobj.getString("start_time") );
	 	Date endDate = formatter.parse(jobj.getString("end_time"));
	 	sdf.setTimeZone(FMDatabase.getTimeZone(this));
	 	// A Date holds an absolute instant, so the calendar round trip keeps the same instants;
	 	// the show time zone is applied by sdf and stf when the captions are formatted.
	 	Calendar cal = Calendar.getInstance(FMDatabase.getTimeZone(this));
	 	cal.setTime(startDate);
	 	Date startDateTzCorrected = cal.getTime();
	 	cal.setTime(endDate);
	 	Date endDateTzCorrected = cal.getTime();
	 	HashMap<String, Date> dateEntry = new HashMap<String, Date>();
	 	dateEntry.put("start_time", startDateTzCorrected);
	 	dateEntry.put("end_time", endDateTzCorrected);
	 	// The position is the list size before adding, so it is the new entry's index; every
	 	// listener below captures it to find this slot again.
	 	final int position = listOfDates.size();
	 	listOfDates.add(position, dateEntry);

		ll = (LinearLayout) findViewById(R.id.llButtons);
		
		LayoutInflater li = LayoutInflater.from(this);

		// Inflated without a parent; it is attached to ll at the end of this method.
		View rowView = li.inflate(R.layout.exhibitor_availability_row, null);
		
		TextView fromText = (TextView) rowView.findViewById(R.id.from);
		TextView toText = (TextView) rowView.findViewById(R.id.to);
		
		Button start_date_btn = (Button) rowView.findViewById(R.id.start_date_btn);
		Button start_time_btn = (Button) rowView.findViewById(R.id.start_time_btn);
		Button end_date_btn = (Button) rowView.findViewById(R.id.end_date_btn);
		Button end_time_btn = (Button) rowView.findViewById(R.id.end_time_btn);
		Button deleteBtn = (Button) rowView.findViewById(R.id.delete_btn);
		
		start_date_btn.setText(sdf.format(startDateTzCorrected));
		start_date_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Date fromDate = listOfDates.get(position).get("start_time");
            	popDateDialog(v, fromDate, position, true);

            }
		});
		
		start_time_btn.setText(stf.format(startDateTzCorrected));
		start_time_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Date fromTime = listOfDates.get(position).get("start_time");
            	popTimeDialog(v, fromTime, position, true);
            }
		});
		
		end_date_btn.setText(sdf.format(endDateTzCorrected));
		end_date_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Date toDate = listOfDates.get(position).get("end_time");
            	popDateDialog(v, toDate, position, false);
            }
		});
		
		end_time_btn.setText(stf.format(endDateTzCorrected));
		end_time_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Date toTime = listOfDates.get(position).get("end_time");
            	popTimeDialog(v, toTime, position, false);
            }
		});
		
		deleteBtn.setText(SyncEngine.localizeString(this, "Delete"));
		deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if (!isConnectedToInternet()) {
        			popNoInternetDialog();
        		}
        		else {
        			// The button's parent is taken as the row view; after it is removed, the
        			// remaining rows are uploaded silently.
        			View layout = (View) v.getParent();
        			ll.removeView(layout);
        			changesMade = true;
        			listOfDates.remove(layout.getTag());
        			saveTimesToJSON(false, true);
        		}
            }
		});
		
		fromText.setText(SyncEngine.localizeString(this, "From"));
		toText.setText(SyncEngine.localizeString(this, "To"));
		
		// This tag lets updateButtonCaptions(Date, int) find the row with findViewWithTag.
		rowView.setTag(position);

		ll.addView(rowView);
		ll.invalidate();
    }
        
    /**
     * Formats the instant in the show time zone, with the date format when isDate is true and the
     * time format otherwise, and writes it onto the given button.
     */
    public void updateButtonCaptions(View v, Date newTime, boolean isDate) {
    	SimpleDateFormat sdf = Utils.getDateFormat(this);
    	sdf.setTimeZone(FMDatabase.getTimeZone(this));
    	SimpleDateFormat stf = Utils.getTimeFormat(this);
    	stf.setTimeZone(FMDatabase.getTimeZone(this));
    	Button b = (Button) v;
    	if (isDate)
    		b.setText(sdf.format(newTime));
    	else
    		b.setText(stf.format(newTime));
    }
    
    /**
     * Finds the row by its position tag and sets both of its end buttons to newTime, keeping the
     * end captions in step with a moved end.
     */
    private void updateButtonCaptions(Date newTime, int position) {
    	LinearLayout ll = (LinearLayout) findViewById(R.id.llButtons);
    	View v = ll.findViewWithTag(position);
    	Button b = (Button) v.findViewById(R.id.end_time_btn);
    	updateButtonCaptions(b, newTime, false);
    	b = (Button) v.findViewById(R.id.end_date_btn);
    	updateButtonCaptions(b, newTime, true);
    }
    
    /**
     * The picker opens on the date in the show time zone; on set, the old time of day is kept and
     * only year, month and day change.
     */
    public void popDateDialog(final View v, final Date date, final int position, final boolean start) {
		final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(date);
		DatePickerDialog dialog = new DatePickerDialog(ExhibitorAvailability.this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year , int month,	int day ) {
				GregorianCalendar innerCal = new GregorianCalendar(FMDatabase.getTimeZone(ExhibitorAvailability.this));
				innerCal.setTime(date);
				innerCal.set(Calendar.YEAR, year);
				innerCal.set(Calendar.MONTH, month);
				innerCal.set(Calendar.DAY_OF_MONTH, day);
				Date fromDate = innerCal.getTime();
				HashMap<String, Date> dateMap = listOfDates.get(position);
				if (start) {
					// fromChanged is true, so the end-before-begin check is skipped; a start moved
					// past the end is handled just below.
					boolean tooLong = constrainTimes(fromDate, dateMap.get("end_time"), true);
					if (!tooLong) {
						updateButtonCaptions(v, fromDate, true);
						dateMap.put("start_time", fromDate);
						// A start after the end pushes the end to one hour after the new start
						// (60*60*1000 = 3,600,000 ms); a start moved to 10:00 on a later day gives
						// an end of 11:00 that day.
						if (fromDate.compareTo(dateMap.get("end_time")) > 0) {
							Date endDate = new Date(fromDate.getTime() + (60*60*1000));
							updateButtonCaptions(endDate, position);
							dateMap.put("end_time", endDate);
						}
						listOfDates.set(position, dateMap);
					}
				}
				else {
					// A new end date is checked against the show dates and against the current
					// start.
					boolean tooLong = constrainTimes(dateMap.get("start_time"), fromDate, false);
					if (!tooLong) {
						updateButtonCaptions(v, fromDate, true);
						dateMap.put("end_time", fromDate);
						listOfDates.set(position, dateMap);
					}
				}
				changesMade = true;
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
    
    
    /**
     * The picker opens on the slot's hour and minute in the show time zone, in 24-hour form when
     * the device uses it; on set, the date stays and only the hour and minute change.
     */
    public void popTimeDialog(final View v, final Date date, final int position, final boolean start) {
		final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(date);
		TimePickerDialog dialog = new TimePickerDialog(ExhibitorAvailability.this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
				GregorianCalendar innerCal = new GregorianCalendar(FMDatabase.getTimeZone(ExhibitorAvailability.this));
				innerCal.setTime(date);
				innerCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				innerCal.set(Calendar.MINUTE, minute);
				Date fromTime = innerCal.getTime();
				HashMap<String, Date> dateMap = listOfDates.get(position);
				if (start) {
					boolean tooLong = constrainTimes(fromTime, dateMap.get("end_time"), true);
					if (!tooLong) {
						updateButtonCaptions(v, fromTime, false);

						// The slot length comes from the date captured when the dialog opened, so
						// moving the start shifts the whole slot: 09:00 to 10:30 with the start
						// set to 13:15 gives a length of 90 minutes and an end of 14:45.
						long length = dateMap.get("end_time").getTime() - date.getTime();
						Date endTime = new Date(fromTime.getTime() + length);
						updateButtonCaptions(endTime, position);

						dateMap.put("start_time", fromTime);
						dateMap.put("end_time", endTime);
						listOfDates.set(position, dateMap);
					}
				}
				else {
					// Changing the end time only changes the end; it is checked against the show
					// dates and against the start.
					boolean tooLong = constrainTimes(dateMap.get("start_time"), fromTime, false);
					if (!tooLong) {
						updateButtonCaptions(v, fromTime, false);
						dateMap.put("end_time", fromTime);
						listOfDates.set(position, dateMap);
					}
				}
				changesMade = true;
			}
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
		dialog.show();
	}
    
    /**
     * Returns true when the pair is rejected, after showing a toast. Both times must lie between
     * the earliest schedule date and the show end date, and an end before the start is rejected
     * only when the end was changed. The comparisons are strict, so a time equal to a bound
     * passes.
     */
    private boolean constrainTimes(Date fromTime, Date toTime, boolean fromChanged) {
    	if (fromTime.compareTo(FMDatabase.getEarliestScheduleDate(this)) < 0) {
    		showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
    		return true;
    	}
    	else if (toTime.compareTo(FMDatabase.getEarliestScheduleDate(this)) < 0) {
    		showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
    		return true;
    	}
    	else if (fromTime.compareTo(FMDatabase.getShowEndDate(this)) > 0) {
    		showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
    		return true;
    	}    	
    	else if (toTime.compareTo(FMDatabase.getShowEndDate(this)) > 0) {
    		showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
    		return true;
    	}
    	else if (!fromChanged && toTime.compareTo(fromTime) < 0) {
    		showErrorToast(SyncEngine.localizeString(this, "endBeforeBeginError", "Make sure your availability doesn't end before it begins!"));
    		return true;
    	} 	
    	return false;
    }
    
    private void showErrorToast(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Rebuilds the upload list from the rows in layout order by parsing each row's "date time"
	 * captions with the date-time format in the show time zone. It then writes them as UTC
	 * "yyMMddHHmm" strings, so a slot starting at 14:05 UTC has a start string ending in "1405".
	 */
	public void saveTimesToJSON(boolean exitOnFinish, boolean silentOperation) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.llButtons);
		timesToUpload = new JSONArray();
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			Button start_date_btn = (Button) v.findViewById(R.id.start_date_btn);
			Button start_time_btn = (Button) v.findViewById(R.id.start_time_btn);
			Button end_date_btn = (Button) v.findViewById(R.id.end_date_btn);
			Button end_time_btn = (Button) v.findViewById(R.id.end_time_btn);
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat formatterCaption = Utils.getDateTimeFormat(this);
			formatterCaption.setTimeZone(FMDatabase.getTimeZone(this));
			
			String start_date = start_date_btn.getText().toString();
			String start_time = start_time_btn.getText().toString();
			String end_date = end_date_btn.getText().toString();
			String end_time = end_time_btn.getText().toString();
			
			try {
				Date startDateUTC = formatterCaption.parse(start_date + " " + start_time);
				Date endDateUTC = formatterCaption.parse(end_date + " " + end_time);

				System.out.println( formatterCaption.parse(start_date + " " + start_time) );
				System.out.println( formatterCaption.parse(end_date + " " + end_time) );
				
				JSONObject obj = new JSONObject();
				
				obj.put("start", formatter.format(startDateUTC));
				obj.put("end", formatter.format(endDateUTC));

				timesToUpload.put(obj);
			}
			catch (Exception e) {
				e.printStackTrace();
				// A caption that fails to parse stops the save before any upload task is started.
				return;
			}
		}
		System.out.println(timesToUpload.toString());
		// Each save starts a new upload task with its own dialog and exit settings.
		new UploadTimesTask(exitOnFinish, silentOperation).execute();
	}

	/**
	 * Posts timesToUpload in the background. exitWhenFinished closes the screen after a non-silent
	 * upload; silent suppresses the progress dialog and the result toast.
	 */
	private class UploadTimesTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog pd;
		boolean exitWhenFinished;
		boolean silent;
		public UploadTimesTask(boolean exitWhenFinished, boolean silent) {
			super();
			this.exitWhenFinished = exitWhenFinished;
			this.silent = silent;
		}
		
		public void onPreExecute() {
			if (!silent)
				pd = ProgressDialog.show(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "Submitting"),
					SyncEngine.localizeString(ExhibitorAvailability.this, "Please wait"));
		}
		
		@Override
		public Boolean doInBackground(Void... params) {
			Boolean success = false;
			// The URL is built from the server address, the abbreviation, exhibitorId and
			// attendeeId.
			String postURL = "https://" + SyncEngine.getServerUrl(ExhibitorAvailability.this) + "/" + SyncEngine.abbreviation(ExhibitorAvailability.this)
					+ "/exhibitor_staff/" + exhibitorId + "/availability/" + attendeeId;

			try {
				JSONObject objectToSend = new JSONObject();			
				objectToSend.put("meeting_slots", timesToUpload);
				
				org.apache.http.client.HttpClient httpClient =  new org.apache.http.impl.client.DefaultHttpClient();
				HttpPost postRequest = new HttpPost(postURL);
				
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				// The slots go as one form field, meeting_slots, holding the JSON array text.
				nvps.add(new BasicNameValuePair("meeting_slots", timesToUpload.toString()));				
				postRequest.setEntity(new UrlEncodedFormEntity(nvps));
				
				HttpResponse response = httpClient.execute(postRequest);
				HttpEntity entity = response.getEntity();
				
				StringBuilder sb = new StringBuilder();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				
				// The response must be a JSON object with a "result" key; "OK" means success,
				// while "FAIL" or any other value leaves success false. A missing key or a body
				// that isn't JSON throws and also gives false.
				JSONObject responseObject = new JSONObject(sb.toString());
				is.close();
				if (responseObject.getString("result").equals("FAIL"))
					success = false;
				else if (responseObject.getString("result").equals("OK"))
					success = true;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}	
		
		@Override
		public void onPostExecute(Boolean success) {
			// In silent mode nothing is shown and the screen stays open whatever the outcome.
			if (!silent) {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				if (success) {
					Toast.makeText(ExhibitorAvailability.this,
							SyncEngine.localizeString(ExhibitorAvailability.this, "availabilityUpdateSuccess",
									"Your availability was successfully updated."), Toast.LENGTH_SHORT).show();
					if (exitWhenFinished)
						ExhibitorAvailability.this.finish();
				}
				else {
					Toast.makeText(ExhibitorAvailability.this,
							SyncEngine.localizeString(ExhibitorAvailability.this, "availabilityUpdateFail",
									"An error has occurred. Please try again later."), Toast.LENGTH_SHORT).show();
					// The screen closes after a failure too, once the error toast has been shown.
					if (exitWhenFinished)
						ExhibitorAvailability.this.finish();
				}
			}
		
		}
	}
	
	@Override
	public void onBackPressed() {
		// With changes, Cancel keeps editing, No leaves without saving, and Yes starts a
		// non-silent upload that closes the screen when the server answers.
		if (changesMade) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(SyncEngine.localizeString(this, "Changes Made"));
			dialog.setMessage(SyncEngine.localizeString(this, "changesMadeMessage",
					"You have made changes to your availability without saving them. Would you like to save them?"));
			dialog.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			
			dialog.setNeutralButton(SyncEngine.localizeString(this, "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			
			dialog.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveTimesToJSON(true, false);
				}
			});

			dialog.show();
		}
		else
			super.onBackPressed();
	}
}
