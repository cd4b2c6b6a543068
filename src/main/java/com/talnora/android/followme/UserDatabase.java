package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What the user recorded in the open show: bookmarks, visits, schedule items, notes, ratings,
 * leads, downloads and the log of actions. The schema (src/main/assets/userdatabase.sql) is
 * created when the database opens. Removed bookmarks and visits stay as rows marked deleted, so
 * that sendUserInformation tells the server of the removal too.
 */
public class UserDatabase {

	private static final String FILE_NAME = "userdatabase.sqlite";
	private static final String SCHEMA = "userdatabase.sql";

	/**
	 * One connection shared by every caller; getDatabase opens it again after close, or when it
	 * was closed elsewhere.
	 */
	private static SQLiteDatabase db;
	/** Start times (ms) of the actions being timed, by action and ids. */
	private static final Map<String, Long> timedActions = new HashMap<String, Long>();

	/**
	 * Synchronized so that two threads do not both open the file.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		if (db == null || !db.isOpen()) {
			db = FMDatabase.open(ctx, FILE_NAME, SCHEMA);
		}
		return db;
	}

	static synchronized void close() {
		if (db != null) {
			db.close();
			// Cleared so that the next getDatabase opens the file again.
			db = null;
		}
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return FMDatabase.hasResults(getDatabase(ctx), sql, args);
	}

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String objectId) {
		logAction(ctx, action, objectId, null);
	}

	/**
	 * Records that the user did something, for the show's statistics.
	 */
	public static void logAction(Context ctx, String action, String objectId, String subId) {
		logAction(ctx, action, objectId, subId, null);
	}

