/*
 * Models one floor-plan booth: its bounds, an optional polygon outline, caption and exhibitor
 * data, and the rows it is loaded from in the local SQLite database. The geometry helpers build on
 * each other: linesIntersect answers segment crossings, pointIsInside counts crossings to test a
 * point, rectIsInside combines vertex and corner checks, and the three idealRect methods shrink
 * the bounds until rectIsInside holds. calculateCaptionRect runs those shrinkers once and keeps
 * the largest result in captionRect. The static loaders read booth rows, then fetch the place
 * server id and the ordered polygon points with two extra queries per booth.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.MapsLocationProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Booth implements Serializable
{
	public String requiredCaption, serverId, type, fullCaption;
	public String number;
	/**
	 * Polygon vertices in orderNumber order; stays null for rectangular booths, because the
	 * coordinate query in loadBooth only matches booths with isRectangular = 0.
	 */
	public List<Point> points;
	public float boundsX, boundsWidth, boundsY, boundsHeight, captionX, captionY, captionWidth, captionHeight;
	public Path path;
	public boolean isRectangular;
	public String image;
	public String primaryExhibitorId;
	public HashSet<String> exhibitorIds;
	public String actionUrl;
	public int backgroundColor;
	public String placeServerId;
	public long z;
	public long rowid;
	public long subPlaceId = -1;
	/**
	 * Cached label area; calculateCaptionRect fills it only while it is null, so later calls keep
	 * the first result.
	 */
	public RectF captionRect;
	
	// Does not check if two lines intersect at an infinite number of points
	public static boolean linesIntersect(Point p1a, Point p1b, Point p2a, Point p2b)
	{
		if (p1a.x == p1b.x && p1a.y == p1b.y) return false;
		if (p2a.x == p2b.x && p2a.y == p2b.y) return false;
		
		// Point of intersection of the two infinite lines, filled in below and then tested against
		// both segments.
		Point poi = new Point(0,0);
		
		float deltaX11 = p1b.x - p1a.x;
		float deltaX22 = p2b.x - p2a.x;
		float deltaY11 = p1b.y - p1a.y;
		float deltaY22 = p2b.y - p2a.y;
		float deltaX21 = p1a.x - p2a.x;
		float deltaY21 = p1a.y - p2a.y;
		
		float length1 = (float)Math.sqrt(deltaX11*deltaX11 + deltaY11*deltaY11);
		float length2 = (float)Math.sqrt(deltaX22*deltaX22 + deltaY22*deltaY22);
		float dotProduct = deltaX11*deltaX22 + deltaY11*deltaY22;
		// Cosine of the angle between the segments; exactly 1 or -1 means they share a direction,
		// so there is no single crossing point.
		float div = dotProduct / (length1*length2);
		if (Math.abs(div) == 1)
			return false; //Parallel or collinear
		
		// Cross product of the two direction vectors, nonzero here because the parallel case has
		// already returned.
		div = deltaY22*deltaX11 - deltaX22*deltaY11;
		
		// Ua is the fraction along the first segment where the lines meet, for example (0,0)-(2,0)
		// against (1,-1)-(1,1) gives div = 4 and Ua = 2/4 = 0.5, so poi = (1,0).
		float Ua = (deltaX22*deltaY21 - deltaY22*deltaX21) / div;
		float Ub = (deltaX11*deltaY21 - deltaY11*deltaX21) / div;
		
		poi.x = p1a.x + Ua * deltaX11;
		poi.y = p1a.y + Ua * deltaY11;
		
		deltaX11 = poi.x - p1a.x;
		deltaX22 = poi.x - p1b.x;
		deltaY11 = poi.y - p1a.y;
		deltaY22 = poi.y - p1b.y;
		
		float length11 = (float)Math.sqrt(deltaX11*deltaX11 + deltaY11*deltaY11);
		float length22 = (float)Math.sqrt(deltaX22*deltaX22 + deltaY22*deltaY22);
		
		// A point lies on a segment exactly when its distances to both ends add up to the segment
		// length; in the example 1 + 1 = 2 for both segments.
		float poiLength1 = length11 + length22;
		
		deltaX11 = poi.x - p2a.x;
		deltaX22 = poi.x - p2b.x;
		deltaY11 = poi.y - p2a.y;
		deltaY22 = poi.y - p2b.y;
		
		length11 = (float)Math.sqrt(deltaX11*deltaX11 + deltaY11*deltaY11);
		length22 = (float)Math.sqrt(deltaX22*deltaX22 + deltaY22*deltaY22);
		
		float poiLength2 = length11 + length22;
		
		// The 0.00001 tolerance absorbs float rounding in the square roots; a point beyond an end
		// makes the distance sum longer than the segment.
		if ((Math.abs(length1 - poiLength1) > 0.00001) || 
			(Math.abs(length2 - poiLength2) > 0.00001) )
			return false; //Intersection lies outside one of the segments
		
		return true;
	}
	
	/**
	 * Requires points to be non-null when isRectangular is false.
	 */
	public boolean pointIsInside(Point point)
	{
		if (isRectangular)
		{
			// RectF.contains treats the right and bottom edges as outside and returns false for an
			// empty rect.
			RectF r = new RectF(boundsX, boundsY, boundsX+boundsWidth, boundsY+boundsHeight);
			return r.contains(point.x, point.y);
		}
		// Ray-casting test: a horizontal segment from the point to x = 0 is crossed against every
		// polygon edge, and an odd crossing count means the point is inside.
		Point ref = new Point(0, point.y);
		int lineCount = 0;
		for (int i = 0; i < points.size(); i++)
		{
			Point p1 = points.get(i);
			
			Point p2;
			// The last vertex is joined back to the first so the outline is closed.
			if (i+1 == points.size())
				p2 = points.get(0);
			else
				p2 = points.get(i+1);
			
			// Edges parallel to the horizontal ray are rejected by linesIntersect and add nothing
			// to the count.
			if (linesIntersect(point, ref, new Point(p1.x, p1.y), new Point(p2.x, p2.y)))
				lineCount++;
		}
		if (lineCount % 2 != 0)
			return true;
		return false;
	}
	
	/**
	 * Fits a rectangle inside the polygon by trimming the sides first: left and right are each
	 * moved inward in steps of 3 until samples at half, quarter and three-quarter height are
	 * inside, then top and bottom the same way at x positions within the narrowed span. If the
	 * edge at mid height first becomes inside 7 units in, left stops at +9, an overshoot of up to
	 * 2 units.
	 */
	public RectF idealRectShrinkingWidth(RectF rect)
	{
		float left = rect.left;
		float top = rect.top;
		// left plus width is simply the rect's right edge; the same form recurs in the RectF
		// constructors below.
		float right = rect.left+rect.width();
		float bottom = rect.top+rect.height();
		float midY, midX;
		
		midY = top + (bottom-top)*0.5f;
		while (!pointIsInside(new Point(left, midY)) && right > left)
			left += 3;
		midY = top + (bottom-top)*0.25f;
		while (!pointIsInside(new Point(left, midY)) && right > left)
			left += 3;
		midY = top + (bottom-top)*0.75f;
		while (!pointIsInside(new Point(left, midY)) && right > left)
			left += 3;
		
		midY = top + (bottom-top)*0.5f;
		while (!pointIsInside(new Point(right, midY)) && right > left)
			right -= 3;
		midY = top + (bottom-top)*0.25f;
		while (!pointIsInside(new Point(right, midY)) && right > left)
			right -= 3;
		midY = top + (bottom-top)*0.75f;
		while (!pointIsInside(new Point(right, midY)) && right > left)
			right -= 3;
		
		midX = left + (right-left)*0.5f;
		while (!pointIsInside(new Point(midX, top)) && bottom > top)
			top += 3;
		midX = left + (right-left)*0.25f;
		while (!pointIsInside(new Point(midX, top)) && bottom > top)
			top += 3;
		midX = left + (right-left)*0.75f;
		while (!pointIsInside(new Point(midX, top)) && bottom > top)
			top += 3;
		
		midX = left + (right-left)*0.5f;
		while (!pointIsInside(new Point(midX, bottom)) && bottom > top)
			bottom -= 3;
		midX = left + (right-left)*0.25f;
		while (!pointIsInside(new Point(midX, bottom)) && bottom > top)
			bottom -= 3;
		midX = left + (right-left)*0.75f;
		while (!pointIsInside(new Point(midX, bottom)) && bottom > top)
			bottom -= 3;
		
		// Corners are pulled in one unit diagonally until each lies inside, catching cut-off
		// corners the edge samples missed.
		while (!pointIsInside(new Point(left, top)) && bottom > top && right > left)
		{
			left += 1;
			top += 1;
		}
		
		while (!pointIsInside(new Point(right, top)) && bottom > top && right > left)
		{
			right -= 1;
			top += 1;
		}
		
		while (!pointIsInside(new Point(right, bottom)) && bottom > top && right > left)
		{
			right -= 1;
			bottom -= 1;
		}
		
		while (!pointIsInside(new Point(left, bottom)) && bottom > top && right > left)
		{
			left += 1;
			bottom -= 1;
		}
		
		// Final pass shrinks all four sides by one until rectIsInside holds or the rect collapses;
		// each loop also stops once the edges meet.
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, right-left+left, bottom-top+top)))
		{
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right-left+left, bottom-top+top);
	}
	
	/**
	 * Same steps as idealRectShrinkingWidth, but trims top and bottom before left and right, which
	 * can leave a wider, shorter rect for the same polygon.
	 */
	public RectF idealRectShrinkingHeight(RectF rect)
	{
		float left = rect.left;
		float top = rect.top;
		float right = rect.left+rect.width();
		float bottom = rect.top+rect.height();
		float midY, midX;
		
		midX = left + (right-left)*0.5f;
		while (!pointIsInside(new Point(midX, top)) && bottom > top)
			top += 3;
		midX = left + (right-left)*0.25f;
		while (!pointIsInside(new Point(midX, top)) && bottom > top)
			top += 3;
		midX = left + (right-left)*0.75f;
		while (!pointIsInside(new Point(midX, top)) && bottom > top)
			top += 3;
		
		midX = left + (right-left)*0.5f;
		while (!pointIsInside(new Point(midX, bottom)) && bottom > top)
			bottom -= 3;
		midX = left + (right-left)*0.25f;
		while (!pointIsInside(new Point(midX, bottom)) && bottom > top)
			bottom -= 3;
		midX = left + (right-left)*0.75f;
		while (!pointIsInside(new Point(midX, bottom)) && bottom > top)
			bottom -= 3;
		
		midY = top + (bottom-top)*0.5f;
		while (!pointIsInside(new Point(left, midY)) && right > left)
			left += 3;
		midY = top + (bottom-top)*0.25f;
		while (!pointIsInside(new Point(left, midY)) && right > left)
			left += 3;
		midY = top + (bottom-top)*0.75f;
		while (!pointIsInside(new Point(left, midY)) && right > left)
			left += 3;
		
		midY = top + (bottom-top)*0.5f;
		while (!pointIsInside(new Point(right, midY)) && right > left)
			right -= 3;
		midY = top + (bottom-top)*0.25f;
		while (!pointIsInside(new Point(right, midY)) && right > left)
			right -= 3;
		midY = top + (bottom-top)*0.75f;
		while (!pointIsInside(new Point(right, midY)) && right > left)
			right -= 3;
		
		while (!pointIsInside(new Point(left, top)) && bottom > top && right > left)
		{
			left += 1;
			top += 1;
		}
		
		while (!pointIsInside(new Point(right, top)) && bottom > top && right > left)
		{
			right -= 1;
			top += 1;
		}
		
		while (!pointIsInside(new Point(right, bottom)) && bottom > top && right > left)
		{
			right -= 1;
			bottom -= 1;
		}
		
		while (!pointIsInside(new Point(left, bottom)) && bottom > top && right > left)
		{
			left += 1;
			bottom -= 1;
		}
		
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, right-left+left, bottom-top+top)))
		{
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right-left+left, bottom-top+top);
	}
	
	
	/**
	 * Shrinks all sides evenly by one per step; a 10 by 6 rect that never fits becomes 4 by 0
	 * after three steps and is returned with zero area.
	 */
	public RectF idealRectShrinkingDiagonals(RectF rect)
	{
		float left = rect.left;
		float top = rect.top;
		float right = rect.left+rect.width();
		float bottom = rect.top+rect.height();
		
		while (right > left && bottom > top && !rectIsInside(new RectF(left, top, right-left+left, bottom-top+top)))
		{
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right-left+left, bottom-top+top);
	}
	
	
	/**
	 * Requires points to be non-null.
	 */
	public boolean rectIsInside(RectF rect)
	{
		for (int i = 0; i < points.size(); i++)
		{
			// A polygon vertex strictly inside the rect means the outline dents into it, so the
			// rect cannot fit even if all corners are inside.
			if (rect.left < points.get(i).x && rect.left+rect.width() > points.get(i).x &&  rect.top < points.get(i).y && rect.top+rect.height() > points.get(i).y)
				return false;
		}
		
		return pointIsInside(new Point(rect.left,rect.top)) && pointIsInside(new Point(rect.left+rect.width(),rect.top)) && pointIsInside(new Point(rect.left+rect.width(),rect.top+rect.height())) && pointIsInside(new Point(rect.left,rect.top+rect.height()));
	}
	
	/**
	 * Runs only while captionRect is null.
	 */
	public void calculateCaptionRect()
	{
		RectF bounds = new RectF(boundsX, boundsY, boundsX+boundsWidth, boundsY+boundsHeight);
		if (captionRect == null)
		{
			if (isRectangular)
			{
				captionRect = new RectF(bounds);
			}
			else
			{
				// With null points or three or fewer vertices, captionRect is left null.
				if (points != null && points.size() > 3) {
					RectF idealWidth = idealRectShrinkingWidth(bounds);
					RectF idealHeight = idealRectShrinkingHeight(bounds);
					RectF idealDiagonals = idealRectShrinkingDiagonals(bounds);
					
					float areaWidth = idealWidth.width()*idealWidth.height();
					float areaHeight = idealHeight.width()*idealHeight.height();
					float areaDiagonals = idealDiagonals.width()*idealDiagonals.height();
					
					// The largest area wins and ties go to width, then height; areas 120, 120 and
					// 80 choose the width-first result.
					if (areaWidth >= areaHeight && areaWidth >= areaDiagonals)
						captionRect = new RectF(idealWidth);
					else if (areaHeight >= areaWidth && areaHeight >= areaDiagonals)
						captionRect = new RectF(idealHeight);
					else
						captionRect = new RectF(idealDiagonals);
				}
			}
		}
	}
	
	
	/**
	 * Reads the current cursor row by index, so its columns must follow the SELECT order used by
	 * the getBooths methods: 0 rowid through 18 placeId.
	 */
	public static Booth loadBooth(Context ctx, Cursor boothsc)
	{
		Booth b = new Booth();
		b.rowid = boothsc.getInt(0);
		b.number = boothsc.getString(1);
		b.backgroundColor = boothsc.getInt(2);
		b.requiredCaption = boothsc.getString(3);
		
		// A failing read of fullCaption is logged and leaves it null instead of aborting the load.
		try
		{
			b.fullCaption = boothsc.getString(4);
		}
		catch (SQLiteException exc)
		{
			exc.printStackTrace();
		}
		
		b.boundsX = boothsc.getFloat(5);
		b.boundsY = boothsc.getFloat(6);
		b.boundsWidth = boothsc.getFloat(7);
		b.boundsHeight = boothsc.getFloat(8);
		b.captionX = boothsc.getFloat(9);
		b.captionY = boothsc.getFloat(10);
		b.captionWidth = boothsc.getFloat(11);
		b.captionHeight = boothsc.getFloat(12);
		b.isRectangular = boothsc.getInt(13) != 0 ? true : false;
		b.image = boothsc.getString(14);
		if (!boothsc.isNull(16))
			b.primaryExhibitorId = boothsc.getString(16);
		b.serverId = boothsc.getString(17);
		// A null type becomes an empty string, so type is never null after loading.
		if (boothsc.getString(15) != null)
			b.type = boothsc.getString(15);
		else
			b.type = "";
		
		// Column 18 holds the place's rowid; placeServerId stays null if no place row matches.
		Cursor placeServerId = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM places WHERE rowid = ?", new String[] {boothsc.getString(18)} );
		if (placeServerId.moveToFirst())
			b.placeServerId = placeServerId.getString(0);
		placeServerId.close();
		
		Cursor boothCoordinates = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.rowid = ? ORDER BY boothId, orderNumber", new String[] {Long.toString(b.rowid)});
		while (boothCoordinates.moveToNext())
		{
			if (b.points == null)
				b.points = new ArrayList<Point>();
			// Coordinates are read as text and parsed, so a non-numeric value throws
			// NumberFormatException.
			float x = Float.valueOf(boothCoordinates.getString(1));
			float y = Float.valueOf(boothCoordinates.getString(2));
			b.points.add(new Point(x, y));
		}
		boothCoordinates.close();
		
		return b;
	}
	
	/**
	 * where is appended directly after FROM booths, so it must begin with its own WHERE or ORDER
	 * clause, with values passed through params. Only the first row is loaded; no match returns
	 * null.
	 */
	public static Booth getBoothMatching(Context ctx, String where, String[] params)
	{
		Cursor boothsc = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths " + where, params );
		Booth result = null;
		if (boothsc.moveToFirst())
			result = loadBooth(ctx, boothsc);
		boothsc.close();
		return result;
	}
	
	public static Booth[] getBoothsMatchingIfUpdatingLocation(Context ctx, String where, String[] params)
	{
		Cursor boothsc = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths " + where, params );
		// The array is sized to the full row count, so rows left unread after an early stop leave
		// null slots that callers must skip.
		Booth[] booths = new Booth[boothsc.getCount()];
		// Stops early once location updates end, returning the booths loaded so far
		while (boothsc.moveToNext() && MapsLocationProvider.isUpdatingLocation())
		{
			booths[boothsc.getPosition()] = loadBooth(ctx, boothsc);
		}
		boothsc.close();
		return booths;
	}
	
	public static Booth[] getBoothsMatching(Context ctx, String where, String[] params)
	{
		Cursor boothsc = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths " + where, params );
		// Each booth goes into the slot of its cursor position, so the array keeps the query's row
		// order.
		Booth[] booths = new Booth[boothsc.getCount()];
		while (boothsc.moveToNext())
		{
			booths[boothsc.getPosition()] = loadBooth(ctx, boothsc);
		}
		boothsc.close();
		return booths;
	}
	
	/**
	 * Builds a bare booth placed at the location offset by its place, for example location x 10
	 * and offsetX 100 give boundsX 110; size stays zero, points stays null and isRectangular stays
	 * false.
	 */
	public static Booth loadBoothFromLocation(MapLocation location)
	{
		Booth b = new Booth();
		b.boundsX = location.location.x + location.place.offsetX;
		b.boundsY = location.location.y + location.place.offsetY;
		b.placeServerId = location.place.serverId;
		return b;
	}
	
}
