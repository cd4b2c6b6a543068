/*
 * Composer for one tweet, prefilled with the show's hashtag. A text watcher cuts the text to
 * maxChars and updates the remaining-character count, and Post sends through Twitter.postUpdate.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.IOException;

import org.json.JSONObject;

public class TwitterPost extends TimedDualPaneActivity implements View.OnKeyListener {

	protected EditText postField;
	protected TextView charUpateField;
	
	private int maxChars = 140;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_post_activity);
    	
    	actionBar.setTitle("Twitter Post");
    	
    	final Context ctx = this;

    	postField = (EditText)findViewById(R.id.postField);
    	charUpateField = (TextView)findViewById(R.id.charCountView);

    	JSONObject obj = SyncEngine.getShowRecord(this);
		String hashtag = obj.optString("twitter_hash_tag", "");

    	postField.setText(hashtag);
    	// Puts the cursor after the prefilled hashtag.
    	postField.setSelection(postField.getText().toString().length());
    	charUpateField.setText(Integer.toString(maxChars - postField.getText().toString().length()) + SyncEngine.localizeString(this, "characters left"));

    	postField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
		    	// setText fires this watcher again, and the second pass finds the length within
		    	// the limit. For example, 150 pasted characters become 140 with 0 left.
		    	if (postField.getText().toString().length() > maxChars) {
		    		postField.setText(postField.getText().toString().substring(0, maxChars));
		    	}
		    	charUpateField.setText(Integer.toString(maxChars - postField.getText().toString().length()) + SyncEngine.localizeString(ctx, "characters left"));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
    	}
    	);
    }

    /**
     * Closes only when postUpdate returns; an IOException leaves the composer open with its text.
     * A non-200 reply still closes it after its toast.
     */
    public void postClicked(View view) {
		EditText postField = (EditText)findViewById(R.id.postField);
			try {
				Twitter.postUpdate(this, postField.getText().toString());
				finish();
				
			} catch (IOException e) {
		}
    }

    public void cancelClicked(View view) {
    	finish();
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if (event.getAction() == KeyEvent.ACTION_UP) {
		}
		
		// Returning false leaves every key event to normal handling.
		return false;
	}
}
