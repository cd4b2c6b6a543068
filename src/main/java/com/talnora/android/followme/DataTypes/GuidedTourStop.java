package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

/**
 * A stop of a guided tour (a guidedTourStops row): the exhibitor and the booth it leads to, by
 * server id, and its image and audio assets.
 */
public class GuidedTourStop {

	/**
	 * rowid is the guidedTourStops row's own; the asset query matches guidedTourStopAssets.stopId
	 * against it.
	 */
	public long rowid;
	public String name, description, exhibitorId, boothId;
	/** The stop's booth on the map, or null when it has none. */
	public Booth booth;
	ArrayList<GuidedTourStopAsset> assets = new ArrayList<GuidedTourStopAsset>();

	/**
	 * Reads the stop from the cursor's row: rowid, name, description, exhibitorId, boothId.
	 */
	GuidedTourStop(Context ctx, Cursor c) {
		rowid = c.getLong(0);
		name = c.getString(1);
		description = c.getString(2);
		exhibitorId = c.getString(3);
		boothId = c.getString(4);
		// The booth is looked up only when a booths row has this serverId, so booth stays null for
		// a missing or unknown boothId, and hasBooth reports that.
		if (boothId != null && FMDatabase.queryHasResults(ctx, "SELECT rowid FROM booths WHERE serverId = ?", new String[] { boothId })) {
			booth = Booth.getBoothMatching(ctx, "WHERE serverId = ?", new String[] { boothId });
		}
		// Assets are read once, here, in rowid order; getTourStopAssets returns this same list,
		// not a fresh query.
		Cursor a = FMDatabase.getDatabase(ctx).rawQuery("SELECT imageUrl, audioUrl FROM guidedTourStopAssets WHERE stopId = ? ORDER BY rowid",
				new String[] { Long.toString(rowid) });
		while (a.moveToNext()) {
			assets.add(new GuidedTourStopAsset(a.getString(0), a.getString(1)));
		}
		a.close();
	}

	/**
	 * An empty exhibitorId counts as no exhibitor.
	 */
	public boolean hasExhibitor() {
		return exhibitorId != null && exhibitorId.length() > 0;
	}

	public boolean hasBooth() {
		return booth != null;
	}

	public String getExhibitorName(Context ctx) {
		return name(ctx, "SELECT name FROM exhibitors WHERE serverId = ?", exhibitorId);
	}

	public String getBoothName(Context ctx) {
		return name(ctx, "SELECT number FROM booths WHERE serverId = ?", boothId);
	}

	public ArrayList<GuidedTourStopAsset> getTourStopAssets(Context ctx) {
		return assets;
	}

	private static String name(Context ctx, String sql, String serverId) {
		// rawQuery takes no null arguments, so a missing id is bound as an empty string. The
		// result is null when no row matches.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] { serverId == null ? "" : serverId });
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}
}
