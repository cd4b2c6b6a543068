/*
 * Computes and caches map bounds for each place, and loads places and their watermarks from the
 * local SQLite database. Every load goes through loadPlace, which turns one cursor row into a
 * Place using the column order of the SELECT text that both query methods share.
 * calculatePlaceBounds reads all places and their booths and stores the results in the static
 * pBounds map, keyed by serverId. getPlaceBounds runs that calculation lazily on first use. The
 * bounds pass needs location updating to be active and stops early otherwise.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.MapsLocationProvider;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Place {
	public String backgroundImageURL;
	public String locationTechnology;
	public String contentType;
	public String serverId;
	public String name;
	public String sortText;
	public float height, width;
	public float offsetX, offsetY;
	/**
	 * Per-place map scale. It replaces the show record's map_scale only when above 0.001, so a
	 * value of 0 falls back to the show value.
	 */
	public float scale;
	public float equatorialCorrection;
	
	/**
	 * Background image pixels per map unit; calculatePlaceBounds divides the image size by it.
	 */
	public float backgroundImageScale;
	public float minZoom, maxZoom;
	
	/**
	 * Database rowid, used as placeId when querying booths and watermarks.
	 */
	public long id;
	
	/* 
	 *  Class Methods / Properties
	 */
	
	/* This is a very simplistic calculator for place bounds. It takes the
	 * bounds of the booths on each place, shifts them by the place offset,
	 * and applies the map scale and background image size.
	 * 
	 * The results are kept in a single property, keyed by place server id.
	 */
	public static HashMap<String, HashMap<String, Float>> pBounds;
	public static void calculatePlaceBounds(Context context) {
		HashMap<String, HashMap<String, Float>> pbounds = new HashMap<String, HashMap<String, Float>>();
		
		ArrayList<Place> allPlaces = Place.getPlacesMatching(context, null, null);
		
		// go through all places
		for (Place p : allPlaces) {
			HashMap<String, Float> pb = new HashMap<String, Float>();
			Booth[] booths = Booth.getBoothsMatchingIfUpdatingLocation(context, "WHERE placeId = ?", new String[] { Long.toString(p.id) });
			
			// The rectangle starts inverted so that the first booth sets every edge. If no booth
			// is seen, left stays at Float.MAX_VALUE and the stored bounds are MAX, MAX, 0, 0.
			RectF contentArea = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, 0, 0);
			float topLeftDistanceFromOrigin = Float.MAX_VALUE;
			
			float mapScale = (float)SyncEngine.getShowRecord(context).optDouble("map_scale", 1.0f);
			if (p.scale > 0.001)
				mapScale = p.scale;
			
			for (Booth booth : booths) {
				// this operation could take a while, check before operation
				// that we're still updating the location or return
				if (!MapsLocationProvider.isUpdatingLocation())
					return;
				
				if (booth != null) {
					float distanceFromOrigin = (float)Math.sqrt(booth.boundsX*booth.boundsX + booth.boundsY * booth.boundsY);
					if (distanceFromOrigin < topLeftDistanceFromOrigin) {
						topLeftDistanceFromOrigin = distanceFromOrigin;
					}
					contentArea.left = Math.min(contentArea.left, booth.boundsX);
					contentArea.top = Math.min(contentArea.top, booth.boundsY);
					contentArea.right = Math.max(contentArea.right, booth.boundsX + booth.boundsWidth);
					contentArea.bottom = Math.max(contentArea.bottom, booth.boundsY + booth.boundsHeight);
				}
			}
            
			// Example: a booth at (10, 20) sized 5 by 5, with offset (2, 4) and mapScale 2, gives
			// left 16, top 32, right 26 and bottom 50.
			if (contentArea.left < Float.MAX_VALUE) {
				contentArea.left -= p.offsetX;
				contentArea.top -= p.offsetY;
				contentArea.right -= p.offsetX;
				contentArea.bottom -= p.offsetY;
				contentArea.left *= mapScale;
				contentArea.top *= mapScale;
				contentArea.right *= mapScale;
				contentArea.bottom *= mapScale;
				
				Bitmap backdrop = ImageCaching.imageForURL(context,p.backgroundImageURL,false);
				if (backdrop != null) {
					// When the image is cached, the far edges come from its size instead: a
					// 400-pixel-wide image at backgroundImageScale 2 and mapScale 2 moves right to
					// 16 + 400 / 2 * 2 = 416.
					contentArea.right = contentArea.left + (float)backdrop.getWidth()/p.backgroundImageScale*mapScale;
					contentArea.bottom = contentArea.top + (float)backdrop.getHeight()/p.backgroundImageScale*mapScale;
					// The bitmap is recycled as soon as its size has been read.
					backdrop.recycle();
				} else {
					// Without a cached image, the edges derived from the booths are kept and the
					// image URL is handed to the cache.
					ImageCaching.cacheURL(context, p.backgroundImageURL, null);
				}
			}
			pb.put("left", contentArea.left);
			pb.put("top", contentArea.top);
			pb.put("right", contentArea.right);
			pb.put("bottom", contentArea.bottom);
			pbounds.put(p.serverId, pb);
		}
		
		// The map is published only after every place has been processed, so readers never see a
		// partly filled result.
		pBounds = new HashMap<String, HashMap<String, Float>>(pbounds);
	}
	/**
	 * Returns null for any place whose serverId was not in the last completed pass.
	 */
	public static HashMap<String, Float> getPlaceBounds(Context context, Place p) {
		if (pBounds == null) {
			calculatePlaceBounds(context);
		}
		// the calculation may have been aborted before storing any bounds
		if (pBounds == null) {
			return null;
		}
		return pBounds.get(p.serverId);
	}
	
	/**
	 * Indices follow the shared SELECT column order, so scale is column 10 even though it is read
	 * before offsetX. Null zoom levels become 0.
	 */
	private static Place loadPlace(Cursor pCursor) {
		Place p = new Place();
		p.id = pCursor.getLong(0);
		p.backgroundImageURL = pCursor.getString(1);
		p.backgroundImageScale = pCursor.getFloat(2);
		p.scale = pCursor.getFloat(10);
		p.offsetX = pCursor.getFloat(3);
		p.offsetY = pCursor.getFloat(4);
		p.width = pCursor.getFloat(5);
		p.height = pCursor.getFloat(6);
		p.serverId = pCursor.getString(7);
		p.name = pCursor.getString(8);
		p.equatorialCorrection = pCursor.getFloat(9);
		p.locationTechnology = pCursor.getString(11);
		p.sortText = pCursor.getString(12);
		p.minZoom = pCursor.isNull(13) ? 0 : pCursor.getFloat(13);
		p.maxZoom = pCursor.isNull(14) ? 0 : pCursor.getFloat(14);
		
		return p;
	}
	
	/**
	 * The clause is appended after the table name, so it must start with a keyword such as WHERE.
	 * Only the first row is used, and the result is null when no row matches.
	 */
	public static Place getPlaceMatching(Context context, String whereClause, String[] parameters) {
		Place p = null;
		
		SQLiteDatabase database = FMDatabase.getDatabase(context);
		Cursor pCursor = database.rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, minZoomLevel, maxZoomLevel FROM places "+whereClause, parameters);
		
		if (pCursor.moveToFirst()) {
			p = loadPlace(pCursor);
		}
		pCursor.close();
		
		return p;
	}
	
	public static ArrayList<Place> getPlacesMatching(Context context, String whereClause, String[] parameters) {
		Cursor pCursor;
		SQLiteDatabase database;
		ArrayList<Place> places;
		
		database = FMDatabase.getDatabase(context);
		// A null clause selects every place and ignores the parameters.
		if (whereClause == null)
			pCursor = database.rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, minZoomLevel, maxZoomLevel FROM places", null);
		else
			pCursor = database.rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, minZoomLevel, maxZoomLevel FROM places "+whereClause, parameters);
		
		places = new ArrayList<Place>(pCursor.getCount());
		
		while (pCursor.moveToNext()) {
			places.add(loadPlace(pCursor));
		}
		pCursor.close();
		return places;
	}

	/* 
	 *  Public Methods
	 */
	
	public List<PlaceWatermark> getPlaceWatermarks(Context context) {
		List<PlaceWatermark> placeWatermarks;
		SQLiteDatabase database = FMDatabase.getDatabase(context);
		
		// Reads the watermarks for this place's rowid; each one runs prepareSponsors before it is
		// added.
		Cursor watermarksCursor = database.rawQuery("SELECT rowId, x, y, width, height, opacity FROM placeWatermarks WHERE placeId = ?", new String[] { Long.toString(this.id) });
		
		placeWatermarks = new ArrayList<PlaceWatermark>();
		
		while (watermarksCursor.moveToNext()) {
			PlaceWatermark pw = new PlaceWatermark();
			pw.rowId = watermarksCursor.getLong(0);
			pw.x = watermarksCursor.getFloat(1);
			pw.y = watermarksCursor.getFloat(2);
			pw.width = watermarksCursor.getFloat(3);
			pw.height = watermarksCursor.getFloat(4);
			pw.opacity = watermarksCursor.getFloat(5);
			pw.placeId = this.id;
			
			pw.prepareSponsors(context);
			
			placeWatermarks.add(pw);
		}
		watermarksCursor.close();
		
		return placeWatermarks;
	}
}
