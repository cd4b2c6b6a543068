/*
 * Shows a multiple-choice answer page for one ARS session and sends the chosen letter as the
 * response to the current open question. onCreate fills template links A to F under the arsmulti
 * scheme and adds an ask-question button only when the session allows questions.
 * shouldOverrideUrlLoading turns taps on those links into a response or a move to the question
 * screen, while poll results set the current question id and the indicator colour.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class ArsMultipleChoice extends ArsTemplate {
	
	private String currentQuestionId;
	String multiChoiceUrlScheme;
	int i = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "ars_multchoice");
        setTimedAction("ARS Clicker View");
        setTimedId(scheduleId);
        
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Columns by index: 0 title, 1 location, 2 questionsEnabled, 3 audienceResponseEnabled;
		// only the title and questionsEnabled are read here.
		Cursor arsSession = db.rawQuery("SELECT sessions.title, sessions.locationDescription, " +
										"questionsEnabled, audienceResponseEnabled " +
										"FROM schedules " +
										"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
										"WHERE schedules.serverId = ?", new String[]{scheduleId});
		arsSession.moveToFirst();
		
		actionBar.setTitle(SyncEngine.localizeString(this, arsSession.getString(0)));
		
		multiChoiceUrlScheme = "arsmulti";
		
		tpl.assign("URLA", multiChoiceUrlScheme + "://A");
        tpl.assign("LABELA", "A");
        tpl.assign("URLB", multiChoiceUrlScheme + "://B");
        tpl.assign("LABELB", "B");
        tpl.assign("URLC", multiChoiceUrlScheme + "://C");
        tpl.assign("LABELC", "C");
        tpl.assign("URLD", multiChoiceUrlScheme + "://D");
        tpl.assign("LABELD", "D");
        tpl.assign("URLE", multiChoiceUrlScheme + "://E");
        tpl.assign("LABELE", "E");
        tpl.assign("URLF", multiChoiceUrlScheme + "://F");
        tpl.assign("LABELF", "F");
        
        // Column 2 is questionsEnabled; the ask button block is parsed only when it is nonzero.
        if (arsSession.getInt(2) != 0) {
        	tpl.assign("ASKQUESTIONURL", "askquestion://");
        	tpl.parse("main.askbutton");
        }
        
        finishParsingTemplate();
		arsSession.close();
	}
	
	@Override
	public void onPollComplete(String result, String questionId, String promptText) {
		boolean isHasQuestion = true;
		// A null id leaves the last known question in place, so answers still target it.
		if (questionId != null) {
			currentQuestionId = questionId;
		}
		if (result.equals("noopenquestions")) {
			setConnectivityStatus(true, false);
		} else if (result.equals("nonetconnection")) {
			setConnectivityStatus(false, false);
		} else {
			if (questionId == null || questionId.length() <= 0) {
				isHasQuestion = false;
			}
			// Any result other than the two keywords counts as connected only when it equals OK in
			// any case; e.g. "ok" with an empty question id shows yellow "Waiting for question".
			setConnectivityStatus(result.equalsIgnoreCase("OK"), isHasQuestion);
		}
	}

	public void setConnectivityStatus(boolean connected, boolean hasQuestion) {
		if (connected) {
			if (hasQuestion) {
				setConnectivityIndicatiorGreen("Question Available");
			} else {
				setConnectivityIndicatiorYellow("Waiting for question");
			}
		} else {
			setConnectivityIndicatiorRed("Disconnected");
		}
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean retVal = true;
		Uri u = Uri.parse(url);
		// Returning true for the two custom schemes keeps the WebView from trying to load them.
		if (u.getScheme().equals(multiChoiceUrlScheme)) {
			// When the arsProfileRequired feature is on (off by default) and the profile is
			// incomplete, no answer is sent and the profile dialog is shown instead.
			if (SyncEngine.isFeatureEnabled(ArsMultipleChoice.this, "arsProfileRequired", false) &&
					!MyProfile.profileFilledOut(ArsMultipleChoice.this)) {
				displayMyProfileRequiredDialog();
			} else {
				submitResponse(u.getHost());
			}
		} else if (u.getScheme().equals("askquestion")) {
			Intent i = new Intent(this, ArsSubmitQuestion.class);
			i.putExtra("scheduleId", scheduleId);
			startActivity(i);
		} else {
			retVal = super.shouldOverrideUrlLoading(view, url);
		}
		return retVal;
	}
	
	private void submitResponse(String response) {
		// Without a question id from a poll the tap is dropped silently.
		if (currentQuestionId != null && currentQuestionId.length() > 0) {
			Ars.submitResponse(this, currentQuestionId, response);
		}
	}

}
