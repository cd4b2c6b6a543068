/*
 * Checks TileView's tile grid using a subclass that records each tile request, each drawable
 * handed back, and each tap. Offsets are kept inside the virtual area. A draw requests only the
 * tiles that cover the view, and the next draw reuses them. After clearCache, tiles are drawn
 * again into their old drawables. Taps are reported in virtual coordinates.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileViewTest {

	/** Notes each tile asked for, whether it was given an old drawable, and each tap. */
	static class Tiles extends TileView {
		final List<String> drawn = new ArrayList<String>();
		final List<Drawable> reused = new ArrayList<Drawable>();
		final List<String> taps = new ArrayList<String>();

		Tiles() {
			super(RuntimeEnvironment.getApplication());
		}

		Drawable getTile(int x, int y, Drawable oldDrawable) {
			drawn.add(x + "," + y);
			reused.add(oldDrawable);
			// A drawable passed in is returned as it is. Otherwise a new 4 by 4 bitmap is made.
			return oldDrawable != null ? oldDrawable : new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		}

		protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
			taps.add(x + "," + y);
			return true;
		}
	}

	@Test
	public void theVisibleTilesAreDrawnOnceAndTheOffsetsStayInTheArea() {
		Tiles view = new Tiles();
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 200);
		view.setTileSize(100);
		view.setVirtualWidth(1000);
		view.setVirtualHeight(450);
		view.setOffsetX(150);
		view.setOffsetY(400);
		// The view's bottom stays at the area's bottom: 450 - 200.
		assertEquals(150, view.getOffsetX());
		// The offset 400 is limited to 450 - 200 = 250. The offset 150 already fits within 1000 -
		// 300.
		assertEquals(250, view.getOffsetY());

		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// Columns run from 150/100 = 1 to (150 + 299)/100 = 4, and rows from 250/100 = 2 to (250 +
		// 199)/100 = 4. That gives 4 × 3 = 12 tiles, requested row by row.
		assertEquals("[1,2, 2,2, 3,2, 4,2, 1,3, 2,3, 3,3, 4,3, 1,4, 2,4, 3,4, 4,4]", view.drawn.toString());
		view.draw(canvas);
		// The second draw requests no new tiles.
		assertEquals(12, view.drawn.size());

		// After clearCache the tiles are drawn again into the drawables they had.
		view.clearCache();
		view.draw(canvas);
		assertEquals(24, view.drawn.size());
		assertTrue(view.reused.subList(0, 12).stream().allMatch(old -> old == null));
		assertTrue(view.reused.subList(12, 24).stream().allMatch(old -> old != null));

		long now = SystemClock.uptimeMillis();
		view.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
		// The tap at (10, 20) is shifted by the offsets to (10 + 150, 20 + 250).
		assertEquals("[160,270]", view.taps.toString());
	}
}
