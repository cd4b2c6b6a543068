package com.talnora.android.followme;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page of the "url" extra under the "title" extra; the page's own links open in
 * it too.
 */
public class SimpleWebView extends HTMLView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Web View");
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every link itself, so links stay in this view.
		return false;
	}
}
