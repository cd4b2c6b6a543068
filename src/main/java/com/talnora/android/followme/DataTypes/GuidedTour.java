package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;

/**
 * One of the show's guided tours (a guidedTours row) with its stops in order. A premium tour is
 * sold in the store under its productId; it is owned once a purchase of that product is recorded
 * (userPremiumDocuments, where the app records its purchases), read when the tour is loaded.
 */
public class GuidedTour {

	public long rowid;
	public String serverId, name, description, imageUrl, productId;
	private String price;
	private boolean premium, owned;
	private ArrayList<GuidedTourStop> stops = new ArrayList<GuidedTourStop>();

	/**
	 * Reads the tour from the cursor's row: rowid, serverId, name, description, imageUrl,
	 * premium, productId, price.
	 */
	public GuidedTour(Context ctx, Cursor c) {
		rowid = c.getLong(0);
		serverId = c.getString(1);
		name = c.getString(2);
		description = c.getString(3);
		imageUrl = c.getString(4);
		premium = c.getInt(5) != 0;
		productId = c.getString(6);
		price = c.getString(7);
		// A free tour is always owned. A premium tour is owned only when a purchase of its product
		// is recorded, never without a productId. This is read once, so a later purchase shows
		// only in a tour loaded again.
		owned = !premium || (productId != null
				&& UserDatabase.queryHasResults(ctx, "SELECT orderId FROM userPremiumDocuments WHERE productId = ?", new String[] { productId }));
		// Stops are linked by the tour's serverId, not its rowid, and read in stopNumber order.
		Cursor s = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, description, exhibitorId, boothId FROM guidedTourStops "
				+ "WHERE tourId = ? ORDER BY stopNumber", new String[] { serverId });
		while (s.moveToNext()) {
			stops.add(new GuidedTourStop(ctx, s));
		}
		s.close();
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isTourOwned() {
		return owned;
	}

	/**
	 * The store's price of a premium tour, or null while it is not known.
	 */
	public String getPrice() {
		return price;
	}

	public boolean isTourImageCached(Context ctx) {
		return ImageCaching.imageDownloaded(ctx, imageUrl);
	}

	public Bitmap getTourImage(Context ctx) {
		return ImageCaching.imageForURL(ctx, imageUrl, false);
	}

	public ArrayList<GuidedTourStop> getTourStops(Context ctx) {
		// The tour's own list, read when the tour was loaded; a change to it changes the tour.
		return stops;
	}

	public int getTourStopCount() {
		return stops.size();
	}

	public int getAudioFileCount() {
		int count = 0;
		for (GuidedTourStop stop : stops) {
			for (GuidedTourStopAsset asset : stop.assets) {
				// Assets without audio are not counted.
				if (asset.audioURL != null) {
					count++;
				}
			}
		}
		return count;
	}

	public int getCachedAudioFileCount(Context ctx) {
		int count = 0;
		for (GuidedTourStop stop : stops) {
			for (GuidedTourStopAsset asset : stop.assets) {
				// Counts the same files as getAudioFileCount, so the two give progress, e.g. 3 of
				// 5 downloaded.
				if (asset.audioURL != null && ImageCaching.imageDownloaded(ctx, asset.audioURL)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Downloads the audio of every stop in the background; the delegate is told of each file.
	 */
	public void cacheAudioFiles(Context ctx, ImageCaching.Delegate delegate) {
		for (GuidedTourStop stop : stops) {
			for (GuidedTourStopAsset asset : stop.assets) {
				// Assets without audio are skipped.
				if (asset.audioURL != null) {
					ImageCaching.cacheURL(ctx, asset.audioURL, delegate);
				}
			}
		}
	}
}
