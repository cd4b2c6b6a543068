package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

public class ArsSubmitQuestion extends ArsTemplate implements Ars.ArsQuestionListener {
	
	private String currentQuestionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ars_question");
		setTimedAction("ARS Question View");
		setTimedId(scheduleId);
        
        tpl.assign("URLSUBMITQUESTION", "submit://");
        
        webView.setWebViewClient(new ArsSubmitQuestionWebViewClient());
        
        finishParsingTemplate();
		
		actionBar.setTitle(Ars.getArsSessionTitle(this, scheduleId));
	}
	
	@Override
	public void onPollComplete(String result, String questionId, String promptText) {
		currentQuestionId = promptText;
        // With no open questions the session still takes questions, so it shows green with
        // "Accepting Questions"; otherwise green "Online" for OK in any case, red for anything
        // else.
        if (result.equals("noopenquestions")) {
            setConnectivityStatus(true, SyncEngine.localizeString(this, "Accepting Questions"));
        } else {
            setConnectivityStatus(result.equalsIgnoreCase("OK"));
        }
	}
	
	public void setConnectivityStatus(boolean connected, String indicatorMessage) {
		if (connected)
			setConnectivityIndicatiorGreen(indicatorMessage);
		else
			setConnectivityIndicatiorRed(indicatorMessage);
	}
	
	public void setConnectivityStatus(boolean connected) {
		if (connected)
			setConnectivityIndicatiorGreen("Online");
		else
			setConnectivityIndicatiorRed("Disconnected");
	}
	
	private void submitQuestion(String questionText) {
		if (questionText.length() == 0) {
			Toast.makeText(ArsSubmitQuestion.this, 
					SyncEngine.localizeString(this, "arsEmptyQuestionError", "Please enter a question to ask."), 
					Toast.LENGTH_SHORT).show();
		} else {
			// Passing this as listener makes Ars call onQuestionReceived, which clears the text
			// area.
			Ars.submitQuestion(this, scheduleId, questionText, this);
		}
	}
	
	@Override
	public void onQuestionReceived() {
		clearText();
	}
	
	private void clearText() {
		// Runs script in the page that empties the value of every element with class ars-textarea.
		webView.loadUrl("javascript:$('.ars-textarea').val('')");
	}
	
	private class ArsSubmitQuestionWebViewClient extends FMTemplateTheme.HTMLViewWebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri u = Uri.parse(url);
			if (u.getScheme().equals("submit")) {
				submitQuestion(u.getQueryParameter("question"));
			}
			// Returns true for every URL, so the page never navigates; only the submit scheme does
			// anything.
			return true;
		}
		
	}

}
