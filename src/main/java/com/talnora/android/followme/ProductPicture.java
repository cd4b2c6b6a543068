package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;

/**
 * A product's picture on its own screen, zoomable, under the picture's title: the "url" and
 * "title" extras ProductDetail.handleProductPicture gives. The cached copy is shown when there is
 * one.
 */
public class ProductPicture extends HTMLView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		// A cached copy is used when one exists; otherwise the image loads from the url.
		Uri local = ImageCaching.localURLForURL(this, url, false);
		String src = local != null ? local.toString() : url;

		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// The src goes into an HTML attribute, so it is escaped; a quote in it would otherwise end
		// the attribute. A missing url gives an empty src. width:100% fits the image to the
		// screen, and zoom shows detail.
		webView.loadDataWithBaseURL(BASE_URL, "<html><body style=\"margin:0\"><img style=\"width:100%\" src=\""
				+ TextUtils.htmlEncode(src == null ? "" : src) + "\"></body></html>", "text/html", "UTF-8", null);
	}
}
