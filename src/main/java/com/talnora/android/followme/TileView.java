package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A view of a large virtual area (virtual width by height pixels) cut into square tiles, which
 * the subclass draws in getTile. The view shows the part from the offsets on, which dragging
 * moves within the area. A tile drawn stays cached while it is on screen; tiles that leave the
 * screen, and every tile on clearCache, give their drawable to the next tile drawn. Taps reach
 * onSingleTapUp with the point in virtual pixels; long presses reach onLongPress. After each
 * draw, drawOverlay draws what sits over the tiles; with continuous drawing on, the view draws
 * again at once (for an animation over the tiles).
 */
public abstract class TileView extends View implements GestureDetector.OnGestureListener {

	private int tileSize = 256;
	private int offsetX, offsetY;
	private int virtualWidth, virtualHeight;
	private boolean continuousDraw;
	private final HashMap<Long, Drawable> tiles = new HashMap<Long, Drawable>();
	private final ArrayList<Drawable> unusedTiles = new ArrayList<Drawable>();
	private GestureDetector gestureDetector;

	public TileView(Context context) {
		super(context);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * The tile at column x and row y, drawn into oldDrawable when one is given (a tile no longer
	 * shown), else into a new drawable.
	 */
	abstract Drawable getTile(int x, int y, Drawable oldDrawable);

	public int getTileSize() {
		return tileSize;
	}

	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
		// Tiles cached at the old size would be drawn wrong.
		clearCache();
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * Moves the view's left edge to x in virtual pixels, kept within the virtual area.
	 */
	public void setOffsetX(int x) {
		// When the area is narrower than the view, the upper bound is negative and the offset
		// becomes 0. For example, a width of 1000 and a view of 400 allow offsets 0 to 600.
		offsetX = Math.max(0, Math.min(x, virtualWidth - getWidth()));
		invalidate();
	}

	public void setOffsetY(int y) {
		offsetY = Math.max(0, Math.min(y, virtualHeight - getHeight()));
		invalidate();
	}

	public void setVirtualWidth(int width) {
		virtualWidth = width;
		// Clamps the current offset again against the new size.
		setOffsetX(offsetX);
	}

	public void setVirtualHeight(int height) {
		virtualHeight = height;
		setOffsetY(offsetY);
	}

	public void setContinuousDraw(boolean continuousDraw) {
		this.continuousDraw = continuousDraw;
		invalidate();
	}

	/**
	 * Drops every cached tile, so that each is drawn again.
	 */
	public synchronized void clearCache() {
		// The drawables are kept for reuse, not released.
		unusedTiles.addAll(tiles.values());
		tiles.clear();
		invalidate();
	}

	/**
	 * Synchronized with clearCache, so the maps do not change during a draw.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tileSize > 0 && virtualWidth > 0 && virtualHeight > 0) {
			int firstColumn = offsetX / tileSize;
			// Clamped so that no column past the area's edge is drawn. For example, with tiles of
			// 256, offset 300 and width 400, the columns are 1 to 699/256 = 2.
			int lastColumn = Math.min(offsetX + getWidth() - 1, virtualWidth - 1) / tileSize;
			int firstRow = offsetY / tileSize;
			int lastRow = Math.min(offsetY + getHeight() - 1, virtualHeight - 1) / tileSize;

			// Tiles off screen give up their drawables.
			Iterator<Map.Entry<Long, Drawable>> cached = tiles.entrySet().iterator();
			while (cached.hasNext()) {
				Map.Entry<Long, Drawable> tile = cached.next();
				// The column is in the high 32 bits and the row in the low 32 bits.
				int column = (int) (tile.getKey() >> 32);
				int row = (int) (long) tile.getKey();
				if (column < firstColumn || column > lastColumn || row < firstRow || row > lastRow) {
					unusedTiles.add(tile.getValue());
					cached.remove();
				}
			}

			for (int row = firstRow; row <= lastRow; row++) {
				for (int column = firstColumn; column <= lastColumn; column++) {
					// This needs row >= 0, which the clamped offsets give; a negative row would
					// fill the column bits.
					long key = ((long) column << 32) | row;
					Drawable tile = tiles.get(key);
					if (tile == null) {
						tile = getTile(column, row, unusedTiles.isEmpty() ? null : unusedTiles.remove(unusedTiles.size() - 1));
						tiles.put(key, tile);
					}
					int left = column * tileSize - offsetX;
					int top = row * tileSize - offsetY;
					tile.setBounds(left, top, left + tileSize, top + tileSize);
					tile.draw(canvas);
				}
			}
		}
		drawOverlay(canvas);
		if (continuousDraw) {
			// Asks for the next frame right away.
			invalidate();
		}
	}

	/**
	 * Draws what sits over the tiles, in view pixels.
	 */
	protected void drawOverlay(Canvas canvas) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	public boolean onDown(MotionEvent e) {
		// Returning true lets the detector see the rest of the gesture.
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// View pixels plus the offsets give virtual pixels.
		return onSingleTapUp(e, (int) e.getX() + offsetX, (int) e.getY() + offsetY);
	}

	/**
	 * A tap at x, y in virtual pixels.
	 */
	protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distance is the previous point minus the new one, so the area follows the finger.
		setOffsetX(offsetX + (int) distanceX);
		setOffsetY(offsetY + (int) distanceY);
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
