package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;

/**
 * Scopes preferences and files to the show that is open, and holds the launcher's own data.
 * The open show is the "fm_abbreviation" that ShowDetail stores in the application's "Prefs".
 */
public class ShellUtils {

	private static final String SHELL_DATA_FILE = "shell.json";

	/**
	 * The preferences of the open show: each show keeps its own set under the same name.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		String abbreviation = SyncEngine.abbreviation(ctx);
		if (abbreviation == null) {
			return ctx.getSharedPreferences(name, mode);
		}
		return ctx.getSharedPreferences(abbreviation + "_" + name, mode);
	}

	/**
	 * The launcher's preferences, shared by every show.
	 */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	/**
	 * The files directory of the open show, named by its abbreviation, or the application's
	 * files directory when no show is open.
	 */
	public static File getFilesDir(Context ctx) {
		String abbreviation = SyncEngine.abbreviation(ctx);
		if (abbreviation == null) {
			return ctx.getFilesDir();
		}
		return new File(ctx.getFilesDir(), abbreviation);
	}

	/**
	 * Closes both databases so that the next getDatabase opens the files of the show that is
	 * open then, and forgets the cached show record.
	 */
	public static void resetDatabases(Context ctx) {
		FMDatabase.close();
		UserDatabase.close();
		SyncEngine.clearCache();
	}

	/**
	 * The launcher's data as the server last sent it, or null before the first refresh.
	 */
	public static JSONObject getShellData(Context ctx) {
		try {
			return new JSONObject(SyncEngine.readFile(new File(ctx.getFilesDir(), SHELL_DATA_FILE)));
		} catch (Exception e) {
			return null;
		}
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key);
	}

	/**
	 * A string of the launcher, from the "strings" of its data, or the default.
	 */
	public static String localizeString(Context ctx, String key, String defaultValue) {
		JSONObject data = getShellData(ctx);
		if (data != null && data.optJSONObject("strings") != null) {
			return data.optJSONObject("strings").optString(key, defaultValue);
		}
		return defaultValue;
	}
}
