package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.talnora.android.followme.shotmobile.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileMapTest {

	/**
	 * Plain RGB, because colourAt and tilePixel mask off the alpha byte.
	 */
	private static final int HIGHLIGHTED = 0xe8ff00, FILTERED = 0xc14401, FLOOR = 0xffffff, ROUTE = 0x1ab51a;

	/** Opens the map (its floor plan not yet fetched) with its booths' captions placed. */
	private static ActivityController<TileMap> open(Intent intent) throws InterruptedException {
		ActivityController<TileMap> map = Robolectric.buildActivity(TileMap.class, intent).setup();
		TileMapView view = map.get().mapView;
		// Captions are placed after setup returns. Waiting for every captionRect keeps the pixel
		// checks from racing the drawing.
		Screens.waitUntil(() -> Arrays.stream(view.booths).allMatch(b -> b.captionRect != null));
		return map;
	}

	/** The colour the map shows at a point of its place. */
	private static int colourAt(TileMapView view, float x, float y) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// Place coordinates become view pixels by subtracting the place's offset, multiplying by
		// the zoom and subtracting the view's scroll offset.
		return shot.getPixel((int) ((x - view.place.offsetX) * view.zoomLevel - view.getOffsetX()), (int) ((y - view.place.offsetY) * view.zoomLevel - view.getOffsetY())) & 0xffffff;
	}

	private static int tilePixel(TileMapView view, int column, int row, int x, int y) {
		// Passing null as the old drawable makes getTile draw a fresh tile.
		return ((BitmapDrawable) view.getTile(column, row, null)).getBitmap().getPixel(x, y) & 0xffffff;
	}

	/** A finger on the point of the place, lifted at once or held for a long press. */
	private static void touch(TileMapView view, float x, float y, boolean hold) {
		float viewX = (x - view.place.offsetX) * view.zoomLevel - view.getOffsetX();
		float viewY = (y - view.place.offsetY) * view.zoomLevel - view.getOffsetY();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
		if (hold) {
			// Holding for a second outlasts the system long-press timeout. The up event keeps the
			// same down time, so it ends the same gesture.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, viewX, viewY, 0));
	}

	private static void zoomOut(TileMapView view) {
		((ZoomButtonsShadow) Shadow.extract(view.mZoomButtonsController)).simulateZoomOutButtonClick();
	}

	@Test
	public void aBoothLinkCentresTheBoothOnTheDrawnTilesAndATapOnItShowsItsExhibitor() throws Exception {
		Context ctx = SampleShow.sync();
		// test-show://map?map=1&booth=2: booth 205, 400 to 600 across Exhibit Hall A.
		TileMap map = open(Places.handleMapAction(ctx, "1", "2")).get();
		TileMapView view = map.mapView;
		assertEquals(0.8f, view.zoomLevel, 0.001f);
		assertTrue(view.getOffsetX() > 0);
		// Hall A's place offset is 0 here, so the centre of booth 205, at 500, is map pixel 400 at
		// zoom 0.8. The scroll puts that pixel at half the view's width.
		assertEquals(view.getWidth() / 2, (int) (500 * view.zoomLevel) - view.getOffsetX());
		// (410, 240) lies inside booth 205, and (650, 175) lies outside it.
		assertEquals(HIGHLIGHTED, colourAt(view, 410, 240));
		assertEquals(FLOOR, colourAt(view, 650, 175));

		touch(view, 500, 175, false);
		// The exhibitor screen is started asynchronously, so wait for it.
		Screens.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
		Intent exhibitor = shadowOf(map).getNextStartedActivity();
		assertEquals(ExhibitorDetail.class.getName(), exhibitor.getComponent().getClassName());
		// A short tap inside the booth opens its exhibitor. Here that is id 2.
		assertEquals(2L, exhibitor.getLongExtra("id", 0));
	}

	@Test
	public void aRouteToAnotherBoothIsDrawnKeptForTheNextMapAndClearedByANewStart() throws Exception {
		Context ctx = SampleShow.sync();
		ActivityController<TileMap> controller = open(Places.handleMapAction(ctx, "1", "2"));
		TileMapView view = controller.get().mapView;
		// Before any route, the floor south of booth 205 is plain.
		assertEquals(FLOOR, colourAt(view, 500, 290));

		// Zoomed out, a long press on booth 310 routes there from booth 205.
		zoomOut(view);
		touch(view, 800, 175, true);
		// The first item of the long-press dialog routes to the pressed booth. Item 1, used below,
		// makes the pressed booth the new start instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.waitUntil(() -> view.route != null);
		// The way leaves booth 205 southwards for route point rp2 at (500, 320).
		assertEquals(FLOOR, colourAt(view, 450, 290));
		assertEquals(ROUTE, colourAt(view, 500, 290));
		assertEquals(3L, view.route.endBooth.rowid);

		controller.pause();
		// Pausing hands the same route object to FMApplication, not a copy.
		assertSame(view.route, FMApplication.getRoute());
		// The map another place opens for the way on (TileMapView.launchPlace) draws it again.
		TileMap next = open(new Intent(ctx, TileMap.class).putExtra("id", 1L).putExtra("initialBoothId", 2L).putExtra("drawSavedRoute", true)).get();
		assertEquals(ROUTE, colourAt(next.mapView, 500, 290));

		// Booth 101 as the new start drops the route.
		zoomOut(next.mapView);
		touch(next.mapView, 200, 175, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A new start drops the route and moves the highlight to booth 101.
		assertNull(next.mapView.route);
		assertEquals(FLOOR, colourAt(next.mapView, 500, 290));
		assertEquals(HIGHLIGHTED, colourAt(next.mapView, 110, 240));
	}

	@Test
	public void aMapAskedToDrawTheSavedRouteOpensWithoutOneWhenNoneIsSaved() throws Exception {
		Context ctx = SampleShow.sync();
		// Clearing the saved route first checks that drawSavedRoute copes when there is none.
		FMApplication.clearSavedRoute();
		TileMap map = open(new Intent(ctx, TileMap.class).putExtra("id", 1L).putExtra("initialBoothId", 2L).putExtra("drawSavedRoute", true)).get();
		assertNull(map.mapView.route);
		assertEquals(FLOOR, colourAt(map.mapView, 500, 290));
	}

	@Test
	public void theCategoryChosenInTheFilterColoursItsExhibitorsBooths() throws Exception {
		Context ctx = SampleShow.sync();
		// Automation, chosen on the screen the places list's Filter item opens: booths 101 and 310.
		FilterSelection filter = Robolectric.buildActivity(FilterSelection.class, new Intent(ctx, FilterSelection.class).putExtra("context", "Maps")).setup().get();
		((Spinner) filter.findViewById(R.id.spinner1)).setSelection(1);
		// The filter chosen on another screen is read by a map opened after it.
		TileMapView view = open(Places.handleMapAction(ctx, "1", "2")).get().mapView;
		zoomOut(view);
		// (710, 240) lies inside booth 310, which the filter marks.
		assertEquals(FILTERED, colourAt(view, 710, 240));
	}

	@Test
	public void aBoothIsDrawnOnTheTilesAtItsPlaceLessTheOffsetTimesTheZoom() throws Exception {
		Context ctx = SampleShow.sync();
		// Booth 1201 spans 1100 to 1300 across and 100 to 250 down Hall B, which starts at x 1000.
		TileMapView view = open(Places.handleMapAction(ctx, "2", "5")).get().mapView;
		((ZoomButtonsShadow) Shadow.extract(view.mZoomButtonsController)).simulateZoomInButtonClick();
		// One zoom-in doubles the zoom from 0.8.
		assertEquals(1.6f, view.zoomLevel, 0.001f);
		// So at 1.6 it covers 160 to 480 and 160 to 400 of the map's pixels: of tile (0, 0) from
		// its pixel 160 on, and of tile (1, 1) up to its pixel 224 across and 144 down.
		assertEquals(FLOOR, tilePixel(view, 0, 0, 150, 150));
		// (170, 230) is map pixel (170, 230), inside the booth's 160 to 480 across and 160 to 400
		// down.
		assertEquals(HIGHLIGHTED, tilePixel(view, 0, 0, 170, 230));
		// Tile (1, 1) starts at map pixel 256, so its (14, 124) is map (270, 380), still inside.
		assertEquals(HIGHLIGHTED, tilePixel(view, 1, 1, 14, 124));
		// Map x 490 is past 480.
		assertEquals(FLOOR, tilePixel(view, 1, 1, 234, 124));
		// Map y 406 is past 400.
		assertEquals(FLOOR, tilePixel(view, 1, 1, 14, 150));
		// getBoothAt takes map pixels at the current zoom. (300, 300) falls inside the booth, and
		// x 150 falls just left of 160.
		assertEquals(5L, view.getBoothAt(300, 300).rowid);
		assertNull(view.getBoothAt(150, 300));
	}
}
