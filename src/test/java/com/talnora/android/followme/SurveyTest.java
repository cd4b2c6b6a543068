/*
 * Drives a lead capture on into its survey and checks each step against the user database. A badge
 * search on the capture screen starts the survey screen. Submitting its web form saves the
 * answers. The lead's page opens the survey again with those answers filled in. SurveyActivity
 * then shows the same answers and saves changes to them. answers turns the stored rows into one
 * string, so each stage's whole database state is checked in one assertion.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

	/**
	 * Joins each response to its answers through the response's rowid, ordered by questionId, and
	 * writes every row as "surveyServerId otherId synced questionId=value;"; for example "sv1
	 * B1003 0 1=4.0;" is survey sv1 for badge B1003, not yet synced, with question 1 answered 4.0.
	 */
	static String answers(Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT surveyServerId, otherId, synced, questionId, value FROM survey_responses INNER JOIN survey_response_answers ON survey_responses.rowid = surveyId ORDER BY questionId", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(' ').append(c.getInt(3)).append('=').append(c.getString(4)).append(';');
		}
		c.close();
		return rows.toString();
	}

	@Test
	public void theLeadSurveyFollowsACaptureIsSavedWithTheLeadAndSurveyActivityShowsAndEditsIt() throws Exception {
		Context ctx = LeadsTest.exhibitorDevice();
		// The staff link to exhibitor ex2 is committed before the capture screen is built, so it
		// is already stored when the screen starts.
		LeadsTest.prefs(ctx).edit().putString("linkedStaffExhibitorId", "ex2").commit();
		CaptureLeads capture = LeadsTest.openCapture(ctx);
		((EditText) capture.findViewById(R.id.badge_id)).setText("B1003");
		capture.findViewById(R.id.searchBtn).performClick();
		LeadsTest.pickName("Greta Olsen");
		// Read after the name is picked, once the lead row for B1003 exists; later steps check
		// that each screen is started for this id.
		long leadId = LeadsTest.rowid(ctx, "B1003");
		Intent surveyIntent = shadowOf(capture).getNextStartedActivity();
		assertEquals(SurveyTemplateActivity.class.getName(), surveyIntent.getComponent().getClassName());

		SurveyTemplateActivity screen = Robolectric.buildActivity(SurveyTemplateActivity.class, surveyIntent).setup().get();
		SurveyFragment form = (SurveyFragment) screen.getSupportFragmentManager().findFragmentByTag("SurveyFragment");
		// "(1 of 1)" means exactly one survey follows this capture.
		assertEquals("Survey (1 of 1)", screen.getTitle().toString());
		// The form is rendered as HTML into the WebView with loadDataWithBaseURL, so the
		// assertions check fragments of that page: the headings, a single choice with an empty
		// first option, a multiple choice and a comment box.
		String html = shadowOf(form.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Lead Qualification</h3><h3>A few questions about this visitor.</h3><h3>Instructions: Ask while the visitor is at the booth.</h3><fieldset><legend>How interested is the visitor?</legend>"));
		assertTrue(html, html.contains("<select name=\"2\" data-required=\"false\" ><option value=\"\"></option><option value=\"This quarter\" >This quarter</option>"));
		assertTrue(html, html.contains("<select multiple name=\"3\""));
		assertTrue(html, html.contains("<textarea name=\"4\" placeholder=\"Comments\""));

		// Submitting sends the answers as the query of the form's action URL, and returning true
		// means the WebView does not load it. The stored rows show that choices are kept by
		// position, not by text: "This year" becomes 1 and Robots with Software becomes "0,2". The
		// rating 4 is kept as 4.0, and the "+" signs in the comment become spaces.
		assertTrue(shadowOf(form.webView).getWebViewClient().shouldOverrideUrlLoading(form.webView, "test-show://submitTemplate?1=4&2=This+year&3=Robots&3=Software&4=Call+next+week"));
		assertEquals("sv1 B1003 0 1=4.0;sv1 B1003 0 2=1;sv1 B1003 0 3=0,2;sv1 B1003 0 4=Call next week;", answers(ctx));
		LeadsTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
		LeadsTest.assertStarted(screen, LeadDetail.class, leadId);

		// The lead's page links its survey, which opens again with the answers given.
		LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, new Intent(ctx, LeadDetail.class).putExtra("id", leadId)).setup().get();
		assertTrue(shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "survey://sv1"));
		LeadsTest.assertStarted(detail, SurveyTemplateActivity.class, leadId);
		// Built from the capture's intent again, which names the same lead that assertStarted has
		// just checked.
		screen = Robolectric.buildActivity(SurveyTemplateActivity.class, surveyIntent).setup().get();
		form = (SurveyFragment) screen.getSupportFragmentManager().findFragmentByTag("SurveyFragment");
		html = shadowOf(form.webView).getLastLoadDataWithBaseURL().data;
		// The stored positions turn back into the checked star and the selected options.
		assertTrue(html, html.contains("name=\"1\" value=\"4\" checked>") && html.contains("<option value=\"This year\" selected>")
				&& html.contains("<option value=\"Robots\" selected>") && html.contains(">Call next week</textarea>"));
		screen.onBackPressed();
		// Back does not leave the screen at once. It asks the page, through JavaScript, whether
		// the form changed.
		assertEquals("Android.onCompleteCheck( Template.formHasChanged() );", shadowOf(form.webView).getLastEvaluatedJavascript());
		// The test gives the page's answer itself: false, meaning unchanged, leads back to the
		// lead's page.
		form.onCompleteCheck(false);
		LeadsTest.assertStarted(screen, LeadDetail.class, leadId);

		// SurveyActivity's form of the same survey shows and saves the same answers.
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup().get();
		assertEquals("Lead Qualification", ((TextView) survey.findViewById(R.id.title)).getText().toString());
		View questions = survey.findViewById(R.id.questions_list);
		RatingBar rating = (RatingBar) questions.findViewWithTag("sv1_1_rating");
		EditText comments = (EditText) questions.findViewWithTag("sv1_4_text");
		assertEquals(4f, rating.getRating(), 0f);
		assertEquals("Call next week", comments.getText().toString());
		rating.setRating(2);
		comments.setText("Sent the brochure");
		survey.onOptionsItemSelected(new RoboMenuItem().setTitle("Save"));
		// Saving changes the values of questions 1 and 4 in their existing rows. Answers 2 and 3
		// are left as they were, and the new rating 2 is stored as 2.0.
		assertEquals("sv1 B1003 0 1=2.0;sv1 B1003 0 2=1;sv1 B1003 0 3=0,2;sv1 B1003 0 4=Sent the brochure;", answers(ctx));
		LeadsTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		LeadsTest.assertStarted(survey, LeadDetail.class, leadId);
	}
}
