package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.UserDatabase;

import java.util.Random;

/**
 * An area of a map (placeWatermarks, in the map's units) that shows a sponsor's logo. A
 * watermark may have several sponsors (placeWatermarkSponsors); prepareSponsors picks the one
 * shown this time, whose logo, exhibitor and link the map uses.
 */
public class PlaceWatermark {
	public long rowId;
	public long placeId;
	public float x, y, width, height;
	public float opacity;

	/**
	 * One generator shared by all watermarks, so each call draws afresh.
	 */
	private static final Random random = new Random();

	private long sponsorId;
	private String imageURL, exhibitorServerId, actionUrl;

	/**
	 * Picks one of the watermark's sponsors at random; with none, the watermark shows nothing.
	 */
	public void prepareSponsors(Context context) {
		Cursor c = FMDatabase.getDatabase(context).rawQuery("SELECT rowid, image, exhibitorServerId, actionUrl FROM placeWatermarkSponsors WHERE watermarkId = ?", new String[] { Long.toString(rowId) });
		// nextInt needs a bound above 0, hence the count check. On an empty cursor
		// moveToPosition(0) fails and the fields keep what they had: null and 0 on a new
		// watermark.
		if (c.moveToPosition(c.getCount() > 0 ? random.nextInt(c.getCount()) : 0)) {
			sponsorId = c.getLong(0);
			imageURL = c.getString(1);
			exhibitorServerId = c.getString(2);
			actionUrl = c.getString(3);
		}
		c.close();
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getExhibitorServerId() {
		return exhibitorServerId;
	}

	/**
	 * The sponsor's link, or null when it has none.
	 */
	public Uri getActionUrl() {
		// An empty string counts as no link.
		return actionUrl == null || actionUrl.length() == 0 ? null : Uri.parse(actionUrl);
	}

	/**
	 * The watermark's area in map units; a new rectangle the caller may change.
	 */
	public RectF getDefaultRect() {
		return new RectF(x, y, x + width, y + height);
	}

	public void logSponsorLogoDisplayedStat(Context context) {
		if (imageURL != null) {
			// Logged only when there is a logo to show, under the picked sponsor's rowid.
			UserDatabase.logAction(context, "Map Sponsor Displayed", Long.toString(sponsorId));
		}
	}

	public void logExhibitorClickStat(Context context) {
		// sponsorId is 0 when no sponsor was picked.
		UserDatabase.logAction(context, "Map Sponsor Exhibitor Clicked", Long.toString(sponsorId));
	}

	public void logActionUrlClickStat(Context context) {
		UserDatabase.logAction(context, "Map Sponsor Link Clicked", Long.toString(sponsorId));
	}
}
