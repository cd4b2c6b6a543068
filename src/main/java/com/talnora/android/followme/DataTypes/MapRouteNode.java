package com.talnora.android.followme.DataTypes;

/**
 * One stop of a route: a route point (serverId set), or one of the route's booths (serverId
 * null), on the place named by placeServerId.
 */
public class MapRouteNode {
	public String serverId;
	public String placeServerId;
	public RoutePoint point;

	/**
	 * point must not be null. serverId and placeServerId are copied at construction and do not
	 * follow later changes to the point.
	 */
	public MapRouteNode(RoutePoint point) {
		this.point = point;
		this.serverId = point.serverId;
		this.placeServerId = point.placeServerId;
	}
}
