/*
 * Exercises the image cache against the stub server's files. Caching a URL stores the file under
 * the show's files directory and tells the delegate on the main thread, and asking again for a
 * cached URL tells it again. Fetching a missing image with the download flag returns the bitmap on
 * the calling thread. A failed download tells no delegate, and neither does a delegate that was
 * removed. Each test records delegate calls in the shared told list and idles the main looper to
 * deliver them.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCachingTest {

	private static final String LOGO = "https://static.vendor.example/test_show/logo.png";

	/** Delegates' calls, with whether each came on the main thread. */
	private final List<String> told = new ArrayList<String>();

	private ImageCaching.Delegate delegate() {
		return new ImageCaching.Delegate() {
			@Override
			public void imageCached(String url) {
				// The suffix records the delivering thread, e.g. the logo URL followed by " on
				// main".
				told.add(url + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
			}
		};
	}

	/** Runs the main thread until a delegate has been told, for at most ten seconds. */
	private void waitForDelegates() throws InterruptedException {
		// 500 tries of 20 ms make up the ten seconds. Idling after each sleep delivers calls that
		// the download thread posted.
		for (int i = 0; i < 500 && told.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aCachedURLIsKeptInTheShowsFilesAndTheDelegateIsToldOnTheMainThread() throws Exception {
		Context ctx = SampleShow.open();
		assertFalse(ImageCaching.imageDownloaded(ctx, LOGO));

		ImageCaching.cacheURL(ctx, LOGO, delegate());
		waitForDelegates();
		assertEquals(1, told.size());
		assertEquals(LOGO + " on main", told.get(0));

		assertTrue(ImageCaching.imageDownloaded(ctx, LOGO));
		File file = new File(ImageCaching.localPathForURL(ctx, LOGO, false));
		assertTrue(file.getPath().startsWith(ShellUtils.getFilesDir(ctx).getPath() + File.separator));
		// The cached copy is as long as the stub server's file, which is read from a path relative
		// to the working directory.
		assertEquals(new File("stubs/server/data/files/test_show/logo.png").length(), file.length());
		// localURLForURL gives a file URL whose path is the cached file's absolute path.
		assertEquals(file.getAbsolutePath(), ImageCaching.localURLForURL(ctx, LOGO, false).getPath());

		told.clear();
		ImageCaching.cacheURL(ctx, LOGO, delegate());
		// The URL is already cached, so one idle is enough for the delegate to be told, with no
		// waiting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, told.size());
	}

	@Test
	public void onlyTheDownloadFlagFetchesAMissingImageOnTheCallingThread() {
		Context ctx = SampleShow.open();
		// With the flag false, a missing image is neither fetched nor found, so every query
		// reports it absent.
		assertNull(ImageCaching.imageForURL(ctx, LOGO, false));
		assertNull(ImageCaching.localURLForURL(ctx, LOGO, false));
		assertFalse(ImageCaching.imageDownloaded(ctx, LOGO));

		ImageCaching.addDelegate(delegate(), LOGO);
		// With the flag true, the download runs on the calling thread, so a 64 by 32 bitmap is
		// there when the call returns.
		Bitmap logo = ImageCaching.imageForURL(ctx, LOGO, true);
		assertNotNull(logo);
		assertEquals(64, logo.getWidth());
		assertEquals(32, logo.getHeight());
		// The delegate added for LOGO is still told, through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, told.size());

		ImageCaching.deleteImage(ctx, LOGO);
		assertFalse(ImageCaching.imageDownloaded(ctx, LOGO));
	}

	@Test
	public void aFailedDownloadTellsNoDelegateAndARemovedDelegateIsNotTold() throws Exception {
		Context ctx = SampleShow.open();
		ImageCaching.cacheURL(ctx, "https://static.vendor.example/test_show/missing.png", delegate());
		ImageCaching.Delegate removed = delegate();
		ImageCaching.addDelegate(removed, LOGO);
		ImageCaching.removeDelegate(removed);
		// No delegate is passed here, so the loop waits for the file itself instead.
		ImageCaching.cacheURL(ctx, LOGO, null);
		for (int i = 0; i < 500 && !ImageCaching.imageDownloaded(ctx, LOGO); i++) {
			Thread.sleep(20);
		}
		// The extra 200 ms and the idle give any late delegate call time to arrive before the
		// check that none came.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ImageCaching.imageDownloaded(ctx, LOGO));
		assertFalse(ImageCaching.imageDownloaded(ctx, "https://static.vendor.example/test_show/missing.png"));
		// Neither the failed URL's delegate nor the removed one was told.
		assertTrue(told.isEmpty());
	}
}
