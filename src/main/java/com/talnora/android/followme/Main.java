/*
 * Dashboard screen for an event show app that lists recent alerts, rotates a tappable banner ad on
 * a timer, and builds a navigation grid whose entries appear only when the local database or the
 * show settings have matching content. onResume and the SyncEngine.Delegate callback syncDone both
 * run refreshView, which starts the banner timer if none is running, runs count queries to pick
 * the grid entries, and then shows an ad at once. onStop cancels the timer so the next resume
 * starts a fresh one. Taps on the grid or the alert list go through onItemClick, which maps each
 * entry's string resource id to the screen it opens.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Main extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate, View.OnClickListener {
    
	/**
	 * Drives banner rotation; it is non-null only between refreshView and onStop, and refreshView
	 * uses null to decide whether to schedule a new timer.
	 */
	Timer adTimer;
	/**
	 * Created on the first refreshView, so it posts to the Looper of the thread that ran that
	 * call; timer ticks reach refreshAd through it.
	 */
	Handler handler;
	
	/**
	 * Ad shown in the banner, or null when no banner could be shown; onClick reads it.
	 */
	AdEngine.Ad currentAd;
	
	@Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.banner_view: 
                if (currentAd != null) {
                    AdEngine.loadCreatives(this, currentAd.rowid);
                    if (currentAd.landingPageURL != null && currentAd.landingPageURL.length() > 0) {
                        Intent i = new Intent(this, FullScreenAdView.class);
                        UserDatabase.logAction(this, "Ad Clicked", currentAd.serverId);
                        i.putExtra("ad", currentAd.rowid);
                        startActivity(i);
                    }
                    else if (currentAd.action != null && currentAd.action.length() > 0) {
                        FMUriLauncher.launchUri(this, Uri.parse(currentAd.action));
                    }
                }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
		// The action name is set before super.onCreate, so it is already in place for any setup
		// the base class does there.
		setTimedAction("Dashboard");
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		
		ActionBar actionBar = getSupportActionBar();
		// The null check covers themes that have no action bar; when one exists it is hidden and
		// its home button and title are cleared.
		if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.hide();
            actionBar.setTitle("");
        }
		
    }
	
	protected void onResume() {
		// The dashboard is rebuilt every time the activity comes back to the foreground, so
		// content synced while it was away shows up.
		refreshView();
		super.onResume();
	}

	@Override
	protected void onStop() {
	    adTimer.cancel();
        // Clearing the field lets refreshView see null and schedule a new timer on the next
        // resume; a cancelled Timer cannot be reused.
        adTimer = null;
	    super.onStop();
	}

	/**
	 * Asks AdEngine for up to five ads and keeps the first one whose banner bitmap ImageCaching
	 * returns. For example, if the first call gives null and the second ad has no bitmap, a third
	 * ad with a bitmap is shown after three calls. Each shown ad is logged as "Ad View". If all
	 * five tries fail, the banner is hidden and currentAd stays null.
	 */
	void refreshAd() {
	    ImageView bannerView = (ImageView) findViewById(R.id.banner_view);
	    bannerView.setOnClickListener(this);
	    currentAd = null;
	    boolean hasAd = false;
	    for (int i = 0; i < 5; ++i) {
	        AdEngine.Ad ad = AdEngine.getNextAd(this);
	        if (ad != null) {
	            Bitmap bmp = ImageCaching.imageForURL(this, ad.bannerImageURL, false);
	            if (bmp != null) {
    	            bannerView.setImageBitmap(bmp);
        	        hasAd = true;
        	        
        	        UserDatabase.logAction(this, "Ad View", ad.serverId);
        	        
        	        currentAd = ad;
    	            break;
	            }
	        }
	    }
	    bannerView.setVisibility(hasAd ? View.VISIBLE : View.GONE);
	}
	
	
	private void refreshView() {
        
        // A timer is scheduled only when none exists, so repeated calls from onResume and syncDone
        // never stack timers. bannerRefreshPeriod is in seconds and is used for both the first
        // delay and the interval: a period of 30 gives 30000 ms for each.
        if (adTimer == null) {
	        if (handler == null) handler = new Handler();
	        adTimer = new Timer();
	        adTimer.schedule(new TimerTask() {
	           public void run() {
	               // TimerTask.run executes on the Timer's own background thread, so the work is
	               // posted to handler to touch the banner view on its thread.
	               handler.post(new Runnable() {
	                   public void run() {
	                       refreshAd();
	                   }
	               });
	           } 
	        }, 
	        SyncEngine.bannerRefreshPeriod(this)*1000L, 
	        SyncEngine.bannerRefreshPeriod(this)*1000L);
        }
	    
        
        SQLiteDatabase db = FMDatabase.getDatabase(this);

        Cursor eventsc, exhibitorsc, speakersc, alertsc, lpCounts, docsCounts, booksc, pressItems;
        
        //
        // Populate alerts dashboard
        //
        Cursor alerts = db.rawQuery("SELECT rowid as _id, status FROM conferenceAlerts WHERE date < ? AND " +
                "android <> 0 ORDER BY date DESC LIMIT 2", 
                new String[] { Long.toString((new Date()).getTime()/1000) });
        ListView list = (ListView)findViewById(R.id.alerts);
        FormattedListCursorAdapter adapter = new FormattedListCursorAdapter(this, R.layout.main_alert_row, alerts, new String[] {
                "status" }, 
                new int[] { R.id.alerttitle });
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        
        //
        // Populate navigation buttons 
        //
        ArrayList<Integer> list2 = new ArrayList<Integer>();
        
        // Schedule is always the first grid entry, and the grid keeps the order in which entries
        // are added below.
        list2.add(R.string.schedule);
        
        // With EventFiltering on, only schedules whose session has no type count toward Events, so
        // typed sessions such as Entertainment get their own entry. With it off, every schedule
        // row counts.
        if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
            eventsc = db.rawQuery("SELECT count(*) FROM schedules " +
                    "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                    "WHERE sessions.type IS NULL", null);
        } else {
            eventsc = db.rawQuery("SELECT count(*) FROM schedules", null);
        }
        // count(*) always yields exactly one row, so getInt(0) after moveToFirst reads the count.
        eventsc.moveToFirst();
        if (eventsc.getInt(0) > 0)
        {
            list2.add(R.string.events);
        }
        eventsc.close();
        
        // The Entertainment entry exists only under EventFiltering, and only when at least one
        // schedule joins to a session of that type.
        if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
            eventsc = db.rawQuery("SELECT count(*) FROM schedules " +
                    "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                    "WHERE sessions.type = 'Entertainment'", null);
            eventsc.moveToFirst();
            if (eventsc.getInt(0) > 0)
            {
                list2.add(R.string.entertainment);
            }
            eventsc.close();
        }
        
        speakersc = db.rawQuery("SELECT count(*) FROM speakers", null);
        speakersc.moveToFirst();
        if (speakersc.getInt(0) > 0) {
            list2.add(R.string.speakers);
        }
        speakersc.close();
        
        exhibitorsc = db.rawQuery("SELECT count(*) FROM exhibitors", null);
        exhibitorsc.moveToFirst();
        if (exhibitorsc.getInt(0) > 0) {
            list2.add(R.string.exhibitors);
        }
        exhibitorsc.close();
        
        Cursor placesc = db.rawQuery("SELECT count(*) FROM places", null);
        placesc.moveToFirst();
        if (placesc.getInt(0) > 0) {
            list2.add(R.string.maps);
        }
        placesc.close();
        
        lpCounts = db.rawQuery("SELECT count(*) FROM localPlaces", null);
        lpCounts.moveToFirst();
        if (lpCounts.getInt(0) > 0) {
            list2.add(R.string.localbusinesses);
        }
        lpCounts.close();

        // The documents table is split by type: 'document' rows feed Show Documents and 'daily'
        // rows feed Dailies.
        docsCounts = db.rawQuery("SELECT count(*) FROM documents WHERE type='document'", null);
        docsCounts.moveToFirst();
        if (docsCounts.getInt(0) > 0) {
            list2.add(R.string.show_documents);
        }
        docsCounts.close();
        
        docsCounts = db.rawQuery("SELECT count(*) FROM documents WHERE type='daily'", null);
        docsCounts.moveToFirst();
        if (docsCounts.getInt(0) > 0) {
            list2.add(R.string.show_dailies);
        }
        docsCounts.close();
        
        // Uses the same filter as the alert list but with no limit. The activity_title heading is
        // shown only when at least one alert qualifies.
        alertsc = db.rawQuery("SELECT count(*) FROM conferenceAlerts WHERE date < ? and android <> 0", 
                new String[] { Long.toString((new Date()).getTime()/1000) } );
        alertsc.moveToFirst();
        if (alertsc.getInt(0) > 0) {
            list2.add(R.string.alerts);
            ((TextView) findViewById(R.id.activity_title)).setVisibility(TextView.VISIBLE);
        }
        else {
            ((TextView) findViewById(R.id.activity_title)).setVisibility(TextView.GONE);
        }
        alertsc.close();
        
        JSONObject show = SyncEngine.getShowRecord(this);
        // optString returns an empty string when the key is missing, which keeps the Twitter entry
        // out; the optBoolean flags below default to false.
        String hashTag = show.optString("twitter_hash_tag");
        
        if (hashTag.length() > 0) {
            list2.add(R.string.twitter);
        }
        
        if (SyncEngine.isFeatureEnabled(this, "news", false)) {
            list2.add(R.string.news);
        }
        
        if (show.optBoolean("enable_videos", false)) {
            list2.add(R.string.videos);
        }
        
        if (show.optBoolean("enable_photos", false)) {
            list2.add(R.string.photos);
        }
        
        // Downloads appears when either exhibitor handouts or session handouts exist; lpCounts is
        // reused for the second cursor, and both cursors are closed.
        Cursor downloadsc = db.rawQuery("SELECT count(*) FROM exhibitorHandouts", null);
        lpCounts = db.rawQuery("SELECT count(*) FROM sessionHandouts", null);
        downloadsc.moveToFirst();
        lpCounts.moveToFirst();
        if (downloadsc.getInt(0) > 0 || lpCounts.getInt(0) > 0) {
            list2.add(R.string.downloads);
        }
        downloadsc.close();
        lpCounts.close();
        
        booksc = db.rawQuery("SELECT count(*) FROM books", null);
        booksc.moveToFirst();
        if (booksc.getInt(0) > 0) {
            list2.add(R.string.library);
        }
        booksc.close();
        
        // Only press items dated before now, in seconds, count.
        pressItems = db.rawQuery("SELECT count(*) FROM pressItems WHERE date < ?",
                new String[] { Long.toString((new Date()).getTime()/1000) } );
        pressItems.moveToFirst();
        if (pressItems.getInt(0) > 0) {
            list2.add(R.string.press_center);
        }
        pressItems.close();
        
        if (SyncEngine.isFeatureEnabled(this, "friends", false)) {
            list2.add(R.string.friends);
        }
        
        Integer[] options = new Integer[list2.size()];
        list2.toArray(options);
        GridView nav = (GridView) findViewById(R.id.navigation);
        // The grid and the alert list share this activity as their item listener, and onItemClick
        // tells them apart by the parent view.
        NavigationAdapter ad = new NavigationAdapter(this, options);
        nav.setOnItemClickListener(this);
	    nav.setAdapter(ad);
	 
	    // Called directly so a banner shows at once instead of only after the first timer period.
	    refreshAd();
	}
	
	/**
	 * SyncEngine.Delegate callback; rerunning refreshView puts newly synced content into the grid
	 * and alert list.
	 */
	public void syncDone() {
        refreshView();
    }
	
	/**
	 * Grid taps are routed by the string resource id the NavigationAdapter holds at that position.
	 * Any other parent is the alert list, whose id is the alert rowid from the _id alias.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// findViewById returns the same view instance each time, so a reference comparison
		// identifies the grid.
		if (parent == (GridView)findViewById(R.id.navigation)) {
			NavigationAdapter a = (NavigationAdapter)parent.getAdapter();
			int stringId = a.getItem(position);
			Intent i;
			Cursor c;
			switch (stringId) {
				case R.string.exhibitors:
					i = new Intent(this, Exhibitors.class);
					startActivity(i);
					break;
				case R.string.events:
					// When any tracks exist, Events opens the Tracks screen; otherwise it opens
					// the flat Events list.
					c = FMDatabase.getDatabase(this).rawQuery("SELECT count(*) FROM tracks", null);
                    
					if (c.moveToFirst() && c.getInt(0) > 0) {
					    i = new Intent(this, Tracks.class);
					    startActivity(i);
					} else {
	                    i = new Intent(this, Events.class);
	                    startActivity(i);
					}
                    break;
				case R.string.entertainment:
                    i = new Intent(this, Events.class);
                    // Entertainment reuses the Events screen, narrowed by the "type" extra.
                    i.putExtra("type", "Entertainment");
                    startActivity(i);
                    break;
				case R.string.speakers:
					i = new Intent(this, Speakers.class);
					startActivity(i);
					break;
				case R.string.maps:
					// found Places, do we invoke TileMap directly or go through the list view?
				    Cursor cr = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, type FROM places", null);
				    cr.moveToFirst();
				    if (cr.getCount() == 1) {
				        if ("static".equals(cr.getString(1))) {
				            i = new Intent(this, GraphicMap.class);
				        }
				        else {
				            i = new Intent(this, TileMap.class);
				        }
				        i.putExtra("id", cr.getLong(0));
				        startActivity(i);
				    }
				    else {
					    i = new Intent(this, Places.class);
					    startActivity(i);
				    }
				    cr.close();
					break;
				case R.string.localbusinesses:
                    i = new Intent(this, LocalBusinesses.class);
                    startActivity(i);
                    break;
				case R.string.show_documents:
                    i = new Intent(this, ShowDocuments.class);
                    // The "type" extra matches the documents.type values counted in refreshView.
                    i.putExtra("type", "document");
                    startActivity(i);
                    break;
				case R.string.show_dailies:
                    i = new Intent(this, ShowDocuments.class);
                    i.putExtra("type", "daily");
                    startActivity(i);
                    break;
                case R.string.schedule:
                    i = new Intent(this, MySchedule.class);
                    startActivity(i);
                    break;
				case R.string.twitter:
					i = new Intent(this, Twitter.class);
					startActivity(i);
					break;
				case R.string.alerts:
					i = new Intent(this, Alerts.class);
					startActivity(i);
					break;
				case R.string.news:
					i = new Intent(this, News.class);
					startActivity(i);
					break;
				case R.string.videos:
					i = new Intent(this, Videos.class);
					startActivity(i);
					break;
				case R.string.photos:
					i = new Intent(this, Photos.class);
					startActivity(i);
					break;
				case R.string.downloads:
					i = new Intent(this, Downloads.class);
					startActivity(i);
					break;
				case R.string.library:
					i = new Intent(this, Library.class);
					startActivity(i);
					break;
                case R.string.press_center:
                    i = new Intent(this, PressCenterList.class);
                    startActivity(i);
                    break;
                case R.string.treasure_hunt:
                    // Opens a fixed in-app URI through FMUriLauncher rather than an activity
                    // class.
                    FMUriLauncher.launchUri(this, Uri.parse("test-show://hunt?hunt=7972b11da60c5d175a54392b02fa65da"));
                    break;
                case R.string.friends:
                    // Friends needs a filled-out profile. Otherwise a dialog offers a My Profile
                    // button and an OK button that just dismisses. The early return skips
                    // clearFocus.
                    if (MyProfile.profileFilledOut(this)) {
                        i = new Intent(this, Friends.class);
                        startActivity(i);
                    } else {
                        AlertDialog.Builder ad1 = new AlertDialog.Builder(this);
                        ad1.setTitle(SyncEngine.localizeString(this, "mustFillOutProfileTitle", "Profile Empty"));
                        ad1.setMessage(SyncEngine.localizeString(this,
                            "noProfileText", "You must fill our your profile before you can " +
                            "use the friends feature within this application."));
                        // A final local lets the anonymous listener name the activity as the
                        // Intent's context.
                        final Context main = this;
                        ad1.setNeutralButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(main, MyProfile.class);
                                startActivity(i);
                            }
                        });
                        ad1.setNegativeButton(SyncEngine.localizeString(this, "OK"), null);
                        ad1.create().show();
                        return;
                    }
                    break;
				default:
					break;
			}
			parent.clearFocus();
		} else {
			Intent i = new Intent(this, AlertDetail.class);
			// id comes from the rowid aliased as _id in the alert query.
			i.putExtra("id", id);
			startActivity(i);
			parent.clearFocus();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids come from the constants declared below and are matched in
		// onOptionsItemSelected; the about-show title has its %% placeholder replaced by the show
		// name.
		menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh)).setIcon(R.drawable.ic_menu_refresh);
        String name = SyncEngine.getShowName(this);
        menu.add(0, MENU_ABOUT_SHOW, 0, getString(R.string.about_show).replaceAll("%%", name)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ABOUT_APP, 0, getString(R.string.about_app)).setIcon(android.R.drawable.ic_menu_help);
		// Link Account is offered only when the onlineProfile feature is enabled.
		if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
		    menu.add(0, MENU_LINK_ACCOUNT, 0, "Link Account").setIcon(android.R.drawable.ic_menu_agenda);
		}
        menu.add(0, MENU_PROFILE, 0, getString(R.string.profile)).setIcon(android.R.drawable.ic_menu_crop);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * All items sit in menu group 0; ids outside this set fall through to the superclass in
	 * onOptionsItemSelected.
	 */
	private final int MENU_REFRESH = 1, MENU_ABOUT_APP = 2, MENU_ABOUT_SHOW = 3, MENU_LINK_ACCOUNT = 4, MENU_PROFILE = 5;
	
	/**
	 * Sends the user back through LaunchScreen with a forced, immediate sync and finishes this
	 * activity, so a fresh dashboard is built after the sync.
	 */
	private void refreshData() {
		Intent i = new Intent(this, LaunchScreen.class);
		i.putExtra("force_sync", true);
		i.putExtra("no_delay", true);
		startActivity(i);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for this screen's own items; any other id takes the superclass's answer.
		boolean handled = true;
		Intent i;
		switch (item.getItemId()) {
			case MENU_REFRESH:
				refreshData();
				break;
			case MENU_ABOUT_APP:
				// The About App page URL is built from the sync server host and the show
				// abbreviation.
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/about/android"));
				startActivity(i);
				break;
			case MENU_ABOUT_SHOW:
		        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.eventvendor.example/" + SyncEngine.abbreviation(this) + "/iphone/show.html"));
				startActivity(i);
				break;
			case MENU_PROFILE:
				i = new Intent(this, MyProfile.class);
				startActivity(i);
				break;
			case MENU_LINK_ACCOUNT:
				LayoutInflater factory = LayoutInflater.from(this);
				// The dialog's fields are prefilled from the FM_Profile preferences, with empty
				// strings when nothing was saved.
				final View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
				
				final SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
				final TextView emailAddressField = (TextView) textEntryView.findViewById(R.id.email_address);
				emailAddressField.setText(myPrefs.getString("OnlineUsername", ""));
				
				final TextView passwordField = (TextView) textEntryView.findViewById(R.id.password);
				passwordField.setText(myPrefs.getString("OnlinePassword", ""));				
				
				new AlertDialog.Builder(this).setTitle("Link Account").setView(textEntryView).setPositiveButton("Link", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                final String emailAddress = emailAddressField.getText().toString();
		                final String password = passwordField.getText().toString();
		                // The device's ANDROID_ID goes in the query string; the username and
		                // password go in the form body, encoded with Uri.encode.
		                final String url = "https://" + SyncEngine.getServerUrl(Main.this) + "/" + SyncEngine.abbreviation(Main.this) + "/android/linkAccount?device_id=" + Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
		                final String form = "username=" + Uri.encode(emailAddress) + "&password=" + Uri.encode(password);
		                new AsyncTask<Void, Void, Boolean>() {
		                	// Runs off the UI thread: it POSTs the form as UTF-8, reads the whole
		                	// response into one string, parses it as JSON, and takes "error" with
		                	// a default of true. Any exception, such as a network failure, a
		                	// failing HTTP status thrown by getInputStream, or JSON that does not
		                	// parse, also leaves error true. Only an explicit "error": false
		                	// counts as success.
		                	protected Boolean doInBackground(Void... params) {
		                		boolean error = true;
		                		try {
		                			java.net.URL urla = new URL(url);
		                			HttpURLConnection c = (HttpURLConnection) urla.openConnection();
		                			// Connecting may take up to 30 seconds and each read up to 60
		                			// seconds before an exception ends the attempt.
		                			c.setConnectTimeout(30000);
		                			c.setReadTimeout(60000);
		                			c.setRequestMethod("POST");
		                			c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		                			c.setDoInput(true);
		                			c.setDoOutput(true);
		                			c.connect();
		                			OutputStream out = c.getOutputStream();
		                			out.write(form.getBytes("UTF-8"));
		                			out.close();

		                			StringBuilder b = new StringBuilder();
		                			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
		                			String oneLine=null;
		                			while( (oneLine=reader.readLine())!=null ) {
		                				b.append(oneLine);
		                				b.append('\n');
		                			}
		                			
		                			JSONObject result = new JSONObject(b.toString());
		                			error = result.optBoolean("error", true);
		                		} catch (Exception ex) {
		                		}
		                		return error;
		                	}
		                	
		                	// Runs on the UI thread. On success it saves the entered credentials,
		                	// resets SI and EI, removes server-sourced user rows, and then
		                	// restarts through LaunchScreen with a forced sync.
		                	protected void onPostExecute(Boolean error) {
		                		if (!error) {
		                			Intent i = new Intent(Main.this, LaunchScreen.class);
		                			i.putExtra("force_sync", true);
		                			i.putExtra("no_delay", true);
		                			
		                			SharedPreferences.Editor prefsEditor = myPrefs.edit();
		                		    prefsEditor.putString("OnlineUsername", emailAddress);
		                		    prefsEditor.putString("OnlinePassword", password);
		                		    prefsEditor.commit();
		                		    
		                		    SharedPreferences prefs = ShellUtils.getSharedPreferences(Main.this, "Prefs", MODE_PRIVATE);
		                		    prefsEditor = prefs.edit();
		                		    // SI and EI in the Prefs file are both set back to 0.
		                		    prefsEditor.putInt("SI", 0);
		                		    prefsEditor.putInt("EI", 0);
		                		    prefsEditor.commit();
		                		    
		                		    // Only rows with a nonzero isFromServer are deleted; rows
		                		    // created locally are kept in all three tables.
		                		    UserDatabase.getDatabase(Main.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
		                		    UserDatabase.getDatabase(Main.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
		                		    UserDatabase.getDatabase(Main.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
		                		    
		                			startActivity(i);		                	
		                			finish();		                	
		                		}
		                		else {					                
		                			// On failure nothing is saved and the dialog fields are
		                			// discarded.
		                			new AlertDialog.Builder(Main.this).setTitle("Error").setMessage("Your account could not be linked. Please re-check your settings and try again.").setNegativeButton("OK", null).create().show();
		                		}
		                	}
		                }.execute();
		            }
		        }).setNegativeButton("Cancel", null).create().show();
				
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * The search key opens search when the globalSearch feature is on, which it is by default. All
	 * other keys, and search with the feature off, go to the superclass, and its result is
	 * returned.
	 */
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		// trap the search button, otherwise do super behavior:
		boolean handled = true;
		if(_keyCode == KeyEvent.KEYCODE_SEARCH && 
		        SyncEngine.isFeatureEnabled(this, "globalSearch", true)) {
			this.onSearchRequested();
		} else {
			handled = super.onKeyDown(_keyCode, _event);
		}
		return handled;
	}
	
}
