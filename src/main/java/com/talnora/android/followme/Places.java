/*
 * Lists the event's places from the "places" table, sorted case-insensitively by sortText or else
 * name, and shows localized names. When location is available it colors the place the user is
 * currently at. Its static helpers turn a place row or server id into an intent for GraphicMap
 * when the type is "static" and for TileMap otherwise, and other screens use them as entry points.
 * onResume rebuilds the adapter and restarts location updates, and onPause restarts them with a
 * different flag. A filter menu item appears when there are several exhibit maps.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.shotmobile.R;

import java.util.HashMap;

public class Places extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Maps";
	/**
	 * Static, so the static adapter can read the language chosen in onCreate and onResume.
	 */
	private static String language = null;

	/**
	 * Cursor columns follow the query in onCreate: 0 is the rowid aliased as _id, and 1 is the
	 * name.
	 */
	private static class PlacesListAdapter extends AlphaSimpleCursorAdapter{
		Context ctx;
		boolean placesHaveGps;
		MapLocation currentLocation;

		public PlacesListAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from,	int[] to) {
			super(ctx, layout, c, alphaColumn, from, to); 
			this.ctx = ctx;
			//determine whether any place supports location, so the current one can be marked

			placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) || MapsLocationProvider.getInstance(ctx).isLocationServerProvided();
			//attempt to highlight the name of the place if the user is currently there
			if(placesHaveGps) {
				currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
			}
		}

		/**
		 * With a known location, every row gets a color set explicitly, so recycled views never
		 * keep the previous row's blue.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Cursor c = getCursor();
			TextView txt1 = (TextView) view.findViewById(R.id.list_complex_title);

			//update title with localized content
			txt1.setText(Utils.getPlaceTranslation(ctx, "name", c.getString(1), language, c.getString(0)));
				
			//now if we have location support turned on, highlight the current place
			if(currentLocation != null) {
				//check if this place is the one we are currently at, and highlight it BLUE
				if(currentLocation.place.id == c.getLong(0)) {
					txt1.setTextColor(Color.argb(255, 0, 0, 179));
				} else {
					txt1.setTextColor(Color.BLACK);
				}
			}
			else {
				// Without a location, rows keep their default text color.
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			ListUtils.enforceTextSizeLimits(ctx, txt1);

			return view;
		}		
	}
	
	/**
	 * Exactly one place: returns the map intent for that place, or null if its serverId is empty.
	 * Any other count, including zero, returns the list screen.
	 */
	public static Intent handlePlacesAction(Context ctx, HashMap<String,String> parameters) {
		Intent i = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);
		if (c.getCount() == 1) {
			c.moveToFirst();
			if (c.getString(1) != null && c.getString(1).length() > 0 && ctx !=  null) {
				UserDatabase.logAction(ctx, "Places");
				i = handleMapAction(ctx, c.getString(1), null);
			}
		} else {
			i = new Intent(ctx,Places.class);
		}
		c.close();
		return i;
	}
	
	/**
	 * The row must exist, because the result of moveToFirst is not checked. Any type other than
	 * "static", including null, gives TileMap.
	 */
	public static Intent handlePlacesAction(Context ctx, long rowId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[] {Long.toString(rowId)});
		c.moveToFirst();
		Intent i;
		if( "static".equals(c.getString(0)) ) {
			i = new Intent(ctx,GraphicMap.class);
		} else {
			i = new Intent(ctx,TileMap.class);
		}
		i.putExtra("id", rowId);
		c.close();
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Places"); 
		
		language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language",null);
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		Cursor places = db.query("places", new String[] { "rowid as _id", "name" }, null, null, null, null, "UPPER(coalesce(sortText, name))");
		setContentView(R.layout.places_list);
		// The content view has to be set before the list adapter, since the list view comes from
		// that layout.
		setListAdapter(new PlacesListAdapter(this, R.layout.generic_list_row, places, 1, new String[] {"name"}, new int[] {R.id.list_complex_title} ));
			
		actionBar.setTitle(SyncEngine.localizeString(this, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));
		
		getListView().setOnItemClickListener(this);
		
	}


	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent i;

		// The id here is the rowid, because the cursor aliases rowid as _id, which the adapter
		// reports as the item id.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[] {Long.toString(id)});
		c.moveToFirst();
		if( "static".equals(c.getString(0)) ) {
			i = new Intent(this,GraphicMap.class);
		} else {
			i = new Intent(this,TileMap.class);
		}
		
		c.close();

		i.putExtra("id", id);
		startActivity(i);
		l.clearFocus();

	}
	
	/**
	 * Looks up the place by server id; the row must exist. A booth id is used only for TileMap,
	 * and "showYouAreHere" is added only when the caller is neither EventDetail nor
	 * ExhibitorDetail.
	 */
	public static Intent handleMapAction(Context ctx, String placeId, String boothId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] {placeId});
		c.moveToFirst();
		Intent i;
		if( "static".equals(c.getString(0)) ) {
			i = new Intent(ctx,GraphicMap.class);
		} else {
			i = new Intent(ctx,TileMap.class);
			if(boothId != null) {
				i.putExtra("initialBoothServerId", boothId);
				if(!(ctx instanceof EventDetail) && !(ctx instanceof ExhibitorDetail))
					i.putExtra("showYouAreHere", true);
			}
		}

		// Column 1 is the rowid, matching the "id" extra used by the other helpers.
		i.putExtra("id", c.getLong(1));
		c.close();
		return i;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Check to see if we have GPS places and if so, start up the service to enable showing
		//them on the map
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null) || SyncEngine.isFeatureEnabled(this, "locationServerProvided", false)) {
			MapsLocationProvider provider = MapsLocationProvider.getInstance(this);
			// Updates are stopped before they are restarted, so they are not started twice when
			// the screen resumes again.
			provider.stopUpdatingLocation();
			provider.startUpdatingLocation(false);
		}
		
		language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language",null);
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		Cursor places = db.query("places", new String[] { "rowid as _id", "name" }, null, null, null, null, "UPPER(coalesce(sortText, name))");
		// The new adapter picks up any change of language or data. The old cursor is closed only
		// after the replacement is set, so the list never holds a closed cursor.
		PlacesListAdapter oldAdapter = getListAdapter() instanceof PlacesListAdapter ? (PlacesListAdapter) getListAdapter() : null;
		setListAdapter(new PlacesListAdapter(this, R.layout.generic_list_row, places, 1, new String[] {"name"}, new int[] {R.id.list_complex_title} ));
		if (oldAdapter != null && oldAdapter.getCursor() != null) {
			oldAdapter.getCursor().close();
		}
			
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Checks only for gps places, not for the location-server feature, and restarts updates
		// with true instead of false.
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) {
			MapsLocationProvider provider = MapsLocationProvider.getInstance(this);
			provider.stopUpdatingLocation();
			provider.startUpdatingLocation(true);
		}
	}
	
	/**
	 * Counts dynamic places whose contentType is null or "exhibits". Returns 0 if the query gives
	 * no row.
	 */
	public static int getExhibitMapsCount(Context ctx) {
		int count = 0;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT count(rowid) FROM places WHERE type = ? AND (contentType IS NULL OR contentType = ?)", new String[] {"dynamic", "exhibits"});
		if(c.moveToFirst()) {
			count = c.getInt(0);
		}
		
		c.close();
		return count;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		// The menu is rebuilt every time. Filter shows only when the feature is on (default true)
		// and there is more than one exhibit map; the icon switches to the active one when a
		// primary category is saved.
		if(SyncEngine.isFeatureEnabled(this, "mapFilters", true) && getExhibitMapsCount(this) > 1) {
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", Context.MODE_PRIVATE);
			MenuItem filter = menu.add("Filter");
			if(myPrefs.getInt("FMPrimaryCategory", 0) > 0) {
				filter.setIcon(Utils.getActionBarDrawable(this, R.drawable.funnel_small_active));
			} else {
				filter.setIcon(Utils.getActionBarDrawable(this, R.drawable.funnel_small));
			}
			MenuItemCompat.setShowAsAction(filter, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// The item is matched by its title, which must stay the same as the string passed to
		// menu.add.
		if(item.getTitle().equals("Filter")) {
			Intent i = new Intent(this,FilterSelection.class);
			i.putExtra("context", "Maps");
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);

	}
}
