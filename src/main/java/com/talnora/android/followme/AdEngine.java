package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The show's own sponsor ads and coupons, from its ads rows (and the adRects of their full-screen
 * creatives). The dashboard's banner shows the live banner ads in turn: each call of getNextAd
 * gives the one after the ad it gave last, by rowid, and starts over after the last; an ad whose
 * live flag is off is never given.
 */
public class AdEngine {

	/**
	 * Holds the rowid of the banner ad given last, so the turn carries on where it stopped.
	 */
	private static final String LAST_AD = "lastBannerAd";

	public static class Ad {
		public long rowid;
		public String serverId;
		public String bannerImageURL;
		public String landingPageURL;
		public String action;
	}

	public static SQLiteDatabase getDatabase(Context ctx) {
		return FMDatabase.getDatabase(ctx);
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return FMDatabase.queryHasResults(ctx, sql, args);
	}

	/**
	 * The next live banner ad, or null when the show has none. Its banner image is fetched in the
	 * background when it is not cached yet, for the banner's next turn.
	 */
	public static Ad getNextAd(Context ctx) {
		// With no ad given yet this is 0, so the first call gives the live banner with the lowest
		// rowid.
		long last = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getLong(LAST_AD, 0);
		String select = "SELECT rowid, serverId, bannerImageURL, landingPageURL, action FROM ads WHERE type = 'banner' AND live <> 0";
		// Only ads after the one given last. With live banners 3, 7 and 9 and last at 7, this
		// gives 9.
		Cursor c = getDatabase(ctx).rawQuery(select + " AND rowid > ? ORDER BY rowid LIMIT 1", new String[] { Long.toString(last) });
		if (!c.moveToFirst()) {
			c.close();
			// There is none after it, so start over at the first live banner: after 9 comes 3
			// again.
			c = getDatabase(ctx).rawQuery(select + " ORDER BY rowid LIMIT 1", null);
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
		}
		Ad ad = new Ad();
		ad.rowid = c.getLong(0);
		ad.serverId = c.getString(1);
		ad.bannerImageURL = c.getString(2);
		ad.landingPageURL = c.getString(3);
		ad.action = c.getString(4);
		c.close();
		// Saved even when the image is not cached yet, so the next call always moves on.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putLong(LAST_AD, ad.rowid).commit();
		// An ad without a banner URL is still given; only the fetch is skipped.
		if (ad.bannerImageURL != null && !ImageCaching.imageDownloaded(ctx, ad.bannerImageURL)) {
			ImageCaching.cacheURL(ctx, ad.bannerImageURL, null);
		}
		return ad;
	}

	/**
	 * Fetches the ad's full-screen creative (its landing page image) ahead of the others, for
	 * FullScreenAdView.
	 */
	public static void loadCreatives(Context ctx, long adId) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT landingPageURL FROM ads WHERE rowid = ?", new String[] { Long.toString(adId) });
		// A missing row or an empty URL fetches nothing.
		if (c.moveToFirst() && c.getString(0) != null && c.getString(0).length() > 0) {
			ImageCaching.cacheHighPriorityURL(ctx, c.getString(0), null);
		}
		c.close();
	}
}
