package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.shotmobile.R;

import java.text.Collator;

/**
 * What every list screen shares: the row layout, the separator behind section titles, the
 * bounds of the text size in rows and the images loaded into rows.
 */
public class ListUtils {

	/** The smallest text a row shows, in dp. */
	static final float MIN_TEXT_SIZE = 12;
	/** The largest text a row shows, in dp; a large system font scale stops here. */
	static final float MAX_TEXT_SIZE = 26;

	/**
	 * Keeps the text of a row between MIN_TEXT_SIZE and MAX_TEXT_SIZE, whatever size the code
	 * or the system's font scale gave it.
	 */
	public static void enforceTextSizeLimits(Context ctx, TextView tv) {
		// getTextSize is in pixels, so the dp bounds are turned into pixels at the screen's
		// density before comparing. At density 2, for example, 12 dp and 26 dp become 24 px and 52
		// px.
		float size = tv.getTextSize();
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_TEXT_SIZE, ctx.getResources().getDisplayMetrics());
		float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_TEXT_SIZE, ctx.getResources().getDisplayMetrics());
		if (size < min) {
			// The size is set in pixels so that the font scale, already in the measured size, is
			// not applied a second time.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
		} else if (size > max) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
		}
	}

	/**
	 * Compares list text for sections: case and accents do not count, so "é" falls under "E".
	 */
	public static Collator getCollator() {
		// Each call returns a new collator for the locale that is the default at the time of the
		// call.
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		return collator;
	}

	/**
	 * A colour written "#rrggbb" or "#aarrggbb".
	 */
	public static int getColorFromHex(String hex) {
		// Color.parseColor also accepts some colour names. It throws IllegalArgumentException for
		// text it cannot read.
		return Color.parseColor(hex);
	}

	/**
	 * Images of list rows, kept in memory and on disk; the default profile photo stands in while
	 * loading and when there is no image.
	 */
	public static DisplayImageOptions getListDisplayImageOptions() {
		return getListDisplayImageOptions(R.drawable.defaultprofilephoto);
	}

	/**
	 * Images of list rows, kept in memory and on disk, with the placeholder shown while loading,
	 * for a missing address and when loading fails.
	 */
	public static DisplayImageOptions getListDisplayImageOptions(int placeholder) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/**
	 * A new row of the shared list layout (generic_list_row).
	 */
	public static View getListLayout(Context ctx) {
		return getListLayout(ctx, R.layout.generic_list_row);
	}

	public static View getListLayout(Context ctx, int layout) {
		// With no parent, the layout_ attributes of the row's root are not applied here. The row
		// is not attached to anything.
		return LayoutInflater.from(ctx).inflate(layout, null);
	}

	/**
	 * The background of section titles.
	 */
	public static Drawable getListSeparatorImage(Context ctx) {
		return ctx.getResources().getDrawable(R.drawable.list_separator);
	}

	/**
	 * Lifts the row's title from the middle of the row to its top, so that the caption below it
	 * fits.
	 */
	public static void setTitleViewParams(TextView title) {
		// The title must sit in a RelativeLayout, or this cast throws ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
		// A rule value of 0 removes CENTER_VERTICAL and leaves the title's other rules in place.
		params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		// Setting the params again makes the view lay out with the changed rule.
		title.setLayoutParams(params);
	}
}
