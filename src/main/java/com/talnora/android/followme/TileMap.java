package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.shotmobile.R;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The activity used to show maps using a tile schema.
 *
 */
public class TileMap extends TimedDualPaneActivity implements SensorEventListener, WifiLocationProvider.WifiLocationProviderDelegate {
	TileMapView mapView;
	
	public static final String CAPTION_CONTEXT = "Maps";

	Place place;
	long initialBoothId = 0;	
	int numOfMaps;

	WifiLocationProvider wifiLocationProvider;
	boolean routing = false;
	boolean skipPopup = false;
	boolean showYouAreHere = false;
	boolean mapHasRouting;
	
	String destinationBoothServerId;
	
	// Bookmarked, visited and filtered booths handed to the map view
	HashSet<String> bookmarks;
	HashSet<String> visits;
	HashSet<String> filters;
	
	// This stores a serverId representing the exit point that the user IS AT 
	// right now.
	String fromExitPointId = null;
 
	// The following are used for the sensor 
    SensorManager mSensorManager; 
    boolean sensorRunning;

    // Defines the sensor listener to listen for compass messages.
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
	        ImageView img = (ImageView)findViewById(R.id.compass_indicator); 
	        int width = img.getWidth();
	        int height = img.getHeight();
	        
        	float degrees = event.values[0]; 
        	
        	// The sum is the heading corrected for this place's rotation against north. It can
        	// leave the -180..180 range by up to one turn, so each check below folds it back once.
        	// For example, a correction of 90 and a heading of 170 give 260, which becomes -100.
        	Float rotationUnwrapped = new Float(place.equatorialCorrection + degrees);
        	
        	if (rotationUnwrapped > 180) {
        		// If the value is > 180 i.e. the compass went too far right,
        		// we need to wrap the opposite way
        		rotationUnwrapped -= 360;
        	}
        	
        	if (rotationUnwrapped < -180) {
        		// If the value is < -180 i.e. the compass went too far left,
        		// we need to wrap the opposite way
        		rotationUnwrapped += 360;
        	}
        	
