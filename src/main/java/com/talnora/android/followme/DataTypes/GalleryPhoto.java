package com.talnora.android.followme.DataTypes;

/**
 * A photo of the show's gallery, as the server's pictures/json lists it.
 */
public class GalleryPhoto {
	public String id;
	public String rawId;
	public String fullImage;
	public String originalUrl;
	public String thumbnail;
	/** Where the photo came from, e.g. the app's own upload or a photo service. */
	public String service;
	public String caption;
	public int height;
	public int width;
}
