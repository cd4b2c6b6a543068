/*
 * Builds the registration page from the localized "Registration Template" markup and loads it into
 * the web view. If preferences hold a check-in image, it is shown with help text, followed by the
 * user's stored assets sorted by name. Each image uses its locally cached URL when one exists.
 * Otherwise it uses the remote URL and starts caching it. The Sync menu item deletes and re-caches
 * the check-in image, and the imageCached callback rebuilds the page once that image arrives.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

public class Assets extends HTMLView implements ImageCaching.Delegate {
	
	String image;
	String cachedImage;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "Registration"));
		updateUi();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem item = menu.add("Sync");
		item.setIcon(super.getActionBarDrawable(R.drawable.sync_ab));
	    MenuItemCompat.setShowAsAction(item,
	            MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getTitle().equals("Sync")) {
			// Only a cached check-in image is refreshed. Passing this as the delegate makes
			// imageCached fire and rebuild the page.
			if (cachedImage != null) {
				ImageCaching.deleteImage(this, image);
				ImageCaching.cacheURL(this, image, this);
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
    }
	
	private void updateUi() {
		String src = SyncEngine.localizeString(this, "Registration Template");
		Template tpl = new Template(src);
		
		Uri localURL;
		
		// Called before the preference, cache-lookup and database reads below.
		FMApplication.disableStrictMode();
		
		if (ShellUtils.getSharedPreferences(this, "Prefs", 0).contains("QuickCheckinImage")) {
			image = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("QuickCheckinImage", null);
			if (image != null) {
				try {
					// A null result throws on toString and is caught, leaving cachedImage
					// unchanged, so the remote URL is used unless an earlier build cached it.
					localURL = ImageCaching.localURLForURL(this, image,  false);
					cachedImage = localURL.toString();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (cachedImage != null) {
					tpl.assign("CHECKINIMAGE", cachedImage);
				} else {
					tpl.assign("CHECKINIMAGE", image);
					try {
						// A null delegate means no callback, so the cached copy appears only on a
						// later rebuild.
						ImageCaching.cacheURL(this, image, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				tpl.assign("HELPTEXT", SyncEngine.localizeString(Assets.this, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
				tpl.parse("main.checkin");
			}
		}
		
		Cursor c = null;
		// Leaves out the check-in image so it is not listed a second time among the assets.
		if (image != null) {
			c = UserDatabase.getDatabase(this).rawQuery("SELECT url, name FROM userAssets WHERE url <> ? ORDER BY name ASC", new String[]{image});
		} else {
			c = UserDatabase.getDatabase(this).rawQuery("SELECT url, name FROM userAssets ORDER BY name ASC", null);
		}
		while (c.moveToNext()) {
			if (ImageCaching.localURLForURL(this, c.getString(0),  false) != null) {
				tpl.assign("ASSETURL", ImageCaching.localURLForURL(this, c.getString(0),  false).toString());
			} else {
				tpl.assign("ASSETURL", c.getString(0));
				ImageCaching.cacheURL(this, c.getString(0), null);
			}
			tpl.parse("main.assets.asset");
		}
		// The wrapper block is parsed only after its rows and only when the query returned at
		// least one row.
		if (c.getCount() > 0) {
			tpl.parse("main.assets");
		}
		
		tpl.parse("main");
		String output = tpl.out();
		// Relative resources in the page resolve against the app's bundled asset folder.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", output, "text/html", "UTF-8", null);
	}

	@Override
	public void imageCached(String url) {
		// Only the check-in image triggers a rebuild, because the asset images were queued with no
		// delegate.
		if (image != null && url != null) {
			if (url.equals(image)) {
				updateUi();
			}
		}
	}

}
