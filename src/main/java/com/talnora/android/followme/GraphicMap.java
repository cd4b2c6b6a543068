package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.talnora.android.followme.DataTypes.Place;

/**
 * The map of a place of type "static": the place's image, which the user pans and zooms. It is
 * opened with the place's rowid as "id". The image is kept by ImageCaching; until it is there the
 * screen waits for its download.
 */
public class GraphicMap extends HTMLView implements ImageCaching.Delegate {

	private Place place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Graphic Map");

		// A missing "id" extra is looked up as rowid 0.
		place = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[] { Long.toString(getIntent().getLongExtra("id", 0)) });
		setTimedId(place.serverId);
		String language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);
		actionBar.setTitle(Utils.getPlaceTranslation(this, "name", place.name, language, Long.toString(place.id)));

		WebSettings settings = webView.getSettings();
		// Pinch zoom without the on-screen buttons; the wide viewport with overview mode opens the
		// image fitted to the screen's width.
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		if (ImageCaching.imageDownloaded(this, place.backgroundImageURL)) {
			showImage();
		} else {
			// High priority puts it before background downloads not yet started; imageCached shows
			// it when it arrives.
			ImageCaching.cacheHighPriorityURL(this, place.backgroundImageURL, this);
		}
	}

	public void imageCached(String url) {
		// The download may end after the user has left the screen.
		if (!isFinishing()) {
			showImage();
		}
	}

	private void showImage() {
		Uri image = ImageCaching.localURLForURL(this, place.backgroundImageURL, false);
		webView.loadDataWithBaseURL(BASE_URL, "<html><body style=\"margin:0\"><img src=\"" + image + "\" /></body></html>", "text/html", "UTF-8", null);
	}

	@Override
	protected void onDestroy() {
		// Stops a download that ends later from calling back into this screen.
		ImageCaching.removeDelegate(this);
		super.onDestroy();
	}
}
