/*
 * Lists map places that hold booths of the user's bookmarked exhibitors, each with how many of
 * those booths are still to visit. The static handleHitListAction decides which screen a hit-list
 * request opens. onResume builds comma-separated id lists from UserDatabase, then queries
 * FMDatabase twice: once for bookmarked booth counts per place, and once for visited counts, which
 * it merges into the first result by place serverId. The adapter puts an instruction row at
 * position 0, so every place index is shifted by one, in getItem, in getView and in the click
 * listener. Tapping a place opens HitListToVisit for that place.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HitListPlaces extends TimedDualPaneActivity {
	ArrayList<HashMap<String,String>> placeList;
	String placeId;

    /**
     * With live tags, a "placeId" parameter routes straight to HitListToVisit for that place, and
     * otherwise to this list. Without tags, it shows an alert, logs the action and returns an
     * Intent with no target.
     */
    public static Intent handleHitListAction(Context ctx, HashMap<String,String> parameters) {
        Intent intent;
    	
    	// A tag counts here when isDeleted is anything but 1, including NULL.
    	boolean hasTaggedExhibitors = UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userExhibitorTags WHERE isDeleted <> 1 OR isDeleted IS NULL",null);
    	
    	if (hasTaggedExhibitors) {
    		if (parameters.containsKey("placeId")) {
    			intent = new Intent(ctx,HitListToVisit.class);
    			intent.putExtra("placeId", parameters.get("placeId"));
    		}
    		else {
    			intent = new Intent(ctx,HitListPlaces.class);
    		}
    	}
    	else {
    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    		builder.setTitle(SyncEngine.localizeString(ctx,"Hit List"));	
    		builder.setMessage(SyncEngine.localizeString(ctx, "hitListNoExhibitorsInstructions", "The Hit List allows you to find your bookmarked exhibitors in an easy-to-follow order. You must have bookmarked exhibitors in order to use this feature."));
    		builder.setPositiveButton(SyncEngine.localizeString(ctx,"OK"), null);
    		builder.show();

    		UserDatabase.logAction(ctx,"Hit List No Exhibitors");
    		intent = new Intent();
    	}
    	
    	return intent;
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("Hit List Places");
	
		setContentView(R.layout.exhibitors_list);
		// The search box in the exhibitors_list layout is hidden, because this screen offers no
		// filtering.
		findViewById(R.id.searchText).setVisibility(View.GONE);
				
		((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, ""));
		
		actionBar.setTitle(SyncEngine.localizeString(this,"hitListPlaces","Hit List Places"));

		
	}
	
	public void onResume() {
		super.onResume();
		
		// The count covers one row per booth-and-exhibitor match, so a booth holding two
		// bookmarked exhibitors adds 2 to its place's numBooths.
		String taggedQuery = String.format("SELECT count(booths.rowid), places.name, places.serverId FROM places INNER JOIN booths ON booths.placeId = places.rowid INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE exhibitors.serverId IN (%s) GROUP BY places.name ORDER BY places.sortText COLLATE NOCASE",bookmarkedExhibitorServerIds());
		
		Cursor taggedResults = FMDatabase.getDatabase(this).rawQuery(taggedQuery, null);
		
		// This local list is only copied to the field once both queries have been merged into it.
		ArrayList<HashMap<String,String>> placeList = new ArrayList<HashMap<String,String>>();

		while (taggedResults.moveToNext()) {
			HashMap<String,String> placeInfo = new HashMap<String,String>();
			placeInfo.put("numBooths", taggedResults.getString(0));
			placeInfo.put("placeName", taggedResults.getString(1));
			placeInfo.put("placeServerId", taggedResults.getString(2));
			placeList.add(placeInfo);
		}

		// This is the same query restricted to visited exhibitors, and it yields the visited count
		// for each place.
		String visitedQuery = String.format("SELECT count(booths.rowid), places.name, places.serverId FROM places INNER JOIN booths ON booths.placeId = places.rowid INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE exhibitors.serverId IN (%s) GROUP BY places.name ORDER BY places.sortText COLLATE NOCASE",visitedExhibitorServerIds());
		
		Cursor visitedResults = FMDatabase.getDatabase(this).rawQuery(visitedQuery, null);

		// Places with no visited row never get a numVisited key, and getView handles that case.
		while (visitedResults.moveToNext()) {
			
			String placeServerId = visitedResults.getString(2);
			for (HashMap<String,String> placeInfo : placeList) {
				if (placeServerId.equals(placeInfo.get("placeServerId"))) {
					placeInfo.put("numVisited", visitedResults.getString(0));
				}
			}
		}
		
		this.placeList = placeList;
		setListAdapter(new HitListAdapter());
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            	// position 0 is the instructions row
            	Intent i = new Intent(HitListPlaces.this, HitListToVisit.class);
            	// The instruction row is disabled in isEnabled, so position is always at least 1
            	// here.
            	i.putExtra("placeId", placeList.get(position - 1).get("placeServerId"));
            	startActivity(i);
            }
        });		
	}
	
	/**
	 * The ids are quoted and de-duplicated by the set, and the iteration order of the HashSet is
	 * unspecified. With no tags the result is an empty string, which gives IN (), and SQLite
	 * matches no rows for that.
	 */
	public String bookmarkedExhibitorServerIds() {
		Set<String> serverIds = new HashSet<String>();

        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
        while (c.moveToNext()) {
        	serverIds.add("'" + c.getString(0) + "'");
        }

		// Turns "['a', 'b']" into "'a', 'b'" for use in an IN clause
		return serverIds.toString().replaceAll("\\[", "").replaceAll("]","");

	}
	
	/**
	 * Only non-deleted visits to exhibitors in the bookmarked id list are kept, and the set
	 * collapses repeats produced by the join with the tags table.
	 */
	public String visitedExhibitorServerIds() {
		Set<String> serverIds = new HashSet<String>();

        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT userExhibitorVisits.exhibitorServerId FROM userExhibitorVisits INNER JOIN userExhibitorTags ON userExhibitorVisits.exhibitorServerId = userExhibitorTags.exhibitorServerId WHERE userExhibitorVisits.exhibitorServerId IN ( " + bookmarkedExhibitorServerIds() + ") AND (userExhibitorVisits.isDeleted = 0 or userExhibitorVisits.isDeleted is null)", null);
        while (c.moveToNext()) {
        	serverIds.add("'" + c.getString(0) + "'");
        }

		return serverIds.toString().replaceAll("\\[", "").replaceAll("]","");
	}

	private class HitListAdapter extends BaseAdapter { 
		/**
		 * The extra row is the instruction row at position 0.
		 */
		public int getCount() {return placeList.size() + 1; }

		public Object getItem(int i) { return placeList.get(i - 1); }

		public long getItemId(int i) { return i; }

	    @Override
	    public boolean isEnabled(int i) {
	        if (i == 0) {
	            return false;
	        }
	        return true;
	    }

        public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(HitListPlaces.this).inflate(android.R.layout.simple_list_item_2, null);
			}
	    	
			TextView title = ((TextView)view.findViewById(android.R.id.text1));
			TextView caption = ((TextView)view.findViewById(android.R.id.text2));
			caption.setPadding(0, 0, 0, 5);
			
			if (i > 0) {
				HashMap<String,String> placeInfo = placeList.get(i - 1);
				int numberToVisit;
				
				try {
					// For example, numBooths "5" and numVisited "2" give 3. When numVisited is
					// absent, parsing null throws, and the catch falls back to 5, meaning every
					// booth is still to visit.
					numberToVisit = Integer.parseInt(placeInfo.get("numBooths")) - Integer.parseInt(placeInfo.get("numVisited"));
				}
				catch (Exception e) {
					numberToVisit = Integer.parseInt(placeInfo.get("numBooths"));					
				}
				
				title.setText(placeList.get(i-1).get("placeName"));
				// Gravity, background and caption visibility are set again on each place row,
				// because a recycled view may have been the instruction row.
				title.setGravity(Gravity.NO_GRAVITY);
				view.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                // Passing 0 removes the CENTER_HORIZONTAL rule from the title.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0); // reset
                caption.setVisibility(View.VISIBLE);
				caption.setText(String.format("%s Out Of %s Booths To Visit", numberToVisit, placeInfo.get("numBooths")));
                title.setLayoutParams(params);
			}
			else {
				// Row 0 shows the localized instructions in bold, centred on a light gray
				// background, with the caption hidden.
				title.setText(SyncEngine.localizeString(HitListPlaces.this, "hitListInstructions", "Your bookmarked exhibitors can be viewed in an easy-to-follow order. Select a map below to begin."));
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(14);
				view.setBackgroundColor(Color.LTGRAY);
				caption.setVisibility(View.GONE);
			}

			ListUtils.enforceTextSizeLimits(HitListPlaces.this, title);			
			ListUtils.enforceTextSizeLimits(HitListPlaces.this, caption);			
			return view;
		}
	}	
}
