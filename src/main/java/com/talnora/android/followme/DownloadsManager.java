package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's download queue for what the user keeps: show documents, handouts, videos and press
 * items. Each download is a userDownloads row (what Downloads lists), its file kept in the open
 * show's files ("downloads", one file a URL). One background thread works through the queue;
 * the screens that addListener are told on the main thread whenever a download is added, moves
 * on, ends or is deleted. A file already on disk is not fetched again; a failed download leaves
 * neither its row nor its file behind. PremiumDownloadManager queues the premium documents here
 * too, in their own table and folder.
 */
public class DownloadsManager {

	public interface DownloadListener {
		void downloadsChanged();
	}

	private static final String TABLE = "userDownloads";
	private static final String DIRECTORY = "downloads";
	/** How long the queue's thread waits for more work before it ends, in ms. */
	private static final long IDLE_TIME = 5000;
	/** The bytes read between two progress updates of a row. */
	private static final int PROGRESS_STEP = 64 * 1024;

	/**
	 * Copy-on-write, so notifyListeners can iterate on the main thread while screens add or remove
	 * themselves.
	 */
	private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	/** The queued downloads: the context that queued each, its table and rowid. */
	private static final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	/**
	 * Null when no thread runs. It is set and cleared only under the class lock, so at most one
	 * worker exists.
	 */
	private static Thread worker;

