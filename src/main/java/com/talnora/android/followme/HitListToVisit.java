/*
 * Shows the user's bookmarked exhibitors' booths in one place as a walking list, with booths still
 * to visit in route order and visited ones after them. onCreate loads the place and any saved
 * start point, then onResume, Sync and a map result each call orderBooths, which splits the booths
 * into visited and unvisited and chains the unvisited ones by nearest neighbour from a start row.
 * orderBooths and updateProgressBar both work from the shared orderedBooths, visitedBooths and
 * startRoutePoint fields, and orderBooths must run first because it builds the lists. The inner
 * adapter reads the same lists to draw rows and can toggle visits or move the start point, which
 * it persists per place in SharedPreferences.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HitListToVisit extends TimedDualPaneActivity {
	Place place;
    String placeServerId;
    RoutePoint startRoutePoint;
    
    /**
     * Index 0 is always a start row built by orderBooths, and the unvisited booths follow in route
     * order.
     */
    List<Booth> orderedBooths;
    /**
     * Booths whose exhibitor already had a visit record when orderBooths last ran; they are listed
     * after orderedBooths.
     */
    List<Booth> visitedBooths;
    ProgressBar progressBar;
    TextView visitedTextView;
    
    /**
     * Filled by findPlaceExits in query order and never cleared, so repeated calls append and
     * index 0 stays the first exit found on the first call.
     */
    ArrayList<String> exitsArray = new ArrayList<String>();
 
    /**
     * Returns the tagged exhibitor ids as a comma-separated list of quoted SQL literals for the IN
     * clause in orderBooths. The HashSet drops duplicates, so the order is not defined. A row
     * whose isDeleted is NULL counts as not deleted.
     */
    public String bookmarkedExhibitorServerIds() {
        Set<String> serverIds = new HashSet<String>();
        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
        // Quotes are doubled so the ids stay SQL string literals
        while (c.moveToNext())
            serverIds.add("'" + String.valueOf(c.getString(0)).replace("'", "''") + "'");
    
        // Set.toString gives "[a, b]" and stripping the brackets leaves "a, b". For example, ids
        // ab and o'k become 'ab', 'o''k' in some order.
        return serverIds.toString().replaceAll("\\[", "").replaceAll("]", "");
    }
    
    /**
     * Finds connections with exactly one end in this place. Each one maps the route point on this
     * place's side to the server id of the place on the other side, and that point is also
     * appended to exitsArray, whose order the HashMap does not keep. The returned map is never
     * null.
     */
    public HashMap<String, String> findPlaceExits() {
        HashMap<String, String> placeExitRoutePointServerIds = new HashMap<String, String>();
        RouteConnection[] connectionExits = RouteConnection.getRouteConnectionsMatching(this,
                "WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", new String[] { placeServerId, placeServerId, placeServerId, placeServerId });

        for (RouteConnection c : connectionExits) {
            // The connection may run in either direction, so the side inside this place decides
            // which point and which far place are used.
            if (c.startPlaceServerId.equals(placeServerId)) {
                exitsArray.add(c.startPointServerId);
                placeExitRoutePointServerIds.put(c.startPointServerId, c.endPlaceServerId);
            } else {
                exitsArray.add(c.endPointServerId);
                placeExitRoutePointServerIds.put(c.endPointServerId, c.startPlaceServerId);
            }
        }
        
        return placeExitRoutePointServerIds;
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hit_list_to_visit);
        setTimedAction("Hit List To Visit");
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The placeId extra is a place server id, not a row id.
            place = Place.getPlaceMatching(this, "WHERE serverId = ?", new String[] { extras.getString("placeId") });
                
            actionBar.setTitle(place.name);
            placeServerId = place.serverId;
        }
        
        // The preference keys are suffixed with placeServerId, so this must run after
        // placeServerId is set above.
        getStartRoutePoint();
        
        setTimedId(placeServerId);
        
        findViewById(R.id.progressbarRl).setBackgroundColor(0xFFCCCCCC);
        
        progressBar =(ProgressBar) findViewById(R.id.progressBar);
	    visitedTextView = (TextView) findViewById(R.id.visitedTv);
	    // Shows 0% until onResume builds the lists and updateProgressBar computes the real value.
	    progressBar.setProgress(0);
	    visitedTextView.setText("0% " + SyncEngine.localizeString(this, "Visited"));
	    
	    // Show the tip sheet on first pass through this page
	    if (!ShellUtils.getSharedPreferences(this, "FM_Prefs", MODE_PRIVATE).contains("hitListTipped")) {
	        openTipSheet();
	        ShellUtils.getSharedPreferences(this, "FM_Prefs", MODE_PRIVATE).edit().putBoolean("hitListTipped", true).commit();
	    }
	}
	
	/**
	 * Persists only the X and Y of startRoutePoint, keyed by place. commit writes synchronously.
	 */
	void saveStartRoutePoint() {
	    SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit();
        editor.putFloat("startRoutePointX" + placeServerId, startRoutePoint.coordinateX);
        editor.putFloat("startRoutePointY" + placeServerId, startRoutePoint.coordinateY);
        editor.commit();
	}
	
	/**
	 * The local variable shadows the field. The field is assigned only when both stored
	 * coordinates are strictly positive, so a missing key, which defaults to 0, or a point on
	 * either axis counts as no saved start. Otherwise the field is left as it was.
	 */
	void getStartRoutePoint() {
	    SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
	    RoutePoint startRoutePoint = new RoutePoint();
        startRoutePoint.coordinateX = prefs.getFloat("startRoutePointX" + placeServerId, 0);
        startRoutePoint.coordinateY = prefs.getFloat("startRoutePointY" + placeServerId, 0);
        
        if (startRoutePoint.coordinateX > 0 && startRoutePoint.coordinateY > 0)
            this.startRoutePoint = startRoutePoint;
	}
	
	void openTipSheet() {
	    Intent i = new Intent(this, HTMLView.class);
        // The localized help text falls back to the HTML given here when no translation exists.
        i.putExtra("html", SyncEngine.localizeString(this, "hitListMainHelp", "<p>Tap <b>Default Entrance</b> to select a new starting point on the map.\n\n" +
                "<p>Tap <b>Route</b> to view the path from the previous location to this exhibitor.\n\n" +
                "<p>To mark an exhibitor as Visited, tap the checkbox next to their name.\n\n" +
                "<p>Tap Refresh to remove visited exhibitors and reload the list.\n\n" +
                "<p>You can view the Exhibitor detail page at any time by tapping on their name."));
        i.putExtra("title", SyncEngine.localizeString(this, "Hit List", "Hit List Help"));
        i.putExtra("showCloseButton", true);
        startActivity(i);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Rebuilding on every resume picks up visits toggled on other screens, for example the
		// exhibitor detail page.
		orderBooths();
		updateProgressBar();
	}
	
	/**
	 * Rebuilds both lists, then installs a fresh adapter and click listener. The steps run in this
	 * order: fetch the bookmarked booths in the place, move the visited ones aside, pick a start
	 * row, then greedily order the rest.
	 */
	public void orderBooths() {
	    // Find all of the booths in this place that are bookmared
	    String query = "INNER JOIN places ON places.rowid = booths.placeId " +
	            "INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
	            "INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " +
	            "WHERE places.serverId = ? AND exhibitors.serverId IN (" + bookmarkedExhibitorServerIds() + ")";
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the loop
        // below removes from it.
        ArrayList<Booth> boothsInPlace = new ArrayList<Booth>(Arrays.asList(Booth.getBoothsMatching(this, query, new String[] { placeServerId })));
        
        orderedBooths = new ArrayList<Booth>();
        visitedBooths = new ArrayList<Booth>();
        
        // Filter out the booths that have been visted
        for (int i = 0; i < boothsInPlace.size(); i++) {
            Booth booth = boothsInPlace.get(i);
            // Only the first exhibitor linked to the booth decides whether the booth counts as
            // visited.
            Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] { Long.toString(booth.rowid )});
            c.moveToFirst();
            
            // In SQL a NULL isDeleted does not satisfy <> 1, so such visit rows are not matched
            // here.
            if (UserDatabase.queryHasResults(this, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted <> 1", new String[] { c.getString(0) })) {
                visitedBooths.add(boothsInPlace.get(i));
                boothsInPlace.remove(i);
                // Stepping back keeps the element that shifted into slot i from being skipped.
                // With [A, B, C] and A visited, A is removed, i goes to -1 and then 0, and B is
                // checked next.
                i--;
            }
            
            c.close();
        }
        
        // Find the place exit
        if (startRoutePoint != null) {
            Booth booth = new Booth();
            booth.boundsX = startRoutePoint.coordinateX;
            booth.boundsY = startRoutePoint.coordinateY;
            booth.number = SyncEngine.localizeString(this, "hitListStartPointSelected", "Start Point Selected");
            booth.placeServerId = place.serverId;
            
            orderedBooths.add(booth);
        } else {
            HashMap<String, String> exits = findPlaceExits();
            if (exits != null && exits.size() > 0) {
                // Only the first exit is used as the default entrance, and the returned map serves
                // only as a non-empty check.
                String exitRoutePointId = exitsArray.get(0);
                RoutePoint exitPoint = RoutePoint.getRoutePointMatching(this, "WHERE serverId = ?", new String[] { exitRoutePointId });
                
                Booth booth = new Booth();
                booth.boundsX = exitPoint.coordinateX;
                booth.boundsY = exitPoint.coordinateY;
                booth.number = SyncEngine.localizeString(this, "hitListDefaultEntrance", "Default Entrance");
                booth.placeServerId = place.serverId;
                orderedBooths.add(booth);
            } else {
                // With no saved point and no exits, the placeholder sits at (-1, -1) and distances
                // below are measured from there.
                Booth booth = new Booth();
                booth.boundsX = -1;
                booth.boundsY = -1;
                booth.number = SyncEngine.localizeString(this, "hitListPleaseSelectEntrance", "Please Select Start Point");
                orderedBooths.add(booth);
            }
        }
        
        // Reorder the list into the shortest visitable path
        while (boothsInPlace.size() > 0) {
            float lowestDistanceSq = Float.MAX_VALUE;
            int lowestBoothIndex = -1;
            
            Booth currentBooth = orderedBooths.get(orderedBooths.size() - 1);
            
            for (int i = 0; i < boothsInPlace.size(); i++) {
                Booth testBooth = boothsInPlace.get(i);
                
                float distanceSq = (testBooth.boundsX - currentBooth.boundsX) * (testBooth.boundsX - currentBooth.boundsX) + 
                                   (testBooth.boundsY - currentBooth.boundsY) * (testBooth.boundsY - currentBooth.boundsY);
                                    
                if (distanceSq < lowestDistanceSq) {
                    lowestDistanceSq = distanceSq;
                    lowestBoothIndex = i;
                }
            }
            
            orderedBooths.add(boothsInPlace.get(lowestBoothIndex));
            boothsInPlace.remove(lowestBoothIndex);
        }
        
        // A new adapter starts with defaultEntrance false until the start row is drawn.
        setListAdapter(new HitListToVisitAdapter());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Row 0 is always the start row, because orderBooths adds it before any booth. The
                // map's answer arrives in onActivityResult.
                if (pos == 0) {
                    // First item at this point was the "Default Exit"
                    Intent map = new Intent(HitListToVisit.this, TileMap.class);
                    map.putExtra("id", place.id);
                    map.putExtra("singleBoothSelectionMode", true);
                    map.putExtra("skipPopup", true);
                    map.putExtra("defaultEntrance", ((HitListToVisitAdapter)getListAdapter()).defaultEntrance);
                    startActivityForResult(map, 1);
                } else {
                    // Positions past orderedBooths index into visitedBooths, as in the adapter's
                    // getItem. When visitedBooths is empty, both branches pick from orderedBooths.
                    Booth b;
                    if (visitedBooths.isEmpty()) {
                        b = orderedBooths.get(pos);
                    } else {
                        if (pos < orderedBooths.size())
                            b = orderedBooths.get(pos);
                        else
                            b = visitedBooths.get(pos - orderedBooths.size());
                    }
                    
                    Intent i = new Intent(HitListToVisit.this, ExhibitorDetail.class);
                    // Opens the detail page of the booth's first exhibitor by row id and logs that
                    // exhibitor's server id.
                    Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] { Long.toString(b.rowid )});
                    c.moveToFirst();
                    i.putExtra("id", c.getLong(0));
                    startActivity(i);
                    UserDatabase.logAction(HitListToVisit.this, "Hit List Route to Booth", c.getString(1));
                }
            }
        });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any RESULT_OK is accepted whatever the request code, and the result must carry a
	    // Serializable routePoint extra.
	    if (resultCode == RESULT_OK) {
	        startRoutePoint = (RoutePoint) data.getExtras().getSerializable("routePoint");
	        // Saving before reordering means the new start also survives a restart, since
	        // getStartRoutePoint reads it back.
	        saveStartRoutePoint();
	        orderBooths();
	    }
	}
	
	/**
	 * Counts booths toggled to visited since the last rebuild, which are still in orderedBooths,
	 * plus every booth in visitedBooths. The result is then divided by the bookmarked booth count.
	 */
	void updateProgressBar() {
	    int visitedBoothCount = 0;
	    for (Booth b : orderedBooths) {
	        // Start rows are skipped because they have no exhibitors.
	        if (b.rowid != 0) {
    	        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] { Long.toString(b.rowid )});
    	        c.moveToFirst();
    	        if (UserDatabase.isExhibitorVisited(this, c.getString(0))) {
    	            visitedBoothCount++;
    	        }
    	        c.close();
	        }
	    }
	    
	    visitedBoothCount += visitedBooths.size();
	    
	    // Subtracting 1 removes the start row. With a start row, 4 unvisited booths of which 1 has
	    // since been ticked, and 2 visited, the result is 3 of 6, or 50%.
	    int totalBooths = orderedBooths.size() - 1;
	    totalBooths += visitedBooths.size();
	    
	    // With no booths this is 0/0. That gives NaN in float, and casting NaN to int yields 0, so
	    // the bar shows 0%.
	    int percentage = (int) (((float) visitedBoothCount / (float) totalBooths) * 100.0f);
        progressBar.setProgress(percentage);
        visitedTextView.setText(percentage + "% " + SyncEngine.localizeString(this, "hitListVisited", "Visited"));
	}
	
	/**
	 * The menu is rebuilt each time it is prepared. onOptionsItemSelected matches items by these
	 * exact title strings, so the titles must stay in step.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Clear the current menu
	    menu.clear();
	    
        // Add help
        MenuItem tipSheet = menu.add("Tip Sheet");
        tipSheet.setIcon(getActionBarDrawable(R.drawable.question_small_white));
        MenuItemCompat.setShowAsAction(tipSheet, MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Add a refresh button
        MenuItem sync = menu.add("Sync");
        sync.setIcon(getActionBarDrawable(R.drawable.sync_ab));
        MenuItemCompat.setShowAsAction(sync, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("Tip Sheet")) {
            openTipSheet();
        }else if (item.getTitle().equals("Sync")) {
            // Sync only re-reads the local databases: newly visited booths move to the visited
            // section and the route is recomputed from the current start.
            orderBooths();
            updateProgressBar();
        } else {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
	
	/**
	 * Rows 0 to orderedBooths.size() - 1 come from orderedBooths and the rest from visitedBooths.
	 */
	private class HitListToVisitAdapter extends BaseAdapter {
	    /**
	     * Set while the start row is drawn and passed to the map when that row is tapped.
	     */
	    boolean defaultEntrance = false;
	    
		@Override
		public int getCount() {
			return orderedBooths.size() + visitedBooths.size();
		}

		@Override
		public Object getItem(int i) {
		    // The test means i >= orderedBooths.size().
		    if (i > orderedBooths.size() - 1) {
		        return visitedBooths.get(i - orderedBooths.size());
		    }
			return orderedBooths.get(i);
		}

		@Override
		public long getItemId(int i) {
		    if (i > orderedBooths.size() - 1) {
                return visitedBooths.get(i - orderedBooths.size()).rowid;
            }
			return orderedBooths.get(i).rowid;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled rows are safe to reuse because every branch below sets the visibility of
			// the arrow, the check image and the route button.
			if (view == null) 
				view = LayoutInflater.from(HitListToVisit.this).inflate(R.layout.hit_list_list_row, null);
			
			final int pos = i;
            TextView caption = (TextView) view.findViewById(R.id.caption);
			TextView secondaryCaption = (TextView) view.findViewById(R.id.secondCaption);
			final ImageView iv = (ImageView) view.findViewById(R.id.bookmark);
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			Button routeButton = (Button) view.findViewById(R.id.route);
			
			if (pos > orderedBooths.size() - 1) {
			    final Booth b = visitedBooths.get(i - orderedBooths.size());
			    
			    Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?",
	                                                                             new String[] { Long.toString(b.rowid )});
	            c.moveToFirst();
			    
			    String boothName = c.getString(0);
			    c.close();
			    
			    arrow.setVisibility(View.GONE);
                routeButton.setVisibility(View.GONE);
                caption.setText(boothName);
                caption.setTextColor(0xFFCCCCCC);
                secondaryCaption.setTextColor(0xFFCCCCCC);
                secondaryCaption.setText(b.number);
                
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                
                // Unticking a visited booth asks for confirmation first, because the booth rejoins
                // the route only through the orderBooths call in the OK handler. If the exhibitor
                // is no longer visited when tapped, the tap marks it visited again without a
                // dialog.
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?",
                                                                                             new String[] { Long.toString(b.rowid )});
                        c.moveToFirst();
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(HitListToVisit.this);
                        builder.setTitle(SyncEngine.localizeString(HitListToVisit.this, "Warning"));
                        builder.setMessage(SyncEngine.localizeString(HitListToVisit.this, "hitListConfirmRefreshMessage", "To revisit a booth, you must refresh the current list in order to find a new shortest route."));
                        builder.setPositiveButton(SyncEngine.localizeString(HitListToVisit.this, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserDatabase.toggleExhibitorVisited(HitListToVisit.this, c.getString(0));
                                iv.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
                                orderBooths();
                                updateProgressBar();
                                c.close();
                            }
                        });
                        builder.setNegativeButton(SyncEngine.localizeString(HitListToVisit.this, "Cancel"), null);
                        
                        if (UserDatabase.isExhibitorVisited(HitListToVisit.this, c.getString(0))) {
                            builder.show();
                        } else {
                            UserDatabase.toggleExhibitorVisited(HitListToVisit.this, c.getString(0));
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                        }
                    }
                });
			} else {
			    caption.setTextColor(0xFF000000);
		        secondaryCaption.setTextColor(0xFF000000);
			    
		        final Booth b = orderedBooths.get(i);
		        
		        // First row was the placed exit
                if (b.serverId == null) {
                    // Compared against the localized "Default Entrance" text, so this flag depends
                    // on the start row's label matching that string.
                    defaultEntrance = b.number.equals(SyncEngine.localizeString(HitListToVisit.this, "Default Entrance"));
                    arrow.setVisibility(View.VISIBLE);
                    caption.setText(b.number);
                    iv.setVisibility(View.GONE);
                    secondaryCaption.setText(SyncEngine.localizeString(HitListToVisit.this, "hitListSelectStartDetail", "Tap to select a booth or exit to start at."));
                    routeButton.setVisibility(View.GONE);
                } else {
                    Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?",
                                                            new String[] { Long.toString(b.rowid )});
                    c.moveToFirst();
                    
                    String boothName = c.getString(0);
                    c.close();
                    
                    arrow.setVisibility(View.GONE);
                    // Row 0 is the start row, so the first booth is numbered 1.
                    caption.setText(i + ". " + boothName);
                    secondaryCaption.setText(b.number);
                    
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
                    iv.setVisibility(View.VISIBLE);
                    
                    // Ticking a booth makes it the new start point, and that point is saved per
                    // place. The list itself is reordered only on the next resume, Sync or map
                    // result. updateProgressBar still counts the tick through its loop over
                    // orderedBooths.
                    iv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ImageView imageView = (ImageView)v;
                            
                            Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?",
                                                              new String[] { Long.toString(b.rowid )});
                            c.moveToFirst();
                            
                            UserDatabase.toggleExhibitorVisited(HitListToVisit.this, c.getString(0));
                            
                            if (UserDatabase.isExhibitorVisited(HitListToVisit.this, c.getString(0))) { 
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                                RoutePoint routePoint = new RoutePoint();
                                
                                // Rectangular booths use their centre. For example, boundsX 10 and
                                // boundsWidth 4 give X 12. Other booths use the bounds origin as
                                // it is.
                                if (b.isRectangular) {
                                    routePoint.coordinateX = b.boundsX + b.boundsWidth / 2;
                                    routePoint.coordinateY = b.boundsY + b.boundsHeight / 2;
                                } else {
                                    routePoint.coordinateX = b.boundsX;
                                    routePoint.coordinateY = b.boundsY;
                                }
                                
                                startRoutePoint = routePoint;
                                saveStartRoutePoint();
                            } else {
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
                            }
                            
                            imageView.invalidate();
                            updateProgressBar();
                            c.close();
                        }
                    });
                    
                    routeButton.setVisibility(View.VISIBLE);
                    routeButton.setText(SyncEngine.localizeString(HitListToVisit.this, "Route"));
                    // The route runs from the previous row to this one. Row 0 is the start row, so
                    // pos is at least 1 here and the first booth routes from the start point.
                    routeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Booth startBooth = orderedBooths.get(pos - 1);
                            Booth endBooth = orderedBooths.get(pos);
                            
                            HashMap<String, Booth> booths = new HashMap<String, Booth>();
                            booths.put("startBooth", startBooth);
                            booths.put("endBooth", endBooth);
                            
                            Intent map = new Intent(HitListToVisit.this, TileMap.class);
                            map.putExtra("id", place.id);
                            map.putExtra("booths", booths);
                            map.putExtra("skipPopup", true);
                            startActivity(map);
                        }
                    });
                }
			}
			
			// Applied after both captions get their text, whichever branch set it.
			ListUtils.enforceTextSizeLimits(HitListToVisit.this, caption);
			ListUtils.enforceTextSizeLimits(HitListToVisit.this, secondaryCaption);
			
			return view;
		}

	}
}
