/*
 * Shows the scheduled sessions of one day at a time, grouped under hour headers, with left and
 * right arrows stepping through the distinct days that have schedules. The static
 * handleEventsAction decides from track counts whether a link opens this screen, a track list or a
 * track filter. The intent extras "type", "selectedTracks" and "boothId" then restrict which
 * schedules getDates, setupAdapter and filterList read. getDates must run before any adapter is
 * built, because it fills calendars, captions and selectionIndex. Typed search text swaps the day
 * view for a flat list of matches from all days, and each row carries a bookmark toggle that warns
 * about overlapping saved items.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds the day-navigation state shared by getDates, setupAdapter, onClick and filterList, and is
 * its own click listener for the two arrow buttons.
 */
public class Events extends TimedSearchableListActivity implements View.OnClickListener {
	public static final String CAPTION_CONTEXT = "Events";
	/**
	 * The three formatters are created in getDates and set to the show's time zone: dateFormatter
	 * for day captions, hourFormatter for section headers, and timeFormatter for row times.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat hourFormatter;
	SimpleDateFormat timeFormatter;
	/**
	 * calendars and captions are parallel lists with one entry per distinct day, each day floored
	 * to its start and kept in ascending order because the date query is sorted.
	 */
	ArrayList<Calendar> calendars;
	ArrayList<String> captions;
	private ImageButton leftButton;
	private ImageButton rightButton;
	/**
	 * Indexes both calendars and captions. It starts at 0 and getDates moves it to today when
	 * today has schedules; onClick changes it by one, and setupButtons hides the arrow at each end
	 * so it stays in range.
	 */
	int selectionIndex;
	/**
	 * Hold the start times of the current and previous cursor rows while setupAdapter decides
	 * where one hour section ends.
	 */
	Calendar currentSection;
	Calendar previousSection;
	/**
	 * Set by setupAdapter and filterList and read by toggleListDisplay to choose between the list
	 * and the "No Results" text.
	 */
	boolean displayList = true;
	/**
	 * Saved from the first visible row in onPause and reset to 0 when the day or the search
	 * changes.
	 */
	int scrollPosition = 0;
	/**
	 * Never null after onCreate, which substitutes an empty Bundle.
	 */
	Bundle extras;
	/**
	 * Preference value passed to the title translation; it may be null when no language was
	 * stored.
	 */
	String language;
	View dateLayout;

