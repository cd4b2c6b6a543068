/*
 * Renders the event rating as an HTML form in a WebView inside a fragment, built from the "survey"
 * template through TemplateForm. setupSurvey adds an overall rating, one rating per configured
 * question up to five, and a comments field, each prefilled from the saved row. Submitting, either
 * from the in-page button or the Save menu item, makes the page navigate to the submitTemplate
 * host; shouldOverrideUrlLoading catches that URL and save() turns its query parameters into the
 * ratings array and comments before storing them. Back handling asks the page through JavaScript
 * whether the form changed, and the answer arrives in onCompleteCheck.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRatingFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {

	String scheduleServerId;
    /**
     * Points to the same object as form once init has run.
     */
    private TemplateForm templateForm = null;
    /**
     * Host of the form's action URL; shouldOverrideUrlLoading compares against it to recognise a
     * submit.
     */
    private static final String HOST = "submitTemplate";
    public static final String TAG = "EventRatingFragment";
    
    Template tpl;
    TemplateForm form;
    
    int[] ratings = new int[6]; // set up our storage of the rating scores - one for overall, and up to 5 for other questions
	/**
	 * Filled by save() from the submitted comments field.
	 */
	String comments = "";
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        setTimedAction("Event Rating");  
        setHasOptionsMenu(true);
        
        init();
	}
	
	@Override
	public void onCompleteCheck( boolean surveyEdited ) {
		// Called back from JavaScript with the page's formHasChanged result.
		handleBackButton(surveyEdited);
	}
	
	private void init() {
		actionBar.setTitle(SyncEngine.localizeString(activity, "Rating"));

        tpl = getTemplate(activity, "survey", true);
		form = new TemplateForm(tpl);
		// GET places every field in the query string of the action URL, which is where save()
		// reads them.
		form.setFormMethod("get");
		// The action becomes the app's scheme followed by "://submitTemplate", so a submit
		// produces a URL that shouldOverrideUrlLoading intercepts.
		form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
		
        // The fragment arguments must carry an "id" string.
        scheduleServerId = this.getArguments().getString("id");
        
        // Timed actions
        setTimedId(scheduleServerId);
        
        tpl.assign("FORMATTR", "novalidate");
        setupSurvey();
        form.createHR();
        form.createSubmitButton( SyncEngine.localizeString(activity, "SUBMIT"));
		
		// All form elements must already be added at this point, because the body is produced from
		// the template here.
		String body = finishParsingTemplate( tpl );
		
        /* Set up JavaScript template hooks for the view. */
        templateForm = form;
		// The WebView and callbacks are bound before the page body is loaded.
		templateForm.setWebview(webView);
		templateForm.setCallbacks(this);
		webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
	}
	
	private void setupSurvey() {
		// check to see if the user already has a saved rating for this event
		Cursor cur = UserDatabase.getDatabase(activity).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[] { scheduleServerId });
        boolean entryExists = false;
        if (cur.moveToFirst()) entryExists = true;
        
        // get the questions from settings
        JSONObject jsonShowRecord = SyncEngine.getShowRecord(activity);
        JSONArray questions = null;
        if (jsonShowRecord != null) {
        	questions = jsonShowRecord.optJSONArray("session_rating_questions");
        }
        
        int rating;
        if (entryExists) {
        	rating = cur.getInt(0);
        }
        else {
        	rating = 0;
        }
        
        // Field name "0" makes the overall rating land in ratings[0] on save.
        form.createLegacySurveyRating( "0", SyncEngine.localizeString(activity, "Overall Rating"), rating);
        
        // Without a question list only the overall rating and the comments field are created.
        if ( questions != null ) {
	        for (int i = 1; i <= 5; i++) {
	        	if (questions.length() >= i) {
	            	if (entryExists) {
	            		rating = cur.getInt(i);
	            	}
	            	else {
	            		rating = 0;
	            	}
	            	
	            	// Field names "1" to "5" become indices into ratings in save(). For example,
	            	// with two questions, fields 1 and 2 are created from cursor columns 1 and 2
	            	// and question texts at index 0 and 1.
	            	form.createLegacySurveyRating(Integer.toString(i), questions.optString(i-1), rating);
	            	
	            }
	        }
        }
        
        String comments = "";
        if (entryExists) {
        	comments = cur.getString(6);
        }
        
        form.createMultiline("comments", SyncEngine.localizeString(activity, "tapHereComments", "Tap here to enter your own comments"), comments, null, false);
        
        cur.close();
	}	
    
    public void surveyEditedCheck() {
    	// The result returns through onCompleteCheck rather than as a return value.
    	templateForm.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
    }
    
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    	Uri uri = Uri.parse(url);
    	String path = uri.getHost();
    	
    	if (HOST.equals(path)) {
			save( uri );
			return true;
    	}
    	return false;
    }
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
        MenuItemCompat.setShowAsAction(
        		menu.add(SyncEngine.localizeString(activity, "Save")),
        		MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getTitle().equals(SyncEngine.localizeString(activity, "Save"))) {
        	if ( form != null ) {
        		// Submits via JavaScript so the Save item follows the same path as the in-page
        		// button and ends in shouldOverrideUrlLoading.
        		form.executeJavascript("$('form').submit()");
        	}

    		return true;            
        } else {
        	return super.onOptionsItemSelected(item);
        }
	}	
    
    private void handleBackButton(boolean surveyEdited) {
		if (surveyEdited) {
			showCancelDialog();
		} else {
			// Nothing changed, so the activity closes without asking.
			activity.finish();
		}
    }
    
    private void showCancelDialog() {
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Cancel Rating?"))
		.setMessage(SyncEngine.localizeString(activity, "ratingCancel", "Are you sure you wish to cancel? Your rating will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
		.setCancelable(false)
		.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.finish();
			}
		})
		.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.show();
	}

    private void save( Uri uri ) {   	
    	try {
	    	// The query string is turned into a JSON object keyed by field name.
	    	JSONObject response = TemplateForm.getQueryParams(uri.toString());
	        Iterator<String> keys = response.keys();
	        while( keys.hasNext() ) {
	            String key = keys.next();
	            String value = response.getString(key);
	            
	            if ( key.equals("comments") ) {
	            	comments = value;
	            	continue;
	            }
	            
	            // Every key other than comments must be a decimal index from 0 to 5 with an
	            // integer value; for example 3=4 sets ratings[3] to 4. Indices that were not
	            // submitted keep their previous value, which starts at 0.
	            ratings[Integer.parseInt(key)] = Integer.parseInt(value);
	        }
	        
	        // All six slots are passed, including those for questions that were never shown.
	        UserDatabase.rateSession(activity, scheduleServerId, ratings[0], ratings[1], ratings[2], ratings[3], ratings[4], ratings[5], comments);
	        UserDatabase.logAction(activity, "Event Rated", scheduleServerId);

	        // show a dialog to tell the user that their rating has been saved
	        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
	        dialogBuilder.setTitle(SyncEngine.localizeString(activity, "Rating Submitted"))
	        .setMessage(SyncEngine.localizeString(activity, "ratingConfirmation", "Your rating has been saved. It will be sent up to the show organizers the next time you sync this app."))
	        .setCancelable(false)
	        .setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	                activity.finish();
	            }
	        });
	        AlertDialog successDialog = dialogBuilder.create();
	        successDialog.show();
	        
    	} catch (JSONException e) {
        	// On a JSON error nothing is stored and no dialog appears, so the screen stays open.
        	e.printStackTrace();
        }

    }	

}
