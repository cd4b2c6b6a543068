package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's statistics: what the user did with the list of shows, which belongs to no show
 * and so not in a show's UserDatabase. The actions are kept in the app's files until the next
 * refresh of the launcher sends them to the server (ShellUtils.refreshShell).
 */
public class ShellStats {

	private static final String STATS_FILE = "shellstats.json";

	public static void logAction(Context ctx, String action, String abbreviation) {
		logAction(ctx, action, abbreviation, null, null);
	}

	public static void logAction(Context ctx, String action, String abbreviation, String subId) {
		logAction(ctx, action, abbreviation, subId, null);
	}

	/**
	 * Records an action on a show (or on the list, with no abbreviation), with the seconds it
	 * lasted for a timed one.
	 */
	public static synchronized void logAction(Context ctx, String action, String abbreviation, String subId, Long duration) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("action", action);
			// With org.json, putting a null removes the name, so a missing abbreviation, subId or
			// duration is left out of the entry.
			entry.put("objectId", abbreviation);
			entry.put("subId", subId);
			// Seconds since the epoch.
			entry.put("date", new Date().getTime() / 1000);
			entry.put("duration", duration);
			// This read, append and rewrite holds the class lock, the same lock used by pending
			// and sent, so two callers cannot lose each other's action.
			JSONArray stats = pending(ctx);
			stats.put(entry);
			write(ctx, stats);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * The actions not yet sent, oldest first.
	 */
	static synchronized JSONArray pending(Context ctx) {
		try {
			// A missing or unreadable file counts as no actions; the next write then replaces it.
			return new JSONArray(SyncEngine.readFile(new File(ctx.getFilesDir(), STATS_FILE)));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/**
	 * Forgets the first count actions, which the server took.
	 */
	static synchronized void sent(Context ctx, int count) throws JSONException {
		JSONArray stats = pending(ctx);
		JSONArray rest = new JSONArray();
		// Actions logged after the refresh read the file sit past count and are kept. With 5
		// pending and 3 sent, entries 3 and 4 remain.
		for (int i = count; i < stats.length(); i++) {
			rest.put(stats.get(i));
		}
		write(ctx, rest);
	}

	private static void write(Context ctx, JSONArray stats) {
		try {
			FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), STATS_FILE));
			out.write(stats.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}
}
