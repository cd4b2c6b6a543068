/*
 * Builds an HTML form for each survey from its question rows in FMDatabase, fills in answers
 * already saved in UserDatabase, and loads it into the web view. Submitting, by the form's button
 * or the Save menu item, sends the page to the form action URL, which shouldOverrideUrlLoading
 * catches and passes to save. save writes the response and its answers, then either moves
 * currentSurvey on and rebuilds the page through showSurvey or shows the closing dialog. surveys,
 * currentSurvey, otherId and form are shared by every step, and form is replaced for each survey
 * shown.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Template-based version of SurveyActivity: the surveys of the "surveys" argument, one after
 * another, each drawn as an HTML form on the theme's survey template and submitted through a
 * custom-scheme URL that is intercepted here. Answers are kept as SurveyActivity keeps them, in
 * survey_responses (unsynced) and survey_response_answers. A lead survey ("type" "lead" with its
 * "leadId") is answered for the lead, its otherId being the lead's badgeId, and ends on the lead's
 * page.
 */
public class SurveyFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {

	/** Host of the form action URL, by which shouldOverrideUrlLoading knows a submission. */
	private static final String HOST = "submitTemplate";

	/**
	 * Server ids of the surveys to show in turn; currentSurvey indexes into this list, starts at 0
	 * and is advanced only by save.
	 */
	ArrayList<String> surveys;
	int currentSurvey;
	/**
	 * Responses are matched to this id when it is non-empty; when it is null or empty, savedAnswer
	 * and setSurveyUnsynced match by survey alone.
	 */
	String otherId;
	String type;
	long leadId;
	/**
	 * The form of the survey now shown; surveyEditedCheck and the Save menu item run their
	 * JavaScript through it.
	 */
	TemplateForm form;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Survey");
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		// showSurvey reads surveys.get(0) straight away, so the argument needs at least one id.
		surveys = args.getStringArrayList("surveys");
		otherId = args.getString("otherId");
		type = args.getString("type");
		// The lead's badgeId has to be read before showSurvey, because savedAnswer already filters
		// by otherId; with no matching lead row, otherId keeps the argument's value.
		if (isLeadSurvey()) {
			leadId = args.getLong("leadId");
			Cursor lead = UserDatabase.getDatabase(activity).rawQuery("SELECT badgeId FROM leads WHERE rowid = ?", new String[] { Long.toString(leadId) });
			if (lead.moveToFirst()) {
				otherId = lead.getString(0);
			}
			lead.close();
		}
		showSurvey();
	}

	private void showSurvey() {
		String surveyServerId = surveys.get(currentSurvey);
		setTimedId(surveyServerId);
		// For the second of three surveys this reads "Survey (2 of 3)", with each word localized.
		actionBar.setTitle(SyncEngine.localizeString(activity, "Survey") + " (" + (currentSurvey + 1) + " "
				+ SyncEngine.localizeString(activity, "of") + " " + surveys.size() + ")");

		Template tpl = getTemplate(activity, "survey", true);
		form = new TemplateForm(tpl);
		form.setFormMethod("get");
		// With the GET method, answers arrive as query parameters of a URL such as
		// "<scheme>://submitTemplate?...", and shouldOverrideUrlLoading recognises that URL by its
		// host.
		form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
		tpl.assign("FORMATTR", "novalidate");

		SQLiteDatabase db = FMDatabase.getDatabase(activity);
		// When no survey has this serverId, the page holds only the rule and the Save button.
		Cursor survey = db.rawQuery("SELECT name, intro, rowid FROM surveys WHERE serverId = ?", new String[] { surveyServerId });
		if (survey.moveToFirst()) {
			form.createSeparator(survey.getString(0));
			if (!survey.isNull(1) && survey.getString(1).length() > 0) {
				form.createSeparator(survey.getString(1));
			}
			// addQuestion reads these columns by position (0 question, 1 answerType, 2 rowid, 3
			// questionIndex, 4 instructionsText), so their order must stay.
			Cursor questions = db.rawQuery("SELECT question, answerType, rowid, questionIndex, instructionsText FROM surveyQuestions WHERE surveyId = ? ORDER BY questionIndex ASC",
					new String[] { survey.getString(2) });
			while (questions.moveToNext()) {
				addQuestion(surveyServerId, questions);
			}
			questions.close();
		}
		survey.close();

		form.createHR();
		form.createSubmitButton(SyncEngine.localizeString(activity, "Save"));

		String body = finishParsingTemplate(tpl);
		// The web view and callbacks are attached after the template is parsed, so later
		// executeJavascript calls and onCompleteCheck reach this form.
		form.setWebview(webView);
		form.setCallbacks(this);
		webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
	}

	/**
	 * The form element of a question, named by its questionIndex and showing the answer saved
	 * before, if any.
	 */
	private void addQuestion(String surveyServerId, Cursor question) {
		// The element is named by questionIndex, and save looks up each answer under that same
		// key.
		String name = question.getString(3);
		String caption = question.getString(0);
		String answerType = question.getString(1);
		String previous = savedAnswer(surveyServerId, question.getInt(3));
		if (answerType.equals("rating")) {
			// A saved "3.0" prefills 3 stars, and a null or empty answer prefills 0.
			form.createLegacySurveyRating(name, caption, previous == null || previous.length() == 0 ? 0 : (int) Float.parseFloat(previous));
		} else if (answerType.equals("text")) {
			form.createMultiline(name, caption, previous, null, false);
		} else if (answerType.equals("singleselect")) {
			// As SurveyActivity keeps it, the answer is the position of the choice in the list.
			JSONArray choices = choices(question.getLong(2));
			String selected = "";
			if (previous != null && previous.length() > 0) {
				// A saved "2" selects the third choice in choiceIndex order; an index beyond the
				// list gives "" from optString, so nothing is selected.
				selected = choices.optString(Integer.parseInt(previous));
			}
			form.createSingleSelect(choices, name, caption, selected, null, false);
		} else if (answerType.equals("multiselect")) {
			// The answer is the choiceIndex of each choice taken, separated by commas.
			List<String> taken = previous == null ? new ArrayList<String>() : Arrays.asList(previous.split(","));
			JSONArray choices = new JSONArray();
			ArrayList<String> selected = new ArrayList<String>();
			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT choice, choiceIndex FROM surveyQuestionChoices WHERE surveyQuestionId = ? ORDER BY choiceIndex ASC",
					new String[] { question.getString(2) });
			while (c.moveToNext()) {
				choices.put(c.getString(0));
				if (taken.contains(c.getString(1))) {
					selected.add(c.getString(0));
				}
			}
			c.close();
			form.createMultiSelect(choices, name, caption, null, selected.toArray(new String[selected.size()]), false);
		} else if (answerType.equals("instructions")) {
			// Instruction rows show as text only, and save skips them.
			form.createSeparator(SyncEngine.localizeString(activity, "Instructions") + ": " + question.getString(4));
		}
	}

	/**
	 * The position of a choice in this array, not its choiceIndex, is what singleselect answers
	 * store.
	 */
	private JSONArray choices(long questionRowId) {
		JSONArray choices = new JSONArray();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT choice FROM surveyQuestionChoices WHERE surveyQuestionId = ? ORDER BY choiceIndex ASC",
				new String[] { Long.toString(questionRowId) });
		while (c.moveToNext()) {
			choices.put(c.getString(0));
		}
		c.close();
		return choices;
	}

	private String savedAnswer(String surveyServerId, int questionIndex) {
		Cursor prev;
		// Without an otherId, the answer of any response to the survey may be found, and only its
		// first row is used.
		if (otherId != null && otherId.length() > 0) {
			prev = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
					new String[] { surveyServerId, otherId, Integer.toString(questionIndex) });
		} else {
			prev = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?",
					new String[] { surveyServerId, Integer.toString(questionIndex) });
		}
		String value = prev.moveToFirst() ? prev.getString(0) : null;
		prev.close();
		return value;
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Any URL with this host counts as a submission, whatever its scheme; other URLs return
		// false.
		if (HOST.equals(uri.getHost())) {
			try {
				// On a JSONException nothing is saved and the same survey stays shown.
				save(TemplateForm.getQueryParams(url));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves the answer of each question of the survey shown, then shows the next survey or says
	 * that the answers were saved.
	 */
	private void save(JSONObject answers) {
		String surveyServerId = surveys.get(currentSurvey);
		UserDatabase.logAction(activity, "Survey Saved", surveyServerId);
		SQLiteDatabase db = FMDatabase.getDatabase(activity);
		// The response row has to exist first, because each answer row stores its rowid as
		// surveyId.
		long responseId = setSurveyUnsynced(surveyServerId);

		// Column 2 (questionIndex) serves as the parameter name, the same key addQuestion gave the
		// element.
		Cursor questions = db.rawQuery("SELECT surveyQuestions.answerType, surveyQuestions.rowid, surveyQuestions.questionIndex FROM surveyQuestions INNER JOIN surveys ON surveys.rowid = surveyQuestions.surveyId WHERE surveys.serverId = ? ORDER BY questionIndex ASC",
				new String[] { surveyServerId });
		while (questions.moveToNext()) {
			String answerType = questions.getString(0);
			String name = questions.getString(2);
			String value = "";
			if (answerType.equals("rating")) {
				// A missing rating is stored as "0.0", and "4" is stored as "4.0".
				value = Float.toString(answers.has(name) ? Float.parseFloat(answers.optString(name)) : 0f);
			} else if (answerType.equals("text")) {
				value = answers.optString(name, "");
			} else if (answerType.equals("singleselect")) {
				String choice = answers.optString(name, "");
				JSONArray choices = choices(questions.getLong(1));
				// The stored value is the position of the matching choice text; with no match it
				// stays "", and if texts repeat, the last match wins.
				for (int i = 0; i < choices.length(); i++) {
					if (choices.optString(i).equals(choice)) {
						value = Integer.toString(i);
					}
				}
			} else if (answerType.equals("multiselect")) {
				// When a single value is not a JSON array it is wrapped in one. For example, taken
				// ["Red","Blue"] against choices Red 0, Green 1, Blue 2 stores "0,2", in
				// choiceIndex order.
				JSONArray taken = answers.optJSONArray(name);
				if (taken == null) {
					taken = new JSONArray();
					if (answers.has(name)) {
						taken.put(answers.optString(name));
					}
				}
				StringBuilder indexes = new StringBuilder();
				Cursor c = db.rawQuery("SELECT choice, choiceIndex FROM surveyQuestionChoices WHERE surveyQuestionId = ? ORDER BY choiceIndex ASC",
						new String[] { questions.getString(1) });
				while (c.moveToNext()) {
					for (int i = 0; i < taken.length(); i++) {
						if (taken.optString(i).equals(c.getString(0))) {
							indexes.append(indexes.length() > 0 ? "," : "").append(c.getString(1));
							break;
						}
					}
				}
				c.close();
				value = indexes.toString();
			} else {
				// Other answer types, such as instructions, get no answer row.
				continue;
			}
			saveResponseAnswer(responseId, questions.getInt(2), value);
		}
		questions.close();

		// The next survey replaces the page; after the last one, a dialog that cannot be cancelled
		// ends the survey on OK.
		if (currentSurvey < surveys.size() - 1) {
			currentSurvey++;
			showSurvey();
		} else {
			new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Survey Submitted"))
				.setMessage(SyncEngine.localizeString(activity, "surveyConfirmation", "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app."))
				.setCancelable(false)
				.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishSurvey();
					}
				})
				.show();
		}
	}

	/**
	 * Marks the survey's response (for otherId, when there is one) unsynced with a fresh date,
	 * making it when there is none yet.
	 * @return the response's rowid
	 */
	private long setSurveyUnsynced(String surveyServerId) {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		// The date is kept in seconds since the epoch.
		String now = Long.toString(new Date().getTime() / 1000);
		boolean hasOtherId = otherId != null && otherId.length() > 0;
		Cursor prev = hasOtherId
				? db.rawQuery("SELECT rowid FROM survey_responses WHERE surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId })
				: db.rawQuery("SELECT rowid FROM survey_responses WHERE surveyServerId = ?", new String[] { surveyServerId });
		long responseId;
		if (prev.moveToFirst()) {
			responseId = prev.getLong(0);
			// Setting synced back to 0 makes sendUserInformation send this response again on the
			// next upload.
			db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] { now, Long.toString(responseId) });
		} else {
			db.execSQL("INSERT INTO survey_responses (surveyServerId, otherId, date, synced) VALUES (?, ?, ?, 0)",
					new String[] { surveyServerId, hasOtherId ? otherId : null, now });
			// last_insert_rowid gives the rowid of the INSERT just run on this connection.
			Cursor id = db.rawQuery("SELECT last_insert_rowid()", null);
			id.moveToFirst();
			responseId = id.getLong(0);
			id.close();
		}
		prev.close();
		return responseId;
	}

	private void saveResponseAnswer(long responseId, int questionId, String value) {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		// Each response keeps one answer per question: an existing row is updated, otherwise a new
		// one is inserted.
		Cursor prev = db.rawQuery("SELECT rowid FROM survey_response_answers WHERE questionId = ? AND surveyId = ?",
				new String[] { Integer.toString(questionId), Long.toString(responseId) });
		if (prev.moveToFirst()) {
			db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[] { value, Long.toString(prev.getLong(0)) });
		} else {
			db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)",
					new String[] { Long.toString(responseId), Integer.toString(questionId), value });
		}
		prev.close();
	}

	/**
	 * What back asks: the page answers Template.formHasChanged() through onCompleteCheck.
	 */
	public void surveyEditedCheck() {
		// The result arrives later, through onCompleteCheck.
		form.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
	}

	@Override
	public void onCompleteCheck(boolean surveyEdited) {
		// An unchanged form closes without asking; for a changed one, No only closes the dialog
		// and keeps the survey open.
		if (!surveyEdited) {
			finishSurvey();
			return;
		}
		new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Cancel Survey?"))
			.setMessage(SyncEngine.localizeString(activity, "surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
			.setCancelable(false)
			.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finishSurvey();
				}
			})
			.setNegativeButton(SyncEngine.localizeString(activity, "No"), null)
			.show();
	}

	private boolean isLeadSurvey() {
		return "lead".equals(type);
	}

	/**
	 * Leaves the survey; a lead survey goes on to the lead's page.
	 */
	private void finishSurvey() {
		// LeadDetail is started with the leadId read in onActivityCreated before this activity
		// finishes.
		if (isLeadSurvey()) {
			Intent i = new Intent(activity, LeadDetail.class);
			i.putExtra("id", leadId);
			startActivity(i);
		}
		activity.finish();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu leaves Save as its only item.
		menu.clear();
		MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(activity, "Save")), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is recognised by its localized title, the same string it was added with.
		if (item.getTitle().equals(SyncEngine.localizeString(activity, "Save"))) {
			// The page's form is submitted, and comes back through shouldOverrideUrlLoading.
			form.executeJavascript("$('form').submit()");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
