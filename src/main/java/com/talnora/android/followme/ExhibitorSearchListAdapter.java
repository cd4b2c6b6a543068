/*
 * Offers a searchable list of exhibitors and room booths, read once from the local database. setup
 * caches each exhibitor row and each booth of type room as a string map. setSearchText lowercases
 * the query, and rescore then rebuilds currentResults by scoring every cached entry against it and
 * sorting by score. Count, items, ids and row views all read currentResults, so the list stays
 * empty until a non-empty search text is set.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	/**
	 * Rebuilt from scratch by each rescore; it is the only list that the overridden getCount,
	 * getItem, getItemId and getView read.
	 */
	private ArrayList<HashMap<String,String>> currentResults;
	/**
	 * Each map carries an empty "exhibitor" key as a type marker. "baseScore" keeps the database
	 * score, so each rescore starts again from it instead of compounding an earlier multiplied
	 * "score".
	 */
	private ArrayList<HashMap<String,String>> cachedExhibitors;
	/**
	 * Each map carries an empty "room" key as a marker and uses the booth rowid as its "rowid".
	 */
	private ArrayList<HashMap<String,String>> cachedRooms;
	private Context ctx;
	private String searchText;
	private LayoutInflater mInflater;

	public ExhibitorSearchListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		setup(context);
	}

	public void setup(Context ctx){
		
		this.ctx = ctx;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows arrive in display order (sort_text, else upper-cased name). The column indexes
		// below follow this projection: 0 _id, 1 name, 2 boothNumbers, 3 score, 4 serverId.
		Cursor exhibitors = FMDatabase.getDatabase(ctx).query("exhibitors", new String[]{"rowid as _id", "name", "boothNumbers", "score", "serverId"}, null, null, null, null, "coalesce(sort_text,upper(name))");
		cachedExhibitors = new ArrayList<HashMap<String,String>>();
		cachedRooms = new ArrayList<HashMap<String,String>>();
		currentResults = new ArrayList<HashMap<String,String>>();
		searchText = "";
		while(exhibitors.moveToNext()){
			HashMap<String, String> exhibMap = new HashMap<String, String>();
			exhibMap.put("serverId", exhibitors.getString(4));
			exhibMap.put("rowid", Long.toString(exhibitors.getLong(0)));
			exhibMap.put("name", exhibitors.getString(1));
			// Lowercased copy used for matching and as the tie-break key when sorting.
			exhibMap.put("lname", exhibitors.getString(1).toLowerCase());
			exhibMap.put("score", Integer.toString(exhibitors.getInt(3)));
			exhibMap.put("baseScore", Integer.toString(exhibitors.getInt(3)));

			exhibMap.put("booths", exhibitors.getString(2));
			exhibMap.put("exhibitor", "");
			cachedExhibitors.add(exhibMap);
		}
		//also throw some rooms on there
		Cursor rooms = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.serverId, booths.rowid, booths.number, booths.placeId, places.name FROM booths INNER JOIN places ON booths.placeId = places.rowid WHERE booths.type = 'room'", null);
		while(rooms.moveToNext()){
			HashMap<String, String> roomMap = new HashMap<String, String>();
			roomMap.put("serverId", rooms.getString(0));
			roomMap.put("boothId", rooms.getString(1));
			roomMap.put("number", rooms.getString(2));
			roomMap.put("placeId", rooms.getString(3));
			roomMap.put("placeName", rooms.getString(4));
			roomMap.put("rowid", rooms.getString(1));
			roomMap.put("room", "");
			cachedRooms.add(roomMap);
		}
		
		// searchText is still empty here, so this only resets currentResults to an empty list.
		rescore();

	}
	
	public void setSearchText(String newSearchText){
		// Lowercased once so that matching against lname and lowercased booth numbers ignores
		// case.
		searchText = newSearchText.toLowerCase();
		rescore();
	}
	
	public void rescore(){
		currentResults = new ArrayList<HashMap<String, String>>();
		// A null or empty query yields no results and is not logged.
		if(searchText == null || searchText.equals("")){
			return;
		}
		UserDatabase.logAction(this.getContext(), "LocateMeSearch", searchText);
		
		for(HashMap<String, String> exhibitor: cachedExhibitors){
			float multiplier = 0;
			
			// Name match gives 1 for a prefix and 0.3 for a later position, and each
			// comma-separated booth starting with the query adds 1. Example: baseScore 5, name
			// "acme", booths "AC12, B3", query "ac" gives 1 + 1 = 2, so score 10.0; "big acme"
			// with no booth match gives 0.3, so score 1.5.
			int location = exhibitor.get("lname").indexOf(searchText);
			if(location == 0){
				multiplier = 1;
			}
			else if(location != -1){
				multiplier = 0.3f;
			}
			String boothString = exhibitor.get("booths");
			if(boothString != null && boothString.length() > 0){
				String [] booths = boothString.split(",");
				for(String booth: booths){
					if(booth.trim().toLowerCase().indexOf(searchText) == 0){
						multiplier += 1;
					}
				}
			}
			// Only matched exhibitors are listed; a baseScore of 0 still lists the entry, with
			// score 0.
			if(multiplier > 0){
				exhibitor.remove("score");
				exhibitor.put("score", Float.toString(Float.valueOf(exhibitor.get("baseScore")) * multiplier));
				currentResults.add(exhibitor);
			}
		} 
		// Rooms are skipped only when the locateMeRooms feature is off. A room's score is the
		// multiplier alone, with 10 for a leading match and 1 for an inner match passed as the
		// fallback values.
		if(SyncEngine.isFeatureEnabled(ctx, "locateMeRooms", true)){
			for(HashMap<String, String> room : cachedRooms){
				String number = room.get("number").toLowerCase();
				int location = number.indexOf(searchText);
				float multiplier = 0;
				if(location == 0){
					multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreLeading", 10);
				}
				else if(location != -1){
					multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreInner", 1);
				}
				if(multiplier>0){
					room.put("score", Float.toString(multiplier));
					currentResults.add(room);
				}
			}
		}
		// Higher scores come first. Equal scores compare the exhibitor's lowercased name or the
		// room's number, ignoring case, so exhibitors and rooms interleave alphabetically on ties.
		Collections.sort(currentResults, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> ex1,
					HashMap<String, String> ex2) {
				float score1 = Float.valueOf(ex1.get("score"));
				float score2 = Float.valueOf(ex2.get("score"));
				int toReturn;
				if(score1 == score2){
					String compareStringA = "";
					String compareStringB = "";
					if(ex1.containsKey("exhibitor")){
						compareStringA = ex1.get("lname");
					}
					else if(ex1.containsKey("room")){
						compareStringA = ex1.get("number");
					}
					if (ex2.containsKey("exhibitor")){
						compareStringB = ex2.get("lname");
					}
					else if(ex2.containsKey("room")){
						compareStringB = ex2.get("number");
					}
					toReturn = compareStringA.compareToIgnoreCase(compareStringB);
				}
				else{
					toReturn = ((score1-score2) < 0) ? 1: -1; //descending
				}
				return toReturn;
				
			}
		});
	}
	
	public int getCount(){
		return currentResults.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (null == v) {
			v = mInflater.inflate(R.layout.generic_list_row, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.list_complex_title);
		HashMap<String, String> currentResult;
		currentResult = currentResults.get(position);
		// Entries with the "exhibitor" marker show the name; room entries show their booth number.
		tv.setText((currentResult.get("exhibitor") != null) ? currentResult.get("name"): currentResult.get("number"));
		ListUtils.enforceTextSizeLimits(ctx, tv);
		return v;
	}
	
	@Override
	public HashMap<String, String> getItem(int position){
		return currentResults.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// Exhibitor ids come from the exhibitors table and room ids from the booths table, so ids
		// of the two kinds can coincide.
		return Long.valueOf(currentResults.get(position).get("rowid"));
	}

}
