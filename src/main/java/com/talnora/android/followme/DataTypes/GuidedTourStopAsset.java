package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnora.android.followme.ImageCaching;

/**
 * An image of a tour stop and the audio that goes with it (either may be missing), kept in the
 * show's files by ImageCaching.
 */
public class GuidedTourStopAsset {

	/**
	 * Either URL may be null. imageURL is read through getImageUrl.
	 */
	String imageURL;
	public String audioURL;

	GuidedTourStopAsset(String imageURL, String audioURL) {
		this.imageURL = imageURL;
		this.audioURL = audioURL;
	}

	public String getImageUrl() {
		return imageURL;
	}

	/**
	 * Check this before getCachedImage to know whether the image is already kept.
	 */
	public boolean isImageCached(Context ctx) {
		return ImageCaching.imageDownloaded(ctx, imageURL);
	}

	public Bitmap getCachedImage(Context ctx) {
		return ImageCaching.imageForURL(ctx, imageURL, false);
	}
}
