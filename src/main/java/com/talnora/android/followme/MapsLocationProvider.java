package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.Point;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The visitor's position on the show's maps, from Android's location service (GPS and the
 * network's location server). A place is placed on the earth by the latitude and longitude of its
 * map's offset point, turned by its equatorialCorrection (the degrees a bearing turns on the map)
 * and measured in metres by its scale (the show's map_scale where the place has none). A fix is
 * on a place when it falls in the place's bounds (Place.getPlaceBounds); the places tried are
 * those whose locationTechnology is "gps", or every place when the show's location server
 * provides the positions (the "locationServerProvided" feature). Fixes are placed on a background
 * thread; the listener hears each result on the main thread, null when the fix is on no place.
 */
public class MapsLocationProvider implements LocationListener {

	public interface MapLocationChanged {
		void newLocation(MapLocation location);
	}

	private static final String TAG = "MapsLocationProvider";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final long FOREGROUND_INTERVAL = 5000;
	private static final long BACKGROUND_INTERVAL = 60000;

	private static MapsLocationProvider instance;
	/**
	 * Static and volatile: one switch for every instance, and a change is seen at once by any
	 * thread.
	 */
	private static volatile boolean updatingLocation;

	public MapLocationChanged mListener;

	private final Context ctx;
	/**
	 * A single thread places fixes in the order they arrive, and its results are posted to the
	 * listener in that same order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MapLocation currentLocation;
	private Date mostRecentDate;

	private MapsLocationProvider(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		// Only the application context is kept. Passing a different one makes a new instance, and
		// the old listener and last fix are dropped.
		if (instance == null || instance.ctx != ctx.getApplicationContext()) {
			instance = new MapsLocationProvider(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Whether location updates are on; long work for a fix stops when they go off.
	 */
	public static boolean isUpdatingLocation() {
		return updatingLocation;
	}

	public boolean isLocationServerProvided() {
		return SyncEngine.isFeatureEnabled(ctx, "locationServerProvided", false);
	}

	/**
	 * Asks for fixes, often in the foreground and seldom in the background.
	 */
	public void startUpdatingLocation(boolean background) {
		LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		updatingLocation = true;
		for (String provider : PROVIDERS) {
			// Providers the device lacks are skipped, because requesting updates from an unknown
			// provider throws.
			if (manager.getAllProviders().contains(provider)) {
				try {
					// With a minimum distance of 0, every fix is delivered even when the visitor
					// has not moved: every 5 s in the foreground, every 60 s in the background.
					// Callbacks run on the main looper.
					manager.requestLocationUpdates(provider, background ? BACKGROUND_INTERVAL : FOREGROUND_INTERVAL, 0, this, Looper.getMainLooper());
				} catch (SecurityException e) {
					Log.w(TAG, "No permission for " + provider + " locations", e);
				}
			}
		}
	}

	public void stopUpdatingLocation() {
		updatingLocation = false;
		((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * The position of the last fix, or null when it was on no place or there was none.
	 */
	public MapLocation getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * When the last fix was placed.
	 */
	public Date getMostRecentDate() {
		return mostRecentDate;
	}

	public void onLocationChanged(final Location location) {
		// Placing a fix reads the database, so it runs on the executor rather than the main
		// thread.
		executor.execute(new Runnable() {
			public void run() {
				final MapLocation mapLocation = mapLocationFor(location);
				handler.post(new Runnable() {
					public void run() {
						// Both fields are written only on the main thread. mostRecentDate is when
						// the fix was placed, not the fix's own time.
						currentLocation = mapLocation;
						mostRecentDate = new Date();
						if (mListener != null) {
							mListener.newLocation(mapLocation);
						}
					}
				});
			}
		});
	}

	/**
	 * The fix on the first place (by rowid) whose bounds hold it, or null.
	 */
	MapLocation mapLocationFor(Location location) {
		String query = "SELECT rowid, latitude, longitude FROM places WHERE latitude IS NOT NULL AND longitude IS NOT NULL";
		if (!isLocationServerProvided()) {
			query += " AND locationTechnology = 'gps'";
		}
		// Origins are keyed by rowid and looked up by place.id, so a place with no matching row is
		// skipped.
		HashMap<Long, double[]> origins = new HashMap<Long, double[]>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(query + " ORDER BY rowid", null);
		while (c.moveToNext()) {
			origins.put(c.getLong(0), new double[] { c.getDouble(1), c.getDouble(2) });
		}
		c.close();

		// The map_scale default of 1.0 applies when the show record does not have it.
		float mapScale = (float) SyncEngine.getShowRecord(ctx).optDouble("map_scale", 1.0f);
		for (Place place : Place.getPlacesMatching(ctx, "ORDER BY rowid", null)) {
			double[] origin = origins.get(place.id);
			if (origin == null) {
				continue;
			}
			HashMap<String, Float> bounds = Place.getPlaceBounds(ctx, place);
			if (bounds == null) {
				continue;
			}
			// Metres east (x) and south (y) of the offset point, turned as the map is.
			float[] distanceAndBearing = new float[2];
			// distanceBetween fills [0] with the distance in metres and [1] with the initial
			// bearing, in degrees east of north.
			Location.distanceBetween(origin[0], origin[1], location.getLatitude(), location.getLongitude(), distanceAndBearing);
			double angle = Math.toRadians(distanceAndBearing[1] + place.equatorialCorrection);
			float x = (float) (distanceAndBearing[0] * Math.sin(angle));
			// y is negated so that north is up. With a correction of 0, a point 100 m due east
			// (bearing 90) gives x = 100 and y ≈ 0; a correction of 90 turns it to x ≈ 0, y = 100.
			float y = (float) (-distanceAndBearing[0] * Math.cos(angle));
			// The bounds are compared in metres, before the point is divided into map units.
			if (x >= bounds.get("left") && x <= bounds.get("right") && y >= bounds.get("top") && y <= bounds.get("bottom")) {
				// A scale of 0.001 or less counts as unset, which also keeps the division away
				// from zero. A scale of 0.5, for example, makes 100 m into 200 units.
				float scale = place.scale > 0.001 ? place.scale : mapScale;
				return new MapLocation(place, new Point(x / scale, y / scale), location.getAccuracy());
			}
		}
		// This is also the answer when no place has both a latitude and a longitude.
		return null;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
