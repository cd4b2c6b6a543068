package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.talnora.android.followme.shotmobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the open show from the server and answers the show's settings. The sync keeps the show
 * record and theme in the show's files and replaces the rows of FMDatabase; the user's own data
 * goes up through sendUserInformation.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface LocalizeStringListener {
		void onStringLocalized(String key, String original, String localized);
	}

	private static final String SHOW_FILE = "show.json";
	private static final String THEME_FILE = "theme.json";
	/**
	 * The word between the %% pairs must have at least one character and no %, so "%%%%" is left
	 * as it is.
	 */
	private static final Pattern CAPTION = Pattern.compile("%%([^%]+)%%");

	/** Seconds between a schedule change and the upload that shares it with friends. */
	private static final long SCHEDULE_UPDATE_DELAY = 30;

	private static JSONObject showRecord;
	private static String showRecordAbbreviation;
	private static Timer scheduleUpdateTimer;

	/**
	 * The open show, as ShowDetail stored it, or null when no show has been opened.
	 */
	public static String abbreviation(Context ctx) {
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null);
	}

	public static String getServerUrl(Context ctx) {
		return ctx.getString(R.string.server_url);
	}

	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, true);
	}

	/**
	 * The show record of the last sync, an empty record before the first one.
	 * @param forceReload read the show's file again even when a record is cached
	 * @param keepInCache keep what was read for the next calls
	 */
	public static synchronized JSONObject getShowRecord(Context ctx, boolean forceReload, boolean keepInCache) {
		String abbreviation = abbreviation(ctx);
		// The cache is keyed by the open show, so switching shows reads the file again even
		// without forceReload.
		if (!forceReload && showRecord != null && equal(abbreviation, showRecordAbbreviation)) {
			return showRecord;
		}
		JSONObject record;
		try {
			// A missing or unreadable file, or text that is not JSON, all give an empty record, so
			// every opt* default below applies.
			record = new JSONObject(readFile(new File(ShellUtils.getFilesDir(ctx), SHOW_FILE)));
		} catch (Exception e) {
			record = new JSONObject();
		}
		// With keepInCache false, a caller can read the file without replacing what other callers
		// see.
		if (keepInCache) {
			showRecord = record;
			showRecordAbbreviation = abbreviation;
		}
		return record;
	}

	static synchronized void clearCache() {
		showRecord = null;
		showRecordAbbreviation = null;
	}

	public static String getShowName(Context ctx) {
		return getShowRecord(ctx).optString("name", "");
	}

	public static String urlscheme(Context ctx) {
		return getShowRecord(ctx).optString("url_scheme", "");
	}

	/**
	 * The language the show is read in: the device's when the show offers it, else the show's
	 * default language.
	 */
	public static String getLocale(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		String device = Locale.getDefault().getLanguage();
		JSONArray languages = record.optJSONArray("languages");
		if (languages != null) {
			for (int i = 0; i < languages.length(); i++) {
				if (device.equals(languages.optString(i))) {
					return device;
				}
			}
		}
		// Without "default_language", the device's language is used even when the show does not
		// list it.
		return record.optString("default_language", device);
	}

	public static String getFmid(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", null);
	}

	public static boolean isExhibitorDevice(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("exhibitor_device", false);
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	/**
	 * The show's string for the key, or the default. Each %%Word%% in it becomes the show's
	 * caption for that word in the caption context (the screen's name), so a show can call its
	 * exhibitors "Vendors".
	 */
	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		JSONObject record = getShowRecord(ctx);
		JSONObject strings = record.optJSONObject("strings");
		String value = defaultValue;
		// A key the show has no string for keeps the default. The result is null only when the
		// default is null too.
		if (strings != null && key != null && strings.has(key)) {
			value = strings.optString(key);
		}
		if (value == null) {
			return null;
		}
		return replaceCaptions(record, value, captionContext, false);
	}

	/**
	 * Localizes the string and hands it to the listener before returning.
	 */
	public static void localizeStringSync(Context ctx, String key, String defaultValue, String captionContext, LocalizeStringListener listener) {
		listener.onStringLocalized(key, defaultValue, localizeString(ctx, key, defaultValue, captionContext));
	}

	private static String replaceCaptions(JSONObject record, String value, String captionContext, boolean quoteForJSON) {
		if (value.indexOf("%%") < 0) {
			return value;
		}
		JSONObject captions = record.optJSONObject("captions");
		// A caption is looked up first in the context's captions, then in the show's strings, and
		// otherwise the word itself stays. For example, "All %%Exhibitors%%" with captions
		// {"exhibitors": {"Exhibitors": "Vendors"}} and context "exhibitors" gives "All Vendors".
		JSONObject contextCaptions = (captions != null && captionContext != null) ? captions.optJSONObject(captionContext) : null;
		JSONObject strings = record.optJSONObject("strings");
		Matcher m = CAPTION.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String word = m.group(1);
			String caption = word;
			if (contextCaptions != null && contextCaptions.has(word)) {
				caption = contextCaptions.optString(word);
			} else if (strings != null && strings.has(word)) {
				caption = strings.optString(word);
			}
			// Theme data is JSON text, so a caption placed inside one of its strings must be
			// escaped. quote() adds the surrounding quotes, which are cut off again; for example,
			// a caption of say "hi" becomes say \"hi\".
			if (quoteForJSON) {
				String quoted = JSONObject.quote(caption);
				caption = quoted.substring(1, quoted.length() - 1);
			}
			// quoteReplacement keeps a $ or \ in a caption literal instead of reading it as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(caption));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Whether the show record's "features" turn the feature on; the default when it says nothing.
	 */
	public static boolean isFeatureEnabled(Context ctx, String feature, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		// optBoolean also takes "true" or "false" as strings. Any other value gives the default.
		if (features == null || !features.has(feature)) {
			return defaultValue;
		}
		return features.optBoolean(feature, defaultValue);
	}

	/**
	 * A colour of the show record's "colors", written "#rrggbb", "#aarrggbb" or as a number.
	 */
	public static int colorNamed(Context ctx, String name, int defaultColor) {
		JSONObject colors = getShowRecord(ctx).optJSONObject("colors");
		if (colors == null || !colors.has(name)) {
			return defaultColor;
		}
		Object value = colors.opt(name);
		// A number is taken as an ARGB int. A string that parseColor rejects gives the default.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Color.parseColor(value.toString());
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	/**
	 * A number of the show record, or the default when it is missing or not above zero.
	 */
	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		double value = getShowRecord(ctx).optDouble(name, defaultValue);
		// Missing, non-numeric, NaN, zero and negative values all give the default.
		if (Double.isNaN(value) || value <= 0) {
			return defaultValue;
		}
		return (float) value;
	}

	/**
	 * Seconds between two banner ads on the dashboard.
	 */
	public static int bannerRefreshPeriod(Context ctx) {
		// The fraction is dropped: 45.9 gives 45.
		return (int) positiveFloatNamed(ctx, "banner_refresh_period", 30);
	}

	/**
	 * The show's theme as the sync stored it: "header", "footer", "css", "templates" and
	 * "resources".
	 */
	public static String getThemeData(Context ctx) {
		try {
			return readFile(new File(ShellUtils.getFilesDir(ctx), THEME_FILE));
		} catch (IOException e) {
			// A theme that has not been synced reads as "{}", so JSON parsing by callers still
			// succeeds.
			return "{}";
		}
	}

	/**
	 * The theme with each %%Word%% of its markup turned into the show's caption in the context.
	 */
	public static String getThemeData(Context ctx, String captionContext) {
		// true because captions land inside the theme's JSON strings.
		return replaceCaptions(getShowRecord(ctx), getThemeData(ctx), captionContext, true);
	}

	public static String getThemeCSS(Context ctx) {
		try {
			return new JSONObject(getThemeData(ctx)).optString("css", "");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The path of the theme resource that the sync downloaded under the key.
	 */
	public static String getThemeResourceURL(Context ctx, String key) {
		// Only a path. The file exists only if the last sync downloaded that key.
		return new File(ShellUtils.getFilesDir(ctx), "theme/" + key).getAbsolutePath();
	}

	/**
	 * The theme's extra CSS for one exhibitor or other object, or null when it has none.
	 */
	public static String getObjectCustomCSS(Context ctx, String serverId) {
		try {
			JSONObject objectCss = new JSONObject(getThemeData(ctx)).optJSONObject("object_css");
			return objectCss == null ? null : objectCss.optString(serverId, null);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The show graphic of that name (downloaded by the sync) scaled to fit the screen, or null.
	 * @param scaleUp whether a graphic smaller than the screen is enlarged
	 */
	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean scaleUp) {
		if (graphics == null || !graphics.has(name)) {
			return null;
		}
		File file = new File(ShellUtils.getFilesDir(ctx), "graphics/" + name);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// The smaller ratio fits both sides. For example, a 1080×1920 screen and a 540×1200
		// graphic give min(2.0, 1.6) = 1.6, so the graphic becomes 864×1920.
		float scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(), (float) metrics.heightPixels / bitmap.getHeight());
		if (!scaleUp) {
			scale = Math.min(scale, 1f);
		}
		// At least 1 pixel, because createScaledBitmap rejects a width or height of 0.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// When the size does not change, the decoded bitmap is returned as is, without a copy.
		if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// Only the scaled copy is returned, so the original's memory is freed now.
		bitmap.recycle();
		return scaled;
	}

	/**
	 * Fetches the open show from the server: the show record and theme go to the show's files,
	 * the theme's resources and the show's graphics are downloaded beside them, and each table's
	 * rows replace those in FMDatabase. The device's linked staff member, the user's check-in
	 * image and assets go to the show's preferences and UserDatabase. The delegate is told when
	 * it is done. Runs on the calling thread.
	 * @return whether the show was synced
	 */
	public static boolean syncShow(Context ctx, Delegate delegate) {
		try {
			String url = "https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/sync?device_id="
					+ URLEncoder.encode(deviceId(ctx), "UTF-8") + "&install_id=" + URLEncoder.encode(Installation.id(ctx), "UTF-8");
			JSONObject response = new JSONObject(new String(download(url), "UTF-8"));
			// A response without "show" throws before anything is written, and the sync fails.
			// "theme" and "tables" are optional.
			JSONObject show = response.getJSONObject("show");
			JSONObject theme = response.optJSONObject("theme");
			JSONObject tables = response.optJSONObject("tables");

			File dir = ShellUtils.getFilesDir(ctx);
			dir.mkdirs();
			// The show file is written first. A failure after this returns false with it already
			// replaced, but the preference edits below are committed only at the end.
			writeFile(new File(dir, SHOW_FILE), show.toString().getBytes("UTF-8"));
			SharedPreferences.Editor prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
			if (theme != null) {
				writeFile(new File(dir, THEME_FILE), theme.toString().getBytes("UTF-8"));
				JSONObject resources = theme.optJSONObject("resources");
				if (resources != null) {
					downloadAll(resources, new File(dir, "theme"));
					if (resources.has("background")) {
						// The path is relative to the show's files directory.
						prefs.putString("themeBackground", "theme/background");
					}
				}
			}
			JSONObject graphics = show.optJSONObject("graphics");
			if (graphics != null) {
				downloadAll(graphics, new File(dir, "graphics"));
			}
			// The cache is cleared only after the new show file is written, and before getLocale
			// below, so the language saved with the sync comes from the new record and not the one
			// cached before.
			clearCache();

			if (tables != null) {
				replaceTables(FMDatabase.getDatabase(ctx), tables);
				FMDatabaseConveniences.resetTrackCache();
			}
			if (response.has("registrants")) {
				saveRegistrants(ctx, response.getJSONArray("registrants"));
			}
			if (response.has("assets")) {
				// The assets are wrapped as a one-table object so replaceTables clears userAssets
				// and fills it in its own transaction.
				replaceTables(UserDatabase.getDatabase(ctx), new JSONObject().put("userAssets", response.getJSONArray("assets")));
			}
			prefs.putString("language", getLocale(ctx));
			if (response.has("fmid")) {
				prefs.putString("FMID", response.getString("fmid"));
			}
			JSONObject staff = response.optJSONObject("linked_staff");
			if (staff != null) {
				// Both ids are required. getString throws when either is missing, and the whole
				// sync fails.
				prefs.putString("linkedStaffId", staff.getString("attendee_id")).putString("linkedStaffExhibitorId", staff.getString("exhibitor_id"));
			} else {
				// Removed when the server sends no link, so a device unlinked on the server drops
				// it here.
				prefs.remove("linkedStaffId").remove("linkedStaffExhibitorId");
			}
			if (response.has("checkin_image")) {
				prefs.putString("QuickCheckinImage", response.getString("checkin_image"));
			} else {
				prefs.remove("QuickCheckinImage");
			}
			// commit() writes synchronously, after every other step has succeeded.
			prefs.commit();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The delegate is told only after a successful sync, on this same thread.
		if (delegate != null) {
			delegate.syncDone();
		}
		return true;
	}

	/**
	 * Each key is a file name in the directory and its value is the URL. The first failed download
	 * aborts the rest.
	 */
	private static void downloadAll(JSONObject urls, File dir) throws IOException {
		dir.mkdirs();
		Iterator<?> keys = urls.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			writeFile(new File(dir, key), download(urls.optString(key)));
		}
	}

	/**
	 * Replaces each table's rows with those given, inside one transaction. Only tables and
	 * columns of the schema are written; values are bound as parameters.
	 */
	private static void replaceTables(SQLiteDatabase db, JSONObject tables) throws JSONException {
		// Every table changes in one transaction. Any exception skips setTransactionSuccessful, so
		// all tables keep their old rows.
		db.beginTransaction();
		try {
			Iterator<?> names = tables.keys();
			while (names.hasNext()) {
				String table = (String) names.next();
				List<String> columns = columnsOf(db, table);
				// Tables the schema does not have are skipped and nothing is deleted for them.
				if (columns.isEmpty()) {
					continue;
				}
				// Rows are deleted before the inserts, so an empty array leaves the table empty.
				db.delete(table, null, null);
				JSONArray rows = tables.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					db.insertOrThrow(table, null, columnValues(columns, rows.getJSONObject(i)));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The table's columns in lower case, with rowid; empty when the schema has no such table.
	 */
	static List<String> columnsOf(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
		boolean exists = c.moveToFirst();
		c.close();
		if (!exists) {
			return columns;
		}
		c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
		while (c.moveToNext()) {
			// Column 1 of table_info is the name. It is lower-cased because columnValues compares
			// keys in lower case.
			columns.add(c.getString(1).toLowerCase(Locale.US));
		}
		c.close();
		// rowid is added so a server row may set it in replaceTables.
		columns.add("rowid");
		return columns;
	}

	/**
	 * Sends what the user recorded (every table of UserDatabase and the profile) to the server.
	 * Runs on the calling thread.
	 * @return whether the server took it
	 */
	public static boolean sendUserInformation(Context ctx) {
		try {
			JSONObject body = new JSONObject();
			body.put("device_id", deviceId(ctx));
			body.put("install_id", Installation.id(ctx));
			body.put("fmid", getFmid(ctx));

			JSONObject profile = new JSONObject();
			for (Map.Entry<String, ?> entry : ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getAll().entrySet()) {
				profile.put(entry.getKey(), entry.getValue());
			}
			body.put("profile", profile);

			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			JSONObject tables = new JSONObject();
			// The rows sent as changed (synced 0 or null), marked synced once the server has them.
			List<String[]> sent = new ArrayList<String[]>();
			// Internal tables such as android_metadata are not sent.
			Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
			while (names.moveToNext()) {
				JSONArray rows = new JSONArray();
				// rowid is selected first so column 0 holds the id recorded in sent.
				Cursor c = db.rawQuery("SELECT rowid, * FROM \"" + names.getString(0) + "\"", null);
				int synced = c.getColumnIndex("synced");
				while (c.moveToNext()) {
					// Tables without a synced column are sent whole each time and never marked.
					if (synced >= 0 && (c.isNull(synced) || c.getInt(synced) == 0)) {
						sent.add(new String[] { names.getString(0), c.getString(0) });
					}
					JSONObject row = new JSONObject();
					for (int i = 0; i < c.getColumnCount(); i++) {
						switch (c.getType(i)) {
							case Cursor.FIELD_TYPE_NULL:
								// Null columns are left out of the row's JSON.
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								row.put(c.getColumnName(i), c.getLong(i));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								row.put(c.getColumnName(i), c.getDouble(i));
								break;
							default:
								row.put(c.getColumnName(i), c.getString(i));
						}
					}
					rows.put(row);
				}
				c.close();
				tables.put(names.getString(0), rows);
			}
			names.close();
			body.put("tables", tables);

			String answer = post("https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/userdata", "application/json", body.toString().getBytes("UTF-8"));
			// A non-200 answer leaves the rows unmarked, so they are sent again next time.
			if (answer == null) {
				return false;
			}
			for (String[] row : sent) {
				db.execSQL("UPDATE \"" + row[0] + "\" SET synced = 1 WHERE rowid = ?", new Object[] { row[1] });
			}
			JSONObject result = new JSONObject(answer);
			if (result.has("fmid")) {
				ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("FMID", result.getString("fmid")).commit();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends the user's information on a background thread, then tells the delegate on the main
	 * thread.
	 */
	public static void backgroundUpdateUserInformation(final Context ctx, final Delegate delegate) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// The result is not checked, so the delegate is told whether the send succeeded or
				// not.
				sendUserInformation(ctx);
				if (delegate != null) {
					handler.post(new Runnable() {
						public void run() {
							delegate.syncDone();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends the user's information a little later, so that friends who share schedules see a
	 * change; each call restarts the wait, and several changes go up together.
	 */
	public static synchronized void setScheduleUpdateTimer(final Context ctx) {
		// Canceling the previous timer means only the latest call sends, 30 seconds after the last
		// change.
		if (scheduleUpdateTimer != null) {
			scheduleUpdateTimer.cancel();
		}
		scheduleUpdateTimer = new Timer();
		scheduleUpdateTimer.schedule(new TimerTask() {
			public void run() {
				// The application context is used so the pending task holds no activity.
				sendUserInformation(ctx.getApplicationContext());
			}
		}, SCHEDULE_UPDATE_DELAY * 1000);
	}

	static String deviceId(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null id becomes "" so URLEncoder.encode is never given null.
		return id == null ? "" : id;
	}

	static byte[] download(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		try {
			// Any answer other than 200 is an error, and its body is not read.
			if (c.getResponseCode() != 200) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			return readAll(c.getInputStream());
		} finally {
			c.disconnect();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads until the end of the stream and closes it.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static String readFile(File file) throws IOException {
		return new String(readAll(new FileInputStream(file)), "UTF-8");
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// Exhibitors, products and abstracts: meeting availability, downloads on lead devices, locked features

	/**
	 * Told when the server has checked an unlock code: whether it took the code and the features
	 * it unlocked (null when it took none).
	 */
	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean success, String[] newFeatures);
	}

	/**
	 * In Prefs, a JSON array of the feature names unlocked on this device.
	 */
	private static final String UNLOCKED_FEATURES = "unlockedFeatures";

	/**
	 * Fetches the exhibitor's staff with their meeting availability ("attendee_id", "name",
	 * "title", "meeting_slots" and "busy_slots", each slot a "start_time" and "end_time") and keeps
	 * it in the show's files for getMeetingJSON. Runs on the calling thread; what was kept before
	 * stays when the server cannot be reached.
	 */
	public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			String url = "https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/exhibitor_staff/"
					+ URLEncoder.encode(exhibitorServerId, "UTF-8") + "/availability";
			// The answer is parsed before the file is written, so an answer that is not an array
			// keeps the earlier file.
			JSONArray staff = new JSONArray(new String(download(url), "UTF-8"));
			File file = meetingFile(ctx, exhibitorServerId);
			file.getParentFile().mkdirs();
			writeFile(file, staff.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The exhibitor's staff and their availability as last fetched; empty before the first fetch.
	 */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			return new JSONArray(readFile(meetingFile(ctx, exhibitorServerId)));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static File meetingFile(Context ctx, String exhibitorServerId) throws IOException {
		// The id is encoded into a single file name: "a/b" becomes "a%2Fb.json".
		return new File(new File(ShellUtils.getFilesDir(ctx), "meetings"), URLEncoder.encode(exhibitorServerId, "UTF-8") + ".json");
	}

	/**
	 * Whether files may not be downloaded here: a device activated for lead capture is an
	 * exhibitor's booth device, shared by its staff.
	 */
	public static boolean leadsPreventDownload(Context ctx) {
		return isExhibitorDevice(ctx);
	}

	/**
	 * Tells the user why the download is not offered on a lead capture device.
	 */
	public static void leadsPreventDownloadDialog(Context ctx) {
		new android.app.AlertDialog.Builder(ctx)
				.setTitle(localizeString(ctx, "downloadsDisabledTitle", "Downloads Disabled"))
				.setMessage(localizeString(ctx, "leadsPreventDownload", "Files cannot be downloaded on a lead capture device."))
				.setPositiveButton(localizeString(ctx, "OK"), null)
				.show();
	}

	/**
	 * Whether the feature waits for the show's unlock code: the show record's "locked_features"
	 * say so (the default when they do not name it) and the server has not unlocked it on this
	 * device.
	 */
	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		JSONObject locked = getShowRecord(ctx).optJSONObject("locked_features");
		boolean isLocked = (locked == null || !locked.has(feature)) ? defaultValue : locked.optBoolean(feature, defaultValue);
		return isLocked && !unlockedFeatures(ctx).contains(feature);
	}

	private static List<String> unlockedFeatures(Context ctx) {
		List<String> features = new ArrayList<String>();
		try {
			// A stored value that is not a JSON array is logged and read as nothing unlocked.
			JSONArray array = new JSONArray(ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString(UNLOCKED_FEATURES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				features.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return features;
	}

	/**
	 * Asks for the show's unlock code and has the server check it. The features the server
	 * unlocks are kept; the delegate, when there is one, is told the answer.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final UnlockDelegate delegate) {
		final android.widget.EditText code = new android.widget.EditText(ctx);
		code.setSingleLine(true);
		code.setHint(localizeString(ctx, "Unlock Code"));
		new android.app.AlertDialog.Builder(ctx)
				.setTitle(localizeString(ctx, "unlockTitle", "Unlock Required"))
				.setMessage(localizeString(ctx, "unlockMessage", "Please enter the unlock code for this feature."))
				.setView(code)
				.setNegativeButton(localizeString(ctx, "Cancel"), null)
				.setPositiveButton(localizeString(ctx, "OK"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						checkUnlockCode(ctx, feature, code.getText().toString().trim(), delegate);
					}
				})
				.show();
	}

	private static void checkUnlockCode(final Context ctx, final String feature, final String code, final UnlockDelegate delegate) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// The network call runs off the main thread. Preferences, dialogs and the delegate
				// run on the main thread.
				final String[] features = sendUnlockCode(ctx, feature, code);
				handler.post(new Runnable() {
					public void run() {
						boolean success = features != null;
						if (success) {
							List<String> unlocked = unlockedFeatures(ctx);
							for (String f : features) {
								// Features already unlocked are not added twice.
								if (!unlocked.contains(f)) {
									unlocked.add(f);
								}
							}
							ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit()
									.putString(UNLOCKED_FEATURES, new JSONArray(unlocked).toString()).commit();
						} else {
							new android.app.AlertDialog.Builder(ctx)
									.setTitle(localizeString(ctx, "unlockFailedTitle", "Incorrect Code"))
									.setMessage(localizeString(ctx, "unlockFailedMessage", "The unlock code was not accepted."))
									.setPositiveButton(localizeString(ctx, "OK"), null)
									.show();
						}
						if (delegate != null) {
							delegate.unlockFinished(ctx, success, features);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Posts the code to the server, which answers {"success": ..., "features": [...]}.
	 * @return the features it unlocked, or null when it refused the code or could not be reached
	 */
	private static String[] sendUnlockCode(Context ctx, String feature, String code) {
		try {
			String answer = postForm(ctx, "android/unlock", "feature", feature, "code", code);
			if (answer == null) {
				return null;
			}
			JSONObject result = new JSONObject(answer);
			JSONArray features = result.optJSONArray("features");
			// Both "success": true and a "features" array are needed. Anything else counts as a
			// refused code.
			if (!result.optBoolean("success", false) || features == null) {
				return null;
			}
			String[] unlocked = new String[features.length()];
			for (int i = 0; i < unlocked.length; i++) {
				unlocked[i] = features.getString(i);
			}
			return unlocked;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts a form to the show's server (https://<server_url>/<abbreviation>/<path>) on the calling
	 * thread: the device's ids, then the names and values given in turn.
	 * @return the server's answer, or null when it did not take the form
	 */
	static String postForm(Context ctx, String path, String... fields) throws IOException {
		StringBuilder form = new StringBuilder("device_id=").append(URLEncoder.encode(deviceId(ctx), "UTF-8"))
				.append("&install_id=").append(URLEncoder.encode(Installation.id(ctx), "UTF-8"));
		// Fields come as name/value pairs, and a trailing name without a value is ignored. Only
		// the values are encoded, so names must already be form-safe.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return post("https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/" + path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
	}

	/**
	 * Posts the body (none when null) to the URL on the calling thread.
	 * @return the answer, or null when the server did not take the post
	 */
	static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		c.setRequestMethod("POST");
		// With no body nothing is written, as for deleteProfilePicture.
		if (body != null) {
			c.setDoOutput(true);
			c.addRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		// A non-200 answer returns null instead of throwing.
		if (c.getResponseCode() != 200) {
			return null;
		}
		return new String(readAll(c.getInputStream()), "UTF-8");
	}

	// Friends, messages and meetings

	/**
	 * Fetches the user's friends, messages and meetings from the server
	 * (GET https://<server_url>/<abbreviation>/android/friends) and keeps them: the friends replace
	 * those kept, each keeping whether the user shares a schedule with it; messages not kept yet
	 * are added unread; each meeting replaces the one of its serverId, with its attendees. Runs on
	 * the calling thread.
	 * @return whether the server answered
	 */
	public static boolean updateFriends(Context ctx) {
		JSONObject response;
		try {
			String url = "https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/friends?device_id="
					+ URLEncoder.encode(deviceId(ctx), "UTF-8") + "&install_id=" + URLEncoder.encode(Installation.id(ctx), "UTF-8");
			response = new JSONObject(new String(download(url), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			Map<String, Long> shared = new HashMap<String, Long>();
			// The user's shareSchedule choice is kept by serverId across the replacement below.
			// Friends with a null choice get the server's value.
			Cursor c = db.rawQuery("SELECT serverId, shareSchedule FROM friends WHERE shareSchedule IS NOT NULL", null);
			while (c.moveToNext()) {
				shared.put(c.getString(0), c.getLong(1));
			}
			c.close();
			db.delete("friends", null, null);
			db.delete("friendCustomFields", null, null);
			db.delete("friendScheduleItems", null, null);
			JSONArray friends = response.optJSONArray("friends");
			for (int i = 0; friends != null && i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				ContentValues values = rowValues(db, "friends", friend);
				if (shared.containsKey(friend.optString("serverId"))) {
					values.put("shareSchedule", shared.get(friend.optString("serverId")));
				}
				// The new rowid becomes the friendId of the friend's custom fields.
				long friendId = db.insertOrThrow("friends", null, values);
				JSONArray fields = friend.optJSONArray("customFields");
				for (int j = 0; fields != null && j < fields.length(); j++) {
					ContentValues field = rowValues(db, "friendCustomFields", fields.getJSONObject(j));
					field.put("friendId", friendId);
					db.insertOrThrow("friendCustomFields", null, field);
				}
			}
			JSONArray items = response.optJSONArray("friendScheduleItems");
			for (int i = 0; items != null && i < items.length(); i++) {
				db.insertOrThrow("friendScheduleItems", null, rowValues(db, "friendScheduleItems", items.getJSONObject(i)));
			}
			JSONArray messages = response.optJSONArray("userMessages");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				// Messages already kept are skipped so their read flag stays. Only new ones are
				// inserted unread.
				if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { message.optString("serverId") })) {
					ContentValues values = rowValues(db, "userMessages", message);
					values.put("read", 0);
					db.insertOrThrow("userMessages", null, values);
				}
			}
			JSONArray meetings = response.optJSONArray("meetings");
			for (int i = 0; meetings != null && i < meetings.length(); i++) {
				JSONObject meeting = meetings.getJSONObject(i);
				String[] id = new String[] { meeting.optString("serverId") };
				// Each meeting in the answer replaces its old row and attendees. Meetings the
				// server leaves out are kept.
				db.delete("meetings", "serverId = ?", id);
				db.delete("meetingAttendees", "meetingServerId = ?", id);
				ContentValues values = rowValues(db, "meetings", meeting);
				// Marked synced so sendUserInformation does not send them back as changes.
				values.put("synced", 1);
				db.insertOrThrow("meetings", null, values);
				JSONArray attendees = meeting.optJSONArray("attendees");
				for (int j = 0; attendees != null && j < attendees.length(); j++) {
					ContentValues attendee = rowValues(db, "meetingAttendees", attendees.getJSONObject(j));
					attendee.put("meetingServerId", id[0]);
					db.insertOrThrow("meetingAttendees", null, attendee);
				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Updates the user's friends, messages and meetings on the calling thread, then tells the
	 * delegate (when there is one) before returning.
	 */
	public static boolean updateFriendsSync(Context ctx, Delegate delegate) {
		boolean updated = updateFriends(ctx);
		if (delegate != null) {
			delegate.syncDone();
		}
		return updated;
	}

	/**
	 * The values of a row the server sent for the table's columns.
	 */
	private static ContentValues rowValues(SQLiteDatabase db, String table, JSONObject row) throws JSONException {
		List<String> columns = columnsOf(db, table);
		// rowid is dropped here, so rows written through rowValues never set it.
		columns.remove("rowid");
		return columnValues(columns, row);
	}

	/**
	 * The values of a row for those of its keys that are columns (given in lower case).
	 */
	private static ContentValues columnValues(List<String> columns, JSONObject row) throws JSONException {
		ContentValues values = new ContentValues();
		Iterator<?> keys = row.keys();
		while (keys.hasNext()) {
			String column = (String) keys.next();
			// Keys match columns regardless of case. The key keeps its own spelling as the column
			// name, which SQLite accepts because column names are case-insensitive.
			if (!columns.contains(column.toLowerCase(Locale.US))) {
				continue;
			}
			Object value = row.get(column);
			if (value == JSONObject.NULL) {
				values.putNull(column);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(column, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(column, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				values.put(column, ((Boolean) value) ? 1 : 0);
			} else {
				values.put(column, value.toString());
			}
		}
		return values;
	}

	// Social, photos, profile

	/**
	 * Sends the picture at the URI to the server as the user's profile picture. Runs on the
	 * calling thread.
	 * @return whether the server took it
	 */
	public static boolean uploadProfilePicture(Context ctx, Uri picture) {
		try {
			// The whole picture is read into memory and sent as it is.
			byte[] data = readAll(ctx.getContentResolver().openInputStream(picture));
			return post(profilePictureUrl(ctx, "uploadProfilePicture"), "image/jpeg", data) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes the user's profile picture from the server, on a background thread.
	 */
	public static void deleteProfilePicture(final Context ctx) {
		new Thread(new Runnable() {
			public void run() {
				try {
					post(profilePictureUrl(ctx, "deleteProfilePicture"), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The server's profile picture endpoint of the action, for this device.
	 */
	private static String profilePictureUrl(Context ctx, String action) throws IOException {
		return "https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/" + action
				+ "?device_id=" + URLEncoder.encode(deviceId(ctx), "UTF-8") + "&install_id=" + URLEncoder.encode(Installation.id(ctx), "UTF-8");
	}

	// Leads and surveys
	/**
	 * Replaces the registrants of UserDatabase with those of the sync: each badge's record with its
	 * serverId md5(abbreviation + badge id), the names, and the rest encrypted under that key (see
	 * SecurityUtils), which lead capture opens once the badge is scanned or typed.
	 */
	private static void saveRegistrants(Context ctx, JSONArray registrants) throws JSONException {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			db.delete("registrants", null, null);
			for (int i = 0; i < registrants.length(); i++) {
				JSONObject registrant = registrants.getJSONObject(i);
				ContentValues values = new ContentValues();
				// serverId is required and a missing one fails the whole batch. The other fields
				// become null when missing.
				values.put("serverId", registrant.getString("serverId"));
				values.put("firstName", registrant.optString("firstName", null));
				values.put("lastName", registrant.optString("lastName", null));
				values.put("data", registrant.optString("data", null));
				db.insertOrThrow("registrants", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// the launcher (Shell)

	/**
	 * Whether the device has the store's app, through which the app's updates are offered.
	 */
	public static boolean checkIfMarketAccess(Context ctx) {
		try {
			// Throws NameNotFoundException when the package is not installed.
			ctx.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
