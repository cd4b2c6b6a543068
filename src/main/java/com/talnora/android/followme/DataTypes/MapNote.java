package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;

/**
 * A note the user dropped on a map (userMapNotes), at x, y in the map's units.
 */
public class MapNote {
	public long id;
	public long placeId;
	public float x, y;

	/**
	 * Reads the columns in the order both SELECTs below use: rowid, placeId, x, y. A change to
	 * either query must keep that order.
	 */
	private static MapNote loadMapNote(Cursor c) {
		MapNote note = new MapNote();
		note.id = c.getLong(0);
		note.placeId = c.getLong(1);
		note.x = c.getFloat(2);
		note.y = c.getFloat(3);
		return note;
	}

	/**
	 * The note with this rowid, or null when there is none.
	 */
	public static MapNote getMapNote(Context ctx, long id) {
		MapNote note = null;
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, placeId, x, y FROM userMapNotes WHERE rowid = ?", new String[] { Long.toString(id) });
		if (c.moveToFirst()) {
			note = loadMapNote(c);
		}
		c.close();
		return note;
	}

	/**
	 * The notes on the place with this rowid, keyed by their rowid as text.
	 */
	public static HashMap<String, MapNote> getMapNotes(Context ctx, long placeId) {
		HashMap<String, MapNote> notes = new HashMap<String, MapNote>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, placeId, x, y FROM userMapNotes WHERE placeId = ?", new String[] { Long.toString(placeId) });
		while (c.moveToNext()) {
			MapNote note = loadMapNote(c);
			// Rowids are unique, so no note replaces another in the map.
			notes.put(Long.toString(note.id), note);
		}
		c.close();
		return notes;
	}
}
