/*
 * Shows a friend's schedule in a ScheduleView, with a spinner to choose the day. onCreate gathers
 * each day from the friend's non-deleted items and the user's own non-deleted items, then gives
 * the spinner one caption per day. onItemSelected passes the Date at the same position to the
 * view. It also scrolls to the current hour just after creation and shows a one-time explanatory
 * dialog, remembered in shared preferences.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class FriendSchedule extends TimedDualPaneActivity implements AdapterView.OnItemSelectedListener {
    private static final String CAPTION_CONTEXT = "Friends";
    
    /**
     * Kept in step with the spinner captions: index i in both refers to the same day.
     */
    private ArrayList<Date> allDates;
    final Runnable scrollDown = new Runnable() {
    	
    	public void run() {
    		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
    		// densityDpi / 160 converts dp to pixels, e.g. 320 dpi gives a scale of 2, so an hour
    		// row is 88 px.
    		float scale = (float) (getBaseContext().getResources().getDisplayMetrics().densityDpi / 160.0);
    		scheduleView.getClass();
    		// height of one hour row in dp, scaled to pixels
    		float hourScaledHeight = 44.0f * scale;
    		// The cast truncates the row height before it is multiplied by the current hour. At
    		// 240 dpi the height 66.0 gives 66 px, so at 9:00 the view scrolls to 594 px.
    		int intY = (int) hourScaledHeight * (new Date()).getHours();
    		findViewById(R.id.scrollview).scrollTo(0, intY);
    	}
    	
    };

    

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
	        Bundle extras = getIntent().getExtras();
	        String friendServerId = extras.getString("friendserverid");
	        
	        setTimedAction("Friend Schedule: " + friendServerId);
	        
	        setContentView(R.layout.my_schedule);
	        
	        // Assumes a friends row with this server id exists, since moveToFirst is not checked.
	        Cursor name = UserDatabase.getDatabase(this).rawQuery("SELECT firstName FROM friends WHERE serverId = ?", new String[] { friendServerId });
	        name.moveToFirst();    
	        actionBar.setTitle(name.getString(0));
	        name.close();
	        
	        ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
	        scheduleView.setFriendServerId(friendServerId);
	        // The view starts on the effective date; setSelection(0) below then points the spinner
	        // at the first listed day.
	        scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(this));
	        
	        Spinner spinner = (Spinner) findViewById(R.id.daypicker);
	        spinner.setVisibility(View.VISIBLE);
	        
	        findViewById(R.id.leftButton).setVisibility(View.GONE);
	        findViewById(R.id.rightButton).setVisibility(View.GONE);
	
	        ArrayList<String> captions = new ArrayList<String>();
	    
        	SimpleDateFormat dayFormatter = Utils.getDateFormat(this);

	    	dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
	        allDates = new ArrayList<Date>();

	    	// Both sources are combined with UNION ALL and sorted by date ascending. Dates are
	    	// stored in seconds, hence the multiplication by 1000 below.
	    	Cursor events = UserDatabase.getDatabase(this).rawQuery("SELECT date FROM friendScheduleItems WHERE friendId = ? AND deleted != 1 UNION ALL SELECT date FROM userScheduleItems WHERE isDeleted != 1 order by DATE", new String[] { friendServerId });
	    	while(events.moveToNext()) {
	            Date date;
	    		GregorianCalendar curr = new GregorianCalendar(FMDatabase.getTimeZone(this));
	        	date = new Date(events.getLong(0)*1000l);
	        	curr.setTime(date);
	        	// Hour and minute are cleared in the database time zone. An entry is added only
	        	// when the resulting time is not already in allDates, and a caption is added with
	        	// it.
	        	curr.set(GregorianCalendar.HOUR_OF_DAY, 0);
	        	curr.set(GregorianCalendar.MINUTE, 0);
	        	if(allDates.contains(curr.getTime()) == false) {
	        		allDates.add(curr.getTime());
	        		// The caption is formatted from the original event time with the formatter set
	        		// to the database time zone.
	        		captions.add(dayFormatter.format(date));
	        	}
	    	}   
	    	
	        ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(this, android.R.layout.simple_spinner_item, captions);
	        dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	
	        spinner.setOnItemSelectedListener(this);
	        spinner.setAdapter(dates);
	        spinner.setSelection(0);	        
	        
	        Handler handler = new Handler();
	        // Posted with a short delay rather than run directly, so the scroll happens after
	        // onCreate returns.
	        handler.postDelayed(scrollDown, 10);
        } catch(Exception e) {
        	e.printStackTrace();
        }

        // The flag is saved before the dialog is shown, so the dialog appears only on the first
        // visit, however it is closed.
        SharedPreferences toastHasDisplayed = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        if (toastHasDisplayed.getBoolean("friendsScheduleToastDisplayed", false) == false) {						
			SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit();
			editor.putBoolean("friendsScheduleToastDisplayed", true); 
			editor.commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String localized = SyncEngine.localizeString(this, "Viewing %%Friend%%'s Schedule", "Viewing %%Friend%%'s Schedule", CAPTION_CONTEXT);
			// The already localized title is passed through localizeString again as its own key
			// and fallback.
			builder.setTitle(SyncEngine.localizeString(this, localized, localized, CAPTION_CONTEXT));
			builder.setMessage(SyncEngine.localizeString(this, "About My Friend's Schedule.", "Your %%Friend%%'s scheduled items are displayed in red.", CAPTION_CONTEXT));
	    	builder.setPositiveButton(SyncEngine.localizeString(this, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    	}
			});   
			
			builder.show();
		}
    }
    
    @Override
    protected void onResume() {
    	// Clears the view's cache and requests a redraw, so the view draws again when it returns
    	// to the screen.
    	ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
    	scheduleView.resetCache();
    	scheduleView.postInvalidate();
    	super.onResume();
    }
    
    @Override
    protected void onStop() {
    	ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
    	// The cache is also cleared whenever the activity stops.
    	scheduleView.resetCache();
    	super.onStop();
    }

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
    	// The position is used as an index into allDates, which matches the caption order given to
    	// the adapter.
    	scheduleView.setCurrentDate(this.allDates.get(position));
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}    
}
