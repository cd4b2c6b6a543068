package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The open show's content: exhibitors, sessions, speakers, maps and the rest, as the last sync
 * left them. The schema (src/main/assets/fmdatabase.sql) is created when the database opens.
 */
public class FMDatabase {

	private static final String FILE_NAME = "fmdatabase.sqlite";
	private static final String SCHEMA = "fmdatabase.sql";
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * One connection shared by all callers. After close() or an outside close, getDatabase opens a
	 * new one.
	 */
	private static SQLiteDatabase db;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// isOpen is checked too, so a handle closed elsewhere is replaced rather than returned.
		if (db == null || !db.isOpen()) {
			db = open(ctx, FILE_NAME, SCHEMA);
		}
		return db;
	}

	static synchronized void close() {
		if (db != null) {
			db.close();
			// Cleared so the next getDatabase opens the file afresh.
			db = null;
		}
	}

	/**
	 * Opens (or creates) the database file in the open show's files and runs the schema's
	 * CREATE TABLE IF NOT EXISTS statements on it.
	 */
	static SQLiteDatabase open(Context ctx, String fileName, String schemaAsset) {
		File dir = ShellUtils.getFilesDir(ctx);
		// openOrCreateDatabase does not create missing parent directories, so the show's files
		// directory must exist first.
		dir.mkdirs();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(dir, fileName), null);
		try {
			String schema = new String(SyncEngine.readAll(ctx.getAssets().open(schemaAsset)), "UTF-8");
			// Splits only at a semicolon that ends a line, with optional spaces after it. A
			// semicolon inside a line does not split, and blank pieces are skipped below.
			for (String statement : schema.split(";\\s*\n")) {
				if (statement.trim().length() > 0) {
					database.execSQL(statement);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read the schema " + schemaAsset, e);
		}
		return database;
	}

	/**
	 * Whether the query returns at least one row.
	 */
	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return hasResults(getDatabase(ctx), sql, args);
	}

	static boolean hasResults(SQLiteDatabase database, String sql, String[] args) {
		Cursor c = database.rawQuery(sql, args);
		try {
			// False when the query returns no rows.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * The show's time zone (the show record's "time_zone"), or the device's.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		String id = SyncEngine.getShowRecord(ctx).optString("time_zone", null);
		// TimeZone.getTimeZone gives GMT for an id it does not know.
		return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
	}

	/**
	 * The start of the day, in the show's time zone, that the date falls on.
	 */
	public static Date floorDateToDay(Context ctx, Date date) {
		Calendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The show's first moment: the show record's "start_date" (seconds), else its first
	 * scheduled session, else now.
	 */
	public static Date getShowStartDate(Context ctx) {
		long start = SyncEngine.getShowRecord(ctx).optLong("start_date", 0);
		if (start > 0) {
			// Seconds to milliseconds: 1500000000 becomes 1500000000000.
			return new Date(start * 1000);
		}
		Date first = scheduleBound(ctx, "SELECT min(date) FROM schedules");
		return first != null ? first : new Date();
	}

	/**
	 * The show's last moment: the show record's "end_date" (seconds), else the end of its last
	 * scheduled session, else the start.
	 */
	public static Date getShowEndDate(Context ctx) {
		long end = SyncEngine.getShowRecord(ctx).optLong("end_date", 0);
		if (end > 0) {
			return new Date(end * 1000);
		}
		// Dates are in seconds and durations in minutes. A session at 36000 lasting 90 minutes
		// ends at 36000 + 5400 = 41400. A null duration counts as 0.
		Date last = scheduleBound(ctx, "SELECT max(date + ifnull(duration, 0) * 60) FROM schedules");
		// Without sessions the show ends the moment it starts.
		return last != null ? last : getShowStartDate(ctx);
	}

	/**
	 * The first day of the show's schedule grid.
	 */
	public static Date getEarliestScheduleDate(Context ctx) {
		return floorDateToDay(ctx, getShowStartDate(ctx));
	}

	/**
	 * The day of the first scheduled session, or the first day of the show without one.
	 */
	public static Date getEarliestEventDate(Context ctx) {
		Date first = scheduleBound(ctx, "SELECT min(date) FROM schedules");
		return floorDateToDay(ctx, first != null ? first : getShowStartDate(ctx));
	}

	/**
	 * The days from the first event's day to the show's last day, both counted.
	 */
	public static int getNumberOfDays(Context ctx) {
		Calendar day = new GregorianCalendar(getTimeZone(ctx));
		day.setTime(getEarliestEventDate(ctx));
		Date last = floorDateToDay(ctx, getShowEndDate(ctx));
		// Starts at 1, so the first event day always counts. If the last day is that day or
		// earlier, the result is 1. First event on day 3 and last day 5 gives 3.
		int days = 1;
		// Calendar days are added rather than 24 hours, so each step stays at midnight in the
		// show's time zone across daylight-saving changes.
		day.add(Calendar.DAY_OF_MONTH, 1);
		while (!day.getTime().after(last)) {
			days++;
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	/**
	 * Now, while the show runs; before or after it, the first day of its schedule.
	 */
	public static Date getEffectiveDate(Context ctx) {
		Date now = new Date();
		Date first = getEarliestScheduleDate(ctx);
		// The exclusive end of the show's last day: its midnight plus DAY.
		Date lastDayEnd = new Date(floorDateToDay(ctx, getShowEndDate(ctx)).getTime() + DAY);
		// At exactly lastDayEnd the show counts as over.
		if (now.before(first) || !now.before(lastDayEnd)) {
			return first;
		}
		return now;
	}

	/**
	 * Lifts the embargo of the abstract once its date has passed.
	 */
	public static void unlockAbstract(Context ctx, String serverId) {
		getDatabase(ctx).execSQL("UPDATE papers SET embargoDate = NULL WHERE serverId = ?", new Object[] { serverId });
	}

	private static Date scheduleBound(Context ctx, String sql) {
		Cursor c = getDatabase(ctx).rawQuery(sql, null);
		try {
			// min and max over an empty table still return one row holding NULL, so isNull is what
			// detects "no sessions".
			if (c.moveToFirst() && !c.isNull(0)) {
				// Schedule dates are stored in seconds.
				return new Date(c.getLong(0) * 1000);
			}
			return null;
		} finally {
			c.close();
		}
	}
}
