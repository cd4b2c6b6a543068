/*
 * Shows one treasure hunt as an HTML page in the inherited WebView, built from a template stored
 * with the hunt and filled with one block per goal, each marked completed or not.
 * handleEventAction turns a hunt server id into an Intent carrying the local rowid, onCreate reads
 * that rowid and loads the server id and title, and onResume renders the page again on every
 * resume. Hunt and goal rows come from FMDatabase, while completion records come from
 * UserDatabase, keyed by the hunt's server id and the goal's rowid. Tapping a link containing
 * "huntCode?" calls updateAll, which renders the page again so newly completed goals show. Action
 * timing is started in onCreate and onResume and stopped in onPause.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.util.HashMap;

public class TreasureHunt extends HTMLView {
	
	/**
	 * Server-side hunt id, set in onCreate; it is the huntId key for completedGoals and the HUNTID
	 * template value.
	 */
	String huntServerId;
	/**
	 * Points threshold loaded in onResume; 0 means no threshold, so points are never summed.
	 * updateAll uses whatever value the last onResume stored.
	 */
	int pointsRequired = 0;
	/**
	 * Local rowid in treasureHunts, taken from the "id" extra; every later query selects by it.
	 */
	long huntId;
	
    /**
     * Maps the "hunt" parameter (a server id) to the local rowid and returns an Intent for this
     * activity carrying it under "id", the key onCreate reads. Returns null when no hunt has that
     * server id.
     */
    public static Intent handleEventAction(Context ctx, HashMap<String, String> params) {
    	SQLiteDatabase db = FMDatabase.getDatabase(ctx);
    	final Cursor hunt = db.rawQuery("SELECT rowid FROM treasureHunts WHERE serverId = ?", new String[] { params.get("hunt") });

		Intent i = null;
		
		// An empty result leaves the cursor before the first row, so the caller gets null and has
		// nothing to launch.
		if (!hunt.moveToFirst()) {
			i = null;
		} else {
			i = new Intent(ctx, TreasureHunt.class);
			i.putExtra("id", hunt.getLong(0));
			hunt.close();
		}
    	
    	return i;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
 		UserDatabase.timeAction(this, "TreasureHunt", huntServerId);
    	
		Bundle bundle = getIntent().getExtras();
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	
    	// Must be set here, because onResume runs after onCreate and queries by this rowid.
    	huntId = bundle.getLong("id");

		final Cursor hunt = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?", new String[] {Long.toString(huntId)});	  
		// The row is assumed to exist; with an unknown rowid the cursor has no current row and the
		// reads below would throw.
		hunt.moveToFirst();
		
		huntServerId = hunt.getString(0);
		actionBar.setTitle(hunt.getString(1));
    }
      

    @Override
    protected void onResume() {
    	super.onResume();
 		UserDatabase.timeAction(this, "TreasureHunt", huntServerId);

		// A survey question URI left in "Prefs" is launched once when this screen resumes.
		SharedPreferences tempPrefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
			
		if ( tempPrefs.contains("pendingSurveyQuestion") ) {
        	final SharedPreferences.Editor tempPrefsEditor = tempPrefs.edit();
			String storedUri = tempPrefs.getString("pendingSurveyQuestion", null);
			final Uri uri = Uri.parse(storedUri);
	        if (uri != null) {
	        	// The key is removed and committed before launching, so the next resume does not
	        	// open the same question again.
	        	tempPrefsEditor.remove("pendingSurveyQuestion");
	        	tempPrefsEditor.commit();
	        	FMUriLauncher.launchUri(this, uri);
	        }
		}
		
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
 		
		final Cursor hunt = db.rawQuery("SELECT serverId, name, template, pointsRequired FROM treasureHunts WHERE rowid=?", new String[] {Long.toString(huntId)});	  
		hunt.moveToFirst();
		
    	// The template text is column 2 of the hunt row; URLSCHEME, HUNTID and JQUERYURL fill its
    	// placeholders.
    	Template tmpl = new Template(hunt.getString(2));
    	tmpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
   		tmpl.assign("HUNTID", huntServerId);
		tmpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
		// Reloaded on every resume, so a changed threshold takes effect the next time the screen
		// is shown.
		pointsRequired = hunt.getInt(3);
		
		// Columns by index: 0 rowid, 1 name, 2 exhibitorId, 3 link, 4 description, 5 points.
		final Cursor goals = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] { Long.toString(huntId) });
				           
		boolean hasGoals = false;
		// Starts true and is cleared by any goal not completed. With no goals it stays true, so
		// the completed block is still shown.
		boolean finishedAll = true;
		boolean pointsCompleted = false;
		
		int totalPoints = 0;
		
		while (goals.moveToNext()) { 
			hasGoals = true;
			
			// GOALNAME precedence: an explicit link wins, then an exhibitor link in the app's own
			// URL scheme, then the bare name. For example, with no link and exhibitorId "42" the
			// href is <scheme>://exhibitor?exhibitor=42.
			if (!goals.isNull(3)) {
				String link = "<a href=\"" + htmlText(goals.getString(3)) + "\">" + htmlText(goals.getString(1)) + "</a>";
	        	tmpl.assign("GOALNAME", link);
			}
			else if (!goals.isNull(2)) {
				String link = "<a href=\"" + SyncEngine.urlscheme(this) + "://exhibitor?exhibitor=" + htmlText(goals.getString(2)) + "\">" + htmlText(goals.getString(1)) + "</a>";
	        	tmpl.assign("GOALNAME", link);
			} else {
	        	tmpl.assign("GOALNAME", htmlText(goals.getString(1)));	
			}

			// The description is inserted without escaping, unlike names and links, so it can
			// carry its own markup.
			if (goals.getString(4) != null) {
				tmpl.assign("DESCRIPTION", goals.getString(4));	
			}
			
			// Inner blocks are parsed before the block that holds them: points before their goal,
			// goals before main.goals, and main last.
			if (goals.getString(5) != null && goals.getInt(5) > 0) {
				tmpl.assign("POINTS", goals.getString(5));
				tmpl.parse("main.goals.goal.points");
			}
						
			// Completion is checked per goal in the user database, with the goal rowid passed as
			// text.
			Cursor completeGoal = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntServerId, Long.toString(goals.getLong(0)) });
			if (completeGoal.moveToNext()) {
				tmpl.assign("GOALCOMPLETED", "completed");
				// Points count only when a threshold is set. For example, with 10 required and
				// completed goals worth 4 and 7, the total goes 4 then 11, and pointsCompleted
				// becomes true at the second.
				if (goals.getInt(5) > 0 && pointsRequired > 0) {
					totalPoints += goals.getInt(5);
					pointsCompleted = totalPoints >= pointsRequired;
				}
			} else {
				tmpl.assign("GOALCOMPLETED", "notcompleted");
				finishedAll = false;
			}
			
			// A running total up to this goal, so earlier goal rows show smaller sums than later
			// ones.
			tmpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
			
			tmpl.assign("GOALID", Long.toString(goals.getLong(0)));
			tmpl.parse("main.goals.goal");
		}				

		if (hasGoals) {
			tmpl.parse("main.goals");
		}
		
		if (!MyProfile.profileFilledOut(this)) {
			tmpl.parse("main.noprofile");
		}
		
		// The completion block shows when every goal is done or when the points threshold is
		// reached.
		if (finishedAll || pointsCompleted) {
			tmpl.parse("main.completed");
		}

		tmpl.parse("main");
		String html = tmpl.out();
		    	    	
		webView.setBackgroundColor(0);
		webView.setBackgroundResource(android.R.color.white);
		// The asset base URL lets relative references in the template resolve against the app's
		// bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		UserDatabase.stopTimingAction(this, "TreasureHunt", huntServerId);    	
    }
    
    
    @Override
    protected boolean shouldOverrideUrlLoading (WebView view, String url) {
    	System.out.println(url);
    	// The superclass decides the return value; "huntCode?" links additionally cause a full
    	// render.
    	boolean value = super.shouldOverrideUrlLoading(view, url);
    	if (url.contains("huntCode?")) {
    		updateAll(this);
    	}
    	return value;
    }
	    
    /**
     * Updates the page already loaded instead of reloading it, adding a class to the element whose
     * id is the goal rowid. For example, goal 7 gives $('#7').addClass('completed'), which needs
     * jQuery on the page.
     */
    protected void updateGoals(Context ctx) {
		// mark off any goals that have been achieved
		final Cursor goals = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, name FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] { Long.toString(huntId) });
        while (goals.moveToNext()) {
			Cursor completeGoal = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntServerId, Long.toString(goals.getLong(0)) });
			if (completeGoal.moveToNext()) {
		        webView.loadUrl("javascript:$('#" + Long.toString(goals.getLong(0)) + "').addClass('completed')");
			} else {
		        webView.loadUrl("javascript:$('#" + Long.toString(goals.getLong(0)) + "').addClass('notcompleted')");
			}
		}
    }

    /**
     * Renders the same page as onResume, but skips the survey check and the background setup and
     * does not reload pointsRequired.
     */
    protected void updateAll(Context ctx) {
    	// rebuild the page so that achieved goals are marked off
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
		final Cursor hunt = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?", new String[] {Long.toString(huntId)});	  
		hunt.moveToFirst();
		
    	Template tmpl = new Template(hunt.getString(2));
    	tmpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
   		tmpl.assign("HUNTID", huntServerId);
		tmpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
		final Cursor goals = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[] { Long.toString(huntId) });
				           
		boolean hasGoals = false;
		boolean finishedAll = true;
		boolean pointsCompleted = false;
		
		int totalPoints = 0;
		
		while (goals.moveToNext()) { 
			hasGoals = true;
			
			if (!goals.isNull(3)) {
				String link = "<a href=\"" + htmlText(goals.getString(3)) + "\">" + htmlText(goals.getString(1)) + "</a>";
	        	tmpl.assign("GOALNAME", link);
			}
			else if (!goals.isNull(2)) {
				String link = "<a href=\"" + SyncEngine.urlscheme(this) + "://exhibitor?exhibitor=" + htmlText(goals.getString(2)) + "\">" + htmlText(goals.getString(1)) + "</a>";
	        	tmpl.assign("GOALNAME", link);
			} else {
	        	tmpl.assign("GOALNAME", htmlText(goals.getString(1)));	
			}

			if (goals.getString(4) != null) {
				tmpl.assign("DESCRIPTION", goals.getString(4));	
			}
			
			if (goals.getString(5) != null && goals.getInt(5) > 0) {
				tmpl.assign("POINTS", goals.getString(5));
				tmpl.parse("main.goals.goal.points");
			}
			
			Cursor completeGoal = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntServerId, Long.toString(goals.getLong(0)) });
			if (completeGoal.moveToNext()) {
				tmpl.assign("GOALCOMPLETED", "completed");
				if (goals.getInt(5) > 0 && pointsRequired > 0) {
					totalPoints += goals.getInt(5);
					pointsCompleted = totalPoints >= pointsRequired;
				}
			} else {
				tmpl.assign("GOALCOMPLETED", "notcompleted");
				finishedAll = false;
			}
			
			tmpl.assign("TOTALPOINTS", Integer.toString(totalPoints));
			
			tmpl.assign("GOALID", Long.toString(goals.getLong(0)));
			tmpl.parse("main.goals.goal");
		}				

		if (hasGoals) {
			tmpl.parse("main.goals");
		}
		
		if (!MyProfile.profileFilledOut(this)) {
			tmpl.parse("main.noprofile");
		}
		
		if (finishedAll || pointsCompleted) {
			tmpl.parse("main.completed");
		}

		tmpl.parse("main");
		String html = tmpl.out();
		    	    	
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
    }

    /**
     * Passes null through, so a null column stays null instead of becoming escaped text.
     */
    private static String htmlText(String s) {
    	return s == null ? null : TextUtils.htmlEncode(s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Request code 1 returns an Intent whose "uri" extra is launched; with no data or no
    	// extras nothing happens.
    	switch (requestCode) {
	    	case 1: {
				Bundle extras = null;
				if (data != null) {
					extras = data.getExtras();
				}
				if (extras != null) {
		    		String huntUri = extras.getString("uri");
		    		
					Uri uri = Uri.parse(huntUri);
					FMUriLauncher.launchUri(this, uri);
				}
				break;
	    	}
	    	default:
	    		break;
	    }
    }
}
