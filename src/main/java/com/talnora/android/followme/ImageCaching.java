package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps files by URL in the open show's files ("images", one file a URL named by the MD5 of the
 * URL): images, and the audio of guided tours. Universal Image Loader does the work: its
 * downloader fetches the URL and its disk cache stores the file. Downloads run on a few
 * background threads, high-priority ones first. The delegates registered for a URL are told on
 * the main thread, once, when it has been cached (at once when it already was), and forgotten
 * when its download fails.
 *
 * The methods that take a "download" flag download a missing file on the calling thread when it
 * is true; with false they only look in the cache.
 */
public class ImageCaching {

	public interface Delegate {
		void imageCached(String url);
	}

	private static final String TAG = "ImageCaching";
	private static final String DIRECTORY = "images";
	/**
	 * Core and maximum sizes are equal and the queue is unbounded, so there are always 3 threads
	 * at most.
	 */
	private static final int THREADS = 3;

	private static final Map<String, List<Delegate>> delegates = new HashMap<String, List<Delegate>>();
	/** Downloads queued or running, by the file they fill. */
	private static final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * The priority queue orders waiting Downloads by compareTo. Only execute is used: submit would
	 * wrap them in a FutureTask, which is not Comparable, and the queue would throw
	 * ClassCastException.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 0, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "ImageCaching");
					// Daemon threads do not keep the process alive.
					thread.setDaemon(true);
					return thread;
				}
			});
	/**
	 * Breaks ties between downloads of one priority in the order they were asked for. It is only
	 * changed under the class lock.
	 */
	private static long downloadCount;

	private static class Download implements Runnable, Comparable<Download> {
		final Context ctx;
		final DiskCache cache;
		final String url;
		final long order;
		boolean highPriority;

		Download(Context ctx, DiskCache cache, String url, boolean highPriority, long order) {
			this.ctx = ctx;
			this.cache = cache;
			this.url = url;
			this.highPriority = highPriority;
			this.order = order;
		}

		public void run() {
			// Checked again, since a download on a calling thread may have stored the file
			// meanwhile.
			boolean cached = cache.get(url).exists() || store(ctx, cache, url);
			synchronized (ImageCaching.class) {
				// Removed before the delegates are told, so a later cache call sees the file or
				// queues a new download. The key is the file path, which one URL always maps to.
				downloads.remove(cache.get(url).getAbsolutePath());
			}
			if (cached) {
				tellDelegates(url);
			} else {
				// After a failure the delegates are dropped; they must register again for a retry.
				forgetDelegates(url);
			}
		}

		public int compareTo(Download other) {
			if (highPriority != other.highPriority) {
				// High priority first, then the earliest asked.
				return highPriority ? -1 : 1;
			}
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}
	}

	/**
	 * The cached image decoded, or null when it is not cached (or the download fails).
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean download) {
		File file = cachedFile(ctx, url, download);
		// Also null when the file cannot be decoded.
		return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * The path of the cached file, or null when it is not cached.
	 */
	public static String localPathForURL(Context ctx, String url, boolean download) {
		File file = cachedFile(ctx, url, download);
		return file == null ? null : file.getAbsolutePath();
	}

	/**
	 * The file: URL of the cached file (for pages and players), or null when it is not cached.
	 */
	public static Uri localURLForURL(Context ctx, String url, boolean download) {
		File file = cachedFile(ctx, url, download);
		return file == null ? null : Uri.fromFile(file);
	}

	public static boolean imageDownloaded(Context ctx, String url) {
		return cachedFile(ctx, url, false) != null;
	}

	/**
	 * Downloads the URL in the background unless it is cached; the delegate, if any, is told when
	 * it is.
	 */
	public static void cacheURL(Context ctx, String url, Delegate delegate) {
		cache(ctx, url, delegate, false);
	}

	/**
	 * Like cacheURL, but the download goes before every normal one that has not started.
	 */
	public static void cacheHighPriorityURL(Context ctx, String url, Delegate delegate) {
		cache(ctx, url, delegate, true);
	}

	public static void deleteImage(Context ctx, String url) {
		// Removes the file only; registered delegates stay.
		diskCache(ctx).remove(url);
	}

	/**
	 * Has the delegate told when the URL is cached, by whichever call downloads it.
	 */
	public static synchronized void addDelegate(Delegate delegate, String url) {
		List<Delegate> list = delegates.get(url);
		if (list == null) {
			list = new ArrayList<Delegate>();
			delegates.put(url, list);
		}
		// A delegate registered twice is told once.
		if (!list.contains(delegate)) {
			list.add(delegate);
		}
	}

	/**
	 * Stops telling the delegate about any URL.
	 */
	public static synchronized void removeDelegate(Delegate delegate) {
		for (List<Delegate> list : delegates.values()) {
			list.remove(delegate);
		}
	}

	private static void cache(Context ctx, String url, Delegate delegate, boolean highPriority) {
		// Check and queue happen under one lock, so two calls for one URL queue a single download.
		synchronized (ImageCaching.class) {
			if (delegate != null) {
				addDelegate(delegate, url);
			}
			DiskCache cache = diskCache(ctx);
			File file = cache.get(url);
			if (!file.exists()) {
				Download download = downloads.get(file.getAbsolutePath());
				if (download == null) {
					download = new Download(ctx.getApplicationContext(), cache, url, highPriority, downloadCount++);
					downloads.put(file.getAbsolutePath(), download);
					executor.execute(download);
				} else if (highPriority && !download.highPriority && executor.remove(download)) {
					download.highPriority = true;
					executor.execute(download);
				}
				// The delegates are told when the download ends.
				return;
			}
		}
		// Already cached: told at once, outside the lock, since tellDelegates takes it itself.
		tellDelegates(url);
	}

	private static File cachedFile(Context ctx, String url, boolean download) {
		if (url == null) {
			return null;
		}
		DiskCache cache = diskCache(ctx);
		File file = cache.get(url);
		// The download runs on the calling thread, so a caller passing true must not be on the
		// main thread.
		if (!file.exists() && download && store(ctx, cache, url)) {
			tellDelegates(url);
		}
		return file.exists() ? file : null;
	}

	private static boolean store(Context ctx, DiskCache cache, String url) {
		try {
			InputStream in = new BaseImageDownloader(ctx).getStream(url, null);
			try {
				return cache.save(url, in, null);
			} finally {
				// Closed even when save throws.
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Unable to cache " + url, e);
			return false;
		}
	}

	private static void tellDelegates(final String url) {
		final List<Delegate> told;
		synchronized (ImageCaching.class) {
			// Taken out under the lock, so each delegate is told once per registration.
			told = delegates.remove(url);
		}
		if (told == null || told.isEmpty()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Delegate delegate : told) {
					delegate.imageCached(url);
				}
			}
		});
	}

	private static synchronized void forgetDelegates(String url) {
		delegates.remove(url);
	}

	private static DiskCache diskCache(Context ctx) {
		// A new cache object on each call, over the same directory; MD5 names give one URL the
		// same file every time.
		return new UnlimitedDiskCache(new File(ShellUtils.getFilesDir(ctx), DIRECTORY), null, new Md5FileNameGenerator());
	}
}