	/**
	 * Turns link parameters into an Intent. "type" is a session type name mapped to its id through
	 * the show record's session_types, with "0" when absent or unknown. With no "track" given, a
	 * type whose tracks all share one track type goes to TracksListActivity, or straight to Events
	 * when its lone track covers every schedule. Several track types go to TracksFilterActivity.
	 * For example, a type with two tracks of one track type yields TracksListActivity with
	 * singleTrack set to true.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> parameters) {
		String typeId = "0";
    	if (parameters.containsKey("type")) {
    		JSONObject sessionTypes = SyncEngine.getShowRecord(ctx).optJSONObject("session_types");
    		typeId = sessionTypes.optString(parameters.get("type"), "0");
    	}
    	HashMap<String, String> selectedTracks = new HashMap<String, String>();
        if(parameters.containsKey("track")) {
        	// The track parameter is both key and value; later code reads only the values.
        	selectedTracks.put(parameters.get("track"), parameters.get("track"));
        }

        int numTracks, numTrackTypes;
        // The general level "0" also counts sessions with a negative typeId as its own.
        if (typeId.equals("0")) {
        	numTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ?", new String[] { typeId }).getCount();
        	// Grouping by trackType leaves one row per track type, so this count is the number of
        	// distinct track types, not tracks.
        	numTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType", new String[] { typeId }).getCount();
        } else {
        	numTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[] { typeId }).getCount();
            numTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ? GROUP BY trackType", new String[] { typeId }).getCount();
        }
        
        if (selectedTracks.size() == 0 ) { // User has not selected tracks
            if (numTrackTypes == 1 && numTracks > 0) { // A single track type exists
         		if (numTracks == 1) {
         			// Every schedule of this session type, used below to test whether the lone
         			// track covers them all.
         			Set<String> scheduleIds = new HashSet<String>();
         			Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN sessions on sessions.rowid = schedules.sessionId WHERE sessions.typeId = ?", new String[] { typeId });
         			while(cursor.moveToNext()) {
         				scheduleIds.add(cursor.getString(0));
         			}
        			cursor.close();
        			
         			// Check if a single track exists that includes all the events at this level
         			cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?" + (typeId.equals("0") ? " OR sessions.typeId < 0" : ""), new String[] { typeId });
         			// The count of one above came from the same join and conditions, so the first
         			// row exists and holds the only track's serverId.
         			cursor.moveToFirst();
         			
         			// Check if the schedules associated with this track contain all schedule ids of the event.
         			ArrayList<String> tracks = new ArrayList<String>();
         			tracks.add(cursor.getString(0));
         			Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, typeId);
         			// When the one track covers all schedules, picking it would change nothing, so
         			// Events opens already filtered by it.
         			if (sessionList.containsAll(scheduleIds)) { // Only one track and it matches all the events
         				selectedTracks.put(cursor.getString(0), cursor.getString(0));
         				cursor.close();
         				
         				Intent intent = new Intent(ctx, Events.class);
         	            intent.putExtra("type", typeId);
         	            intent.putExtra("selectedTracks", selectedTracks);
         	            return intent;
         			}
         			cursor.close();
         		}
                // One track type but either several tracks or a track that does not cover every
                // schedule: list the tracks of this type.
                Intent intent = new Intent(ctx, TracksListActivity.class);
                intent.putExtra("type", typeId);
                
                // Retrieve the trackType, if it exists
                Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[] { typeId });
                // The first row supplies the track type, and "track" is used when it is null;
                // singleTrack is set only when some row exists.
                if (cursor.moveToFirst()) {
                	if (!cursor.isNull(0)) {
                		intent.putExtra("trackType", cursor.getString(0));
                	} else {
                		intent.putExtra("trackType", "track");
                	}
                	intent.putExtra("singleTrack", true);
                }
                cursor.close();
                return intent;
            } else if (numTracks > 0){
            	Intent intent = new Intent(ctx, TracksFilterActivity.class);
            	intent.putExtra("type", typeId);
            	return intent;
            }
        }
    	// Reached when a track was given, or when the type has no tracks at all; Events then opens
    	// with the given track or an empty selection.
    	Intent intent = new Intent(ctx, Events.class);
    	intent.putExtra("selectedTracks", selectedTracks);
        intent.putExtra("type", typeId);
		return intent;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Buttons are looked up before getDates runs, because getDates ends by calling
        // setupButtons, which uses them.
        super.onCreate(savedInstanceState, R.layout.events_list_new);
        
        setTimedAction(CAPTION_CONTEXT);

        dateLayout = findViewById(R.id.dateLayout);

        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
        language = prefs.getString("language", null);

        if(null != extras && extras.containsKey("type") && extras.getString("type") != null){
            String type = extras.getString("type");
            
        	// Get the original type for tr purposes
        	JSONObject sessionTypes = SyncEngine.getShowRecord(this).optJSONObject("session_types");
        	// Reverse lookup in session_types: find the name whose value equals the type id, so
        	// the title shows the name. origType stays null when no value matches.
        	String origType = null;
        	@SuppressWarnings("unchecked")
        	Iterator<String> types = sessionTypes.keys();
        	while (types.hasNext()) {
        		String currentType = types.next();
        		if (sessionTypes.optString(currentType).equals(type)) {
        			origType = currentType;
        			break;
        		}
        	}
        	
        	// An empty type or "0" means the general listing, titled "Events".
        	if (type == null || type.length() < 1 || type.equals("0")) {
            	origType = "Events";
        	}
        	// The title and the search hint share the same localized caption.
        	actionBar.setTitle(SyncEngine.localizeString(this, origType, origType, CAPTION_CONTEXT));
        	setSearchBoxHint(SyncEngine.localizeString(this, origType, origType, CAPTION_CONTEXT));
        }
    	
        leftButton = (ImageButton)findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);
        rightButton = (ImageButton)findViewById(R.id.rightButton);
        rightButton.setOnClickListener(this);

        getDates();

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Rows are maps built by createItem; "rowid" is the schedules rowid, passed to the
				// detail screen as a long.
				HashMap<String, String> event =  (HashMap<String, String>)adapterView.getItemAtPosition(pos);
				Intent intent = new Intent(Events.this, EventDetail.class);
				intent.putExtra("id", Long.parseLong(event.get("rowid")));
				startActivity(intent);
			}
		});
    }
    
    @Override
    public void onResume() {
        // The day list is rebuilt from the database on every resume, then scrolled back to the row
        // saved in onPause.
        super.onResume();
        setListAdapter(setupAdapter());
        updateScrollPosition();
        toggleListDisplay();
    }

    @Override
    public void filterList() {
    	scrollPosition = 0;
        String constraint = getFilterText();
        String[] words = constraint.split(" ");
        ArrayList<String> queryParts = new ArrayList<String>();
        
    	HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
    	if (selectedTracks == null) {
    		selectedTracks = new HashMap<String, String>();
    	}
        
        String sessionType = extras.getString("type");
        String finalQuery;
        StringBuilder builder = new StringBuilder();
        
        for(String word : words) {
        	// Strictly greater: with the default of 2 a word needs three characters, so "ai" is
        	// dropped and "keynote" kept.
        	if(word.length() > SyncEngine.getShowRecord(this).optInt("eventsSearchMinWordLength", 2)){
	        	// Doubling apostrophes keeps the word inside the SQL string literal; upper case
	        	// matches the upper() calls.
	        	String safeWord = word.replaceAll("'", "''").toUpperCase();
	        	// Each %% in the format yields a literal %, so each word is matched anywhere in
	        	// the text.
	        	queryParts.add(String.format("(upper(schedules.locationDescription) LIKE '%%%s%%' or upper(sessions.description) LIKE '%%%s%%' or upper(sessions.title) LIKE '%%%s%%')", safeWord, safeWord, safeWord));
        	}
        }

        // Search results span all days, so the date bar is hidden.
        if (!queryParts.isEmpty()) {
        	dateLayout.setVisibility(View.GONE);
            
        	ArrayList<String> tracks = new ArrayList<String>();
            Iterator<String> iterator = selectedTracks.values().iterator();
            while (iterator.hasNext()) {
            	String track = iterator.next();
            	if (track != null) {
            		tracks.add(track);
            	}
            }

        	Set<String> trackSessions = FMDatabaseConveniences.schedulesMatchingTracks(this, tracks, sessionType);
        	
        	// With no track selected and no matches, or a null result, the search falls back to
        	// every cached schedule of the session type.
        	if (trackSessions == null || (trackSessions.isEmpty() && tracks.isEmpty())) {
        		trackSessions = FMDatabaseConveniences.cachedSchedulesForSessionType(this, sessionType);
        	}
        	
        	iterator = queryParts.iterator();
            while (iterator.hasNext()) {
            	String queryPart = iterator.next();
                builder.append(queryPart);
                // Words are joined with OR, so any single word can match.
                if (iterator.hasNext()) {
                	builder.append(" OR ");
                }
            }
            finalQuery = builder.toString();

        	// Set.toString gives "[3, 7]", which becomes "(3, 7)" for the IN clause.
        	String sessions = trackSessions.toString().replace("[", "(").replace("]", ")");
        	// Columns follow createItem's positions: 0 rowid, 1 title, 2 date in seconds, 3
        	// duration in minutes, 6 rowColor.
        	Cursor cursor = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.unlisted = 0 AND schedules.rowid IN " + sessions + "AND (" + finalQuery + ") ORDER BY schedules.date, upper(sessions.title)", null);
        	ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
            while (cursor.moveToNext()) {
            	eventsList.add(createItem(cursor));
            }
            cursor.close();
            
            setListAdapter(new EventsListAdapter(eventsList));
            updateScrollPosition();
            // An empty match list switches to the "No Results" text.
            displayList = !eventsList.isEmpty();
        } else {
        	// No usable words: restore the date bar and the grouped list for the selected day.
        	dateLayout.setVisibility(View.VISIBLE);
            setListAdapter(setupAdapter());
            updateScrollPosition();
        }
        
        toggleListDisplay();
    }

    /**
     * Builds the list of distinct days to page through. Schedule times come from one of three
     * sets: the booth's schedules, those of the selected tracks or session type, or those with no
     * sessionType. Each time is floored to its day in the show time zone, and today becomes the
     * selected day when present.
     */
    void getDates() {
    	Cursor allDates;
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
        if(null!=extras && extras.containsKey("boothId")){
        	String boothId = Long.toString(extras.getLong("boothId"));
			// Stored dates are seconds, so multiplying by 1000 gives milliseconds for Date.
			allDates = db.rawQuery("SELECT DISTINCT date * 1000 FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE boothSchedules.boothId = ? ORDER BY schedules.date", new String[] { boothId });
        } else if (null != extras && extras.containsKey("selectedTracks")) {
        	HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");

        	ArrayList<String> tracks = new ArrayList<String>();
        	for (String track : selectedTracks.values()) {
        		if (track != null) {
        			tracks.add(track);
        		}
        	}
        	
        	Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(this, tracks, extras.getString("type"));
        	if (schedules == null) {
        		schedules = new HashSet<String>();
        	}
        	
        	// Without a chosen track, every schedule of the session type is added.
        	if (tracks.size() == 0 && extras.containsKey("type")) {
        		Set<String> sessionTypeSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(this, extras.getString("type"));
        		schedules.addAll(sessionTypeSchedules);
        	}
        	
        	if (!schedules.isEmpty()) {
        		// With the brackets stripped, Set.toString leaves "3, 7" to fit inside the
        		// parentheses.
        		String sessions = schedules.toString().replace("[", "").replace("]", "");
        		allDates = db.rawQuery("SELECT date * 1000 FROM schedules WHERE rowid IN (" + sessions + ") ORDER BY date", null);
        	} else {
        		// An empty set falls back to the dates of every schedule.
        		allDates = db.rawQuery("SELECT date * 1000 FROM schedules ORDER BY date", null);
        	}
        	
        	
        } else {
            allDates = db.rawQuery("SELECT date * 1000 FROM schedules WHERE sessionType IS NULL ORDER BY date", null);
        }
        
        calendars = new ArrayList<Calendar>();

        captions = new ArrayList<String>();
        dateFormatter = Utils.getDateFormat(this);
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        // Hour pattern such as "9AM", lowercased by setupAdapter to "9am" for headers.
        hourFormatter = new SimpleDateFormat("ha");
        timeFormatter = Utils.getTimeFormat(this);
        hourFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

        Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(this));
        Calendar tempCal;
        // Today is floored the same way as each schedule, so the equality test below can match it.
        today.setTime(FMDatabase.floorDateToDay(this, new Date()));