	public static void addListener(DownloadListener listener) {
		// A listener is held once, however often it adds itself.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Whether the queue's thread is at work (or waiting a moment for more), so that the rows may
	 * still change.
	 */
	public static synchronized boolean isRunning() {
		// Read under the class lock, the same one next() holds when it clears worker.
		return worker != null;
	}

	/**
	 * Queues the file at the url, unless it is already downloaded or queued.
	 * @param type what it is ("document", "exhibitorHandout", "Video", ...)
	 * @param owningServerId the server id of what it belongs to (an exhibitor, a product...)
	 * @param owningName the name of what it belongs to, the section Downloads lists it under
	 * @param id the server id of the file itself
	 */
	public static void addDownload(Context ctx, String type, String owningServerId, String owningName, String id, String name, String url) {
		// The application context, since it stays in the queue after the calling screen is gone.
		Context app = ctx.getApplicationContext();
		// Any row with this url counts, complete or still queued, so a url is listed only once.
		if (UserDatabase.queryHasResults(app, "SELECT rowid FROM " + TABLE + " WHERE url = ?", new String[] { url })) {
			return;
		}
		File file = localFile(app, DIRECTORY, url);
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("owningServerId", owningServerId);
		values.put("owningName", owningName);
		values.put("id", id);
		values.put("name", name);
		values.put("url", url);
		add(app, TABLE, values, file);
	}

	/**
	 * Deletes the download's file and its row.
	 * @param rowid the userDownloads rowid
	 */
	public static void deleteDownloadedFile(String rowid, Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] { rowid });
		// localPath may be null; the row is deleted either way. A queued download whose row goes
		// here is skipped when its turn comes.
		if (c.moveToFirst() && !c.isNull(0)) {
			new File(c.getString(0)).delete();
		}
		c.close();
		UserDatabase.getDatabase(ctx).delete("userDownloads", "rowid = ?", new String[] { rowid });
		notifyListeners();
	}

	/**
	 * The file of the url in a folder of the show's files: the url's hash and its last path
	 * segment, so that the file keeps its extension.
	 */
	static File localFile(Context ctx, String directory, String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		// For example, a url whose hashCode is 255 and whose last segment is "Guide 2.pdf" gives
		// "ff-Guide_2.pdf". A negative hash comes out as 8 hex digits with no sign.
		String name = Integer.toHexString(url.hashCode()) + (segment == null ? "" : "-" + segment.replaceAll("[^A-Za-z0-9._-]", "_"));
		return new File(new File(ShellUtils.getFilesDir(ctx), directory), name);
	}

	/**
	 * Adds the download's row to the table (userDownloads or userPremiumDownloads): completed at
	 * once when its file is already on disk, else queued.
	 */
	static void add(Context ctx, String table, ContentValues values, File file) {
		values.put("localPath", file.getAbsolutePath());
		values.put("lastAttempt", System.currentTimeMillis());
		// A file already on disk counts as complete at once, at its present size, and is not
		// fetched.
		if (file.isFile()) {
			values.put("amountCompleted", file.length());
			values.put("totalSize", file.length());
			values.put("completed", 1);
			UserDatabase.getDatabase(ctx).insert(table, null, values);
		} else {
			// The row exists before the item is queued, so the worker can read its url and path by
			// rowid.
			long rowid = UserDatabase.getDatabase(ctx).insert(table, null, values);
			synchronized (DownloadsManager.class) {
				queue.add(new Object[] { ctx, table, rowid });
				// Start a thread only when none runs; otherwise wake the one waiting in next().
				if (worker == null) {
					startWorker();
				} else {
					DownloadsManager.class.notifyAll();
				}
			}
		}
		notifyListeners();
	}

	private static void startWorker() {
		worker = new Thread(new Runnable() {
			public void run() {
				Object[] item;
				while ((item = next()) != null) {
					download((Context) item[0], (String) item[1], (Long) item[2]);
				}
			}
		}, "DownloadsManager");
		// A daemon, so it does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * The next queued download; null (and the thread ends) when none came for IDLE_TIME.
	 */
	private static synchronized Object[] next() {
		// Waits once, for up to IDLE_TIME. wait releases the lock, so add can queue work and end
		// the wait early with notifyAll.
		if (queue.isEmpty()) {
			try {
				DownloadsManager.class.wait(IDLE_TIME);
			} catch (InterruptedException e) {
				// ends below
			}
		}
		if (queue.isEmpty()) {
			// Cleared under the same lock add checks, so work queued after this starts a new
			// thread instead of sitting in the queue.
			worker = null;
			return null;
		}
		return queue.removeFirst();
	}

	private static void download(Context ctx, String table, long rowid) {
		String[] args = new String[] { Long.toString(rowid) };
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT url, localPath FROM " + table + " WHERE rowid = ?", args);
		// The row was deleted while queued, so there is nothing to fetch.
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		String url = c.getString(0);
		File file = new File(c.getString(1));
		c.close();
		try {
			// Creates the folder on first use.
			file.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 30 s to connect, 60 s for each read.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			try {
				// Only 200 counts; any other status goes to the failure path, which removes the
				// row and file.
				if (connection.getResponseCode() != 200) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				// -1 when the server sends no length; totalSize then follows the bytes read so
				// far.
				long total = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long done = 0, reported = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						// With full 8 KiB reads this updates on every 8th read: at 65536, 131072
						// bytes and so on.
						if (done - reported >= PROGRESS_STEP) {
							reported = done;
							ContentValues values = new ContentValues();
							values.put("amountCompleted", done);
							values.put("totalSize", total > 0 ? total : done);
							UserDatabase.getDatabase(ctx).update(table, values, "rowid = ?", args);
							notifyListeners();
						}
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// Final sizes come from the file, so they are right even without a Content-Length.
			ContentValues values = new ContentValues();
			values.put("amountCompleted", file.length());
			values.put("totalSize", file.length());
			values.put("completed", 1);
			UserDatabase.getDatabase(ctx).update(table, values, "rowid = ?", args);
		} catch (IOException e) {
			e.printStackTrace();
			// Both the partial file and the row go, so a later addDownload of the url queues it
			// afresh.
			file.delete();
			UserDatabase.getDatabase(ctx).delete(table, "rowid = ?", args);
		}
		// Listeners hear of success and failure alike.
		notifyListeners();
	}

	private static void notifyListeners() {
		// Posted to the main looper so that listeners may touch views; callable from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.downloadsChanged();
				}
			}
		});
	}
}
