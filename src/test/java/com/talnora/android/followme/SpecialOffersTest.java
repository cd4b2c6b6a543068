/*
 * Checks that handleSpecialOffersAction builds an intent for the special offers list while live
 * coupon ads exist, and returns null once none are live. click performs an item click with a real
 * row view and returns the activity intent that the screen started. The first coupon opens a
 * full-screen ad by its ad id, and the second opens its exhibitor by id.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialOffersTest {

	private static Intent click(SpecialOffers offers, int position) {
		ListView list = offers.getListView();
		// A built row view and the adapter's id are passed, as a real tap would supply them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return shadowOf(offers).getNextStartedActivity();
	}

	@Test
	public void theLiveCouponsOpenTheirFullScreenAdOrTheirExhibitor() {
		Context ctx = SampleShow.sync();
		// An empty parameter map is enough to build the list intent.
		Intent i = SpecialOffers.handleSpecialOffersAction(ctx, new HashMap<String, String>());
		SpecialOffers offers = Robolectric.buildActivity(SpecialOffers.class, i).setup().get();
		assertEquals("Special Offers", offers.getTitle().toString());
		assertEquals(2, offers.getListView().getAdapter().getCount());

		Intent ad = click(offers, 0);
		assertEquals(FullScreenAdView.class.getName(), ad.getComponent().getClassName());
		assertEquals(4, ad.getLongExtra("ad", 0));
		Intent exhibitor = click(offers, 1);
		assertEquals(ExhibitorDetail.class.getName(), exhibitor.getComponent().getClassName());
		assertEquals(3, exhibitor.getLongExtra("id", 0));

		// With every coupon marked not live, the list has nothing to show and no intent is built.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE ads SET live = 0 WHERE type = 'coupon'");
		assertNull(SpecialOffers.handleSpecialOffersAction(ctx, new HashMap<String, String>()));
	}
}