	private static void logAction(Context ctx, String action, String objectId, String subId, Long duration) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("objectId", objectId);
		values.put("subId", subId);
		// Seconds since the epoch.
		values.put("date", new Date().getTime() / 1000);
		// Null for an action that was not timed.
		values.put("duration", duration);
		getDatabase(ctx).insert("userActions", null, values);
	}

	public static void timeAction(Context ctx, String action, String objectId) {
		timeAction(ctx, action, objectId, null);
	}

	/**
	 * Starts timing how long the user stays on something; stopTimingAction logs it.
	 */
	public static void timeAction(Context ctx, String action, String objectId, String subId) {
		synchronized (timedActions) {
			// The key joins the action and ids with newlines, and a null id becomes the text
			// "null". Timing the same key again before it stops restarts its clock.
			timedActions.put(action + "\n" + objectId + "\n" + subId, System.currentTimeMillis());
		}
	}

	public static void stopTimingAction(Context ctx, String action, String objectId) {
		stopTimingAction(ctx, action, objectId, null);
	}

	/**
	 * Logs the action with the seconds since its timeAction; nothing when it was not timed.
	 */
	public static void stopTimingAction(Context ctx, String action, String objectId, String subId) {
		Long start;
		synchronized (timedActions) {
			// Removed, so a second stopTimingAction for the same key logs nothing.
			start = timedActions.remove(action + "\n" + objectId + "\n" + subId);
		}
		if (start != null) {
			// Whole seconds: 59.9 s logs 59.
			logAction(ctx, action, objectId, subId, (System.currentTimeMillis() - start) / 1000);
		}
	}

	/**
	 * Turns a bookmark or visit row on or off: a live row is marked deleted, a deleted one comes
	 * back, and a missing one is added.
	 */
	private static void toggle(Context ctx, String table, String idColumn, String deletedColumn, String id) {
		SQLiteDatabase database = getDatabase(ctx);
		Cursor c = database.rawQuery("SELECT rowid, " + deletedColumn + " FROM " + table + " WHERE " + idColumn + " = ?", new String[] { id });
		try {
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				// A row with the flag at 1 comes back as 0; any other value, null included,
				// becomes 1.
				values.put(deletedColumn, c.getInt(1) == 1 ? 0 : 1);
				database.update(table, values, "rowid = ?", new String[] { c.getString(0) });
			} else {
				ContentValues values = new ContentValues();
				values.put(idColumn, id);
				values.put(deletedColumn, 0);
				// A new row starts live.
				database.insert(table, null, values);
			}
		} finally {
			c.close();
		}
	}

	private static boolean isLive(Context ctx, String table, String idColumn, String deletedColumn, String id) {
		// NULL counts as live, as in toggle, which marks any value but 1 as deleted.
		return queryHasResults(ctx, "SELECT rowid FROM " + table + " WHERE " + idColumn + " = ? AND (" + deletedColumn + " IS NULL OR " + deletedColumn + " <> 1)", new String[] { id });
	}

	public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
		toggle(ctx, "userExhibitorTags", "exhibitorServerId", "isDeleted", exhibitorServerId);
	}

	public static boolean isExhibitorBookmarked(Context ctx, String exhibitorServerId) {
		return isLive(ctx, "userExhibitorTags", "exhibitorServerId", "isDeleted", exhibitorServerId);
	}

	/**
	 * Whether the exhibitor, given by its rowid in FMDatabase, is bookmarked.
	 */
	public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
		// The exhibitors table is in the show's database (FMDatabase) and the bookmarks in this
		// one, so the rowid is turned into the server id first.
		String serverId = showString(ctx, "SELECT serverId FROM exhibitors WHERE rowid = ?", exhibitorId);
		// An unknown rowid is not bookmarked.
		return serverId != null && isExhibitorBookmarked(ctx, serverId);
	}

	/**
	 * Marks the exhibitor visited or not, and keeps its bookmark's hasVisited in step.
	 */
	public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId) {
		toggle(ctx, "userExhibitorVisits", "exhibitorServerId", "isDeleted", exhibitorServerId);
		ContentValues values = new ContentValues();
		// Read after the toggle, so hasVisited takes the new state. An exhibitor with no bookmark
		// row gets none: the update touches no rows.
		values.put("hasVisited", isExhibitorVisited(ctx, exhibitorServerId) ? 1 : 0);
		getDatabase(ctx).update("userExhibitorTags", values, "exhibitorServerId = ?", new String[] { exhibitorServerId });
	}

	public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId) {
		return isLive(ctx, "userExhibitorVisits", "exhibitorServerId", "isDeleted", exhibitorServerId);
	}

	/**
	 * The server ids of the exhibitors the user bookmarked.
	 */
	public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
		return strings(ctx, "SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NULL OR isDeleted <> 1", null);
	}

	/**
	 * The server ids of the exhibitors the user wrote a note on.
	 */
	public static ArrayList<String> getExhibitorsWithNotes(Context ctx) {
		return strings(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE noteType = ? AND linkedId IS NOT NULL", new String[] { "exhibitor" });
	}

	/**
	 * The ids of everything the user wrote a note on.
	 */
	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
		return strings(ctx, "SELECT DISTINCT linkedId FROM userNotes WHERE linkedId IS NOT NULL", null);
	}

	/**
	 * Bookmarks an abstract (papers.serverId) or removes its bookmark.
	 */
	public static void toggleAbstractBookmark(Context ctx, String name, String abstractServerId) {
		toggle(ctx, "userAbstractTags", "serverId", "deleted", abstractServerId);
	}

	public static boolean isAbstractBookmarked(Context ctx, String abstractServerId) {
		return isLive(ctx, "userAbstractTags", "serverId", "deleted", abstractServerId);
	}

	public static void toggleAbstractVisit(Context ctx, String abstractServerId) {
		toggle(ctx, "userAbstractVisits", "serverId", "deleted", abstractServerId);
	}

	public static boolean isAbstractVisited(Context ctx, String abstractServerId) {
		return isLive(ctx, "userAbstractVisits", "serverId", "deleted", abstractServerId);
	}

	public static void toggleProductBookmark(Context ctx, String productServerId) {
		toggle(ctx, "userProductBookmarks", "serverId", "isDeleted", productServerId);
	}

	public static boolean isProductBookmarked(Context ctx, String productServerId) {
		return isLive(ctx, "userProductBookmarks", "serverId", "isDeleted", productServerId);
	}

	/**
	 * Bookmarks a premium document, given by its rowid in FMDatabase, or removes its bookmark.
	 */
	public static void toggleDocumentBookmark(Context ctx, long documentId) {
		String serverId = showString(ctx, "SELECT serverId FROM premiumDocuments WHERE rowid = ?", documentId);
		// An unknown rowid changes nothing.
		if (serverId != null) {
			toggle(ctx, "userDocumentBookmarks", "serverId", "isDeleted", serverId);
		}
	}

	/**
	 * Whether the show's schedule (a rowid of schedules) is in the user's schedule.
	 */
	public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
		String serverId = showString(ctx, "SELECT serverId FROM schedules WHERE rowid = ?", scheduleId);
		return serverId != null && isLive(ctx, "userScheduleItems", "scheduleServerId", "isDeleted", serverId);
	}

	/**
	 * Whether a tap may change the schedule's bookmark: adding is always allowed, removing only
	 * when the show allows it (allowAddToSchedule = 1).
	 */
	public static boolean canUnbookmarkSchedule(Context ctx, long scheduleId) {
		// Adding is always allowed.
		if (!isScheduleBookmarked(ctx, scheduleId)) {
			return true;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM schedules WHERE rowid = ?", new String[] { Long.toString(scheduleId) });
		try {
			// A schedule missing from the show's database does not stop its removal.
			return !c.moveToFirst() || c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	/**
	 * Adds the show's schedule to the user's schedule, with its title, time and place, or takes
	 * it out again.
	 */
	public static void toggleScheduleBookmark(Context ctx, long scheduleId) {
		Cursor s = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, schedules.exhibitorServerId "
				+ "FROM schedules LEFT OUTER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleId) });
		try {
			if (!s.moveToFirst()) {
				// An unknown scheduleId changes nothing.
				return;
			}
			SQLiteDatabase database = getDatabase(ctx);
			ContentValues values = new ContentValues();
			// Every change, on or off, marks the row unsynced.
			values.put("synced", 0);
			Cursor c = database.rawQuery("SELECT rowid, isDeleted FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { s.getString(0) });
			if (c.moveToFirst()) {
				// The same flip as toggle: only a 1 comes back as 0.
				values.put("isDeleted", c.getInt(1) == 1 ? 0 : 1);
				database.update("userScheduleItems", values, "rowid = ?", new String[] { c.getString(0) });
			} else {
				values.put("scheduleServerId", s.getString(0));
				values.put("name", s.getString(1));
				values.put("date", s.getLong(2));
				values.put("duration", s.getLong(3));
				values.put("location", s.getString(4));
				values.put("exhibitorServerId", s.getString(5));
				values.put("isDeleted", 0);
				// Added on the device, not received from the server.
				values.put("isFromServer", 0);
				database.insert("userScheduleItems", null, values);
			}
			c.close();
		} finally {
			s.close();
		}
	}

	/**
	 * Keeps the user's rating of a session (overall and up to five questions) with a comment,
	 * replacing an earlier one.
	 */
	public static void rateSession(Context ctx, String scheduleServerId, int rating, int q1, int q2, int q3, int q4, int q5, String comments) {
		SQLiteDatabase database = getDatabase(ctx);
		// Deleting first keeps at most one rating per scheduleId.
		database.delete("userScheduleRatings", "scheduleId = ?", new String[] { scheduleServerId });
		ContentValues values = new ContentValues();
		values.put("scheduleId", scheduleServerId);
		values.put("rating", rating);
		values.put("q1", q1);
		values.put("q2", q2);
		values.put("q3", q3);
		values.put("q4", q4);
		values.put("q5", q5);
		values.put("comments", comments);
		database.insert("userScheduleRatings", null, values);
	}

	public static void flagPhoto(Context ctx, String url) {
		// Checked first, so each url is stored once.
		if (!isPhotoFlagged(ctx, url)) {
			ContentValues values = new ContentValues();
			values.put("url", url);
			getDatabase(ctx).insert("userFlaggedPhotos", null, values);
		}
	}

	public static boolean isPhotoFlagged(Context ctx, String url) {
		return queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] { url });
	}

	/**
	 * Records a purchase of a premium document from the store.
	 */
	public static void addPremiumDocument(Context ctx, String orderId, String productId, int purchaseState, long purchaseTime) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("purchaseState", purchaseState);
		values.put("purchaseTime", purchaseTime);
		getDatabase(ctx).insert("userPremiumDocuments", null, values);
	}

	/**
	 * Stores the captured lead, replacing an earlier capture of the same badge.
	 * @return the lead's rowid, or -1 when it could not be stored
	 */
	public static long addLead(Context ctx, Lead lead) {
		ContentValues values = new ContentValues();
		values.put("badgeId", lead.badgeId);
		values.put("firstName", lead.firstName);
		values.put("lastName", lead.lastName);
		values.put("title", lead.title);
		values.put("company", lead.company);
		values.put("email", lead.email);
		values.put("phone", lead.phone);
		values.put("synced", lead.synced);
		values.put("date", lead.date);
		// With CONFLICT_REPLACE SQLite deletes the clashing row and inserts a new one, so the
		// rowid returned can differ from the earlier one's.
		return getDatabase(ctx).insertWithOnConflict("leads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The registrant with that badge, still encrypted, or null when the show has none.
	 */
	public static Registrant getRegistrant(Context ctx, String badgeId) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?",
				new String[] { SecurityUtils.md5(SyncEngine.abbreviation(ctx) + badgeId) });
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Registrant registrant = new Registrant();
			registrant.badgeId = badgeId;
			registrant.firstName = c.getString(0);
			registrant.lastName = c.getString(1);
			registrant.data = c.getString(2);
			return registrant;
		} finally {
			c.close();
		}
	}

	/**
	 * The first column of every row; an empty list when there are none.
	 */
	private static ArrayList<String> strings(Context ctx, String sql, String[] args) {
		ArrayList<String> values = new ArrayList<String>();
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	/**
	 * Queries the show's database (FMDatabase), not this one; null when no row matches.
	 */
	private static String showString(Context ctx, String sql, long rowid) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] { Long.toString(rowid) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
