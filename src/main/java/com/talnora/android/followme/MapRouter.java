package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Finds the shortest way between two booths over the show's route network: its route points and
 * the connections between them. A booth joins the network at the route point of its place
 * nearest to its centre. Walking a connection within one place costs its length times its
 * weight; a connection between two places (stairs, a lift, a door) costs its weight alone. A
 * one-way connection is walked from its start point only. The network is read once and kept
 * until reloadRoutes.
 */
public class MapRouter {

	/** A point reached, at a cost, waiting in the search's queue. */
	private static class Step implements Comparable<Step> {
		/**
		 * Steps are ordered by cost only, so the queue hands out the cheapest point first. Equal
		 * costs come out in no set order.
		 */
		final String id;
		final double cost;

		Step(String id, double cost) {
			this.id = id;
			this.cost = cost;
		}

		public int compareTo(Step other) {
			return Double.compare(cost, other.cost);
		}
	}

	/**
	 * Both maps are null until the first route and again after reloadRoutes. They are only touched
	 * inside the class's synchronized methods.
	 */
	private static HashMap<String, RoutePoint> routePoints;
	/** Each point's neighbours, with the cost of going there. */
	private static HashMap<String, HashMap<String, Double>> links;

	/**
	 * Forgets the network read before, so that the next route reads the show's current one.
	 */
	public static synchronized void reloadRoutes() {
		routePoints = null;
		links = null;
	}

	private static void loadRoutes(Context ctx) {
		// Points are keyed by server id, the key the connections use.
		routePoints = RoutePoint.getRoutePointsMatching(ctx, "", null);
		links = new HashMap<String, HashMap<String, Double>>();
		for (RouteConnection connection : RouteConnection.getAllRouteConnections(ctx)) {
			RoutePoint start = routePoints.get(connection.startPointServerId);
			RoutePoint end = routePoints.get(connection.endPointServerId);
			// A connection to a point that is not loaded is left out of the network.
			if (start == null || end == null) {
				continue;
			}
			double cost = connection.weight;
			// For example, weight 2 from (0,0) to (3,4) in one place costs 2 × 5 = 10. Between two
			// places, or from a point with no place, it costs 2.
			if (start.placeServerId != null && start.placeServerId.equals(end.placeServerId)) {
				cost *= Math.hypot(end.coordinateX - start.coordinateX, end.coordinateY - start.coordinateY);
			}
			link(start.serverId, end.serverId, cost);
			if (!connection.oneWay) {
				link(end.serverId, start.serverId, cost);
			}
		}
	}

	private static void link(String from, String to, double cost) {
		HashMap<String, Double> neighbours = links.get(from);
		if (neighbours == null) {
			neighbours = new HashMap<String, Double>();
			links.put(from, neighbours);
		}
		Double known = neighbours.get(to);
		// Of several connections between the same two points, only the cheapest is kept.
		if (known == null || cost < known) {
			neighbours.put(to, cost);
		}
	}

	/**
	 * The route point of the place nearest to the point, or null when the place has none.
	 */
	private static RoutePoint nearestPoint(String placeServerId, float x, float y) {
		RoutePoint nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (RoutePoint point : routePoints.values()) {
			if (point.placeServerId != null && point.placeServerId.equals(placeServerId)) {
				double distance = Math.hypot(point.coordinateX - x, point.coordinateY - y);
				if (distance < nearestDistance) {
					nearest = point;
					nearestDistance = distance;
				}
			}
		}
		return nearest;
	}

	/**
	 * The stop at the booth's centre.
	 */
	private static MapRouteNode boothNode(Booth booth) {
		return new MapRouteNode(new RoutePoint(booth.placeServerId, booth.boundsX + booth.boundsWidth / 2, booth.boundsY + booth.boundsHeight / 2, null, null));
	}

	/**
	 * The shortest route from the start booth to the end booth, or null when the network does not
	 * join them (or a booth is missing or its place has no route point). The route's booths are
	 * left to the caller.
	 */
	public static synchronized MapRoute routeFromBooth(Context ctx, Booth startBooth, Booth endBooth) {
		// The network is loaded before the null checks, so even a call with a missing booth fills
		// it.
		if (routePoints == null) {
			loadRoutes(ctx);
		}
		if (startBooth == null || endBooth == null) {
			return null;
		}
		MapRouteNode startNode = boothNode(startBooth);
		MapRouteNode endNode = boothNode(endBooth);
		RoutePoint first = nearestPoint(startBooth.placeServerId, startNode.point.coordinateX, startNode.point.coordinateY);
		RoutePoint last = nearestPoint(endBooth.placeServerId, endNode.point.coordinateX, endNode.point.coordinateY);
		if (first == null || last == null) {
			return null;
		}

		// Dijkstra's search from the first point until the last one is settled.
		HashMap<String, Double> costs = new HashMap<String, Double>();
		HashMap<String, String> previous = new HashMap<String, String>();
		PriorityQueue<Step> queue = new PriorityQueue<Step>();
		costs.put(first.serverId, 0.0);
		queue.add(new Step(first.serverId, 0.0));
		while (!queue.isEmpty()) {
			Step step = queue.poll();
			String id = step.id;
			double cost = step.cost;
			// A point may sit in the queue several times. Entries costlier than its best known
			// cost are stale and skipped.
			if (cost > costs.get(id)) {
				continue;
			}
			// Once the last point leaves the queue, its cost and its chain of previous points are
			// final.
			if (id.equals(last.serverId)) {
				break;
			}
			HashMap<String, Double> neighbours = links.get(id);
			if (neighbours == null) {
				continue;
			}
			for (String next : neighbours.keySet()) {
				double nextCost = cost + neighbours.get(next);
				Double known = costs.get(next);
				if (known == null || nextCost < known) {
					costs.put(next, nextCost);
					previous.put(next, id);
					queue.add(new Step(next, nextCost));
				}
			}
		}
		// The last point was never reached, so the network does not join the two places.
		if (!costs.containsKey(last.serverId)) {
			return null;
		}

		List<MapRouteNode> nodes = new ArrayList<MapRouteNode>();
		nodes.add(endNode);
		// The chain is walked back from the last point to the first, which has no previous point.
		// With the two booth stops a route has at least three nodes, even when first and last are
		// the same point.
		for (String id = last.serverId; id != null; id = previous.get(id)) {
			nodes.add(new MapRouteNode(routePoints.get(id)));
		}
		nodes.add(startNode);
		// The list was built end first, so it is reversed to run from the start booth.
		Collections.reverse(nodes);
		return new MapRoute(nodes);
	}
}
