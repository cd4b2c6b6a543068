/*
 * Shows the user's schedule one day at a time in a ScheduleView, with left and right buttons that
 * step through the days from the earliest event date onward. onCreate fills the parallel allDates
 * and captions lists, one entry per day, and sets currentDay to the entry that matches the
 * effective date. selectDate keeps the view's date, the date caption, currentDay and the arrow
 * buttons in step. A long press on the schedule builds a context menu for the pressed row, and
 * results from started activities can jump to another day.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MySchedule extends TimedDualPaneActivity implements View.OnClickListener
{
	/**
	 * Day start instants, one per day, in the same order as captions and indexed by currentDay.
	 */
	private ArrayList<Date> allDates;
	private String captions[];
	/**
	 * Static, so it outlives a single activity instance; if no day in onCreate matches the
	 * effective date, it keeps whatever value it already had.
	 */
	private static int currentDay;
	private ImageButton leftButton, rightButton;
	
	/**
	 * Rowid of the row pressed for the context menu, saved in onCreateContextMenu and read back in
	 * onContextItemSelected.
	 */
	long contextMenuRowid;
	private final int MENU_NEW_EVENT = 1;
    private final int MENU_VIEW_EVENT = 2;
    private final int MENU_REMOVE_EVENT = 3;
	
	final Runnable scrollDown = new Runnable() {
		public void run() {			
			float scale;
			// Pixels per dp: densityDpi 320 gives 2.0 and densityDpi 240 gives 1.5.
			scale = (float)(getBaseContext().getResources().getDisplayMetrics().densityDpi / 160.0);
			// 44 dp per hour row of the schedule
			float timeheight = (44.0f * scale);
			final Date date = new Date();
			// The height is truncated to whole pixels before multiplying by the device's local
			// hour: at 1.5 scale, 66 px times hour 14 scrolls 924 px.
			int distance = (int)timeheight * date.getHours();	
			
			View sView = findViewById(R.id.scrollview);
			sView.scrollTo(0, distance);
		}
	};
	
	/**
    * Opens the event editor for the currently shown date.
    */
	public void createNewEvent() {
		// The editor is started for a result so that a returned "currentDate" extra can move this
		// screen to that day.
		Intent i = new Intent(this, EditEvent.class);
		ScheduleView view = (ScheduleView) findViewById(R.id.schedule);
		i.putExtra("date", view.getCurrentDate().getTime());
		i.putExtra("editable", true);
		startActivityForResult(i, 0);
	}
	
	/**
	 * Handle data returned from started activities.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data == null) {
			return;
		}
		
		Bundle extras = data.getExtras();
		if (extras != null && extras.containsKey("currentDate")) {
			final Date selectedDate = new Date(extras.getLong("currentDate"));
			
			final Date firstDate = FMDatabase.getEarliestScheduleDate(this);
			
			// Whole days since the earliest schedule date, truncated: 2 days and 3 hours is
			// 183,600,000 ms, which divided by 86,400,000 gives index 2.
			long millis = selectedDate.getTime() - firstDate.getTime();
			int index = (int) ((((millis / 24) / 60) / 60) / 1000);
			// selectDate indexes allDates and captions, so the day index must lie between 0 and
			// captions.length - 1.
			selectDate(index);
		}
		else if (extras != null && extras.containsKey("meetingAccepted")) {
		
		} 
	}
	
	/**
	 * Moves every piece of day state together; an index outside allDates throws
	 * IndexOutOfBoundsException.
	 */
	private void selectDate(int index) {
		final ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		System.out.println("Setting schedule begin date as: " + allDates.get(index).getTime() / 1000L);
		scheduleView.setCurrentDate(allDates.get(index));
		((TextView) findViewById(R.id.dateText)).setText(captions[index]);
		currentDay = index;
		updateButtonVisibility();
    }
	
	public void onNothingSelected(AdapterView<?> arg0) {	
	}
				
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setTimedAction("My Schedule");
		setContentView(R.layout.my_schedule);
		
		actionBar.setTitle(SyncEngine.localizeString(this, "My Schedule"));
		
		final ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.dateLayout);
		leftButton = (ImageButton) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		rightButton = (ImageButton) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		
		// Hide the shadow overlay
        final View v = findViewById(R.id.shadow);
		// The overlay gets a black colour with alpha 102 of 255 before it is hidden, so any later
		// code that shows it gets that tint.
		v.setBackgroundColor(Color.argb(102, 0, 0, 0));
		v.setVisibility(View.GONE);
		
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
		// A theme background is a file name relative to the app's files directory; a missing file
		// and a missing preference both fall back to the cloth drawable.
		if(prefs.contains("themeBackground")) {
			String path = ShellUtils.getFilesDir(this) + "/" + prefs.getString("themeBackground", null);
			File f = new File(path);
			if(f.exists()) {
				rl.setBackgroundDrawable( Drawable.createFromPath(path));
			} else {
				rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloth_background));
			}
		} else {
			rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloth_background));
		}
		
		final Date effectiveDate = FMDatabase.getEffectiveDate(this);
		// The view opens on the effective date, which the day loop below also matches to pick
		// currentDay.
		scheduleView.setCurrentDate(effectiveDate);
				
		// Long presses on the schedule now reach onCreateContextMenu with a
		// ScheduleView.ContextMenuInfo.
		registerForContextMenu(scheduleView);
		
		// display the show's sponsor logo, if any
		final ImageView sponsorLogoView = (ImageView) findViewById(R.id.sponsor);
		final JSONObject show = SyncEngine.getShowRecord(this);
		if (show.has("sponsor_logo_url")) {
			final Bitmap logo = ImageCaching.imageForURL(this, show.optString("sponsor_logo_url"), false);
			if(logo != null) {
				// widen logos shorter than 50dp to match that height
				int minHeight = Utils.dpToPx(this, 50);
				// Only logos shorter than 50 dp are resized: a 25 px logo at 2.0 scale against a
				// 100 px minimum gives scale 4, so a 60 px width becomes 240 px.
				if(logo.getHeight() < minHeight) {
					final float scale = (float) minHeight / (float) logo.getHeight();
					int scaledWidth = Math.round(logo.getWidth() * scale);
					RelativeLayout.LayoutParams layout;
					if( sponsorLogoView.getLayoutParams() != null ) {
						layout = (RelativeLayout.LayoutParams) sponsorLogoView.getLayoutParams();
						layout.width = scaledWidth;
					} else {
						// With no existing params the view gets both the scaled width and the
						// minimum height; reused params keep their height and only get the new
						// width.
						layout = new RelativeLayout.LayoutParams(scaledWidth, minHeight);
					}
					sponsorLogoView.setLayoutParams(layout);
				}
				sponsorLogoView.setImageBitmap(logo);
				sponsorLogoView.setContentDescription(SyncEngine.localizeString(this, "Sponsor Graphic"));
			} else {
				sponsorLogoView.setVisibility(View.GONE);
			}
		} else {
			sponsorLogoView.setVisibility(View.GONE);
		}
		
		final int numberOfDays = FMDatabase.getNumberOfDays(this);
		
		allDates = new ArrayList<Date>(numberOfDays);
		captions = new String[numberOfDays];
		
	    // Both calendars use the show's time zone, so adding a calendar day follows that zone's
	    // dates rather than the device's.
	    final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
	    final Calendar testCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
	    testCal.setTime(effectiveDate);
	    cal.setTime(FMDatabase.getEarliestEventDate(this));
	    
	    final SimpleDateFormat dayFormatter = Utils.getDateFormat(this);
	    dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
	    
		for(int i = 0; i < numberOfDays; i++) {
			allDates.add(i, cal.getTime());
		    captions[i] = dayFormatter.format(cal.getTime());
		    // The match compares exact instants, so the effective date must fall at the same time
		    // of day as the earliest event date for any day to match.
		    if (cal.getTime().equals(testCal.getTime())) {
		    	((TextView) findViewById(R.id.dateText)).setText(captions[i]);
				currentDay = i;
	    	}
		    // The day is advanced after the comparison, so index 0 is the earliest event date
		    // itself.
		    cal.add(Calendar.DATE, 1);
		}
		Handler handler = new Handler();
		// The scroll to the current hour runs 10 ms later on the main thread instead of inside
		// onCreate.
		handler.postDelayed(scrollDown, 10);
	
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs after onCreate has set currentDay and captions, which updateButtonVisibility reads.
		updateButtonVisibility();
	}
	
	@Override
	protected void onResume()
	{
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		// The cache is dropped and the view redrawn both directly and through a posted invalidate,
		// so changes made in other screens, such as the event editor, appear on return.
		scheduleView.resetCache();
		scheduleView.invalidate();
		scheduleView.postInvalidate();
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.resetCache();
		super.onStop();
	}
		
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        /*
         * Only do a context menu if the context menu info in question 
         * refers to the schedule view.
         */
        if (v.getId() == R.id.schedule) {
        	final ScheduleView.ContextMenuInfo info = (ScheduleView.ContextMenuInfo) menuInfo;
        	// Kept for onContextItemSelected, which receives only the menu item.
        	contextMenuRowid = info.rowid;
                        
            final Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", new String [] {Long.toString(contextMenuRowid)});

            // if this event was previously bookmarked, check DB to get allow_add_to_schedule value
            if(c.moveToFirst() && !c.isNull(0)) {

            	if( c.getString(0).length() > 0 ) {
            		final Cursor c2 = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE serverId = ?", new String [] {c.getString(0)});
					boolean allowIt;
					// Removing a bookmark is offered when allowAddToSchedule is 1, or when no
					// schedules row matches the server id.
					if( c2.moveToFirst() ) {
						if(c2.getInt(0) == 1) {
	            			allowIt = true;
	            		} else {
	            			allowIt = false;
	            		}
					} else {
						allowIt = true;
					}
					c2.close();
            		
            		menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Bookmark"));
            		if(allowIt) {
                		menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Bookmark", "Remove Bookmark"));
            		}
    			} else {
    				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Event"));
	        		menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Event", "Remove Event"));
    			}
            } else {
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Event"));
	    		menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Event", "Remove Event"));
			}
            
            // Returning here keeps the superclass from adding its own items for the schedule view.
            return;
        }
                
        super.onCreateContextMenu(menu, v, menuInfo);
    }
	
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          // Both actions act on the rowid saved when the menu was built.
          case MENU_VIEW_EVENT:
  			ScheduleView sv = (ScheduleView) findViewById(R.id.schedule);
  			sv.openEventWithRowid(contextMenuRowid);
          	break;
          case MENU_REMOVE_EVENT:
          	ScheduleView sv2 = (ScheduleView) findViewById(R.id.schedule);
          	sv2.removeEventWithRowid(contextMenuRowid);
      		break;
        }
        return super.onContextItemSelected(item);
    }
	
	public void onClick(View view) {
    	if (view.getId() == leftButton.getId()) {
    		// The bound checks keep currentDay inside 0..captions.length - 1 before selectDate
    		// uses it.
    		if (currentDay > 0) { 
    			selectDate(--currentDay);
    		}
    	}
    	else if (view.getId() == rightButton.getId()) {
    		if (currentDay < captions.length - 1) { 
    			selectDate(++currentDay);
    		}
    	}
    }
    
    /**
     * INVISIBLE keeps each button's layout space, so the date caption does not shift at the ends;
     * a visible button's content description is the caption of the day it moves to.
     */
    private void updateButtonVisibility() {
		// Sets the visibility of the right button.
		if (currentDay == captions.length - 1) {
    		rightButton.setVisibility(View.INVISIBLE);
    	}
    	else {
    		rightButton.setVisibility(View.VISIBLE);
    		rightButton.setContentDescription(captions[currentDay + 1]);
    	}
		
		// Sets the visibility of the left button.
		if (currentDay == 0) {
    		leftButton.setVisibility(View.INVISIBLE);
    	}
    	else {
    		leftButton.setVisibility(View.VISIBLE);
    		leftButton.setContentDescription(captions[currentDay - 1]);
    	}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation, so it always holds the single "Add" item.
		menu.clear();
		MenuItem addItem = menu.add("Add");
		addItem.setIcon(getActionBarDrawable(R.drawable.add_ab));
		
		MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The item is matched by its title, which must stay equal to the "Add" title used in
		// onPrepareOptionsMenu.
		if (item.getTitle().equals("Add")) {
			createNewEvent();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
}
