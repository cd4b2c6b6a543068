package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the screens: the translations of the show's content, date and time formats
 * that follow the device, text to HTML, bitmaps and drawables, and a few intents.
 */
public class Utils {

	/**
	 * A span of time that a meeting can take place in, and the staff member (attendee) it belongs
	 * to; null once blocks of several members are merged.
	 */
	public static class MeetingBlock {
		public Date start;
		public Date end;
		public String attendeeId;

		public MeetingBlock(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Told by the schedule view when the user picks a meeting time.
	 */
	public interface ScheduleListener {
		void eventScheduled(MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid);
	}

	/** The height of an action bar icon, in dp. */
	private static final int ACTION_BAR_ICON_SIZE = 32;
	/**
	 * startGmailIntent sends straight to the activity of this package when it is installed.
	 */
	private static final String GMAIL_PACKAGE = "com.google.android.gm";

	private static final long ONE_SECOND = 1000;
	private static final long ONE_MINUTE = 60 * ONE_SECOND;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	/**
	 * Fixed 24-hour days: a duration across a daylight-saving change still counts 24 hours a day.
	 */
	private static final long ONE_DAY = 24 * ONE_HOUR;

	// Translations. The sync fills the translations table like any other: one row per item
	// (type and itemId, the item's rowid), field and language. The language is the show's
	// language of the user ("language" in the show's Prefs); null or the show's default language
	// means the content as it is.

	public static String getExhibitorTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "exhibitor", fieldName, defaultValue, language, rowId);
	}

