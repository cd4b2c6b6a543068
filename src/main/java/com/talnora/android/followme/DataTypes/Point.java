package com.talnora.android.followme.DataTypes;

import java.io.Serializable;

/**
 * A point on a map, in the map's units (or in pixels, where the caller draws).
 */
public class Point implements Serializable {
	/**
	 * Serializable, so a Point can be put in an Intent's extras or a Bundle.
	 */
	public float x, y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
