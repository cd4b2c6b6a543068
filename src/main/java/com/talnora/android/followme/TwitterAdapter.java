package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of the show's tweets (twitter.json's "rows", each tweet in its "value"): the
 * author's picture, name, text and age. A row is tagged with the picture's URL, so that a
 * screen that is an ImageCaching.Delegate can put the picture in once it is cached.
 */
public class TwitterAdapter extends BaseAdapter {

	private final Context ctx;
	private final JSONArray rows;
	/**
	 * Taken once, when the adapter is made, so every row's age counts from the same moment and
	 * does not grow while the list stays open.
	 */
	private final long now = System.currentTimeMillis();

	public TwitterAdapter(Context ctx, JSONArray rows) {
		this.ctx = ctx;
		// A null array shows an empty list.
		this.rows = rows == null ? new JSONArray() : rows;
	}

	public int getCount() {
		return rows.length();
	}

	/**
	 * The row: a JSONObject with the tweet in "value".
	 */
	public Object getItem(int position) {
		return rows.optJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(ctx).inflate(R.layout.twitter_row, parent, false);
		}
		JSONObject tweet = rows.optJSONObject(position).optJSONObject("value");
		String pictureUrl = tweet.optString("profile_image_url");
		// Set on every bind, recycled rows included, so the tag always names the picture of the
		// tweet the row now shows.
		row.setTag(pictureUrl);

		ImageView picture = (ImageView) row.findViewById(R.id.user_picture);
		Bitmap cached = ImageCaching.imageForURL(ctx, pictureUrl, false);
		// Set even when null, so a recycled row drops the previous tweet's picture.
		picture.setImageBitmap(cached);
		if (cached == null && ctx instanceof ImageCaching.Delegate) {
			ImageCaching.cacheURL(ctx, pictureUrl, (ImageCaching.Delegate) ctx);
		}

		((TextView) row.findViewById(R.id.fromUser)).setText("@" + tweet.optString("from_user"));
		((TextView) row.findViewById(R.id.content)).setText(tweet.optString("text"));
		// "date" is in seconds and now in milliseconds: a date of 1700000000 is 1700000000000 ms.
		long age = now - tweet.optLong("date") * 1000;
		String justNow = SyncEngine.localizeString(ctx, "Just Now");
		String time = Utils.millisToLongDHMS(age, false, justNow);
		((TextView) row.findViewById(R.id.time)).setText(time.equals(justNow) ? time : time + " " + SyncEngine.localizeString(ctx, "ago"));
		return row;
	}
}
