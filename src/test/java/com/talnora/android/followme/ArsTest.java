/*
 * Drives the audience-response screens under Robolectric against the sample show: the list of
 * running sessions, the multiple-choice page and the question form. Each test first syncs the
 * sample show and moves both ARS schedules ten minutes into the past. Answers and questions are
 * sent on background threads, so the tests wait in two ways: waitForScript runs the main looper
 * until the page shows a given script, and loops poll the server's recorded answers. The second
 * test removes the ars-sc1 poll and then opens poll q1 again at its end.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArsTest {

	/**
	 * The sample show with its two ARS sessions running since ten minutes ago.
	 */
	private static Context showWithSessionsRunning() {
		Context ctx = SampleShow.sync();
		// Schedule dates are compared in seconds here, so subtracting 600 from the current second
		// puts both sessions' start ten minutes ago.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE schedules SET date = ? WHERE serverId IN ('ars-sc1', 'ars-sc2')",
				new Object[] { System.currentTimeMillis() / 1000 - 600 });
		return ctx;
	}

	/**
	 * Runs the main looper until the page's last script says the text, as the polls and posts
	 * of the background threads come back.
	 */
	private static void waitForScript(WebView webView, String text) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds; each round lets the main looper run what
		// the background threads posted. String.valueOf turns a not-yet-loaded URL into "null"
		// instead of failing.
		for (int i = 0; i < 200 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(text); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last script is the failure message, so a timeout shows what the page said instead.
		assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains(text));
	}

	/**
	 * Counts the server's recorded answers for one question; optString gives "" for a missing
	 * questionId, which never matches.
	 */
	private static int answersTo(String questionId) {
		int count = 0;
		for (JSONObject answer : SampleShow.server().arsAnswers(SampleShow.ABBREVIATION)) {
			count += answer.optString("questionId").equals(questionId) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void anOngoingSessionsQuestionIsAnsweredAndTheAudienceAsksOne() throws Exception {
		Context ctx = showWithSessionsRunning();
		ArsSessionList list = Robolectric.buildActivity(ArsSessionList.class, new Intent(ctx, ArsSessionList.class)).setup().get();
		ListView rows = list.getListView();
		// Two running sessions; row 1 is the factory poll, whose click must open the
		// multiple-choice page for schedule ars-sc1.
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Live Poll: Factory of the Future", ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.list_complex_caption)).getText().toString().startsWith("Ends at "));
		rows.performItemClick(row, 1, 0);
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(ArsMultipleChoice.class.getName(), i.getComponent().getClassName());
		assertEquals("ars-sc1", i.getStringExtra("scheduleId"));

		// Taken before the click so the wait below can see one more answer arrive.
		int answersBefore = answersTo("q1");
		ActivityController<ArsMultipleChoice> clicker = Robolectric.buildActivity(ArsMultipleChoice.class, i).setup();
		WebView page = clicker.get().webView;
		assertEquals("Live Poll: Factory of the Future", clicker.get().getTitle().toString());
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<a href=\"arsmulti://B\">B</a>") && html.contains("href=\"askquestion://\""));
		waitForScript(page, "Question Available");
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("addClass('green')"));

		// Taps are simulated through the WebViewClient; true means the activity handled the URL
		// itself. The answer is posted off the main thread, so the loop waits up to 100 times 50
		// ms for the count to change.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "arsmulti://B"));
		for (int n = 0; n < 100 && answersTo("q1") == answersBefore; n++) {
			Thread.sleep(50);
		}
		List<JSONObject> answers = SampleShow.server().arsAnswers(SampleShow.ABBREVIATION);
		assertEquals("B", answers.get(answers.size() - 1).getString("response"));

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "askquestion://"));
		Intent ask = shadowOf(clicker.get()).getNextStartedActivity();
		assertEquals(ArsSubmitQuestion.class.getName(), ask.getComponent().getClassName());
		// Paused as it would be once the question form covers it.
		clicker.pause();
		int questionsBefore = SampleShow.server().arsQuestions(SampleShow.ABBREVIATION).size();
		ActivityController<ArsSubmitQuestion> form = Robolectric.buildActivity(ArsSubmitQuestion.class, ask).setup();
		WebView formPage = form.get().webView;
		assertEquals("Live Poll: Factory of the Future", form.get().getTitle().toString());
		waitForScript(formPage, "addClass('green')");
		// The submitted question arrives percent-encoded and must reach the server decoded as "How
		// fast is the arm?".
		shadowOf(formPage).getWebViewClient().shouldOverrideUrlLoading(formPage, "submit://?question=How%20fast%20is%20the%20arm%3F");
		// Clearing the text area is the script the form runs after its post comes back.
		waitForScript(formPage, "ars-textarea').val('')");
		List<JSONObject> questions = SampleShow.server().arsQuestions(SampleShow.ABBREVIATION);
		assertEquals(questionsBefore + 1, questions.size());
		assertEquals("ars-sc1", questions.get(questionsBefore).getString("scheduleId"));
		assertEquals("How fast is the arm?", questions.get(questionsBefore).getString("question"));
		form.pause();
	}

	@Test
	public void aQuestionIsAnsweredOnceAndTheNextPollShowsTheNextQuestion() throws Exception {
		Context ctx = showWithSessionsRunning();
		SampleShow.server().openPoll(SampleShow.ABBREVIATION, "ars-sc1", "q-once", "Coffee or tea?");
		Intent i = new Intent(ctx, ArsMultipleChoice.class);
		i.putExtra("scheduleId", "ars-sc1");
		ActivityController<ArsMultipleChoice> clicker = Robolectric.buildActivity(ArsMultipleChoice.class, i).setup();
		WebView page = clicker.get().webView;
		waitForScript(page, "Question Available");

		// A, A, then C: only one answer may reach the server. The extra 500 ms lets any later post
		// arrive before the count is checked, and idling the looper shows the toast for the
		// repeated taps.
		for (String choice : new String[] { "A", "A", "C" }) {
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "arsmulti://" + choice);
		}
		for (int n = 0; n < 100 && answersTo("q-once") == 0; n++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		assertEquals(1, answersTo("q-once"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("You have already answered this question"));

		// The presenter closes the question: the next poll turns the light yellow.
		SampleShow.server().polls(SampleShow.ABBREVIATION).remove("ars-sc1");
		// Running the lifecycle again makes the page poll afresh; with the poll removed it must
		// show the waiting state.
		clicker.pause().stop().start().resume();
		waitForScript(page, "Waiting for question");
		clicker.pause();
		SampleShow.server().openPoll(SampleShow.ABBREVIATION, "ars-sc1", "q1", "Which robot impressed you most?");
	}

	@Test
	public void thePageIsCoveredAndUncoveredTwice() throws Exception {
		Intent i = new Intent(showWithSessionsRunning(), ArsMultipleChoice.class);
		i.putExtra("scheduleId", "ars-sc1");
		ActivityController<ArsMultipleChoice> clicker = Robolectric.buildActivity(ArsMultipleChoice.class, i).setup();
		// A pause and resume right after setup must still leave the page polling until a question
		// shows.
		clicker.pause().resume();
		waitForScript(clicker.get().webView, "Question Available");
		clicker.pause();
	}
}
