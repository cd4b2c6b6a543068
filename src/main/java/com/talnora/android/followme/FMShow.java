package com.talnora.android.followme;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * A show of the launcher's list, as the server lists it in the shell data's "shows".
 * The abbreviation is kept in its stored form, with hyphens for underscores.
 */
public class FMShow {

	public String abbreviation;
	public String name;
	public String location;
	public String description;
	/** The URL of the show's icon. */
	public String icon;
	/** The estimated download size in bytes. */
	public long size;
	public Calendar startDate;
	public Calendar endDate;
	public boolean featured;
	public boolean locked;
	/** The code that opens a show still in preview, or null for a show open to all. */
	public String previewCode;

	public FMShow(JSONObject json) {
		// A missing abbreviation becomes "".
		abbreviation = json.optString("abbreviation").replace("_", "-");
		name = json.optString("name");
		location = json.optString("location", null);
		description = json.optString("description", "");
		icon = json.optString("icon", null);
		size = json.optLong("size", 0);
		startDate = calendar(json, "start_date");
		endDate = calendar(json, "end_date");
		featured = json.optBoolean("featured", false);
		locked = json.optBoolean("locked", false);
		// isNull is true for a missing key and for a JSON null alike. optString on a JSON null
		// would give the text "null", so both must map to null here.
		previewCode = json.isNull("preview_code") ? null : json.optString("preview_code");
	}

	/**
	 * A date of the listing, in seconds since 1970, or null when it has none.
	 */
	private static Calendar calendar(JSONObject json, String key) {
		// A missing or null date gives null rather than the 1970 epoch.
		if (json.isNull(key)) {
			return null;
		}
		// In the device's time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(json.optLong(key) * 1000);
		return c;
	}

	/**
	 * Whether the show's content is open: a show the server marks locked stays locked.
	 */
	public boolean isUnlocked(Context ctx) {
		return !locked;
	}

	/**
	 * Whether the show is past its preview: it has no preview code, or it was installed (through
	 * the code) on this device.
	 */
	public boolean isOutOfPreview(Context ctx) {
		// A show with a preview code stays in preview until it is installed on this device.
		return previewCode == null || ShellUtils.isShowInstalled(ctx, this);
	}
}
