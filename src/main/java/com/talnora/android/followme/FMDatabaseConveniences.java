/*
 * Query helpers for schedule screens, built on process-wide static caches of the track tree and of
 * the schedule rowids belonging to each track. eventsOnDay selects one day's schedules, narrowed
 * by booth, session type or tracks. Its track filter comes from schedulesMatchingTracks, which
 * walks each track's subtree through the two caches and intersects the results. The caches fill
 * lazily and last until resetTrackCache. TrackCacher reuses the intersection to find which track
 * types still have matching schedules, and GetRouteTask routes between two booths in the
 * background for a TileMapView.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FMDatabaseConveniences {
	
	/**
	 * Holds "tracks" (parent serverId to child serverIds) and "roots" (parentless track
	 * serverIds); null until cachedTrackHierarchy builds it.
	 */
	static HashMap<String, Object> cachedTrackHierachy;
	static HashMap<String, Set<String>> cachedTrackSchedules;
	
	static String cachedSessionType = "";
	
	/**
	 * Keyed by session type, with null stored as ""; each value maps a track serverId to its
	 * top-level schedule rowids.
	 */
	static HashMap<String, HashMap<String, Set<String>>> cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String, Set<String>>>();
	static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();
	
	
	public static Cursor eventsOnDay(Context ctx, Date date, ArrayList<String> tracks, String sessionType, ArrayList<String> childTracks, String boothId){
		ArrayList<String> trackIds = new ArrayList<String>();
		StringBuilder query = new StringBuilder();
		for(String s: tracks){
			if(s != null){
				trackIds.add(s);
			}
		}
		Cursor toReturn;
		// One day from the given instant in Unix seconds, start inclusive and end exclusive:
		// 1,000,000,000 ms gives 1000000 to 1086400.
		String [] args = {Long.toString(date.getTime()/1000), Long.toString((date.getTime() + 86400000)/1000)}; 
		// With a booth id, the session type, track, parent and unlisted filters are not applied;
		// every schedule of the day linked to the booth is returned.
		if(boothId != null){
			toReturn = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor  FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE date >= ? AND date < ? AND boothSchedules.boothId = ? ORDER BY schedules.date, UPPER(sessions.title)", new String [] {Long.toString(date.getTime()/1000), Long.toString((date.getTime() + 86400000)/1000), boothId});
		}
		else{
			// With EventFiltering on, a non-empty session type is escaped and matched exactly,
			// while an empty one keeps only typeId 0 or below.
			if(SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)){
				//see if there are any filtered sessions
				if(sessionType != null && sessionType.length() >= 1){
					query.append(" AND sessions.typeId = ");
					query.append(DatabaseUtils.sqlEscapeString(sessionType));
				}
				else{
					query.append(" AND sessions.typeId <= 0");
				}
			}
			if(trackIds.size() > 0){
				// Schedules must belong to all given tracks; each child track's matches are then
				// added as a union.
				Set<String> scheduleIds = schedulesMatchingTracks(ctx, trackIds, sessionType);
				if(childTracks != null && childTracks.size() > 0){
					for(String childId : childTracks){
						ArrayList<String> c = new ArrayList<String>();
						c.add(childId);
						scheduleIds.addAll(schedulesMatchingTracks(ctx, c, sessionType));
					}
				}
				query.append(" AND schedules.rowid IN ");
				// Set.toString gives "[1, 2, 3]", which becomes the SQL list "(1, 2, 3)".
				query.append(scheduleIds.toString().replace("[", "(").replace("]", ")"));
				toReturn = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + query.toString() + " AND schedules.unlisted = 0 ORDER BY schedules.date, sessions.title", args);
			}
			else{
				toReturn = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + query.toString() + " AND schedules.unlisted = 0 ORDER BY schedules.date, sessions.title", args);
			}
		}
		return toReturn;
	}
	
	/**
	 * Adds trackId's schedules, then recurses depth-first into each child from the hierarchy.
	 * finalSet thus gathers the whole subtree, and a track without schedules of its own still
	 * contributes its children's.
	 */
	public static void addSessionsForTrackId(String trackId, Set<String> finalSet, HashMap<String, Object>trackHierarchy, HashMap<String, Set<String>> trackSchedules){
		Set<String> schedules = trackSchedules.get(trackId);
		if (schedules != null){
			finalSet.addAll(schedules);
		}
		HashMap<String, ArrayList<String>> tracks = (HashMap<String, ArrayList<String>>) trackHierarchy.get("tracks");
		if(tracks.get(trackId) != null){
			//add any children
			ArrayList<String> trackSet = tracks.get(trackId);
			for(String track: trackSet){
				FMDatabaseConveniences.addSessionsForTrackId(track, finalSet, trackHierarchy, trackSchedules);
			}
 		}
	}
	
	
	/**
	 * Picks one of three queries by EventFiltering and session type, then groups the rows as track
	 * serverId to schedule rowids. Empty maps are cached too, so they are not queried again before
	 * resetTrackCache. The key ignores the feature flag, so a flag change shows only after a
	 * reset.
	 */
	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context ctx, String sessionType){
		if(sessionType == null){
			sessionType = "";
		}
		if(cachedTrackSchedulesForSessionType.get(sessionType) == null){
			Cursor trackSessions;
			if(!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)){
				trackSessions = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions inner join tracks on tracks.rowid = trackSessions.tracKid inner join sessions on trackSessions.sessionId = sessions.rowid INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS NULL", null);
			}
			else if(!sessionType.equals("")){
				trackSessions = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions inner join tracks on tracks.rowid = trackSessions.tracKid inner join sessions on trackSessions.sessionId = sessions.rowid INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS NULL AND sessions.typeId = ?", new String [] {sessionType});
			}
			else{
				trackSessions = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions inner join tracks on tracks.rowid = trackSessions.tracKid inner join sessions on trackSessions.sessionId = sessions.rowid INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS NULL AND sessions.typeId <= 0", null);
			}
			HashMap<String, Set <String>> trackSchedules = new HashMap<String, Set<String>>();
			
			while(trackSessions.moveToNext()){
				String trackId = trackSessions.getString(0);
				Set<String> schedules = trackSchedules.get(trackId);
				if(schedules == null){
					schedules = new HashSet<String>();
				}
				schedules.add(trackSessions.getString(1));
				trackSchedules.put(trackId, schedules);
			}
			trackSessions.close();
			
			// Only a non-empty result records the session type.
			if(!trackSchedules.isEmpty()){
				cachedSessionType = sessionType;
			}
			cachedTrackSchedulesForSessionType.put(sessionType, trackSchedules);
		}
		return cachedTrackSchedulesForSessionType.get(sessionType);
		
	}
	
	public static void resetCachedSessionType(){
		cachedSessionType = "";
	}
	
	/**
	 * Same pattern without the track join: a set of top-level schedule rowids per session type,
	 * recording the type every time.
	 */
	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType){
		if(sessionType == null){
			sessionType = "";
		}
		if(cachedSchedulesForSessionType.get(sessionType) == null){
			Cursor sessions;
			if(!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)){
				sessions = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS NULL", null);
			}
			else if(!sessionType.equals("")){
				sessions = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS NULL AND sessions.typeId = ?", new String [] {sessionType});
			}
			else{
				sessions = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.parentServerId IS NULL AND sessions.typeId <= 0", null);
			}
			
			Set<String> schedules = new HashSet<String>();
			while(sessions.moveToNext()){
				schedules.add(sessions.getString(0));
			}
			sessions.close();
			cachedSessionType = sessionType;
			cachedSchedulesForSessionType.put(sessionType, schedules);
		}
		return cachedSchedulesForSessionType.get(sessionType);
	}
	
	/**
	 * Schedules shared by all listed tracks, each counting its descendants: A's subtree {1,2,3}
	 * and B's {2,3,4} give {2,3}. An empty trackIds returns null. The result is a freshly built
	 * set, so callers may add to it without altering the caches.
	 */
	public static Set<String> schedulesMatchingTracks(Context ctx, ArrayList<String> trackIds, String sessionType){
		HashMap<String, Set<String>> trackSchedules = cachedTrackSchedulesForSessionType(ctx, sessionType);
		HashMap<String, Object> trackHierarchy = cachedTrackHierarchy(ctx);
		
		ArrayList<Set<String>> trackSets= new ArrayList<Set<String>>();
		for(String trackId: trackIds){
			Set<String> set = new HashSet<String>();
			FMDatabaseConveniences.addSessionsForTrackId(trackId, set, trackHierarchy, trackSchedules);
			
			trackSets.add(set);
		}
		Iterator<Set<String>> allTracks = trackSets.iterator();
		Set<String> finalSet = null;
		while(allTracks.hasNext()){
			Set<String> thisSet = allTracks.next();
			if(finalSet == null){
				finalSet = thisSet;
			}
			else{
				finalSet.retainAll(thisSet);
			}
		}
		return finalSet;

	}
	
	/**
	 * Built once; rows come ordered by upper-cased title, so roots and each children list are in
	 * title order. A null or empty parent makes a root.
	 */
	public static HashMap<String, Object> cachedTrackHierarchy(Context ctx){
		if(cachedTrackHierachy == null){
			// Create track data structures
			// Load base tracks
			HashMap<String, ArrayList<String>> tracksByParentId = new HashMap<String, ArrayList<String>>();
			ArrayList<String> roots = new ArrayList<String>();
			
			Cursor tracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentServerId FROM tracks ORDER BY upper(title)", null);
			while(tracks.moveToNext()) {
				if (tracks.isNull(1) || tracks.getString(1).length() <= 0) {
					roots.add(tracks.getString(0));
				} else {
					ArrayList<String> children = tracksByParentId.get(tracks.getString(1));
					if (children == null) {
						children = new ArrayList<String>();
						children.add(tracks.getString(0));
						tracksByParentId.put(tracks.getString(1), children);
					} else {
						children.add(tracks.getString(0));
						tracksByParentId.put(tracks.getString(1), children);
					}
				}
			}
			tracks.close();
			cachedTrackHierachy = new HashMap<String, Object>();
			cachedTrackHierachy.put("tracks", tracksByParentId);
			cachedTrackHierachy.put("roots", roots);
		}
		return cachedTrackHierachy;
	}
	
	/**
	 * Clears every cache here, so the next cached* call reloads from the database.
	 */
	public static void resetTrackCache(){
		cachedTrackHierachy = null;
		cachedSessionType = "";
		cachedTrackSchedulesForSessionType.clear();
		cachedSchedulesForSessionType.clear();
	}
	
	public static void resetFinalSet(){
	}
	
	/**
	 * A convenient way to cache a bunch of tracks so complicated SQL queries don't have to repeat so many times
	 */
	public static class TrackCacher{
		
		/**
		 * Label used for tracks whose trackType is null.
		 */
		final String NULL_TRACK_TYPE = "track";
		ArrayList<String> trackTypes;
		ArrayList<String> unselectedTrackTypes;
		/**
		 * Track type to selected track serverId, or null where that type has no selection.
		 */
		HashMap<String, String> selectedTracks;
		String parentTrack, sessionType, trackType;
		
		/**
		 * cacheTrackTypes must run first: cacheUnselectedTracks iterates trackTypes and reads
		 * selectedTracks, which this constructor leaves to be filled with nulls. sessionType stays
		 * null, which the caches treat as "".
		 */
		public TrackCacher(Context ctx){
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		
		public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType){
			this.selectedTracks = selectedTracks;
			this.parentTrack = parentTrack;
			this.sessionType = sessionType;
			this.trackType = trackType;
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		
		public void cacheTrackTypes(Context ctx){
			// A null trackType is listed as NULL_TRACK_TYPE.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC", null);
			ArrayList<String> newTrackTypes = new ArrayList<String>();
			while(c.moveToNext()){
				if(!c.isNull(0)){
					newTrackTypes.add(c.getString(0));
				}
				else{
					newTrackTypes.add(NULL_TRACK_TYPE);
				}
			}
			c.close();
			trackTypes = newTrackTypes;
			if(selectedTracks == null){
				cacheSelectedTracks();
			}
		}
		
		public void cacheSelectedTracks(){
			selectedTracks = new HashMap<String, String>();
			for(int i = 0; i < trackTypes.size(); i++){
				selectedTracks.put(trackTypes.get(i), null);
			}
		}
		
		/**
		 * A type without a selection is kept if some root track of that type, combined with all
		 * selected track ids, still has a non-empty schedule intersection; the search stops at the
		 * first such root. A selected type is kept only when parentTrack is set and the type
		 * equals trackType. The result is sorted alphabetically.
		 */
		public void cacheUnselectedTracks(Context ctx){
			String testTrackType;
			ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for(int i = 0; i < trackTypes.size(); i++){
				String id = selectedTracks.get(trackTypes.get(i));
				if(id != null){
					selectedTrackIds.add(id);
				}
			}
			ArrayList<String> unselectedTracks = new ArrayList<String>();
			Iterator<String> it = trackTypes.iterator();
			while(it.hasNext()){
				testTrackType = it.next();
				if(selectedTracks.get(testTrackType) == null){
					ArrayList<String> trackHierarchy = (ArrayList<String>) cachedTrackHierarchy(ctx).get("roots");
					for(String track: trackHierarchy){
						// One lookup per root to read its type; a null type becomes "" and counts
						// as NULL_TRACK_TYPE.
						Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType, serverId FROM tracks WHERE serverId = ?", new String [] {track});
						c.moveToFirst();
						String currentTrackType;
						if(c.isNull(0)){
							currentTrackType = "";
						}
						else{
							currentTrackType = c.getString(0);
						}
						if(currentTrackType.equals(testTrackType) || currentTrackType.length() == 0 && testTrackType.equals(NULL_TRACK_TYPE)){
							ArrayList<String> testTrackIds = new ArrayList<String>(selectedTrackIds);
							testTrackIds.add(c.getString(1));
							Set<String> scheduleIds = schedulesMatchingTracks(ctx, testTrackIds, sessionType);
							if(scheduleIds != null && scheduleIds.size() > 0){
								unselectedTracks.add(testTrackType);
								break;
							}
						}
						c.close();
					}
				}
				else {
					if(parentTrack != null){
						if(testTrackType.equals(trackType)){
							unselectedTracks.add(testTrackType);
						}
					}
				}
			}
			unselectedTrackTypes = new ArrayList<String>(unselectedTracks);
			Collections.sort(unselectedTrackTypes);
		}
		
	}
	
	/**
	 * Execute with two booths, start then end; params[1] is read, so fewer throws. Unless silent,
	 * an indeterminate progress dialog is shown while routing.
	 */
	static class GetRouteTask extends AsyncTask<Booth, Void, MapRoute> {
		
		TileMapView mView;
		ProgressDialog pd;
		Booth startBooth, endBooth;
		boolean silent;
		
		public GetRouteTask(TileMapView view, boolean silent){
			mView = view;
			this.silent = silent;
		}
		
		@Override
		public void onPreExecute(){
			if(!silent){
				pd = ProgressDialog.show(mView.getContext(), SyncEngine.localizeString( mView.getContext(), "Finding Route"), null, true);
			}
		}
		
		@Override
		public MapRoute doInBackground(Booth... params) {
			// Kept for onPostExecute, which copies them onto the route.
			startBooth = params[0];
			endBooth = params[1];
			return MapRouter.routeFromBooth(mView.getContext(), params[0], params[1]);
		}
		
		@Override
		public void onPostExecute(MapRoute result){
			if(!silent){
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
			}
			if(result != null){
				result.startBooth = startBooth;
				result.endBooth = endBooth;
				mView.route = result;
				// TextUtils.equals treats two null place ids as equal. A route within one place
				// focuses the start booth; otherwise the view switches to the start booth's place.
				if(TextUtils.equals(endBooth.placeServerId, startBooth.placeServerId)){
					mView.focusOnBooth(startBooth);
					mView.clearCache();
				}
				else {
					Place place = Place.getPlaceMatching(mView.getContext(), " WHERE serverId = ?", new String[]{startBooth.placeServerId});
					mView.launchPlace(place);
				}
			}
			else{
				// No route: the booth selection is cleared and a localized toast is shown.
				mView.clearSelectedBooths();
				Toast.makeText(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "Unable to find route"), Toast.LENGTH_LONG).show();
				mView.clearCache();
			}
		}
	}
}
