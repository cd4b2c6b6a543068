package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The show's guided tours, standard and premium, as init loaded them. A premium tour stays
 * locked (GuidedTour.isTourOwned) until a purchase of its product is recorded.
 */
public class GuidedToursHelper {

	private static final String TOURS = "SELECT rowid, serverId, name, description, imageUrl, premium, productId, price FROM guidedTours ";

	/** Set while the audio of a tour is being downloaded for GuidedTourDetail. */
	public static boolean downloadAllFilesStarted;

	private static ArrayList<GuidedTour> standardTours = new ArrayList<GuidedTour>();
	private static ArrayList<GuidedTour> premiumTours = new ArrayList<GuidedTour>();
	/** The price captions of premium tours whose price is not known yet, by product. */
	private static final Map<String, List<TextView>> priceWaitingList = new HashMap<String, List<TextView>>();
	private static ProgressDialog progressDialog;

	/**
	 * Loads the show's tours, shows the prices that captions wait for, and fetches the tours'
	 * images and the stops' images in the background; a screen shows its progress until
	 * dismissProgressDialog.
	 */
	public static void init(Context ctx) {
		// A dialog needs an activity's window, so other contexts load without one; at most one is
		// shown until dismissProgressDialog.
		if (ctx instanceof Activity && progressDialog == null) {
			progressDialog = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), null, true);
		}
		// Built in new lists and swapped in at the end, so the getters return the previous lists
		// until the whole load is done.
		ArrayList<GuidedTour> standard = new ArrayList<GuidedTour>();
		ArrayList<GuidedTour> premium = new ArrayList<GuidedTour>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(TOURS + "ORDER BY sortOrder, name", null);
		while (c.moveToNext()) {
			GuidedTour tour = new GuidedTour(ctx, c);
			(tour.isPremium() ? premium : standard).add(tour);
			// Captions are only served when the tour has a price; without one they keep waiting
			// for a later init.
			List<TextView> waiting = priceWaitingList.get(tour.productId);
			if (tour.getPrice() != null && waiting != null) {
				for (TextView caption : waiting) {
					caption.setText(tour.getPrice());
				}
				// Served captions are dropped, so each is set once.
				priceWaitingList.remove(tour.productId);
			}
			// No delegate: the files are fetched in the background and nobody is told.
			cache(ctx, tour.imageUrl);
			for (GuidedTourStop stop : tour.getTourStops(ctx)) {
				for (GuidedTourStopAsset asset : stop.getTourStopAssets(ctx)) {
					cache(ctx, asset.getImageUrl());
				}
			}
		}
		c.close();
		standardTours = standard;
		premiumTours = premium;
		// The image of the guided tours screen itself.
		cache(ctx, SyncEngine.getShowRecord(ctx).optString("guided_tours_image_url", null));
	}

	public static boolean hasStandardTours() {
		return !standardTours.isEmpty();
	}

	public static ArrayList<GuidedTour> getStandardTours() {
		// The held list itself, not a copy; init replaces it rather than changing it.
		return standardTours;
	}

	public static ArrayList<GuidedTour> getPremiumTours() {
		return premiumTours;
	}

	/**
	 * The tour with the server id, read afresh (with its ownership now), or null.
	 */
	public static GuidedTour getGuidedTour(Context ctx, String serverId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(TOURS + "WHERE serverId = ?", new String[] { serverId });
		GuidedTour tour = c.moveToFirst() ? new GuidedTour(ctx, c) : null;
		c.close();
		return tour;
	}

	/**
	 * Has the caption show the product's price once init learns it.
	 */
	public static void addToPriceWaitingList(String productId, TextView caption) {
		// One product can have several captions waiting, one list per product.
		List<TextView> waiting = priceWaitingList.get(productId);
		if (waiting == null) {
			waiting = new ArrayList<TextView>();
			priceWaitingList.put(productId, waiting);
		}
		waiting.add(caption);
	}

	public static void dismissProgressDialog(Context ctx) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Cleared even when the dialog is no longer showing, so the next init can show a new
			// one.
			progressDialog = null;
		}
	}

	private static void cache(Context ctx, String url) {
		// Null and empty URLs are skipped.
		if (url != null && url.length() > 0) {
			ImageCaching.cacheURL(ctx, url, null);
		}
	}
}
