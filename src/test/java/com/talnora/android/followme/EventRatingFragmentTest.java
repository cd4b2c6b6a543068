/*
 * Robolectric tests of EventRatingFragment, the web form for rating a session inside
 * SurveyTemplateActivity. The fragment renders the show's questions as HTML, prefilled from any
 * saved rating. It saves the answers when the form's submit URL reaches its web view client. On
 * back it asks the page through JavaScript whether the form changed, and the page's answer comes
 * back through the "Android" JavaScript interface. That answer decides between finishing at once
 * and showing a confirmation.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventRatingFragmentTest {

	private static SurveyTemplateActivity open(Context ctx) {
		Intent i = new Intent(ctx, SurveyTemplateActivity.class);
		// The eventRating flag and the schedule id make the activity host the rating fragment for
		// sc1.
		i.putExtra("eventRating", true);
		i.putExtra("id", "sc1");
		return Robolectric.buildActivity(SurveyTemplateActivity.class, i).create().start().resume().get();
	}

	private static EventRatingFragment fragment(SurveyTemplateActivity screen) {
		// Found by the tag the activity gives it, and null if the fragment is missing.
		return (EventRatingFragment) screen.getSupportFragmentManager().findFragmentByTag("EventRatingFragment");
	}

	/**
	 * The page's answer to Template.formHasChanged(), through its "Android" bridge.
	 */
	private static void answerCompleteCheck(EventRatingFragment fragment, boolean changed) throws Exception {
		Object android = shadowOf(fragment.webView).getJavascriptInterface("Android");
		// Reflection reaches the bridge object's method without naming its class; setAccessible
		// allows the call even when that class is not public.
		Method onCompleteCheck = android.getClass().getMethod("onCompleteCheck", boolean.class);
		onCompleteCheck.setAccessible(true);
		onCompleteCheck.invoke(android, changed);
		// Idles so dialogs or finishing work posted by the callback happen before asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itShowsTheRatingFormWithTheSavedRatingAndSavesWhatTheFormSubmits() {
		Context ctx = SampleShow.sync();
		// A rating saved beforehand must show up checked and prefilled in the form.
		UserDatabase.rateSession(ctx, "sc1", 3, 0, 0, 0, 0, 0, "Too short");
		SurveyTemplateActivity screen = open(ctx);
		EventRatingFragment fragment = fragment(screen);

		assertEquals("Rating", screen.getTitle().toString());
		String html = shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<form method=\"get\" action=\"test-show://submitTemplate\" novalidate>"));
		assertTrue(html, html.contains("<legend>Overall Rating</legend>"));
		assertTrue(html, html.contains("<input type=\"radio\" name=\"0\" value=\"3\" checked>"));
		assertTrue(html, html.contains("<legend>How useful was the content?</legend>"));
		assertTrue(html, html.contains("<legend>Would you recommend this session?</legend>"));
		// Field names are question indexes, so a missing "4" means the form has no fourth
		// question.
		assertFalse(html, html.contains("name=\"4\""));
		assertTrue(html, html.contains("<textarea name=\"comments\" placeholder=\"Tap here to enter your own comments\" data-required=\"false\" >Too short</textarea>"));
		assertTrue(html, html.contains("<input type=\"submit\" value=\"SUBMIT\">"));

		// The submit URL is handled in the app. Fields map by index, 0 to rating, 1 to q1 and 3 to
		// q3, and the "+" in the comment decodes to a space. So 0=4&1=5&3=2 saves rating 4, q1 5,
		// q3 2, and 0 for the absent q2, q4 and q5.
		assertTrue(shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, "test-show://submitTemplate?0=4&1=5&3=2&comments=Great+demos"));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = 'sc1'", null);
		assertTrue(c.moveToFirst());
		assertEquals("4 5 0 2 0 0 Great demos", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getString(6));
		// Resubmitting leaves a single row for sc1 in place of the rating saved before the form
		// opened.
		assertFalse(c.moveToNext());
		c.close();

		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backAsksThePageAndConfirmsOnlyWhenTheFormChanged() throws Exception {
		Context ctx = SampleShow.sync();
		SurveyTemplateActivity screen = open(ctx);
		EventRatingFragment fragment = fragment(screen);

		screen.onBackPressed();
		// Back does not finish directly but asks the page whether the form changed.
		assertEquals("Android.onCompleteCheck( Template.formHasChanged() );", shadowOf(fragment.webView).getLastEvaluatedJavascript());
		answerCompleteCheck(fragment, true);
		assertFalse(screen.isFinishing());
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Cancel Rating?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		// Cancelling the confirmation keeps the screen and saves nothing.
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleRatings", null));

		answerCompleteCheck(fragment, false);
		// An unchanged form finishes the screen without asking.
		assertTrue(screen.isFinishing());
	}
}
