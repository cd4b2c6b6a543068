package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A point of the show's route network (routePoints), at coordinateX, coordinateY in its place's
 * map units. An exit to another place names its kind in exitType ("escalator", "stairs",
 * "elevator"; anything else is a plain exit).
 */
public class RoutePoint implements Serializable {
	public String serverId, placeServerId, exitType;
	public float coordinateX, coordinateY;

	/**
	 * Leaves every field null or 0.
	 */
	public RoutePoint() {
	}

	public RoutePoint(String placeServerId, float coordinateX, float coordinateY, String serverId, String exitType) {
		this.placeServerId = placeServerId;
		this.coordinateX = coordinateX;
		this.coordinateY = coordinateY;
		this.serverId = serverId;
		this.exitType = exitType;
	}

	private static Cursor query(Context context, String whereClause, String[] parameters) {
		// whereClause is pasted into the SQL as is; values belong in parameters.
		return FMDatabase.getDatabase(context).rawQuery("SELECT serverId, placeId, coordinateX, coordinateY, exitType FROM routePoints " + whereClause, parameters);
	}

	private static RoutePoint loadRoutePoint(Cursor c) {
		// Maps the columns of query (serverId, placeId, coordinateX, coordinateY, exitType) onto
		// the constructor's argument order; column placeId goes into placeServerId.
		return new RoutePoint(c.getString(1), c.getFloat(2), c.getFloat(3), c.getString(0), c.getString(4));
	}

	/**
	 * The first point matching; whereClause (starting with WHERE) is appended to the query. Null
	 * when none matches.
	 */
	public static RoutePoint getRoutePointMatching(Context context, String whereClause, String[] parameters) {
		RoutePoint point = null;
		Cursor c = query(context, whereClause, parameters);
		if (c.moveToFirst()) {
			point = loadRoutePoint(c);
		}
		c.close();
		return point;
	}

	/**
	 * The points matching, keyed by serverId.
	 */
	public static HashMap<String, RoutePoint> getRoutePointsMatching(Context context, String whereClause, String[] parameters) {
		HashMap<String, RoutePoint> points = new HashMap<String, RoutePoint>();
		Cursor c = query(context, whereClause, parameters);
		while (c.moveToNext()) {
			RoutePoint point = loadRoutePoint(c);
			// Points sharing a serverId collapse to the last one read.
			points.put(point.serverId, point);
		}
		c.close();
		return points;
	}
}
