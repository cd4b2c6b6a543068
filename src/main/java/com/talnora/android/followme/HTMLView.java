package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.talnora.android.followme.shotmobile.R;

/**
 * A screen that shows a page in a WebView. Opened with extras, it shows the "html" extra under
 * the "title" extra, with a close button when "showCloseButton" is true; subclasses load their
 * own pages into webView.
 * <p>
 * The links of the page go to shouldOverrideUrlLoading, which subclasses override for the links
 * they know: there the show's own links (of its url scheme) and web, mail and phone links go to
 * FMUriLauncher, as do a session's (schedule://) and a speaker's (speaker://) links; an
 * exhibitor's (exhibitor://) and a category's (exhibitorcategory://) links open ExhibitorDetail
 * and Exhibitors; any other link is loaded by the WebView.
 */
public class HTMLView extends TimedDualPaneActivity {

	/** The base of the pages built here, so that they can use the app's assets and the show's files. */
	static final String BASE_URL = "file:///android_asset/index.html";

	protected WebView webView;
	/** The dialog a subclass shows while it works; it goes with the screen. */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// JavaScript for pages that subclasses change in pageFinishedLoading; file access so pages
		// can show cached files by their file: URLs.
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// Without a client the WebView would hand links to the system instead of
		// shouldOverrideUrlLoading.
		webView.setWebViewClient(new HTMLViewWebViewClient());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("title")) {
				actionBar.setTitle(extras.getString("title"));
			}
			if (extras.containsKey("html")) {
				// Loaded under BASE_URL, so relative references resolve against the app's assets.
				webView.loadDataWithBaseURL(BASE_URL, extras.getString("html"), "text/html", "UTF-8", null);
			}
			if (extras.getBoolean("showCloseButton", false)) {
				Button close = (Button) findViewById(R.id.closeButton);
				close.setText(SyncEngine.localizeString(this, "Close"));
				close.setVisibility(View.VISIBLE);
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes, or the dialog leaks it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Handles a link of the page.
	 * @return whether the link was taken care of; false lets the WebView load it
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// A session's and a speaker's links (by server id) are the show's event and speaker links.
		if ("schedule".equals(uri.getScheme()) || "speaker".equals(uri.getScheme())) {
			String action = "schedule".equals(uri.getScheme()) ? "event" : "speaker";
			uri = Uri.parse(SyncEngine.urlscheme(this) + "://" + action + "?" + action + "=" + Uri.encode(uri.getHost()));
		}
		if (SyncEngine.urlscheme(this).equals(uri.getScheme()) || FMUriLauncher.OUTSIDE_SCHEMES.contains(uri.getScheme())) {
			FMUriLauncher.launchUri(this, uri);
			return true;
		}
		// An exhibitor's and an exhibitor category's links (by rowid).
		if ("exhibitor".equals(uri.getScheme())) {
			// The host must be a decimal rowid; anything else throws NumberFormatException.
			startActivity(new Intent(this, ExhibitorDetail.class).putExtra("id", Long.parseLong(uri.getHost())));
			return true;
		}
		if ("exhibitorcategory".equals(uri.getScheme())) {
			startActivity(new Intent(this, Exhibitors.class).putExtra("categoryId", Long.parseLong(uri.getHost())));
			return true;
		}
		// Returning false lets the WebView load the link itself.
		return false;
	}

	/**
	 * Called when the page has loaded, for subclasses that change it through JavaScript.
	 */
	protected void pageFinishedLoading(WebView view, String url) {
	}

	/**
	 * Hands the page's links to the screen's shouldOverrideUrlLoading, and tells it when the page
	 * has loaded.
	 */
	public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return HTMLView.this.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageFinishedLoading(view, url);
		}
	}
}
