/*
 * Shows a special offer's image in a web view and treats any touch as a tap on the offer. The
 * offer's action URI is read from the ad database by the rowid passed in the intent, and the image
 * URL also comes from the intent. On each new rendered picture, the view pages to the bottom and
 * turns off zoom controls and scroll bars.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SpecialOfferDetail extends HTMLView {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "Special Offer Details"));

		final Bundle extras = getIntent().getExtras();
		final String url = extras.getString("url");
		long id = extras.getLong("id");
		
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT action FROM adRects WHERE rowid = ?", new String[]{Long.toString(id)});
		// Assumes the rowid exists in adRects; the action is read once and used for every touch.
		ad.moveToFirst();
		final String action = ad.getString(0);
		final String html = "<h1>Header</h1><p></p>" +
				"<p><center><img src=\"" + url + "\" width=100% height=100% /></center></p>";
		webView.setPictureListener(new WebView.PictureListener(){
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				SpecialOfferDetail.this.webView.pageDown(true);
				WebSettings webSettings = webView.getSettings();
				webSettings.setBuiltInZoomControls(false);
				SpecialOfferDetail.this.webView.setVerticalScrollBarEnabled(false);
				SpecialOfferDetail.this.webView.setHorizontalScrollBarEnabled(false);
				return;
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch also blocks scrolling and zooming. Each touch event, not
				// only a tap, launches the action.
				launchAction(action);
				return true;
			}
		});
		webView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8","");
		return;
	}

	/**
	 * Parses the stored action string as a URI and passes it to the app's URI launcher.
	 */
	public void launchAction(String action){
		Uri u = Uri.parse(action);
		FMUriLauncher.launchUri(this, u);
		return;
	}
}