	public static String getProductTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "product", fieldName, defaultValue, language, rowId);
	}

	public static String getSessionTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "session", fieldName, defaultValue, language, rowId);
	}

	public static String getSpeakerTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "speaker", fieldName, defaultValue, language, rowId);
	}

	public static String getCategoryTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "category", fieldName, defaultValue, language, rowId);
	}

	public static String getPlaceTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "place", fieldName, defaultValue, language, rowId);
	}

	public static String getTrackTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "track", fieldName, defaultValue, language, rowId);
	}

	public static String getAlertTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "alert", fieldName, defaultValue, language, rowId);
	}

	public static String getGeofencedAlertTranslation(Context ctx, String fieldName, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "geofencedAlert", fieldName, defaultValue, language, rowId);
	}

	/**
	 * The name of a track type (the tracks' trackType) in the user's language. A track type has
	 * no row of its own, so its translations are keyed by the type itself.
	 */
	public static String getTrackTypeTranslation(Context ctx, String trackType) {
		// The same "language" preference as the other translations; null means the show's default.
		String language = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", null);
		// The track type is both the default value and the itemId, so a type with no translation
		// shows as it is.
		return getTranslation(ctx, "trackType", "name", trackType, language, trackType);
	}

	/**
	 * Every translation of the field for items of the type in the language, by the item's rowid;
	 * empty when the language is the show's default.
	 */
	public static Map<String, String> getAllTranslationsForField(Context ctx, String fieldName, String type, String language) {
		Map<String, String> translations = new HashMap<String, String>();
		// For the default language the map is empty, and callers keep their own values for every
		// item.
		if (isDefaultLanguage(ctx, language)) {
			return translations;
		}
		// An empty translation counts as none, so the item keeps its default.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT itemId, value FROM translations WHERE type = ? AND fieldName = ? AND language = ? AND value <> ''",
				new String[] { type, fieldName, language });
		while (c.moveToNext()) {
			// An item with several rows keeps the last one read.
			translations.put(c.getString(0), c.getString(1));
		}
		c.close();
		return translations;
	}

	private static String getTranslation(Context ctx, String type, String fieldName, String defaultValue, String language, String itemId) {
		if (isDefaultLanguage(ctx, language)) {
			return defaultValue;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM translations WHERE type = ? AND itemId = ? AND fieldName = ? AND language = ? AND value <> ''",
				new String[] { type, itemId, fieldName, language });
		String value = c.moveToFirst() ? c.getString(0) : defaultValue;
		c.close();
		return value;
	}

	private static boolean isDefaultLanguage(Context ctx, String language) {
		// A show without default_language treats only a null language as the default; any other is
		// looked up.
		return language == null || language.equals(SyncEngine.getShowRecord(ctx).optString("default_language", null));
	}

	/**
	 * The extra fields of a person or speaker (type "person" or "speaker", from the table
	 * personAttributes or speakerAttributes), in the order the show lists them.
	 */
	public static List<Attribute> getAttributes(Context ctx, String type, long rowId) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		// type goes into the table and column names, so it must be "person" or "speaker" exactly.
		// ORDER BY rowid keeps the order the rows were stored in.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, value FROM " + type + "Attributes WHERE " + type + "Id = ? ORDER BY rowid",
				new String[] { Long.toString(rowId) });
		while (c.moveToNext()) {
			Attribute attribute = new Attribute();
			attribute.name = c.getString(0);
			attribute.value = c.getString(1);
			attributes.add(attribute);
		}
		c.close();
		return attributes;
	}

	// Text

	public static String convertPlainTextToHtml(Context ctx, String text) {
		return convertPlainTextToHtml(ctx, text, false, 0);
	}

	public static String convertPlainTextToHtml(Context ctx, String text, int linkifyMask) {
		return convertPlainTextToHtml(ctx, text, false, linkifyMask);
	}

	/**
	 * The text as HTML: line breaks become &lt;br&gt;, characters HTML gives a meaning to are
	 * escaped, and the kinds of links in the mask (Linkify.WEB_URLS, EMAIL_ADDRESSES,
	 * PHONE_NUMBERS...) become links. Simple markup in the text (a &lt;br&gt;, &lt;b&gt; or a
	 * link of its own) is kept, and so are the links it has.
	 * @param trim whether white space around the text is dropped first
	 */
	public static String convertPlainTextToHtml(Context ctx, String text, boolean trim, int linkifyMask) {
		if (trim) {
			text = text.trim();
		}
		// Line breaks become <br> before Html.fromHtml, which would otherwise fold them into
		// spaces. "\r\n" is replaced first, so a CRLF ending leaves no carriage return behind.
		Spannable spannable = new SpannableString(Html.fromHtml(text.replace("\r\n", "\n").replace("\n", "<br>")));
		// The text's own links and their places are taken before Linkify runs.
		URLSpan[] ownLinks = spannable.getSpans(0, spannable.length(), URLSpan.class);
		int[] starts = new int[ownLinks.length];
		int[] ends = new int[ownLinks.length];
		for (int i = 0; i < ownLinks.length; i++) {
			starts[i] = spannable.getSpanStart(ownLinks[i]);
			ends[i] = spannable.getSpanEnd(ownLinks[i]);
		}
		Linkify.addLinks(spannable, linkifyMask);
		// Linkify drops the links that were there; they come back in place of any found inside
		// them.
		for (int i = 0; i < ownLinks.length; i++) {
			for (URLSpan found : spannable.getSpans(starts[i], ends[i], URLSpan.class)) {
				spannable.removeSpan(found);
			}
			spannable.setSpan(ownLinks[i], starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return Html.toHtml(spannable);
	}

	/**
	 * A byte count for people to read, as "512 B", "1.5 kB" (si: powers of 1000) or "1.5 KiB"
	 * (powers of 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Under one unit the count is given whole: 999 with si is "999 B".
		if (bytes < unit) {
			return bytes + " B";
		}
		double value = bytes;
		int exp = 0;
		// A value that would round to 1000.0 of one unit is shown as 1.0 of the next.
		while (value >= unit - 0.05 && exp < 6) {
			value /= unit;
			exp++;
		}
		// exp is at least 1 here, since bytes of at least one unit always pass the loop once.
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// String.format follows the default locale, so the decimal mark can be a comma.
		return String.format("%.1f %sB", value, prefix);
	}

	/**
	 * How long the duration is, in words: "2 days", or with allUnits "2 days, 3 hours and 1
	 * second"; justNow under a second.
	 */
	public static String millisToLongDHMS(long duration, boolean allUnits, String justNow) {
		// Negative durations give justNow too.
		if (duration < ONE_SECOND) {
			return justNow;
		}
		long[] units = { ONE_DAY, ONE_HOUR, ONE_MINUTE, ONE_SECOND };
		String[] names = { "day", "hour", "minute", "second" };
		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < units.length; i++) {
			// 93784000 ms is 1 day, 2 hours, 3 minutes and 4 seconds; milliseconds under a second
			// are dropped.
			long count = duration / units[i];
			if (count > 0) {
				parts.add(count + " " + names[i] + (count > 1 ? "s" : ""));
				duration -= count * units[i];
				// Without allUnits only the largest unit, truncated: 47 hours gives "1 day".
				if (!allUnits) {
					break;
				}
			}
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				// The last part follows " and ", the others ", ".
				text.append(i == parts.size() - 1 ? " and " : ", ");
			}
			text.append(parts.get(i));
		}
		return text.toString();
	}

	// Dates. Each call makes a new format, so that callers can set its time zone.

	/**
	 * A day, as "Mon, Jan 5, 2026".
	 */
	public static SimpleDateFormat getDateFormat(Context ctx) {
		// Day and month names follow the default locale. SimpleDateFormat is not thread safe
		// either, another reason for a new one each call.
		return new SimpleDateFormat(datePattern());
	}

	/**
	 * A time of day, as "2:30 PM" or "14:30" after the device's 12/24-hour setting.
	 */
	public static SimpleDateFormat getTimeFormat(Context ctx) {
		return new SimpleDateFormat(timePattern(ctx));
	}

	/**
	 * The date format, a space and the time format, so that a date caption and a time caption
	 * joined by a space parse back.
	 */
	public static SimpleDateFormat getDateTimeFormat(Context ctx) {
		return new SimpleDateFormat(datePattern() + " " + timePattern(ctx));
	}

	private static String datePattern() {
		return "EEE, MMM d, yyyy";
	}

	private static String timePattern(Context ctx) {
		// The 12-hour form has no leading zero on the hour.
		return DateFormat.is24HourFormat(ctx) ? "HH:mm" : "h:mm a";
	}

	// Sizes and colours

	public static int dpToPx(Context ctx, int dp) {
		// 32 dp at density 1.5 is 48 px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	/**
	 * The opaque colour of a decimal RGB number, as the show's styles give colours (105170 is
	 * 0x019AD2).
	 */
	public static int getColorFromDecimal(int decimal) {
		// Bits above the lowest 24 are ignored, and alpha is always 0xFF.
		return Color.rgb((decimal >> 16) & 0xFF, (decimal >> 8) & 0xFF, decimal & 0xFF);
	}

	/**
	 * The bytes in the directory and everything below it; 0 when it does not exist.
	 */
	public static long dirSize(File dir) {
		long size = 0;
		// listFiles gives null for a missing path or a plain file, so both count as 0.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? dirSize(file) : file.length();
			}
		}
		return size;
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.PRODUCT.equals("sdk")
				|| Build.PRODUCT.equals("google_sdk");
	}

	// Drawables

	/**
	 * The drawable at the height of an action bar icon, its width in proportion.
	 */
	public static Drawable getActionBarDrawable(Context ctx, int resId) {
		Drawable drawable = ctx.getResources().getDrawable(resId);
		int height = dpToPx(ctx, ACTION_BAR_ICON_SIZE);
		int width = height;
		// A drawable without an intrinsic size is drawn square. A 64×32 drawable at density 2 is
		// drawn 128×64 px.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			width = Math.round((float) height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
		}
		return resizeDrawable(ctx, resId, width, height);
	}

	public static Drawable getActionBarFavoriteSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.favorite_selected);
	}

	public static Drawable getActionBarFavoriteUnSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.favorite);
	}

	public static Drawable getActionBarVisitedSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.checked);
	}

	public static Drawable getActionBarVisitedUnSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.unchecked);
	}

	public static Drawable getActionBarFilterSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.funnel_small_active);
	}

	public static Drawable getActionBarFilterUnSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.funnel_small);
	}

	/**
	 * The drawable drawn at the given size (pixels).
	 */
	public static Drawable resizeDrawable(Context ctx, int resId, int width, int height) {
		Drawable drawable = ctx.getResources().getDrawable(resId);
		// ARGB_8888 keeps transparency. Width and height must be positive, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}

	// Bitmaps

	/**
	 * The image resource decoded at the smallest power-of-two reduction that still covers the
	 * requested size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the size is read, into outWidth and outHeight; no pixels
		// are decoded.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The image at the URL, downloaded and decoded like decodeSampledBitmapFromResource.
	 */
	public static Bitmap decodeSampledBitmapFromURL(String url, int reqWidth, int reqHeight) throws IOException {
		byte[] data = SyncEngine.download(url);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The picture behind the URI, decoded small: its longer side is reduced by powers of two
	 * while it stays at least size pixels.
	 */
	public static Bitmap getThumbnail(Context ctx, Uri uri, int size) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int longest = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Halving stops before the longer side drops under size: 4000 px for 300 gives 8, 500 px.
		while (longest / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = ctx.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// Doubles while both halved sides still reach the request: 4000×3000 for 500×500 gives 4,
		// decoded at 1000×750.
		while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * The bitmap made no larger than maxSize on its longer side, keeping its proportions; a
	 * smaller one is returned as it is.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxSize && height <= maxSize) {
			return bitmap;
		}
		// 4000×3000 with maxSize 1000 gives scale 0.25, 1000×750. Math.max keeps a very thin image
		// at least one pixel across.
		float scale = (float) maxSize / Math.max(width, height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
	}

	/**
	 * The bitmap of the picture at the URI turned upright, after the orientation the camera
	 * wrote in the picture's EXIF data.
	 */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) throws IOException {
		ExifInterface exif = new ExifInterface(getRealPathFromURI(ctx, uri));
		int degrees;
		// Only the three rotations are handled; a flipped or transposed orientation, or none,
		// leaves the bitmap as it is.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		default:
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A new bitmap; the input one is left as it was.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The file path of a media store URI (its DATA column); a file URI's own path.
	 */
	public static String getRealPathFromURI(Context ctx, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor c = ctx.getContentResolver().query(uri, projection, null, null, null);
		// A null cursor, as for a file URI, falls back to the URI's own path.
		if (c == null) {
			return uri.getPath();
		}
		// No row gives null.
		String path = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		c.close();
		return path;
	}

	// Intents and dialogs

	/**
	 * The store's page of the app, in the store app or else in the browser.
	 */
	public static void openPlayStoreApp(Context ctx, String packageName) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			// No app takes market: links, so the store's web page opens in the browser.
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Starts an e-mail with the HTML as its body: in Gmail when it is installed, since it keeps
	 * the formatting, else in the mail app the user chooses.
	 */
	public static void startGmailIntent(Context ctx, String html) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		// Passed as styled text, so the formatting travels with the body.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
		for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(intent, 0)) {
			if (info.activityInfo.packageName.equals(GMAIL_PACKAGE)) {
				// Points the intent at Gmail's own activity, so no chooser is shown.
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				ctx.startActivity(intent);
				return;
			}
		}
		ctx.startActivity(Intent.createChooser(intent, SyncEngine.localizeString(ctx, "Email")));
	}

	/**
	 * The actions for a handout or document as a list dialog; choosing the item at a position
	 * runs the listener at the same position.
	 */
	public static void showHandoutMenu(Context ctx, List<String> menuItems, final List<DialogInterface.OnClickListener> listeners) {
		new AlertDialog.Builder(ctx)
				.setItems(menuItems.toArray(new String[menuItems.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// menuItems and listeners must have the same length and order.
						listeners.get(which).onClick(dialog, which);
					}
				})
				.show();
	}
}
