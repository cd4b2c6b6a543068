/*
 * A Robolectric test of the Places list and the map screens its rows and links open. It reads each
 * row's title, checks the fast-scroll section index, and taps rows to see which map activity each
 * starts. It then calls handleMapAction directly as a show link would. Last, it follows a booth
 * link from an exhibitor's page.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * Clicks the row the way the list itself would, passing its view, position and adapter id, and
	 * returns the intent the click started.
	 */
	private static Intent tap(Places places, int position) {
		ListView list = places.getListView();
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		return shadowOf(places).getNextStartedActivity();
	}

	@Test
	public void thePlacesAreListedAndEachOpensItsKindOfMap() {
		Context ctx = SampleShow.sync();
		Places places = Robolectric.buildActivity(Places.class, Places.handlePlacesAction(ctx, new HashMap<String, String>())).setup().get();
		ListView list = places.getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_complex_title)).getText()).append("; ");
		}
		assertEquals("Exhibit Hall A; Hall B; Show Floor Overview; ", rows.toString());
		// The fast scroll's index runs on the names.
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		// ALPHABET.indexOf turns a letter into a section number. H maps to row 1, the first name
		// starting with H, and S maps to row 2.
		assertEquals(1, index.getPositionForSection(AlphaSimpleCursorAdapter.ALPHABET.indexOf('H')));
		assertEquals(2, index.getPositionForSection(AlphaSimpleCursorAdapter.ALPHABET.indexOf('S')));

		Intent overview = tap(places, 2);
		assertEquals(GraphicMap.class.getName(), overview.getComponent().getClassName());
		// Each row passes its rowid in the id extra. Row 2 opens a graphic map with id 3, and row
		// 0 opens a tile map with id 1.
		assertEquals(3L, overview.getLongExtra("id", 0));
		Intent hallA = tap(places, 0);
		assertEquals(TileMap.class.getName(), hallA.getComponent().getClassName());
		assertEquals(1L, hallA.getLongExtra("id", 0));

		// A show link to a booth opens its map there, with "You are here" unless an exhibitor's or
		// event's page asked; one to a static place opens its picture.
		Intent booth = Places.handleMapAction(places, "2", "5");
		// handleMapAction takes the place and booth as strings. Place 2 with booth 5 opens a tile
		// map with id 2, and the booth stays a string in initialBoothServerId.
		assertEquals(TileMap.class.getName(), booth.getComponent().getClassName());
		assertEquals(2L, booth.getLongExtra("id", 0));
		assertEquals("5", booth.getStringExtra("initialBoothServerId"));
		assertTrue(booth.getBooleanExtra("showYouAreHere", false));
		// With no booth, place 3 opens its picture as a graphic map.
		assertEquals(GraphicMap.class.getName(), Places.handleMapAction(places, "3", null).getComponent().getClassName());

		// An exhibitor's page links its booth as booth://PLACE:BOOTH, which it reads as rowids.
		ExhibitorDetail page = Robolectric.buildActivity(ExhibitorDetail.class, new Intent(ctx, ExhibitorDetail.class).putExtra("id", 2L)).setup().get();
		assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("<a href=\"booth://1:2\">Booth 205</a>"));
		assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "booth://1:2"));
		Intent located = shadowOf(page).getNextStartedActivity();
		assertEquals(TileMap.class.getName(), located.getComponent().getClassName());
		assertEquals(1L, located.getLongExtra("id", 0));
		// A booth from this link arrives as the long initialBoothId, not as the string server id a
		// show link gives.
		assertEquals(2L, located.getLongExtra("initialBoothId", 0));
	}
}