        while(allDates.moveToNext()){
            tempCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
            tempCal.setTime(FMDatabase.floorDateToDay(this, new Date(allDates.getLong(0))));
            // Calendar.equals compares time and settings, and all of these share one zone, so a
            // day seen before is skipped. With sorted rows, each day is appended once, in order.
            if(!calendars.contains(tempCal)){
                calendars.add(tempCal);
                captions.add(dateFormatter.format(tempCal.getTime()));
                if(tempCal.getTimeInMillis() == today.getTimeInMillis()){
                	// Only set on a match; otherwise the index keeps its earlier value, 0 on first
                	// creation, which is the first day.
                	selectionIndex = calendars.size() - 1;
                }
            }
        }
        // With no scheduled events today is the one day, and its list is empty.
        if(calendars.isEmpty()){
            calendars.add(today);
            captions.add(dateFormatter.format(today.getTime()));
        }

        ((TextView)findViewById(R.id.dateText)).setText(captions.get(selectionIndex));

        allDates.close();
        // Needs calendars filled to know the last index.
        setupButtons();
    }

    /**
     * Hides the left arrow on the first day and the right arrow on the last; a single day hides
     * both. With three days and index 1, both are visible.
     */
    void setupButtons() {
        if (selectionIndex == 0) leftButton.setVisibility(View.INVISIBLE);
        if (selectionIndex == (calendars.size()-1)) rightButton.setVisibility(View.INVISIBLE);
        if (selectionIndex > 0) leftButton.setVisibility(View.VISIBLE);
        if (selectionIndex < (calendars.size()-1)) rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * True for the first row, when previousSection is null. Only hour of day is compared, which is
     * enough within one day's rows.
     */
    boolean isCurrentEventInNewHour(){
        return (previousSection == null || currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Copies one cursor row into a string map, with the title translated for the current language
     * and keyed by the rowid. Both the day cursor and the search query must keep rowid, title,
     * date, duration and color at columns 0, 1, 2, 3 and 6.
     */
    HashMap<String, String> createItem(Cursor eventsOnDay){

        HashMap<String, String> item = new HashMap<String, String>();
        long rowId = eventsOnDay.getLong(0);
        item.put("rowid", Long.toString(rowId));
        item.put("title", Utils.getSessionTranslation(this, "title", eventsOnDay.getString(1), language, Long.toString(rowId)));
        item.put("date", Long.toString(eventsOnDay.getLong(2)));
        item.put("duration", Long.toString(eventsOnDay.getLong(3)));
        item.put("color", Integer.toString(eventsOnDay.getInt(6)));
        return item;
    }

    /**
     * Groups the selected day's events into hour sections. Rows are collected until a row's hour
     * differs, then the group is added under the previous row's hour. For example, events at 9:00,
     * 9:30 and 10:15 give a "9am" section with two rows and a "10am" section with one.
     */
    SeparatedListAdapter setupAdapter(){
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();

        String sessionType = extras.getString("type");
        HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
        if (selectedTracks == null) { // set up empty hashmap when no tracks were passed
        	selectedTracks = new HashMap<String, String>();
        }
    	ArrayList<String> tracks = new ArrayList<String>();
        Iterator<String> iterator = selectedTracks.values().iterator();
        while (iterator.hasNext()) {
        	String track = iterator.next();
        	if (track != null) {
        		tracks.add(track);
        	}
        }

        String boothId = null;
        if (null != extras && extras.containsKey("boothId")) {
        	boothId = Long.toString(extras.getLong("boothId"));
        }

        // Events of the selected day, filtered by tracks, session type and booth; boothId stays
        // null without a booth.
        Cursor eventsOnDay = FMDatabaseConveniences.eventsOnDay(this, calendars.get(selectionIndex).getTime(), tracks, sessionType, new ArrayList<String>(), boothId);
        if(eventsOnDay.moveToFirst()){
            currentSection = new GregorianCalendar(FMDatabase.getTimeZone(this));
            // Dates are seconds; ×1000 gives milliseconds.
            currentSection.setTime(new Date(eventsOnDay.getLong(2)*1000));
            tempList.add(createItem(eventsOnDay));
            previousSection = currentSection;
            while(eventsOnDay.moveToNext()){
                currentSection = new GregorianCalendar(FMDatabase.getTimeZone(this));
                currentSection.setTime(new Date(eventsOnDay.getLong(2)*1000));
                if(isCurrentEventInNewHour()){
                    // The header uses previousSection, the last row of the group being closed, so
                    // it names that group's hour.
                    adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
                    tempList = new ArrayList<HashMap<String, String>>();
                }
                previousSection = currentSection;
                tempList.add(createItem(eventsOnDay));
            }
            // The loop only closes a group on an hour change, so the final group is added here.
            adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));

            displayList = true;
        } else {
        	displayList = false;
        }
        eventsOnDay.close();
        ((TextView)findViewById(R.id.dateText)).setText(captions.get(selectionIndex));

        return adapter;
    }

    /**
     * Each arrow moves one day and rebuilds the list from the top; setupButtons then hides an
     * arrow at either end, so the index cannot leave the list.
     */
    public void onClick(View view) {
    	scrollPosition = 0;
        switch (view.getId()) {
            case R.id.leftButton:
                selectionIndex--;
                setListAdapter(setupAdapter());
                updateScrollPosition();
                setupButtons();
                break;
            case R.id.rightButton:
                selectionIndex++;
                setListAdapter(setupAdapter());
                updateScrollPosition();
                setupButtons();
                break;
            default:
            	break;
        }
    }
    
    /**
     * Shows either the list or the localized "No Results" text, following displayList.
     */
    private void toggleListDisplay() {
        final ListView results = (ListView)findViewById(android.R.id.list);
        final TextView nothing = (TextView)findViewById(android.R.id.empty);
    	if (displayList) {
    		results.setVisibility(View.VISIBLE);
    		nothing.setVisibility(View.GONE);
    	} else {
    		results.setVisibility(View.GONE);
    		nothing.setVisibility(View.VISIBLE);
    		nothing.setText(SyncEngine.localizeString(this, "No Results", "No Results", CAPTION_CONTEXT));
    	}
    }
    
    public void onPause() {
    	super.onPause();
    	// Saved here and restored by updateScrollPosition after onResume rebuilds the adapter.
    	scrollPosition = getListView().getFirstVisiblePosition();
    }

    private void updateScrollPosition() {
    	// An offset of 0 puts the saved row at the top edge.
    	getListView().setSelectionFromTop(scrollPosition, 0);
    }
    
    /**
     * Adapter over createItem maps. The note-linked ids are fetched once when it is built and used
     * to mark rows that have notes.
     */
    private class EventsListAdapter extends BaseAdapter{
        Context ctx = Events.this;
        public ArrayList<HashMap<String, String>> events;
        public ArrayList<String> noteLinkedIds;
        
        public EventsListAdapter(ArrayList<HashMap<String, String>> eventList){
            events = eventList;
            noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx);
        }
        
        public int getCount(){
            return events.size();
        }

        public Object getItem(int position){
            return events.get(position);
        }

        public long getItemId(int position){
            // The item id is the schedule rowid.
            return Long.parseLong(events.get(position).get("rowid"));
        }

        /**
         * Shows the filled or empty favorite icon from the schedule's current bookmark state.
         */
        public void setUpButtons(ImageView button, Long scheduleId){
        	Drawable d;
        	if(UserDatabase.isScheduleBookmarked(ctx, scheduleId)){
        		d = ctx.getResources().getDrawable(R.drawable.favorite_selected);
        		button.setImageDrawable(d);
        	}
        	else{
        		d = ctx.getResources().getDrawable(R.drawable.favorite);
        		button.setImageDrawable(d);
        	}
        }

        /**
         * Runs only for a schedule not yet bookmarked, before it is added. Its time span is
         * compared with every saved user item that has a positive date and is not deleted, and a
         * toast is shown for each overlap. Times are seconds and durations minutes, hence ×60.
         */
        public void eventConflictCheck(Context ctx, long scheduleId){
        	if(!UserDatabase.isScheduleBookmarked(ctx, scheduleId)){
        		SimpleDateFormat timeFormatter = Utils.getTimeFormat(ctx);        		
        		timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
        		
	       		//get all the saved events and their times
        		Cursor savedEvent = UserDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, name " +
														"FROM userScheduleItems " +
														"WHERE (isDeleted IS NULL OR isDeleted <> 1) " +
														"AND date >0", null);

	       		//get date and duration of current event
   				Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration " + 
   	       				                                            "FROM schedules " +
   	       				                                            "WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
   				// No toast is possible unless both the schedule and at least one saved item exist.
   				if(event.moveToFirst() && savedEvent.moveToFirst()){
		
		     		long newEventStartTime = event.getLong(event.getColumnIndex("date"));
		     		long newEventEndTime = newEventStartTime + event.getLong(event.getColumnIndex("duration")) * 60;
   					Date start;
   					Date end;
   					
						while (!savedEvent.isAfterLast()) {
							long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
							long savedEventEndTime = savedEventStartTime + savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60;
	
							// Strict comparisons treat spans as half open: 10:00–11:00 against
							// 10:30–11:30 overlaps, while an item starting exactly at 11:00 does
							// not.
							if (newEventStartTime < savedEventEndTime && savedEventStartTime < newEventEndTime) {
								//event overlaps, build the toast message
								GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
								cal.setTime( new Date(savedEventStartTime * 1000) );
								start = cal.getTime();
								cal.setTime( new Date(savedEventEndTime * 1000) );
								end = cal.getTime();
	
								final int duration = Toast.LENGTH_SHORT;
								String name;
			   					// An empty saved name reads as "an event" in the message.
			   					if(savedEvent.getString(2).length() == 0){
			   						name = "an event";
			   					}
	   							else{
	   								name = savedEvent.getString(2);
	   							}
								String testString = ("Your Schedule already contains " + name + " between " + timeFormatter.format(start) + " and " + timeFormatter.format(end));
								final Toast toast = Toast.makeText(ctx, testString, duration);
								toast.show();
							}
							
							savedEvent.moveToNext();
						}
	       		}
	       		event.close();
	       		savedEvent.close();
        	}        	
        }
        
        /**
         * Fills a recycled or new row. The holder is stored as the view tag at the end, so the
         * reuse branch finds it. The bookmark click handler and its widened touch area are bound
         * again on every call.
         */
        public View getView(final int position, View view, ViewGroup viewGroup){
            
            final HashMap<String, String> event = events.get(position);
            final long scheduleId = Long.parseLong(event.get("rowid"));
            final ImageView button;
            final ListViewHolder holder;
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
                holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
                holder.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
            }
            else {
                holder = (ListViewHolder) view.getTag();
            }
            
            button = holder.listImage;
            button.setVisibility(View.VISIBLE);
            setUpButtons(button, scheduleId);
            final View parent = (View)button.getParent();
            if (parent != null) {
                // Posted so the parent has laid out the button before getHitRect; the touch area
                // is then widened by 7 pixels on each side.
                parent.post(new Runnable() {
                    // Post in the parent's message queue to make sure the parent lays out its children before we call getHitRect()
                    public void run() {
                        final Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7;
                        r.left -= 7;
                        parent.setTouchDelegate( new TouchDelegate( r , button));
                    }
                });
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The conflict check must come before the toggle, because it only acts while
                	// the schedule is still unbookmarked. When any friend shares a schedule, a
                	// sync timer is started.
                	if(UserDatabase.canUnbookmarkSchedule(ctx, scheduleId)){
                		eventConflictCheck(ctx, scheduleId);
                		UserDatabase.toggleScheduleBookmark(ctx, scheduleId);
                    	setUpButtons(button, scheduleId);
                    	if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
                        	SyncEngine.setScheduleUpdateTimer(ctx);
                    	}
	                }
		        }
            });

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
            // A value of 0 removes vertical centering so the title sits above the caption.
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            holder.listTitle.setLayoutParams(params);

            holder.listTitle.setText(event.get("title"));

            final Date startDate = new Date(Long.parseLong(event.get("date"))*1000);

            // Caption "start - end", where end is the start plus duration minutes: a start of
            // 36000 s with 90 minutes ends 5,400,000 ms later.
            holder.listCaption.setText(timeFormatter.format(startDate)+" - "+ timeFormatter.format ( new Date( ( Long.parseLong(event.get("date")) * 1000) + ( Long.parseLong(event.get("duration")) * 1000 * 60 ) ) ) );
            holder.listCaption.setVisibility(View.VISIBLE);

		   // -1 means no row color; otherwise the 0xff alpha byte makes the RGB value opaque, so
		   // 0x336699 becomes 0xff336699.
		   if(Integer.parseInt(event.get("color")) != -1){
			   view.setBackgroundColor((0xff << 24) | Integer.parseInt(event.get("color")));
		   }
			   // The session rowid and schedule serverId are needed for the handout and note
			   // checks below.
			   Cursor cur = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.rowId, schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
			   cur.moveToFirst();
			   long sessionRowId = cur.getLong(0);
			   String scheduleServerId = cur.getString(1);
			   cur.close();
			   
			   boolean hasHandouts = EventDetail.sessionHasHandouts(ctx, sessionRowId);
			   // When the session itself has no handouts, its child sessions are checked.
			   if (!hasHandouts) { // check children
				   hasHandouts = EventDetail.subessionsHaveHandouts(ctx, scheduleServerId);
			   }
			   
			   if (hasHandouts) {
				   holder.adornmentPdf.setVisibility(View.VISIBLE);
				   holder.adornmentPdf.setImageResource(R.drawable.icon_document);
			   } else {
				   holder.adornmentPdf.setVisibility(View.GONE);
			   }
			   
			   // Notes are matched by schedule serverId, then child sessions are checked.
			   boolean hasNotes = noteLinkedIds.contains(scheduleServerId);
			   if (!hasNotes) { // check children
				   hasNotes = EventDetail.subsessionsHaveNotes(ctx, noteLinkedIds, scheduleServerId);
			   }
			   if (hasNotes) {
				   holder.adornmentNotes.setVisibility(View.VISIBLE);
				   holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
			   } else {
				   holder.adornmentNotes.setVisibility(View.GONE);
			   }

            view.setTag(holder);
            view.invalidate();
            // Padding is 5 pixels at the bottom only.
            view.setPadding(0,0,0,5);
            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
            return view;
        }
    }
}