        	// Start and end angles are the same, so each reading turns the indicator straight to
        	// the new angle without tweening. setFillAfter keeps that angle once the animation
        	// ends.
            RotateAnimation anim = new RotateAnimation(rotationUnwrapped, rotationUnwrapped, 
            		width/2,height/2); 
            anim.setFillAfter(true);
            img.startAnimation(anim);
        }

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
    };

	@Override
	public void wifiLocationUpdated(int placeId, float x, float y, float certainty) {
		TextView placeIndicator = (TextView)findViewById(R.id.place_indicator);
		
		// A fix for this place moves the position marker and hides the other-place label.
		if (placeId == place.id) {
			// update our current location.
			mapView.currentLocationX = x;
			mapView.currentLocationY = y;
			mapView.currentLocationCertainty = certainty;
			
			mapView.invalidate();
			placeIndicator.setVisibility(View.GONE);
		} else {
			// Zero certainty stops the map showing a position when the fix belongs to another
			// place. The "you are in" label appears only when that fix is more certain than
			// minLocationCertainty (default 30).
			mapView.currentLocationCertainty = 0;
			mapView.invalidate();
			float minGPSCertainty = SyncEngine.positiveFloatNamed(this, "minLocationCertainty", 30);
			if (certainty > minGPSCertainty) {
				placeIndicator.setVisibility(View.VISIBLE);
				// The place is assumed to exist. moveToFirst is not checked, so the name is read
				// straight away.
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM places WHERE rowid=?",
						new String[] {Long.toString(placeId)});
				c.moveToFirst();
				
				placeIndicator.setText("You are currently in " + c.getString(0));
				c.close();
			} else {
				placeIndicator.setVisibility(View.GONE);
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
		place = new Place();
        
        setTimedAction("Interactive Map");
        String title = CAPTION_CONTEXT;
        String selectedExhibitor = null;
        boolean clickThroughAllowed = false;
        
        if (extras != null) {    		
        	if (extras.containsKey("id")) {
        		place.id = extras.getLong("id");
        		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT backgroundImage, " +
        				"backgroundImageScale, offsetX, offsetY, width, height, serverId, " +
        				"name, equatorialCorrection, scale, locationTechnology, contentType, " +
        				"minZoomLevel, maxZoomLevel FROM places WHERE rowid = ?", 
        				new String[] { Long.toString(place.id) });
        		
        		c.moveToFirst();
        		
        		place.backgroundImageURL = c.getString(0);
        		place.backgroundImageScale = c.getFloat(1);
        		// A zero, negative or NULL scale (getFloat reads NULL as 0) falls back to 1 so the
        		// background image keeps a usable size.
        		if (place.backgroundImageScale <= 0) {
        			place.backgroundImageScale = 1;
        		}
        		place.offsetX =  c.getFloat(2);
        		place.offsetY =  c.getFloat(3);
        		place.width = c.getFloat(4);
        		place.height = c.getFloat(5);
        		place.serverId = c.getString(6);
        		place.locationTechnology = c.getString(10);
        		setTimedId(c.getString(6));
        		title = Utils.getPlaceTranslation(this, "name", c.getString(7), ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("language", null), Long.toString(place.id));
        		
        		if (!c.isNull(8)) {
        			place.equatorialCorrection = c.getFloat(8);
        		} else {
        			// -1 marks a place with no north reference. Further down, this value hides the
        			// compass and skips registering the orientation sensor.
        			place.equatorialCorrection = -1;
        		}

        		place.scale = c.getFloat(9);
        		place.contentType = c.getString(c.getColumnIndex("contentType"));
        		
        		// NULL zoom limits are stored as 0. Keep 0 as the value for "no limit given" if
        		// the map view reads it that way.
        		place.minZoom = !c.isNull(12) ? c.getFloat(12) : 0.0f;
        		place.maxZoom = !c.isNull(13) ? c.getFloat(13) : 0.0f;

        		c.close();
        	} 

        	if (extras.containsKey("selectedExhibitorId")) {
        		selectedExhibitor = extras.getString("selectedExhibitorId");
        	}

        	// Initial booth precedence: an explicit rowid first, then a booth looked up by
        	// serverId, then the booth saved in prefs by saveInitialBooth. An unknown serverId
        	// leaves the id at 0.
        	if (extras.containsKey("initialBoothId")) {
    			initialBoothId = extras.getLong("initialBoothId");
    		} else if (extras.containsKey("initialBoothServerId") && extras.getString("initialBoothServerId") != null) {
    			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", 
    					new String[] {extras.getString("initialBoothServerId")} );
    			if (c.moveToFirst()) {
    				initialBoothId = c.getLong(0);
    			}
    			c.close();
    		} else if (ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).contains("selectedBooth")) {
    			initialBoothId = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0);
    		} 
        	
        	if (extras.containsKey("clickThroughAllowed")) {
        		clickThroughAllowed = extras.getBoolean("clickThroughAllowed");
        	} 
        	
        	if (extras.containsKey("destinationBoothServerId")) {
        		destinationBoothServerId = extras.getString("destinationBoothServerId");
        	}

        	if (extras.containsKey("fromPointId")) {
        		fromExitPointId = extras.getString("fromPointId");
        	}
        	
        	if (extras.containsKey("DrawRoute")) {
        		routing = true;
    		} 
        	
        	if (extras.containsKey("drawSavedRoute")) {
        		routing = true;        		
    		} 
        	
        	if (extras.containsKey("skipPopup")) {
        		skipPopup = true;
    		} 
        	
        	if (extras.containsKey("showYouAreHere")) {
        		showYouAreHere = true;
    		} 
        } 
       
        setContentView(R.layout.tile_map);
        
        mapView = (TileMapView)findViewById(R.id.mapview);
        
        mapView.singleBoothSelectionMode = (extras != null && extras.containsKey("singleBoothSelectionMode"));
        if (mapView.singleBoothSelectionMode && extras != null && extras.getBoolean("defaultEntrance", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "hitLitSelectStartTipTitle","Select Start", CAPTION_CONTEXT));
			builder.setMessage(SyncEngine.localizeString(this, "hitListSelectStartTipMessage","Tap on any booth or entrance to select it as the starting point for your Hit List.", CAPTION_CONTEXT));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK","OK", CAPTION_CONTEXT), null);
			builder.show();
		}
        
        // A route saved by onPause sets both end booths. setInitialBooth is called again just
        // below with initialBoothId, so the value passed in the extras or prefs wins for the start
        // booth.
        if (routing && FMApplication.getRoute() != null) {        
        	mapView.route = FMApplication.getRoute();
        	mapView.setInitialBooth(mapView.route.startBooth.rowid);
        	mapView.setDestinationBooth(mapView.route.endBooth.rowid);
        }
        
        mapView.showYouAreHere = showYouAreHere;
        mapView.setInitialBooth(initialBoothId);
        mapView.setSelectedExhibitor(selectedExhibitor);
        
        if (destinationBoothServerId != null) {
        	mapView.setDestinationBooth(Booth.getBoothMatching(this, " WHERE serverId = ?" , new String[] {destinationBoothServerId}).rowid);
        }
        
        mapView.setFromExitPointId(fromExitPointId);
        mapView.loadPlace(place);
        mapView.clickThroughAllowed = clickThroughAllowed;
		
		// Make sure the compass indicator isn't visible if we don't have something to call north.
		if (place.equatorialCorrection == -1) {
			ImageView compassIndicator = (ImageView)findViewById(R.id.compass_indicator);    
        	compassIndicator.setVisibility(View.GONE);
        	
        	sensorRunning = false;
		} else {
			// Setup the sensor.
	        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
	        if (sensors.size() > 0) {
	        	mSensorManager.registerListener(mSensorEventListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
	        	
	        	sensorRunning = true;
	        }
		}

		// Location updates start when any place uses GPS, not only this one, or when the location
		// server provides positions. The last known location is shown straight away if one exists.
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null) ||
				MapsLocationProvider.getInstance(this).isLocationServerProvided()) {
			// A place uses GPS, so start the MapsLocationProvider
			MapsLocationProvider.getInstance(this).startUpdatingLocation(false);
			
			if (MapsLocationProvider.getInstance(this).getCurrentLocation() != null) {
				mapView.currentMapLocation = MapsLocationProvider.getInstance(this).getCurrentLocation();
			}
		}
		
		actionBar.setTitle(SyncEngine.localizeString(this, title, title, CAPTION_CONTEXT));

		// LIMIT has no effect here, since COUNT always returns a single row. numOfMaps holds the
		// total number of places.
		Cursor mapsCount = FMDatabase.getDatabase(this).rawQuery("SELECT COUNT(rowid) FROM places LIMIT 0,1", null);
		mapsCount.moveToFirst();
		numOfMaps = mapsCount.getInt(0);
        mapsCount.close();
        
        // Routing needs a route connection that touches this place and the mapRouting feature. The
        // tip dialog is then shown once, since routingTipped is committed right after, unless
        // skipPopup was passed.
        mapHasRouting = FMDatabase.queryHasResults(this, 
				"SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", 
				new String[] {place.serverId, place.serverId}) && SyncEngine.isFeatureEnabled(this, "mapRouting", false);
		mapView.setIsRoutingEnabled(mapHasRouting);
		if (mapHasRouting && !ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getBoolean("routingTipped", false) && !skipPopup) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "routingTipTitle", "Map Routing", CAPTION_CONTEXT));
			builder.setMessage(SyncEngine.localizeString(this, "routingTip", "To set your current location or set a destination in order to find a route, tap and hold on a booth.", CAPTION_CONTEXT));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), null);
			builder.show();
			
			ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("routingTipped", true).commit();
		}
		
		supportInvalidateOptionsMenu();
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	// Request 1 redraws the map when the started activity returns. A moveMapNote extra carries
    	// a note id, and it puts the map in note-move mode for that note.
    	if (requestCode == 1) {
    		mapView.redrawMap();
    		if (data != null && data.hasExtra("moveMapNote")) {
				mapView.enableNoteMove(data.getLongExtra("moveMapNote", -1));
			} 
    	}
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success = true;
    	
		// Menu items are matched by their title, so these strings must equal the ones passed to
		// menu.add in onPrepareOptionsMenu.
		if (item.getTitle().equals("Filter")) {
			Intent intent = new Intent(this, FilterSelection.class);
			intent.putExtra("context", CAPTION_CONTEXT);
			startActivity(intent);
		} else if (item.getTitle().equals("Search")) {
			Intent intent = new Intent(this, ExhibitorSearchList.class);
			// When a start point exists, it is saved to prefs before leaving. The search list gets
			// the routing flag, and this map can restore the start booth when reopened.
			if (mapView.anyBoothSelected || mapView.currentMapLocation != null) {
				saveInitialBooth(mapView.getInitialBooth());
				
				intent.putExtra("routing", true);
			}
			 
			System.gc();
			intent.putExtra("comingFromPlace", place.id); 
			startActivity(intent);
			// This map is finished, and comingFromPlace lets the next screen return to this place.
			// onBackPressed uses the same key to reopen a TileMap.
			finish();
		} else {
			success = super.onOptionsItemSelected(item);
		} 

		return success;
    }
    
    public boolean onPrepareOptionsMenu (Menu menu) {
		menu.clear();
		MenuItem item;
		
		// Filter shows only when filters are enabled, there is exactly one exhibit map, this place
		// holds exhibits or has no content type, and top-level categories exist. Otherwise Search
		// may show; the two never appear together.
		if (SyncEngine.isFeatureEnabled(this, "mapFilters", true) &&
				Places.getExhibitMapsCount(this) == 1 &&
				(place.contentType == null || place.contentType.equals("exhibits")) &&
				FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = 0", null)) {
			item = menu.add("Filter");
			SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "FM_Filters", Context.MODE_PRIVATE);

			// A primary category above 0 means a filter is active, so the icon shows the selected
			// state.
			if (prefs.getInt("FMPrimaryCategory", 0) > 0) {
				item.setIcon(Utils.getActionBarFilterSelectedDrawable(this));
		    } else {
		    	item.setIcon(Utils.getActionBarFilterUnSelectedDrawable(this));
		    }
			
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		} else if (mapHasRouting && SyncEngine.isFeatureEnabled(this, "exhibitorSearch", false)) {
			item = menu.add("Search");
			item.setIcon(Utils.getActionBarDrawable(this, R.drawable.search_ab));
			
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	wifiLocationProvider = new WifiLocationProvider(this, this);
    	
    	// Update the bookmark tags hashset
    	Cursor c = UserDatabase.getDatabase(this).query("userExhibitorTags", new String[] {"exhibitorServerId", "isDeleted", "hasVisited"}, null, null, null, null, null);
    	bookmarks = new HashSet<String>();
    	visits = new HashSet<String>();
    	while (c.moveToNext()) {
    		if (c.getInt(1) == 0) {
    			bookmarks.add(c.getString(0));
    		} 
    		
    		if (c.getInt(2) == 1) {
    			visits.add(c.getString(0));
    		}
    	}
    	c.close();

    	// Update the filters hashset
    	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", MODE_PRIVATE);
    	// The secondary category wins over the primary one. -1 in both means no filter, and the
    	// filter set stays empty.
    	int catId = myPrefs.getInt("FMSecondaryCategory", -1);
	    
		if (catId == -1) {
			catId = myPrefs.getInt("FMPrimaryCategory", -1);
		}
		
		filters = new HashSet<String>();
		
		if (catId != -1) {
			// Update the filters hashset
			Cursor category = FMDatabase.getDatabase(this).query("categories", 
					new String[] {"lowerHierarchyTest", "upperHierarchyTest"}, 
					"rowid = ?", 
					new String[]{Integer.toString(catId)}, 
					null, null, null);
			category.moveToFirst();
			
			// An exhibitor matches when any of its categories lies in the chosen category's
			// hierarchy range. The lower and upper bounds come from the chosen category row.
			Cursor filter = FMDatabase.getDatabase(this).rawQuery(
					"SELECT exhibitors.serverId " +
					"FROM exhibitors " +
					"INNER JOIN exhibitorCategories " +
						"ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
					"INNER JOIN categories " +
						"on categories.rowid = exhibitorCategories.categoryId " +
					"WHERE " +
						"categories.lowerHierarchyTest >= ? AND " +
						"categories.upperHierarchyTest <= ?",
					new String[] { Integer.toString(category.getInt(0)),
							Integer.toString(category.getInt(1))});
			while (filter.moveToNext()) {
				filters.add(filter.getString(0));
			}
		}
		
    	// The visit set is rebuilt here from userExhibitorVisits, ignoring deleted rows. This
    	// replaces the visits gathered from tags above.
    	visits = new HashSet<String>();
    	c = UserDatabase.getDatabase(this).query("userExhibitorVisits", 
    			new String[] {"exhibitorServerId"}, 
    			"isDeleted <> 1", 
    			null, 
    			null, 
    			null, 
    			null);

    	while (c.moveToNext()) {
    		visits.add(c.getString(0));
    	}
    	c.close();
    	
    	// Update the mapView
    	mapView.setFilterededBooths(filters);
    	mapView.setBookmarkedBooths(bookmarks);
    	mapView.setVisitedBooths(visits);
    	
        Bundle extras = getIntent().getExtras();
        
    	// Route sources, in order: the route saved in the application, a pair of booths passed in
    	// the extras (built in the background), then a start rowid plus destination serverId.
    	if (routing && extras.containsKey("drawSavedRoute") && FMApplication.getRoute() != null) {
        	// Called from somewhere else and we have an existing route, so lets use it
    		MapRoute route = FMApplication.getRoute();
    		mapView.setInitialBooth(route.startBooth.rowid);
            mapView.setDestinationBooth(route.endBooth.rowid);
            mapView.route = route;
        } else if (extras != null && extras.containsKey("booths")) {
			// Called from somewhere else and we have a route to build.
        	MapRouter.reloadRoutes();
        	
        	HashMap<String,Booth> booths = (HashMap<String, Booth>) extras.getSerializable("booths");
    		FMDatabaseConveniences.GetRouteTask routeTask = new FMDatabaseConveniences.GetRouteTask(mapView, false);
    		routeTask.execute(booths.get("startBooth"),booths.get("endBooth"));
    		
    		mapView.setInitialBooth(booths.get("startBooth").rowid);
            mapView.setDestinationBooth(booths.get("endBooth").rowid);
    	} else if (extras != null && extras.containsKey("DrawRoute") && initialBoothId != 0 && destinationBoothServerId != null) {
    		// Called from somewhere else and we have a route to build.		
    		Booth startBooth = Booth.getBoothMatching(this, " WHERE rowid = ?", new String[] {String.valueOf(initialBoothId)});
    		Booth destinationBooth = Booth.getBoothMatching(this, " WHERE serverId = ?", new String[] {destinationBoothServerId});
    		
    		FMDatabaseConveniences.GetRouteTask routeTask = new FMDatabaseConveniences.GetRouteTask(mapView, false);
    		routeTask.execute(startBooth, destinationBooth);
    	}
    	
    	// Invalidate the view and clear any old cached images
    	mapView.clearCache();
    	mapView.invalidate();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	
    	
    	// If this place has wifi APs and the show is running, use the wifiLocationProvider.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT * FROM placeWifiSignals WHERE placeId = ? LIMIT 1", 
				new String[] {Long.toString(place.id)});

		// Wifi positioning runs only when this place has recorded wifi signals and the current
		// time falls strictly between the show's start and end dates.
		if (c.moveToFirst() && FMDatabase.getShowStartDate(this).compareTo(new Date()) < 0 &&
				FMDatabase.getShowEndDate(this).compareTo(new Date()) > 0) {
			wifiLocationProvider.start();
		}

		c.close();
		
		if (sensorRunning) {
			mSensorManager.registerListener(mSensorEventListener,
					mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
		
    	mapView.setFinished(false);
    	// Selection is reset on every resume. The Search action checks this flag to decide whether
    	// to pass a start point.
    	mapView.anyBoothSelected = false;
    }
    
	public void saveInitialBooth(Booth initialBooth) {	
    	if (initialBooth != null) {
    		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
    		prefs.edit().putLong("selectedBooth", initialBooth.rowid).commit();
    	} 
	}

    @Override
    public void onPause() {
        super.onPause();
        wifiLocationProvider.stop();
        if (sensorRunning) {
        	mSensorManager.unregisterListener(mSensorEventListener);
        }
        
        // Keep the current route in the application so it can be restored later.
        if (mapView.route != null) {
        	FMApplication.saveRoute(mapView.route);
        }
        
        if (mapView.getInitialBooth() != null) {
        	saveInitialBooth(mapView.getInitialBooth());
        }
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	public void onBackPressed(){
		// Check to see where we're coming back to
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("comingFromPlace")) {

			// This reopens the map the user came from. The saved-route flag is carried over so
			// that map draws the route again.
			Intent intent = new Intent(this, TileMap.class);
			intent.putExtra("id", extras.getLong("comingFromPlace")); 

			if (extras.containsKey("drawSavedRoute")) {
				intent.putExtra("drawSavedRoute", true);
			}
			
			startActivity(intent);
			finish();
		} else {
			// If we're not coming from a previous place, use this default behavior
			super.onBackPressed();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The map view is told to stop its work while the activity is not visible. onResume clears
		// the flag again.
		if(mapView != null) mapView.setFinished(true);
	}
}
