package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;

/**
 * Downloads the premium documents the user has bought (or that are free) into the show's files
 * ("premium"), as userPremiumDownloads rows that PremiumDownloads lists. DownloadsManager's queue
 * does the work.
 */
public class PremiumDownloadManager {

	private static final String TABLE = "userPremiumDownloads";
	private static final String DIRECTORY = "premium";

	/**
	 * Queues the document at the url, unless it is already downloaded or queued.
	 * @param serverId the premium document's server id
	 */
	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		// The application context is used, so the queued download does not keep the calling
		// screen.
		Context app = ctx.getApplicationContext();
		// Downloads are de-duplicated by url: the same url under another serverId still counts as
		// queued.
		if (UserDatabase.queryHasResults(app, "SELECT rowid FROM " + TABLE + " WHERE url = ?", new String[] { url })) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("serverId", serverId);
		values.put("name", name);
		values.put("url", url);
		// The local file is derived from the url, under the "premium" directory.
		DownloadsManager.add(app, TABLE, values, DownloadsManager.localFile(app, DIRECTORY, url));
	}
}
