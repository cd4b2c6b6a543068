/*
 * Shows a native rating form for one scheduled event: an overall star rating, up to five
 * configured questions and a comment box, prefilled from any rating already stored for that event.
 * onCreate reads the saved row and the question list, fills the widgets and then registers
 * listeners, so later rating or text changes set the surveyEdited flag. The Save menu item reads
 * every bar back, passes the values to UserDatabase.rateSession, logs the action and closes the
 * screen once the confirmation dialog is acknowledged. Back with edits asks for confirmation
 * first; otherwise it leaves directly.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRating extends TimedDualPaneActivity implements RatingBar.OnRatingBarChangeListener {

	/**
	 * Set by any rating change or qualifying comment edit after setup, and only ever set to true
	 * here; onBackPressed reads it to decide whether to ask before leaving.
	 */
	private boolean surveyEdited;
	/**
	 * Event id from the launching intent's "id" extra; it keys the saved-rating lookup, the timed
	 * action and the saved row.
	 */
	String scheduleServerId;
	/**
	 * Context argument passed with the localized captions on this screen.
	 */
	private final static String CAPTION_CONTEXT = "Events";
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTimedAction("Event Rating");
        this.setContentView(R.layout.event_rating);
        
        // The launching intent must carry extras with an "id" string, because the extras bundle is
        // dereferenced directly.
        scheduleServerId = this.getIntent().getExtras().getString("id");
        
        // Timed actions
        this.setTimedId(scheduleServerId);
        
        // check to see if the user already has a saved rating for this event
        Cursor cur = UserDatabase.getDatabase(EventRating.this).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[] { scheduleServerId });
        // Only the first row is used. If the event was never rated the cursor is empty, and the
        // widgets keep their layout defaults.
        boolean entryExists = false;
        if (cur.moveToFirst()) entryExists = true;
        
        // get the questions from settings
        JSONObject jsonShowRecord = SyncEngine.getShowRecord(EventRating.this);
        // Stays null when there is no show record or it has no session_rating_questions array,
        // which hides all five question rows below.
        JSONArray questions = null;
        if (jsonShowRecord != null) {
        	questions = jsonShowRecord.optJSONArray("session_rating_questions");
        }
        
        TextView overallText = (TextView) findViewById(R.id.overall_text);
        RatingBar overallRating = (RatingBar) findViewById(R.id.overall_rating);
        // Cursor column 0 is the overall rating, columns 1 to 5 are q1 to q5 and column 6 is the
        // comments, following the SELECT order.
        if (entryExists) overallRating.setRating(cur.getInt(0));
        overallRating.setOnRatingBarChangeListener(this);
        overallText.setText(SyncEngine.localizeString(this, "Overall Rating", "Overall Rating", CAPTION_CONTEXT));
        
        TextView q1Text = (TextView) findViewById(R.id.q1_text);
        RatingBar q1Rating = (RatingBar) findViewById(R.id.q1_rating);
        // Question n is shown only when the array has at least n entries. For example, with three
        // questions rows 1 to 3 are filled and rows 4 and 5 are set GONE. The question text serves
        // as both lookup key and default caption.
        if (questions != null && questions.length() >= 1) {
        	q1Text.setText(SyncEngine.localizeString(this, questions.optString(0), questions.optString(0), CAPTION_CONTEXT));
        	if (entryExists) q1Rating.setRating(cur.getInt(1));
        	q1Rating.setOnRatingBarChangeListener(this);        	
        } else {
        	// we don't have anything specified for a question... gone-ify!
        	q1Text.setVisibility(View.GONE);
        	// A hidden bar still exists and is still read and saved by onOptionsItemSelected with
        	// whatever rating it holds.
        	q1Rating.setVisibility(View.GONE);
        }
        
        TextView q2Text = (TextView) findViewById(R.id.q2_text);
        RatingBar q2Rating = (RatingBar) findViewById(R.id.q2_rating);
        if (questions != null && questions.length() >= 2) {
        	q2Text.setText(SyncEngine.localizeString(this, questions.optString(1), questions.optString(1), CAPTION_CONTEXT));
        	if (entryExists) q2Rating.setRating(cur.getInt(2));
        	q2Rating.setOnRatingBarChangeListener(this);        	
        } else {
        	// we don't have anything specified for a question... gone-ify!
        	q2Text.setVisibility(View.GONE);
        	q2Rating.setVisibility(View.GONE);
        }
        
        TextView q3Text = (TextView) findViewById(R.id.q3_text);
        RatingBar q3Rating = (RatingBar) findViewById(R.id.q3_rating);
        if (questions != null && questions.length() >= 3) {
        	q3Text.setText(SyncEngine.localizeString(this, questions.optString(2), questions.optString(2), CAPTION_CONTEXT));
        	if (entryExists) q3Rating.setRating(cur.getInt(3));
        	q3Rating.setOnRatingBarChangeListener(this);        	
        } else {
        	// we don't have anything specified for a question... gone-ify!
        	q3Text.setVisibility(View.GONE);
        	q3Rating.setVisibility(View.GONE);
        }
        
        TextView q4Text = (TextView) findViewById(R.id.q4_text);
        RatingBar q4Rating = (RatingBar) findViewById(R.id.q4_rating);
        if (questions != null && questions.length() >= 4) {
        	q4Text.setText(SyncEngine.localizeString(this, questions.optString(3)));
        	if (entryExists) q4Rating.setRating(cur.getInt(4));
        	q4Rating.setOnRatingBarChangeListener(this);        	
        } else {
        	// we don't have anything specified for a question... gone-ify!
        	q4Text.setVisibility(View.GONE);
        	q4Rating.setVisibility(View.GONE);
        }
        
        TextView q5Text = (TextView) findViewById(R.id.q5_text);
        RatingBar q5Rating = (RatingBar) findViewById(R.id.q5_rating);
        if (questions != null && questions.length() >= 5) {
        	q5Text.setText(SyncEngine.localizeString(this, questions.optString(4)));
        	if (entryExists) q5Rating.setRating(cur.getInt(5));
        	q5Rating.setOnRatingBarChangeListener(this);        	
        } else {
        	// we don't have anything specified for a question... gone-ify!
        	q5Text.setVisibility(View.GONE);
        	q5Rating.setVisibility(View.GONE);
        }
        
        // Final so the anonymous TextWatcher below can read it.
        final EditText et = (EditText) findViewById(R.id.comments);
        et.setHint(SyncEngine.localizeString(this, "tapHereComments", "Tap here to enter your own comments", CAPTION_CONTEXT));
        // Restored before the watcher is attached, so loading saved comments does not count as an
        // edit.
        if (entryExists) et.setText(cur.getString(6));
        et.addTextChangedListener(new TextWatcher() {
        	// Snapshot of the text when the watcher is created, that is, the restored comment. A
        	// change whose result equals this text does not set the flag; any other result does,
        	// and the flag stays set.
        	String previousText = et.getText().toString();
        	
			@Override
			public void afterTextChanged(Editable arg0) {
				if (!et.getText().toString().equals(previousText))
					surveyEdited();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        	
        });
        
        // Closed only after every column above has been read, since the reads need the open
        // cursor.
        cur.close();
        actionBar.setTitle(SyncEngine.localizeString(this, "Rating", "Rating", CAPTION_CONTEXT));
    }
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
		// Returns the form to its top each time the screen resumes.
		sv.scrollTo(0, 0);
		
		//make sure the edittext is not focused on pageload
		EditText et = (EditText) findViewById(R.id.comments);
        et.clearFocus();
        
        View dummy = (View) findViewById(R.id.dummy);
        // Focus is handed to the dummy view so the comment field does not hold focus when the page
        // appears.
        dummy.requestFocus();
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared on every preparation so the single Save item is not added twice.
		menu.clear();
        MenuItemCompat.setShowAsAction(
        		menu.add(SyncEngine.localizeString(this, "Save", "Save", CAPTION_CONTEXT)),
        		MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item ) {
        // The item is recognised by its localized title, so this lookup must use the same key,
        // default and context as onPrepareOptionsMenu.
        if ( item.getTitle().equals(SyncEngine.localizeString(this, "Save", "Save", CAPTION_CONTEXT))) {
        	
        	int[] ratings = new int[6]; // set up our storage of the rating scores - one for overall, and up to 5 for other questions
        	
        	// get overall rating
        	RatingBar ratingField = (RatingBar) findViewById(R.id.overall_rating);
        	// getRating returns a float and the cast truncates it; for example 3.5 stars is stored
        	// as 3.
        	ratings[0] = (int) ratingField.getRating();
        	
        	// get question 1 rating
        	ratingField = (RatingBar) findViewById(R.id.q1_rating);
        	ratings[1] = (int) ratingField.getRating();
        	
        	// get question 2 rating
        	ratingField = (RatingBar) findViewById(R.id.q2_rating);
        	ratings[2] = (int) ratingField.getRating();
        	
        	// get question 3 rating
        	ratingField = (RatingBar) findViewById(R.id.q3_rating);
        	ratings[3] = (int) ratingField.getRating();
        	
        	// get question 4 rating
        	ratingField = (RatingBar) findViewById(R.id.q4_rating);
        	ratings[4] = (int) ratingField.getRating();
        	
        	// get question 5 rating
        	ratingField = (RatingBar) findViewById(R.id.q5_rating);
        	ratings[5] = (int) ratingField.getRating();
        	
            EditText comments = (EditText) findViewById(R.id.comments);
            // All six values are passed, including those of hidden question bars.
            UserDatabase.rateSession(this, scheduleServerId, ratings[0], ratings[1], ratings[2], ratings[3], ratings[4], ratings[5], comments.getText().toString());
            UserDatabase.logAction(EventRating.this, "Event Rated", scheduleServerId);

            // show a dialog to tell the user that their rating has been saved
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    		// Not cancelable, so the only way out is OK, which dismisses the dialog and finishes
    		// the activity.
    		dialogBuilder.setTitle(SyncEngine.localizeString(this, "Rating Submitted", "Rating Submitted", CAPTION_CONTEXT))
    		.setMessage(SyncEngine.localizeString(this, "ratingConfirmation", "Your rating has been saved. It will be sent up to the show organizers the next time you sync this app.", CAPTION_CONTEXT))
    		.setCancelable(false)
    		.setNeutralButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				EventRating.this.finish();
    			}
    		});
    		AlertDialog successDialog = dialogBuilder.create();
    		successDialog.show();
    		
    		// Returning true marks the item as handled here.
    		return true;            
        } else {
        	return super.onOptionsItemSelected(item);
        
        }

    }	
    
    private void surveyEdited() {
    	surveyEdited = true;
    }
    
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
    		boolean fromUser) {
    	// listeners are attached after the saved ratings are loaded, so this only reacts to later changes
    	surveyEdited();
    }
    
    /**
     * Yes discards the unsaved rating by finishing the activity; No only dismisses the dialog and
     * leaves the user on the form. The dialog is not cancelable, so the back key cannot dismiss
     * it.
     */
    private void showCancelDialog() {
		new AlertDialog.Builder(this)
		.setTitle(SyncEngine.localizeString(this, "Cancel Rating?", "Cancel Rating?", CAPTION_CONTEXT))
		.setMessage(SyncEngine.localizeString(this, "ratingCancel", "Are you sure you wish to cancel? Your rating will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen.", CAPTION_CONTEXT))
		.setCancelable(false)
		.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				EventRating.this.finish();
			}
		})
		.setNegativeButton(SyncEngine.localizeString(this, "No", "No", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.show();
	}

	@Override
    public void onBackPressed() {
		if (surveyEdited) {
			showCancelDialog();
		} else {
			// Without edits the default back behaviour closes the screen at once.
			super.onBackPressed();
		}
    }

}
