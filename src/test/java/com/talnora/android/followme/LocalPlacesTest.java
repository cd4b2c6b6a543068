/*
 * Robolectric tests of the local places screens on the synced sample show, each reached by
 * following a show link. With the language set to German, the categories list leads to a
 * category's businesses and then to a place's page. The page's HTML holds the German name, a
 * location link and the description, and its map is visible and centred on the place. A link to a
 * type with no places still opens the places list.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.click;
import static com.talnora.android.followme.AbstractsTest.follow;
import static com.talnora.android.followme.AbstractsTest.open;
import static com.talnora.android.followme.PeopleTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class LocalPlacesTest {
	@Test
	public void placesByCategoryLeadToAPlacesPageInTheUsersLanguageWithItsMap() throws Exception {
		Context ctx = SampleShow.sync();
		// With language "de", the place's page uses the German name "Hafengrill" for Harbor Grill.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("language", "de").commit();
		LocalPlaceCategories categories = open(LocalPlaceCategories.class, follow("test-show://localPlaces"));
		assertEquals("Hotels", title(categories, 0));
		// The second category is the restaurants, which holds two places.
		LocalBusinesses restaurants = open(LocalBusinesses.class, click(categories, categories.getListView(), 1));
		assertEquals(2, restaurants.getListAdapter().getCount());
		assertEquals("Harbor Grill", title(restaurants, 1));

		LocalPlaceDetail place = open(LocalPlaceDetail.class, click(restaurants, restaurants.getListView(), 1));
		String page = shadowOf((WebView) place.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<td>Hafengrill</td>") && page.contains("<a href=\"location://1\">1 River St</a>")
				&& page.contains("Seafood by the river."));
		MapView map = (MapView) place.findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		IGeoPoint center = map.getMapCenter();
		// The map is centred on the place to within a thousandth of a degree.
		assertEquals(41.889, center.getLatitude(), 0.001);
		assertEquals(-87.624, center.getLongitude(), 0.001);
	}

	@Test
	public void aLinkToATypeWithoutPlacesOpensThePlacesList() {
		SampleShow.sync();
		// A type that has no places falls back to the places list rather than a category's screen.
		assertEquals(LocalBusinesses.class.getName(), follow("test-show://localPlaces?type=Cafes").getComponent().getClassName());
	}
}
