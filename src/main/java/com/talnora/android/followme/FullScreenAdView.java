package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * An ad's full-screen creative (its landing page image, the cached file once AdEngine.loadCreatives
 * has fetched it), opened with the ads rowid in the "ad" extra. The ad's adRects are the image's
 * tappable areas: a tap on one runs its action, a link of the show or of the web, through
 * HTMLView's links.
 */
public class FullScreenAdView extends HTMLView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which matches no row, so the screen closes at once.
		String adId = Long.toString(getIntent().getLongExtra("ad", 0));
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT serverId, vendor, landingPageURL FROM ads WHERE rowid = ?", new String[] { adId });
		if (!ad.moveToFirst()) {
			ad.close();
			finish();
			return;
		}
		setTimedAction("Full Screen Ad");
		setTimedId(ad.getString(0));
		actionBar.setTitle(ad.isNull(1) ? SyncEngine.localizeString(this, "Special Offer") : ad.getString(1));
		// The cached file when there is one, otherwise the remote URL itself; nothing is
		// downloaded here.
		Uri local = ImageCaching.localURLForURL(this, ad.getString(2), false);
		String image = local != null ? local.toString() : ad.getString(2);
		ad.close();

		// Encoded because the URL goes inside an attribute.
		StringBuilder page = new StringBuilder("<html><body style=\"margin:0\"><img src=\"").append(TextUtils.htmlEncode(image))
				.append("\" usemap=\"#ad\" /><map name=\"ad\">");
		Cursor rects = AdEngine.getDatabase(this).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] { adId });
		while (rects.moveToNext()) {
			// Area coords are left, top, right, bottom: x 10, y 20, width 100, height 50 give
			// "10,20,110,70".
			page.append("<area shape=\"rect\" coords=\"").append(rects.getInt(0)).append(',').append(rects.getInt(1)).append(',')
					.append(rects.getInt(0) + rects.getInt(2)).append(',').append(rects.getInt(1) + rects.getInt(3))
					.append("\" href=\"").append(TextUtils.htmlEncode(rects.getString(4))).append("\" />");
		}
		rects.close();
		page.append("</map></body></html>");
		// Area links reach shouldOverrideUrlLoading like any link of the page.
		webView.loadDataWithBaseURL(BASE_URL, page.toString(), "text/html", "UTF-8", null);
	}
}
