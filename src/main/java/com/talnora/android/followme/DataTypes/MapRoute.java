package com.talnora.android.followme.DataTypes;

import java.util.List;

/**
 * A route from startBooth to endBooth: its stops in order, from the start booth through the route
 * points to the end booth.
 */
public class MapRoute {
	public List<MapRouteNode> points;
	/**
	 * Null until set; the constructor takes only the points.
	 */
	public Booth startBooth, endBooth;

	public MapRoute(List<MapRouteNode> points) {
		this.points = points;
	}
}
