/*
 * Shows the server's news page in the inherited webView, for one feed when a "feedName" extra is
 * given, otherwise for all feeds. handleNewsAction turns action parameters into the launching
 * Intent, and the Sync menu item reloads by restarting this screen with the same feed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.talnora.android.followme.shotmobile.R;

import java.net.URLEncoder;
import java.util.HashMap;

public class News extends HTMLView
{
	String feedName;
	
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, News.class);

		if (parameters.containsKey("feedName")) {
			i.putExtra("feedName", parameters.get("feedName"));
		}
		
		return i;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("feedName")) {
			feedName = getIntent().getExtras().getString("feedName");
		}
		actionBar.setTitle(SyncEngine.localizeString(this, "News"));
		setTimedAction("News");
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		if (feedName != null && feedName.length() > 0) {
			// The feed name is form-encoded so spaces and reserved characters in it don't break
			// the query string.
			webView.loadUrl("https://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/news/android?feedName=" + URLEncoder.encode(feedName));
		}
		else {
			webView.loadUrl("https://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/news/android");
		}

		
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem addItem = menu.add("Sync");
		addItem.setIcon(Utils.getActionBarDrawable(this, R.drawable.sync_ab));
		
		MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Sync")) {
			// Sync starts a fresh News for the same feed and finishes this one, so Back does not
			// return to the old page.
			Intent i = new Intent(this, News.class);
			if (feedName != null)
				i.putExtra("feedName", feedName);
			startActivity(i);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
