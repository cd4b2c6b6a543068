package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A show's rotation of sponsor launch graphics: the show record's "sponsor_graphics" names
 * several of its "graphics" (which the sync downloads), shown in turn, one at most every
 * "sponsor_graphics_interval" minutes when the user comes back to the app. A show with one
 * sponsor graphic ("graphics"' "sponsor") has the legacy launch of LaunchScreen instead.
 */
public class SponsorGraphics {

	private static final String PREFS = "Prefs";
	private static final String NEXT_INDEX = "nextSponsorGraphic";
	private static final String LAST_SHOWN = "sponsorGraphicShown";

	private static JSONArray names(Context ctx, boolean forceReload) {
		JSONArray names = SyncEngine.getShowRecord(ctx, forceReload, true).optJSONArray("sponsor_graphics");
		// A show record without "sponsor_graphics" counts as having none.
		return names == null ? new JSONArray() : names;
	}

	/**
	 * @param forceReload read the show record again (after a sync)
	 */
	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx, boolean forceReload) {
		return names(ctx, forceReload).length() > 1;
	}

	/**
	 * The next graphic of the rotation, scaled to the screen, or null when it is not there; it
	 * counts as shown now.
	 */
	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		JSONArray names = names(ctx, false);
		if (names.length() == 0) {
			return null;
		}
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE);
		// The modulo keeps the stored index in range even after the list shrinks. For example,
		// with 3 names a stored 5 gives index 2 and stores 3, which gives 0 next time.
		int index = prefs.getInt(NEXT_INDEX, 0) % names.length();
		// The graphic is recorded as shown before it loads, so a missing image still advances the
		// rotation.
		prefs.edit().putInt(NEXT_INDEX, index + 1).putLong(LAST_SHOWN, new Date().getTime()).commit();
		JSONObject graphics = SyncEngine.getShowRecord(ctx).optJSONObject("graphics");
		return SyncEngine.fullScreenImage(ctx, names.optString(index), graphics, false);
	}

	/**
	 * Whether the interval has passed since a graphic of the rotation was last shown.
	 */
	public static boolean shouldShowGraphic(Context ctx) {
		long lastShown = ShellUtils.getSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE).getLong(LAST_SHOWN, 0);
		// The interval is in minutes. With 5, it is 300,000 ms.
		long interval = (long) (SyncEngine.positiveFloatNamed(ctx, "sponsor_graphics_interval", 5) * 60 * 1000);
		// When no graphic was ever shown, lastShown is 0, so this is true.
		return new Date().getTime() - lastShown >= interval;
	}
}
