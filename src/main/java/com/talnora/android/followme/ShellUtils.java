package com.talnora.android.followme;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;
import com.talnora.android.followme.test_show.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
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
		// With no show open, names are not scoped, just as in getShellSharedPreferences.
		String abbreviation = SyncEngine.abbreviation(ctx);
		if (abbreviation == null) {
			return ctx.getSharedPreferences(name, mode);
		}
		// Show "abc" and name "settings" give "abc_settings"; uninstallShowSync finds a show's
		// preferences by this prefix.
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
		// Show "abc" gives files/abc.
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
			// Only a successful refresh that was not cancelled writes this file.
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
		// optString gives the default for a key the strings do not hold.
		if (data != null && data.optJSONObject("strings") != null) {
			return data.optJSONObject("strings").optString(key, defaultValue);
		}
		return defaultValue;
	}

	// the launcher's list of shows (Shell, ShowDetail)

	public interface ShellRefreshDelegate {
		void syncComplete(boolean isFirstSync, boolean success, SimpleSectionAdapter<FMShow> adapter);
	}

	public interface UpdateAdapterDelegate {
		void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter);
	}

	public interface UninstallShowCompleteListener {
		void onShowUninstalled(String abbreviation, boolean success);
	}

	/** Counts the refreshes started, so that one cancelled or overtaken writes nothing. */
	private static int refreshCount;
	private static boolean updateCancelled;
	/** The dialogs ShellUtils shows, dismissed by dismissDialogs. */
	private static final List<Dialog> dialogs = new ArrayList<Dialog>();

	/**
	 * Fetches the launcher's data (its name, strings, settings, the versions of the app and the
	 * shows) from the server on a background thread, sending the launcher's statistics with the
	 * request, and keeps it for getShellData. The delegate is told on the main thread, with the
	 * list's new adapter on success; a refresh cancelled meanwhile keeps nothing and fails.
	 */
	public static void refreshShell(final Context ctx, final ShellRefreshDelegate delegate, final boolean isFirstSync, final String searchText) {
		final int refresh;
		synchronized (ShellUtils.class) {
			// Each refresh takes a new number, so only the newest may write. The flag is cleared
			// so that a cancel aimed at an earlier refresh does not stop this one.
			refresh = ++refreshCount;
			updateCancelled = false;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				try {
					JSONArray stats = ShellStats.pending(ctx);
					JSONObject body = new JSONObject();
					body.put("device_id", SyncEngine.deviceId(ctx));
					body.put("install_id", Installation.id(ctx));
					body.put("stats", stats);
					String answer = SyncEngine.post("https://" + SyncEngine.getServerUrl(ctx) + "/shell/android/shows", "application/json", body.toString().getBytes("UTF-8"));
					if (answer != null) {
						JSONObject data = new JSONObject(answer);
						// The statistics count as sent once the server answered, even if this
						// refresh is cancelled. Only the entries read before posting are dropped.
						ShellStats.sent(ctx, stats.length());
						synchronized (ShellUtils.class) {
							// The check and the write share the lock with cancelRefresh. A cancel
							// made before the write keeps nothing; one made after keeps the data,
							// but the delegate still hears of a failure.
							if (!isRefreshCancelled(refresh)) {
								FileOutputStream file = new FileOutputStream(new File(ctx.getFilesDir(), SHELL_DATA_FILE));
								file.write(data.toString().getBytes("UTF-8"));
								file.close();
								success = true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The shows are read here, off the main thread, from the file just written.
				final ArrayList<FMShow> shows = success ? findShows(ctx, searchText) : null;
				handler.post(new Runnable() {
					public void run() {
						// Checked again on the main thread, so a cancel or a newer refresh in the
						// meantime reports a failure with no adapter.
						boolean done = shows != null && !isRefreshCancelled(refresh);
						delegate.syncComplete(isFirstSync, done, done ? makeAdapter(ctx, shows) : null);
					}
				});
			}
		}).start();
	}

	private static synchronized boolean isRefreshCancelled(int refresh) {
		return refresh != refreshCount || updateCancelled;
	}

	/**
	 * Stops the refresh that is running: it keeps nothing and tells its delegate it failed.
	 */
	public static synchronized void cancelRefresh() {
		updateCancelled = true;
	}

	/**
	 * Whether the last refresh started was cancelled.
	 */
	public static synchronized boolean isUpdateCancelled() {
		return updateCancelled;
	}

	/**
	 * Makes the list's adapter from the shows kept, those matching the search text (in their
	 * name, location or abbreviation) by section: installed, featured, upcoming and past. With
	 * inBackground the shows are read on a background thread; the delegate is told on the main
	 * thread.
	 */
	public static void updateAdapter(final Context ctx, boolean inBackground, final String searchText, final UpdateAdapterDelegate delegate) {
		if (!inBackground) {
			delegate.adapterUpdateComplete(makeAdapter(ctx, findShows(ctx, searchText)));
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<FMShow> shows = findShows(ctx, searchText);
				handler.post(new Runnable() {
					public void run() {
						delegate.adapterUpdateComplete(makeAdapter(ctx, shows));
					}
				});
			}
		}).start();
	}

	/**
	 * Every show of the launcher's data, as the server lists them.
	 */
	public static ArrayList<FMShow> getAllShows(Context ctx) {
		ArrayList<FMShow> shows = new ArrayList<FMShow>();
		JSONObject data = getShellData(ctx);
		JSONArray list = data == null ? null : data.optJSONArray("shows");
		for (int i = 0; list != null && i < list.length(); i++) {
			shows.add(new FMShow(list.optJSONObject(i)));
		}
		return shows;
	}

	/**
	 * The show of that abbreviation (with underscores or hyphens), or null.
	 */
	public static FMShow getShow(Context ctx, String abbreviation) {
		// Abbreviations are compared in their hyphen form, so "my_show" finds "my-show".
		String key = abbreviation.replace("_", "-");
		for (FMShow show : getAllShows(ctx)) {
			if (show.abbreviation.equals(key)) {
				return show;
			}
		}
		return null;
	}

	/**
	 * Whether the show was downloaded: its files hold a synced show record.
	 */
	public static boolean isShowInstalled(Context ctx, FMShow show) {
		// The show's folder is named by the hyphen form of its abbreviation.
		return new File(new File(ctx.getFilesDir(), show.abbreviation.replace("_", "-")), "show.json").isFile();
	}

	/**
	 * The section's number is both its place in the sort and its index into makeAdapter's titles.
	 */
	private static final int SECTION_INSTALLED = 0, SECTION_FEATURED = 1, SECTION_UPCOMING = 2, SECTION_PAST = 3;

	private static int section(Context ctx, FMShow show, long now) {
		if (isShowInstalled(ctx, show)) {
			return SECTION_INSTALLED;
		} else if (show.featured) {
			return SECTION_FEATURED;
		} else if (show.endDate == null || show.endDate.getTimeInMillis() >= now) {
			return SECTION_UPCOMING;
		}
		return SECTION_PAST;
	}

	/**
	 * The shows matching the search text, by section, each section by start date.
	 */
	private static ArrayList<FMShow> findShows(final Context ctx, String searchText) {
		final long now = System.currentTimeMillis();
		// A null or blank search matches every show. Case is folded in the default locale.
		String search = searchText == null ? "" : searchText.trim().toLowerCase(Locale.getDefault());
		ArrayList<FMShow> shows = new ArrayList<FMShow>();
		for (FMShow show : getAllShows(ctx)) {
			if (search.length() == 0 || show.name.toLowerCase(Locale.getDefault()).contains(search)
					|| (show.location != null && show.location.toLowerCase(Locale.getDefault()).contains(search))
					|| show.abbreviation.toLowerCase(Locale.getDefault()).contains(search)) {
				shows.add(show);
			}
		}
		Collections.sort(shows, new Comparator<FMShow>() {
			public int compare(FMShow a, FMShow b) {
				// The time is fixed for the whole sort, so no show changes section partway through
				// and the order stays consistent.
				int bySection = section(ctx, a, now) - section(ctx, b, now);
				if (bySection != 0) {
					return bySection;
				}
				// A show with no start date comes first in its section; equal start dates fall
				// back to the name.
				long aStart = a.startDate == null ? 0 : a.startDate.getTimeInMillis();
				long bStart = b.startDate == null ? 0 : b.startDate.getTimeInMillis();
				return aStart < bStart ? -1 : (aStart > bStart ? 1 : a.name.compareTo(b.name));
			}
		});
		return shows;
	}

	private static SimpleSectionAdapter<FMShow> makeAdapter(final Context ctx, final ArrayList<FMShow> shows) {
		final long now = System.currentTimeMillis();
		final String[] titles = { localizeString(ctx, "Installed Shows"), localizeString(ctx, "Featured Shows"),
				localizeString(ctx, "Upcoming Shows"), localizeString(ctx, "Past Shows") };
		BaseAdapter rows = new BaseAdapter() {
			public int getCount() {
				return shows.size();
			}

			public Object getItem(int position) {
				return shows.get(position);
			}

			public long getItemId(int position) {
				// Ids are positions, so they change when the list is rebuilt.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, parent, false);
				FMShow show = shows.get(position);
				TextView title = (TextView) row.findViewById(R.id.list_complex_title);
				title.setText(show.name);
				StringBuilder caption = new StringBuilder();
				if (show.startDate != null) {
					caption.append(new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(show.startDate.getTime()));
				}
				// A location holding the text "null" counts as none.
				if (show.location != null && show.location.length() > 0 && !show.location.equals("null")) {
					caption.append(caption.length() > 0 ? " - " : "").append(show.location);
				}
				TextView captionView = (TextView) row.findViewById(R.id.list_complex_caption);
				captionView.setText(caption);
				captionView.setVisibility(caption.length() > 0 ? View.VISIBLE : View.GONE);
				ListUtils.setTitleViewParams(title);
				ListUtils.enforceTextSizeLimits(ctx, title);
				return row;
			}
		};
		return new SimpleSectionAdapter<FMShow>(ctx, rows, new SimpleSectionAdapter.Sectionizer<FMShow>() {
			public String getSectionTitleForItem(FMShow show) {
				// findShows sorted the shows by section, so each section's rows lie together under
				// one title.
				return titles[section(ctx, show, now)];
			}
		});
	}

	/**
	 * Removes a downloaded show from the device, its files and preferences, on a background thread
	 * behind a progress dialog; the listener is told on the main thread.
	 */
	public static void uninstallShowSync(final Context ctx, final String abbreviation, final UninstallShowCompleteListener listener) {
		final String key = abbreviation.replace("_", "-");
		final ProgressDialog progress = new ProgressDialog(ctx);
		progress.setMessage(localizeString(ctx, "Uninstalling") + "...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		dialogs.add(progress);
		// When the open show is removed, its databases are closed and it stops being the open show
		// before its files go.
		if (key.equals(SyncEngine.abbreviation(ctx))) {
			resetDatabases(ctx);
			ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
		}
		File prefsDir = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
		String[] prefsFiles = prefsDir.list();
		for (int i = 0; prefsFiles != null && i < prefsFiles.length; i++) {
			// A show's preferences are "<key>_<name>.xml"; dropping the 4 characters of ".xml"
			// gives the name to clear. They are cleared, not deleted.
			if (prefsFiles[i].startsWith(key + "_") && prefsFiles[i].endsWith(".xml")) {
				ctx.getSharedPreferences(prefsFiles[i].substring(0, prefsFiles[i].length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				File dir = new File(ctx.getFilesDir(), key);
				deleteRecursively(dir);
				// Success only when the folder itself is gone; any file that fails to delete keeps
				// it there.
				final boolean success = !dir.exists();
				handler.post(new Runnable() {
					public void run() {
						if (progress.isShowing()) {
							progress.dismiss();
						}
						dialogs.remove(progress);
						listener.onShowUninstalled(abbreviation, success);
					}
				});
			}
		}).start();
	}

	private static void deleteRecursively(File file) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteRecursively(children[i]);
		}
		file.delete();
	}

	/**
	 * Dismisses the dialogs ShellUtils shows, so that none outlives its window.
	 */
	public static void dismissDialogs() {
		for (Dialog dialog : new ArrayList<Dialog>(dialogs)) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialogs.clear();
	}

	private static int versionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown version counts as 0, so any positive server version is newer.
			return 0;
		}
	}

	/**
	 * Whether the server offers a newer version of the app than this one.
	 */
	public static boolean isUpdateAvailable(Context ctx) {
		JSONObject data = getShellData(ctx);
		// A missing key reads as 0, which is never above a real version.
		return data != null && data.optInt("latest_android_version", 0) > versionCode(ctx);
	}

	/**
	 * Whether the server no longer serves this version of the app.
	 */
	public static boolean isUpdateRequired(Context ctx) {
		JSONObject data = getShellData(ctx);
		return data != null && data.optInt("minimum_android_version", 0) > versionCode(ctx);
	}

	/**
	 * Whether this app replaced the single-show app of its show: that app's data sits at the top
	 * of the files directory, not in a folder of its show.
	 */
	public static boolean isMSAUpgrade(Context ctx) {
		return new File(ctx.getFilesDir(), "show.json").isFile();
	}

	/**
	 * Whether the show is the one the single-show app held (the show of BuildConfig's package),
	 * in an app that replaced it.
	 */
	public static boolean isAbbrMSAUpgrade(Context ctx, String abbreviation) {
		// com.talnora.android.followme.test_show.BuildConfig gives the package's last part,
		// "test_show", compared as "test-show".
		String name = BuildConfig.class.getName();
		name = name.substring(0, name.lastIndexOf('.'));
		String legacy = name.substring(name.lastIndexOf('.') + 1);
		return isMSAUpgrade(ctx) && abbreviation.replace("_", "-").equals(legacy.replace("_", "-"));
	}

	/**
	 * Gives the view a background of the colour with rounded corners (radii as for
	 * RoundRectShape), on the main thread when onUiThread is set and the context is an activity.
	 */
	public static void roundCorners(Context ctx, final View view, int color, float[] radii, boolean onUiThread) {
		final ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
		background.getPaint().setColor(color);
		Runnable set = new Runnable() {
			public void run() {
				view.setBackgroundDrawable(background);
			}
		};
		// Otherwise the background is set on the calling thread.
		if (onUiThread && ctx instanceof Activity) {
			((Activity) ctx).runOnUiThread(set);
		} else {
			set.run();
		}
	}

	/**
	 * A copy of the bitmap with rounded corners, or null for none.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 lets the cut-off corners be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// One eighth of the shorter side: a 160 x 80 bitmap gets a radius of 10.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn, so its corners stay
		// clear.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
