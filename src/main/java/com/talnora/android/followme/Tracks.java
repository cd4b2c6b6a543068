/*
 * Android list screen that walks a track hierarchy one step per activity instance: even levels
 * list track types that still have sessions, odd levels list tracks of the chosen type that have
 * sessions within their bounds. Each click starts a new Tracks with level plus one and extras
 * carrying the chosen types, the clicked track rowid, the session type filter and the server ids
 * chosen so far, until a click meets a leaf test, which opens Events with that path as
 * selectedTracks. onResume loads the current track's serverId and its
 * lowerHierarchyTest/upperHierarchyTest bounds, and the queries treat tracks whose bounds fall
 * inside those as its subtree. The optional type extra limits every session test to sessions of
 * that type.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as the click listener of its own main list; the sub-track list gets a separate listener
 * in setupSubTracks.
 */
public class Tracks extends TimedListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Navigation depth from the "level" extra, 0 when absent. Even values show track types through
	 * setupInitialMenu, odd values show tracks through setupTracks, and onItemClick branches on
	 * the same parity.
	 */
	long level;
	/**
	 * Session type from the "type" extra; null leaves session queries unfiltered, and each forward
	 * Intent carries it only when non-null.
	 */
	String sessionType;
	String trackServerId;
	/**
	 * Server ids of the tracks chosen along the path. onResume appends trackServerId, leaf clicks
	 * add and then remove the clicked track's id around starting Events, and onBackPressed removes
	 * trackServerId.
	 */
	ArrayList<String> trackServerIds;
	/**
	 * Backs the odd-level list; setupTracks first fills it with candidates and then replaces it
	 * with the filtered result.
	 */
	Cursor tracks;
	private static final String CAPTION_CONTEXT = "Events";
	/**
	 * Row id of the track this screen drills into; 0 when absent, in which case serverId and
	 * bounds are not loaded.
	 */
	long trackId;
	/**
	 * A track counts as inside this one when its lowerHierarchyTest is at least this value and its
	 * upperHierarchyTest is at most the upper bound, the track itself included.
	 */
	long upperHierarchyTest;
	long lowerHierarchyTest;
	/**
	 * One row per track type, built by setupInitialMenu; onItemClick reads the clicked row from it
	 * and setupSubTracks checks whether it is empty.
	 */
	Cursor types;
	/**
	 * Set in onResume when any track inside the current bounds has a session of any type.
	 */
	boolean childTrackHasEvents = false;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.tracks);
        findViewById(R.id.list_header_title).setVisibility(View.GONE);

	}

	


	@Override
	public void onResume() {
		super.onResume();
		// Fields are reloaded from the Intent on every resume, not only in onCreate.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			level = extras.getLong("level", 0);
			sessionType = extras.getString("type");
			trackServerIds = extras.getStringArrayList("trackServerIds");
			trackId = extras.getLong("trackId", 0);
			if(trackId > 0){
				// The row is assumed to exist: the moveToFirst result is not checked before the
				// columns are read.
				Cursor trackInfo = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, upperHierarchyTest, lowerHierarchyTest FROM tracks WHERE rowid = ?", new String[]{Long.toString(trackId)});
				trackInfo.moveToFirst();
				trackServerId = trackInfo.getString(0);
				upperHierarchyTest = trackInfo.getLong(1);
				lowerHierarchyTest = trackInfo.getLong(2);
				
			}
			// Inclusive bounds, so the track itself is tested too; the loop stops at the first
			// track with any trackSessions row, whatever the session type.
			Cursor childTracks = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM tracks WHERE lowerHierarchyTest >= ? AND upperHierarchyTest <= ?", new String[]{Long.toString(lowerHierarchyTest), Long.toString(upperHierarchyTest)});
			while(childTracks.moveToNext()){
				if(FMDatabase.queryHasResults(this, "SELECT sessionId FROM trackSessions WHERE trackId = ?", new String[]{childTracks.getString(0)})){
					childTrackHasEvents = true;
					break;
				}
			}

		}
		// The extra may be absent, but the list must exist because later code adds to it and
		// browseByDay calls isEmpty on it.
		if (trackServerIds == null)
			trackServerIds = new ArrayList<String>();
		if(trackServerId != null)
			trackServerIds.add(trackServerId);
		TextView browseByDay = (TextView) findViewById(R.id.list_complex_title);
		try{
			// The row shows at the top level, when some schedule matches the chosen tracks and
			// session type, or when a track inside the current bounds has a session of the
			// filtered type; a NullPointerException while testing this hides it.
			if(level==0||FMDatabaseConveniences.schedulesMatchingTracks(this, trackServerIds, sessionType).size()>0||checkForChildTrackWithEvent(lowerHierarchyTest, upperHierarchyTest))				
					browseByDay.setVisibility(View.VISIBLE);
			else 
				browseByDay.setVisibility(View.GONE);
		}
		catch(NullPointerException npe){
			browseByDay.setVisibility(View.GONE);
		}
		browseByDay.setText(SyncEngine.localizeString(this, "Browse by Day", "Browse by Day", CAPTION_CONTEXT));
		browseByDay.setTextColor(ListUtils.getColorFromHex("#444444"));
		browseByDay.setTextSize(18);
		browseByDay.setTypeface(Typeface.DEFAULT_BOLD);
		ListUtils.enforceTextSizeLimits(this, browseByDay);
		findViewById(R.id.generic_list_row_layout).setMinimumHeight(50);

		
		browseByDay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes null as the View; browseByDay does not read it.
					browseByDay(null);
				}
			});
		// even levels choose a track type, odd levels list the tracks of that type
		if(level % 2 == 0){
			setupInitialMenu();
		}else{
			setupTracks();
		}
		
		getListView().setOnItemClickListener(this);
	}
	
	
	public boolean checkForChildTrackWithEvent(long lowerHierarchyTest, long upperHierarchyTest){
		// Inclusive bounds, so a track counts its own sessions. Returns false when no track falls
		// in the range, otherwise true as soon as one track has a matching session.
		Cursor checkForChildTracks = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM tracks WHERE lowerHierarchyTest >= ? AND upperHierarchyTest <=?", new String[]{Long.toString(lowerHierarchyTest), Long.toString(upperHierarchyTest)});
		boolean hasEvent = false;
		while(checkForChildTracks.moveToNext()){
			// The session filter follows sessionType. A null sessionType matches sessions of any
			// type, as in the other queries here.
			if(sessionType!=null){
				hasEvent = FMDatabase.queryHasResults(this, "SELECT sessionId FROM trackSessions INNER JOIN sessions ON trackSessions.sessionId = sessions.rowid WHERE trackId = ? AND sessions.type = ?", new String[]{checkForChildTracks.getString(0), sessionType});
				if(hasEvent)
					break;
			}
			else{
				hasEvent = FMDatabase.queryHasResults(this, "SELECT sessionId FROM trackSessions INNER JOIN sessions ON trackSessions.sessionId = sessions.rowid WHERE trackId = ?", new String[]{checkForChildTracks.getString(0)});
				if(hasEvent)
					break;
			}
			
			
		}
		checkForChildTracks.close();
		return hasEvent;
		
	}
	
	/**
	 * Counts tracks strictly inside the bounds, so the owner of the bounds is left out, and each
	 * counted track needs a session of any type. Example: bounds 10..20 count tracks at 11..12 and
	 * 13..18 if each has a session, but not the track at 10..20 itself.
	 */
	public int numberOfChildTracksWithEvent(long lowerHierarchyTest, long upperHierarchyTest){
		Cursor checkForChildTracks = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM tracks WHERE lowerHierarchyTest > ? AND upperHierarchyTest < ?", new String[]{Long.toString(lowerHierarchyTest), Long.toString(upperHierarchyTest)});
		int tracksWithEvents = 0;
			while(checkForChildTracks.moveToNext()){
				if(FMDatabase.queryHasResults(this, "SELECT sessionId FROM trackSessions WHERE trackId = ?", new String[]{checkForChildTracks.getString(0)})){
					tracksWithEvents++;
				}
		}
		return tracksWithEvents;
	}
	
	/**
	 * Builds the even-level list of track types. Below the top level it lists types not yet in the
	 * tracktype path among tracks sharing a session with the selected track; at level 0 it lists
	 * types of tracks that have sessions.
	 */
	private void setupInitialMenu() {
		StringBuilder query = new StringBuilder();
		Bundle extras = getIntent().getExtras();
		// only build it if we are getting information from an already selected track;
		if(level > 0){
			query.append("WHERE (");
			// Below the top level the tracktype extra is required; a missing array fails at its
			// length.
			String[] trackTypes = extras.getStringArray("tracktype");
			boolean hasNullTrack =false;
			// Example: {"Topic", "track"} gives WHERE (trackType != 'Topic' AND trackType IS NOT
			// NULL), and hasNullTrack keeps untyped tracks out; {"Topic"} alone gives WHERE
			// (trackType != 'Topic' OR trackType IS NULL ). Doubling single quotes keeps the value
			// inside its SQL literal.
			for(int i=0;i<trackTypes.length;i++){
				if((trackTypes[i] == null) || trackTypes[i].equals("track")){
					query.append("trackType IS NOT NULL");
					hasNullTrack = true;
				}					
				else{
					query.append("trackType != '");
					query.append(trackTypes[i].replace("'", "''"));
					query.append("'");
				}
				if(i+1 != trackTypes.length){
					query.append(" AND ");
				}
			}
			// The OR is appended after the AND chain and closed in parentheses with it, so the
			// session test below applies to tracks of every kind, not only to untyped ones.
			if(!hasNullTrack){
				query.append(" OR trackType IS NULL ");
			}
			query.append(")");
			
			if(sessionType == null){
				// Keeps tracks sharing at least one session with the selected trackId; GROUP BY
				// trackType reduces the cross join to one row per type, with _id taken from one
				// track of that group.
				types = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowId as _id, trackType FROM tracks, trackSessions " + query + " AND tracks.rowId IN(SELECT trackId FROM trackSessions WHERE sessionId IN(" +
							"SELECT sessionId FROM trackSessions WHERE trackId = ?" +
						")) GROUP BY trackType;", 
						new String[]{
						Long.toString(extras.getLong("trackId"))
						});
			}else{
				// Same shape, but the shared sessions must be of the filtered session type.
				types = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowId as _id, trackType FROM tracks, trackSessions " + query + " AND tracks.rowId IN(" +
						" SELECT trackId FROM trackSessions WHERE sessionId IN(" +
							" SELECT sessionId FROM trackSessions INNER JOIN Sessions on sessions.rowId = trackSessions.sessionId " +
							" WHERE trackId = ? AND sessions.type = ?" +
						")) GROUP BY trackType;", 
						new String[]{
						Long.toString(extras.getLong("trackId")),
						sessionType
						});
			}
		}else{
			if(sessionType == null){
				// Without a filter, the top level lists types of parentless tracks (null or empty
				// parentServerID) that have at least one session.
				types = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT rowId as _id, trackType FROM " +
																		"(SELECT tracks.rowId, trackType FROM tracks " +
																		"INNER JOIN trackSessions ON tracks.rowId = " +
																		"trackSessions.trackId " +
																		"JOIN sessions ON trackSessions.sessionId " +
																		"= sessions.rowId " +
																		"WHERE (tracks.parentServerID IS NULL " +
																		"OR tracks.parentServerID = '')) " +
																		"GROUP BY trackType", null);//Should have events
			}else{
				// With a filter, types come from any track, parent or not, that has a session of
				// that type.
				types = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT rowId as _id, trackType FROM " +
						"(SELECT tracks.rowId, trackType FROM tracks, trackSessions, sessions " +
						"WHERE tracks.rowId = trackSessions.trackId " +
						"AND trackSessions.sessionId = sessions.rowId " +
						"AND sessions.type = ?) " +
						"GROUP BY trackType", new String[]{sessionType});
			}

		}
		
		SimpleCursorAdapter trackAdapter = new FormattedListCursorAdapter(this, 
				android.R.layout.simple_list_item_1, 
				types, 
				new String[]{"trackType"}, 
				new int[]{android.R.id.text1});
		
		trackAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int index) {
				TextView tv = (TextView)view;
				
				// Column 1 is trackType; a null or empty type gets the generic Track label, and
				// onItemClick at level 0 passes a null type on as "track".
				String text = cursor.getString(1);
				if(text == null || text.length() == 0){
					tv.setText(SyncEngine.localizeString(Tracks.this, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT));
				}else{
					tv.setText(SyncEngine.localizeString(Tracks.this, "Browse by %%" + text + "%%", "Browse by %%" + text + "%%", CAPTION_CONTEXT));
				}
				ListUtils.enforceTextSizeLimits(Tracks.this, tv);
				// Returning true tells SimpleCursorAdapter the view is bound, so its default text
				// binding is skipped.
				return true;
			}
		});
		
		setListAdapter(trackAdapter);
		// Runs after types is built, because setupSubTracks checks whether it is empty.
		setupSubTracks();
	}

	/**
	 * Lists the direct children of trackId, the tracks whose parentServerId is its serverId,
	 * sorted case-insensitively by title in the separate subTracks list. With no children and no
	 * types, the main list switches to setupTracks.
	 */
	private void setupSubTracks() {
		Bundle extras = getIntent().getExtras();
		if(extras!=null && extras.containsKey("trackId")){
			Cursor subTrackCursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, title FROM tracks WHERE parentServerId = (SELECT serverId FROM tracks where rowId = ?) ORDER BY upper(title)", new String[]{Long.toString(extras.getLong("trackId"))});
			if(subTrackCursor.getCount() > 0){
				ListView subTrackLv = (ListView) findViewById(R.id.subTracks);
				SimpleCursorAdapter trackAdapter = new FormattedListCursorAdapter(this, 
						android.R.layout.simple_list_item_1, 
						subTrackCursor, 
						new String[]{"title"}, 
						new int[]{android.R.id.text1});
				subTrackLv.setAdapter(trackAdapter);
				subTrackLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String[] trackTypes;
						Cursor types;
						if(sessionType == null){
							// Without a filter this yields one row per track type in the whole
							// table, untyped included; with a filter, only the clicked track's
							// type when it has a session of that type, so at most one row.
							types = FMDatabase.getDatabase(Tracks.this).rawQuery("SELECT DISTINCT rowId as _id, trackType, serverId FROM tracks GROUP BY trackType", null);
						}else{
							types = FMDatabase.getDatabase(Tracks.this).rawQuery("SELECT DISTINCT tracks.rowId as _id, trackType, tracks.serverId FROM tracks INNER JOIN tracksessions ON tracks.rowId = tracksessions.trackID JOIN sessions ON trackSessions.sessionId = sessions.rowId WHERE sessions.type = ? AND tracks.rowId = ? GROUP BY trackType", new String[]{sessionType, Long.toString(id)});
						}
						Cursor hierarchyCursor = FMDatabase.getDatabase(Tracks.this).rawQuery("SELECT upperHierarchyTest, lowerHierarchyTest FROM tracks WHERE rowid = ?", new String[]{Long.toString(id)});
						hierarchyCursor.moveToFirst();
						// Leaf test: the sub-track opens Events when the type count equals the
						// path length and no track strictly inside its bounds has a session.
						// Example: types Topic, Level and untyped give 3 rows, so path {"Topic",
						// "Level", "track"} has every type chosen.
						if((types.getCount() == extras.getStringArray("tracktype").length) && (numberOfChildTracksWithEvent(hierarchyCursor.getLong(1), hierarchyCursor.getLong(0)) == 0)){
							trackTypes = extras.getStringArray("tracktype");
							Intent i = new Intent(Tracks.this, Events.class);
							i.putExtra("tracktypes", trackTypes);
							i.putExtra("trackId", id);
							Cursor cursor = FMDatabase.getDatabase(Tracks.this).rawQuery("SELECT serverId FROM tracks WHERE rowid = ?", new String[]{Long.toString(id)});
							cursor.moveToFirst();
							// Added only for selectedTracks and removed after startActivity;
							// selectedTracks builds a new map, so the removal leaves the map in
							// the Intent unchanged.
							trackServerIds.add(cursor.getString(0));
							cursor.close();
							i.putExtra("selectedTracks", selectedTracks());
							if(sessionType != null) i.putExtra("type", sessionType);
							startActivity(i);
							trackServerIds.remove(trackServerIds.size() - 1);
						}else{
							Intent i = new Intent(Tracks.this, Tracks.class);
							i.putExtra("trackId", id);
							// Passes a copy so the next screen works on its own list.
							i.putExtra("trackServerIds", new ArrayList<String>(trackServerIds));
							if(extras.containsKey("tracktype")) i.putExtra("tracktype", extras.getStringArray("tracktype"));
							i.putExtra("level", level + 1);
							if(sessionType != null) i.putExtra("type", sessionType);

							startActivity(i);
						}
						
					}
				});
			}else if(types.getCount() == 0){
				setupTracks();
				
			}
		}
		
	}

	/**
	 * Builds the odd-level list of tracks of the chosen type, then keeps those with a session of
	 * the filtered type on themselves or on a track inside their bounds.
	 */
	public void setupTracks(){
		Bundle extras = getIntent().getExtras();
		StringBuilder query;
		if(level == 1){
			//if level == 1 then we already know more or less what we are doing.
			String[] trackTypes = extras.getStringArray("tracktype");
			StringBuilder query2 = new StringBuilder();
			for(int i=0;i<trackTypes.length;i++){
				if(trackTypes[i] != null && !trackTypes[i].equals("track"))
					query2.append("trackType = '" + trackTypes[i].replace("'", "''") + "'");
				else
					query2.append("trackType IS NULL");
				
				if(i+1 != trackTypes.length)
					query2.append(" AND ");
			}
			tracks = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowid as _id, tracks.title, tracks.lowerHierarchyTest, tracks.upperHierarchyTest FROM tracks WHERE " + query2 + " and tracks.parentServerId IS NULL", null);
		}else{
			// Deeper levels filter only by the last entry of the tracktype path.
			String[] trackTypes = extras.getStringArray("tracktype");
			query = new StringBuilder();
			if(trackTypes[trackTypes.length-1] != null && !trackTypes[trackTypes.length-1].equals("track")){
				query.append("= '" + trackTypes[trackTypes.length-1].replace("'", "''") + "'");
			}
			else
				query.append("IS NULL");
			
			// This local list shadows the field, so the add below goes to the list read from the
			// extras. When that extra is present, results are also limited to children of
			// trackServerId.
			ArrayList<String> trackServerIds = extras.getStringArrayList("trackServerIds");
			Set<String> schedulesForThisTrackPlusParents = new HashSet<String>();
			if(trackServerIds != null) {
				query.append(" AND parentServerId = '");
				query.append(trackServerId == null ? null : trackServerId.replace("'", "''"));
				query.append("'");
				trackServerIds.add(trackServerId);
				schedulesForThisTrackPlusParents = FMDatabaseConveniences.schedulesMatchingTracks(this, trackServerIds, sessionType);
			}
			
			String visibleTracksQuery = "";
			visibleTracksQuery = schedulesForThisTrackPlusParents.toString().replace("[", "").replace("]", "");
			
			if(sessionType == null){
				tracks = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowId as _id, title, lowerHierarchyTest, upperHierarchyTest  FROM tracks WHERE trackType " + query + " ORDER BY upper(title)", null);
			}else{
				// Joining sessions keeps only tracks with a session of that type; DISTINCT removes
				// repeats from tracks with several.
				tracks = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowid as _id, tracks.title, tracks.lowerHierarchyTest, tracks.upperHierarchyTest FROM tracks" +
																" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" +
																" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
																" WHERE trackType " + query + 
																" AND sessions.type = ?", new String[]{sessionType});
			}

		}
		// keep only the tracks that have events somewhere in their hierarchy
		StringBuilder trackQueryBuilder = new StringBuilder("SELECT rowid as _id, title FROM tracks WHERE rowid in (");
		Set<String> filteredTrackIds = new HashSet<String>();
		while(tracks.moveToNext()){
			// Columns 2 and 3 are the lower and upper bounds in each query above.
			long lowerHierarchyTest = tracks.getLong(2);
			long upperHierarchyTest = tracks.getLong(3);
			if(checkForChildTrackWithEvent(lowerHierarchyTest, upperHierarchyTest)){
				filteredTrackIds.add(tracks.getString(0));
			}
		}
		// Set.toString gives "[3, 7]" for rowids 3 and 7; stripping the brackets leaves "3, 7" for
		// the IN list. HashSet order does not matter because the result is sorted by upper(title).
		trackQueryBuilder.append(filteredTrackIds.toString().replace("[", "").replace("]", ""));
		trackQueryBuilder.append(") ORDER BY upper(title)");
		tracks = FMDatabase.getDatabase(this).rawQuery(trackQueryBuilder.toString(), null);
		
		SimpleCursorAdapter trackAdapter = new FormattedListCursorAdapter(this,
				android.R.layout.simple_list_item_1, 
				tracks, 
				new String[]{"title"}, 
				new int[]{android.R.id.text1});
		
		setListAdapter(trackAdapter);
		
	}

	
	/**
	 * Drops the first entry equal to trackServerId from the path list, the entry onResume
	 * appended, before the screen closes.
	 */
	@Override
	public void onBackPressed() {
		//TODO this clearing of tracks probably should happen elsewhere.
		trackServerIds.remove(trackServerId);
		super.onBackPressed();
	}
	/**
	 * Advances from the cursor's current position and returns true at the first row whose column 2
	 * is not null, leaving the cursor on that row, or past the end when none is found.
	 */
	private boolean checkForParents(Cursor cursor) {
		boolean hasParents = false;
		
		while(cursor.moveToNext()){
			if(!cursor.isNull(2)){
				hasParents = true;
				break;
			}
		}
		
		return hasParents;
	}
	/**
	 * At level 0 the clicked type starts a one-entry path, at other even levels with types it
	 * extends the path, and otherwise the clicked track either opens Events or goes one level
	 * deeper.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Bundle extras = getIntent().getExtras();
		if(level == 0){
			// types is the cursor that built the list, so the clicked position points to the shown
			// type.
			types.moveToPosition(position);
			Intent i = new Intent(this, Tracks.class);
			String[] trackTypes = new String[1];
				// A null type is passed on as "track", which later queries read as untyped tracks.
				if(types.getString(1)==null){
					trackTypes[0] = "track";
				}else{
					trackTypes[0] = types.getString(1);
				}
			i.putExtra("tracktype", trackTypes);
			// Unlike the deeper branches, the list itself is passed, not a copy.
			i.putExtra("trackServerIds", trackServerIds);
			i.putExtra("level", level+1);
			if(sessionType != null) i.putExtra("type", sessionType);

			startActivity(i);
		}else{
			//display this to differentiate between an ending subtrack and selection a category for the next level.
			if(level % 2 == 0 && types.getCount() > 0){
				types.moveToPosition(position);
					String[] oldTrackTypes = extras.getStringArray("tracktype");
					String[] trackTypes = new String[oldTrackTypes.length + 1];
					
					// Nulls already in the path become "track"; the new last entry is stored as
					// read and may be null, which setupTracks also reads as untyped.
					for(int i=0;i<oldTrackTypes.length;i++){
						if(oldTrackTypes[i] != null){
							trackTypes[i] = oldTrackTypes[i];
						}
						else {
							trackTypes[i] = "track";
						}
					}
					
					
					trackTypes[oldTrackTypes.length] = types.getString(1);
					
					Intent i = new Intent(this, Tracks.class);
					i.putExtra("tracktype", trackTypes);
					i.putExtra("trackId", extras.getLong("trackId"));
					i.putExtra("level", level + 1);
					i.putExtra("trackServerIds", new ArrayList<String>(trackServerIds));
					if(sessionType != null) i.putExtra("type", sessionType);

					startActivity(i);
					// Removes this screen's own server id after starting the next level, whose
					// copy still holds it.
					trackServerIds.remove(trackServerId);
			}else{
				if(sessionType == null){
					// Reassigns the types field, so later clicks on this screen read this cursor
					// instead of the one from setupInitialMenu.
					types = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT rowId as _id, trackType, serverId FROM tracks GROUP BY trackType", null);
				}else{
					types = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowId as _id, trackType, tracks.serverId FROM tracks INNER JOIN tracksessions ON tracks.rowId = tracksessions.trackID JOIN sessions ON trackSessions.sessionId = sessions.rowId WHERE sessions.type = ? AND tracks.rowId = ? GROUP BY trackType", new String[]{sessionType, Long.toString(id)});
				}
				// Unlike the sub-track click, this leaf test checks only direct children: the
				// track opens Events when the type count equals the path length and no track names
				// it as parent.
				if((types.getCount() == extras.getStringArray("tracktype").length) && !FMDatabase.queryHasResults(this, "SELECT rowId from tracks WHERE parentServerId = (SELECT serverId from tracks WHERE rowId = ?)", new String[]{Long.toString(id)})){
					String[] trackTypes = extras.getStringArray("tracktype");
					Intent i = new Intent(this, Events.class);
					i.putExtra("tracktypes", trackTypes);
					i.putExtra("trackId", id);
					Cursor cursor = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM tracks WHERE rowid = ?", new String[]{Long.toString(id)});
					cursor.moveToFirst();
					// As in setupSubTracks, the id is added only for selectedTracks and removed
					// after startActivity.
					trackServerIds.add(cursor.getString(0));
					cursor.close();
					i.putExtra("selectedTracks", selectedTracks());

					if(sessionType != null) i.putExtra("type", sessionType);
					startActivity(i);
					trackServerIds.remove(trackServerIds.size() - 1);
				}else{
					Intent i = new Intent(this, Tracks.class);
					i.putExtra("trackId", id);
					i.putExtra("trackServerIds", new ArrayList<String>(trackServerIds));
					if(extras.containsKey("tracktype")) i.putExtra("tracktype", extras.getStringArray("tracktype"));
					i.putExtra("level", level + 1);
					if(sessionType != null) i.putExtra("type", sessionType);

					startActivity(i);
				}
			}
		}
		
	}
	
	
	/**
	 * Opens Events for the current track, if any; selectedTracks is sent only when the path is
	 * non-empty.
	 */
	public void browseByDay(View v) {
		
		Bundle extras = getIntent().getExtras();
		Intent i = new Intent(Tracks.this, Events.class);
		if(extras!=null&&extras.containsKey("trackId"))
			i.putExtra("trackId", extras.getLong("trackId"));
		if(!trackServerIds.isEmpty())
			i.putExtra("selectedTracks", selectedTracks());
		if(sessionType!=null) i.putExtra("type", sessionType);
		startActivity(i);
	}

	/**
	 * The chosen path as Events reads it, each track's server id under itself, as
	 * Events.handleEventsAction gives a track.
	 */
	HashMap<String, String> selectedTracks() {
		// Keys equal values, so an id listed twice yields one entry: ["a", "b", "a"] gives {a=a,
		// b=b}.
		HashMap<String, String> selectedTracks = new HashMap<String, String>();
		for (String track : trackServerIds) {
			selectedTracks.put(track, track);
		}
		return selectedTracks;
	}
}
