package com.talnora.android.followme.DataTypes;

/**
 * Where the visitor is: the place, the position on its map in the map's units counted from the
 * place's offset, and how far off the fix may be, in metres.
 */
public class MapLocation {
	public Place place;
	public Point location;
	public float accuracy;

	/**
	 * place and location are kept as the references given, so later changes to either show here.
	 */
	public MapLocation(Place place, Point location, float accuracy) {
		this.place = place;
		this.location = location;
		this.accuracy = accuracy;
	}
}
