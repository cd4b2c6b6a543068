/*
 * Loads route connections from the local SQLite database, keeping only those whose start or end
 * point is listed in routePoints. Both query methods fetch the full list of route point ids and
 * filter the cursor rows against it in memory before building RouteConnection objects.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class RouteConnection {
	public String serverId, startPlaceServerId, endPlaceServerId;
	public String startPointServerId, endPointServerId;
	public int weight;
	public boolean oneWay;

	/**
	 * The argument order differs from the query columns: serverId comes fifth here, although it is
	 * column 0 of the cursor.
	 */
	public RouteConnection(String startPlaceServerId, String endPlaceServerId, String startPointServerId, String endPointServerId, String serverId, int weight, boolean oneWay) {
		this.startPlaceServerId = startPlaceServerId;
		this.endPlaceServerId = endPlaceServerId;
		this.startPointServerId = startPointServerId;
		this.endPointServerId = endPointServerId;
		this.serverId = serverId;
		this.weight = weight;
		this.oneWay = oneWay;
	}
	public RouteConnection() {}
	
	/**
	 * Returns every serverId in routePoints in the order the database yields them, or an empty
	 * list when the table is empty.
	 */
	public static List<String> getRoutePointServerIds(Context context) {
		SQLiteDatabase database;
		Cursor rpCursor;
		List<String> routpointServerIds;
		
		database = FMDatabase.getDatabase(context);
		rpCursor = database.rawQuery("SELECT serverId FROM routePoints", null);
		routpointServerIds = new ArrayList<String>();
		
		while (rpCursor.moveToNext()) {
			routpointServerIds.add(rpCursor.getString(0));
		}
		rpCursor.close();
		
		return routpointServerIds;
	}
	
	/**
	 * Lists connections ordered by serverId, keeping only those whose column 3 or column 4 appears
	 * among the route point ids. A null weight defaults to 1; oneWay is true for any non-zero
	 * value.
	 */
	public static RouteConnection[] getAllRouteConnections(Context context) {
		SQLiteDatabase database;
		Cursor fromCursor;
		List<String> routpoints;
		ArrayList<RouteConnection> allConnections;
		
		database = FMDatabase.getDatabase(context);
		fromCursor = database.rawQuery("SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay FROM routeConnections ORDER BY serverId", null);
		// This list is searched with contains for each connection row, so every check is linear in
		// the number of route points.
		routpoints = getRoutePointServerIds(context);
		allConnections = new ArrayList<RouteConnection>();
		
		while (fromCursor.moveToNext()) {
			if (routpoints.contains(fromCursor.getString(4)) || routpoints.contains(fromCursor.getString(3)))
				allConnections.add(new RouteConnection(fromCursor.getString(1), fromCursor.getString(2),
						fromCursor.getString(3), fromCursor.getString(4), fromCursor.getString(0), 
						fromCursor.isNull(5) ? 1 : fromCursor.getInt(5), fromCursor.getInt(6) != 0));
		}
		fromCursor.close();
		// Returns an empty array, not null, when no row passes the filter.
		return allConnections.toArray(new RouteConnection[allConnections.size()]);
	}
	
	/**
	 * Uses the same filtering and defaults as getAllRouteConnections, but the caller's clause
	 * decides which rows come back and in what order. The clause is appended after the table name,
	 * so it must begin with a keyword such as WHERE or ORDER BY.
	 */
	public static RouteConnection[] getRouteConnectionsMatching(Context context, String whereClause, String[] parameters) {
		SQLiteDatabase database;
		Cursor fromCursor;
		List<String> routpoints;
		ArrayList<RouteConnection> allConnections;
		
		database = FMDatabase.getDatabase(context);
		fromCursor = database.rawQuery("SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay FROM routeConnections "+whereClause, parameters);
		routpoints = getRoutePointServerIds(context);
		allConnections = new ArrayList<RouteConnection>();
		
		while (fromCursor.moveToNext()) {
			if (routpoints.contains(fromCursor.getString(4)) || routpoints.contains(fromCursor.getString(3)))
				allConnections.add(new RouteConnection(fromCursor.getString(1), fromCursor.getString(2),
						fromCursor.getString(3), fromCursor.getString(4), fromCursor.getString(0), 
						fromCursor.isNull(5) ? 1 : fromCursor.getInt(5), fromCursor.getInt(6) != 0));
		}
		fromCursor.close();
		return allConnections.toArray(new RouteConnection[allConnections.size()]);
	}
}
