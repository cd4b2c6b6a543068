package com.talnora.android.followme;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows a picture from the web in an image view of a list row, through Universal Image Loader,
 * which loads in the background, keeps the pictures in memory and on disk, and lets a reused
 * row show only the picture asked for last.
 */
public class ImageViewHelper {

	private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public static void loadImage(Context ctx, ImageView imageView, String url) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Initialised on first use, with the application context, so no activity is held.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
		}
		// Memory and disk caching keep rows scrolled back into view from fetching again.
		imageLoader.displayImage(url, imageView, OPTIONS);
	}
}
