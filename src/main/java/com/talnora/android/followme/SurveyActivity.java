/*
 * Presents a sequence of surveys as one scrolling form: each survey's questions are rendered into
 * a LinearLayout from FMDatabase, prefilled from earlier answers in UserDatabase, and written back
 * when the user saves. setupSurvey builds the screen for the survey at currentSurvey, and
 * handleSurveyQuestion adds one question, recursing into a child survey once per speaker for
 * "extendedspeakers" questions. Each answer widget carries a tag built from survey serverId,
 * question index and, for child surveys, the speaker serverId, and saveSurvey rebuilds the same
 * tags to find those widgets again. Saving advances to the next survey in the list, or shows a
 * confirmation and closes, so setupSurvey must run before any save.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SurveyActivity extends TimedDualPaneActivity implements OnClickListener,
		OnItemSelectedListener, OnRatingBarChangeListener {

	/**
	 * serverId of the survey now on screen, taken from surveys at position currentSurvey; tags and
	 * answers that match it are treated as top-level rather than as child-survey answers.
	 */
	String rootSurveyServerId;
	/**
	 * Identifier stored as otherId on top-level responses: the "otherId" extra, or for lead
	 * surveys the lead's badgeId; the "speakers" and "session_description" questions look it up as
	 * a schedule serverId.
	 */
	String rootOtherId;
	long leadId;
	/**
	 * Survey serverIds to show in order, read from the "surveys" intent extra; its size drives the
	 * "(n of m)" labels.
	 */
	ArrayList<String> surveys;
	/**
	 * Zero-based position in surveys; saveSurvey increments it and calls setupSurvey to move on.
	 */
	int currentSurvey;
	/**
	 * Cursor left open by the "speakers" branch of handleSurveyQuestion and read again by
	 * saveSurvey, so saving a "speakers" question relies on that question having been rendered.
	 */
	Cursor speakers;
	LinearLayout questionArea;
	SQLiteDatabase db;
	Long rootSurveyId;
	View alertview;
	/**
	 * Set by any rating change, text change or selection, and checked by onBackPressed to decide
	 * whether to ask before leaving.
	 */
	boolean surveyEdited;
	/**
	 * Maps a single-select tag such as "S1_2_singleselect" to the zero-based position of the
	 * chosen item; saveSurvey reads it because that question type has no widget holding the
	 * answer.
	 */
	HashMap<String, Integer> singleSelectAnswers;
	/**
	 * Intent "type" extra; the value "lead" switches otherId to the lead's badge and sends the
	 * user to LeadDetail on exit.
	 */
	String type;
	int surveyBackgroundColor = Color.WHITE;
	int surveyFontColor = Color.BLACK;
	
	/**
	 * Resets the position and the edit state before building the first survey screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentSurvey = 0;
		setTimedAction("Survey");
		surveyEdited = false;
		singleSelectAnswers = new HashMap<String,Integer>();
		setupSurvey();
	}

	/**
	 * Rebuilds the whole content view for the survey at currentSurvey, so calling it again
	 * replaces the previous survey's widgets instead of adding to them.
	 */
	public void setupSurvey() {
		alertview = LayoutInflater.from(this).inflate(R.layout.survey_layout, null);
		alertview.setBackgroundColor(surveyBackgroundColor);
		setContentView(alertview);

		final SurveyActivity activity = this;
		Bundle b = this.getIntent().getExtras();
		// With no extras an empty list is used; the surveys.get call below then has no element to
		// return.
		surveys = (b != null ? b.getStringArrayList("surveys") : new ArrayList<String>());

		Button doneBtn = (Button) findViewById(R.id.done);
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.save();
			}
		});
		// Label reads, for example, "Save (2 of 3)" when currentSurvey is 1 and three surveys were
		// passed; the button is hidden right after, so saving goes through the options menu.
		doneBtn.setText(SyncEngine.localizeString(this,"Save") + " (" + (currentSurvey + 1) + " " + SyncEngine.localizeString(this, "of") + " " + surveys.size() + ")");

		doneBtn.setVisibility(View.GONE);

		db = FMDatabase.getDatabase(activity);

		// The current top-level serverId is also handed to setTimedId, pairing it with the
		// "Survey" action name set in onCreate.
		rootSurveyServerId = surveys.get(currentSurvey);
		setTimedId(rootSurveyServerId);
		if (b != null && b.containsKey("otherId")) {
			rootOtherId = b.getString("otherId");
		} else {
			rootOtherId = null;
		}
        // For lead surveys the lead row is read by rowId from the "leadId" extra and its badgeId
        // replaces any "otherId" extra.
        type = b != null ? b.getString("type") : null;
		if(type != null && type.equals("lead")) {
		    leadId = b.getLong("leadId");
            Cursor lead = UserDatabase.getDatabase(activity).rawQuery("SELECT badgeId FROM leads WHERE rowId = ?", new String[]{Long.toString(leadId)});
            lead.moveToFirst();
            rootOtherId = lead.getString(0);
            lead.close();
		}

		// Columns 0, 1 and 2 are name, intro and rowId; the first matching row supplies the title,
		// description and rowSurveyId.
		Cursor survey = db.query("surveys", new String[] {"name", "intro", "rowId"}, "serverId = ?", new String[]{rootSurveyServerId}, null, null, null);

		survey.moveToFirst();

		String alertTitle = survey.getString(0);

		actionBar.setTitle("" + SyncEngine.localizeString(this,"Survey") + " (" + (currentSurvey + 1) + " " + SyncEngine.localizeString(this,"of") + " " + surveys.size() + ")");

		rootSurveyId = survey.getLong(2);

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setTextColor(surveyFontColor);
		tv.setTextSize(24);
		tv.setText(alertTitle);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		if (survey.getString(1) != null) {
			tv = (TextView) findViewById(R.id.description);
			// Windows line breaks in the intro become plain newlines so the TextView does not show
			// stray carriage returns.
			tv.setText(survey.getString(1).replaceAll("\r\n", "\n"));
			tv.setTextColor(surveyFontColor);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		survey.close();

		// Column order matters: handleSurveyQuestion and saveSurvey read question text at 0,
		// answerType at 1, rowid at 2 and questionIndex at 3, and "instructions" reads
		// instructionsText by name.
		Cursor questions = db.query("surveyQuestions", new String[]{"question", "answerType", "rowid", "questionIndex", "instructionsText"}, "surveyId = ?", new String[]{Long.toString(rootSurveyId)}, null, null, "questionIndex ASC");

		questionArea = (LinearLayout) findViewById(R.id.questions_list);
		questionArea.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// A divider sits above the first question; handleSurveyQuestion then adds one between
		// questions but not after the last.
		addViewDivider();
		
		while (questions.moveToNext()) {
			handleSurveyQuestion(rootSurveyServerId, rootOtherId, questions);
		}

		questions.close();
	}

	/**
	 * Saves the top-level survey now on screen; child surveys are reached from inside saveSurvey.
	 */
	public void save() {
		saveSurvey(rootSurveyServerId, rootOtherId);
	}

	/**
	 * Walks the questions of one survey in questionIndex order, reads each answer back from the
	 * widget carrying the matching tag, and writes it to UserDatabase. For "extendedspeakers" it
	 * calls itself once per speaker with the child survey's serverId and the speaker's serverId as
	 * otherId, matching how handleSurveyQuestion rendered them. Only the outermost call moves to
	 * the next survey or shows the final dialog.
	 */
	public void saveSurvey(String surveyServerId, String otherId) {
		UserDatabase.logAction(SurveyActivity.this, "Survey Saved", surveyServerId);
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		LinearLayout questionArea = (LinearLayout) findViewById(R.id.questions_list);

		long surveyId = getSurveyId(surveyServerId);

		Cursor questions = db.query("surveyQuestions", new String[]{"question", "answerType", "rowid", "questionIndex", "instructionsText"}, "surveyId = ?", new String[]{Long.toString(surveyId)}, null, null, "questionIndex ASC");

		// Reset on every question; after the loop it reflects the last question, and it is true
		// only when this call is for a survey other than the root one with a non-null otherId,
		// which is how the nested calls skip the navigation at the end.
		boolean isSubSurvey = false;
		while (questions.moveToNext()) {
			// Must build the same tag as handleSurveyQuestion: "S1_3" for root survey S1 question
			// index 3, or "S2_1_77" for child survey S2, index 1, speaker 77.
			String baseTag = surveyServerId + "_" + questions.getString(3);
			if(!surveyServerId.equals(rootSurveyServerId) && otherId != null) {
				isSubSurvey = true;
				baseTag += "_" + otherId;
			} else {
				isSubSurvey = false;
			}
			String value = "";
			// Answers are keyed by questionIndex, not by the question's rowid, both here and in
			// saveResponseAnswer.
			int id = questions.getInt(3);

			// Rating answers are stored as the float's text, so three stars become "3.0".
			if (questions.getString(1).equals("rating")) {
				RatingBar rating = (RatingBar) questionArea.findViewWithTag(baseTag + "_rating");
				value = Float.toString(rating.getRating());
			} else if(questions.getString(1).equals("text")) {
				// The EditText is located by its "_text" tag, so a text question whose widget was
				// not rendered has no view to read.
				EditText entryField = (EditText) questionArea.findViewWithTag(baseTag + "_text");
				value = entryField.getText().toString();
			} else if(questions.getString(1).equals("singleselect")) {
				// An unanswered single-select leaves value empty; otherwise the stored position,
				// e.g. 2 for the third item, is written as "2".
				String tag = baseTag + "_singleselect";
				if(singleSelectAnswers.containsKey(tag)) {
					value = Integer.toString(singleSelectAnswers.get(tag));
				}
			} else if (questions.getString(1).equals("speakers")) {
				// Rewinds the shared cursor because rendering left it past the last row.
				speakers.moveToPosition(-1);
				RatingBar rating;
				value = "speaker";
				while (speakers.moveToNext()) {
					// Speaker rating bars carry the base tag with the cursor position appended
					// without a separator, e.g. "S1_3" plus position 0 gives "S1_30".
					rating = (RatingBar) questionArea.findViewWithTag(baseTag + speakers.getPosition());
					// Finds the response row for this survey and otherId; when one exists each
					// speaker's answer is updated or inserted, keyed by response row, question
					// index and speaker serverId.
					Cursor prev = UserDatabase.getDatabase(this).query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
					if (prev.moveToFirst()) {
						// Update answer
						Cursor existingRating = UserDatabase.getDatabase(this).rawQuery("SELECT surveyId FROM survey_response_answers WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[]{prev.getString(0), Integer.toString(id), speakers.getString(1)});
						// Ratings for speakers are stored as whole numbers, so 4.0 stars become 4.
						if (existingRating.moveToFirst()) {
							UserDatabase.getDatabase(this).execSQL("UPDATE survey_response_answers SET value = ? WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[]{Integer.toString((int) rating.getRating()), prev.getString(0), Integer.toString(id), speakers.getString(1)});
							existingRating.close();
						} else {
							ContentValues values = new ContentValues();
							values.put("surveyId", prev.getString(0));
							values.put("questionId", id);
							values.put("value", (int) rating.getRating());

							values.put("speakerId", speakers.getString(1));
							UserDatabase.getDatabase(this).insert("survey_response_answers", null, values);
						}
					} else {
						// With no response row yet, one is created unsynced with the current time
						// in seconds (5999 ms divides to 5) and read back for its rowid.
						UserDatabase.getDatabase(this).execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[]{surveyServerId, otherId, Long.toString(new Date().getTime() / 1000)});

						prev = UserDatabase.getDatabase(this).query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
						prev.moveToFirst();
						ContentValues values = new ContentValues();
						values.put("surveyId", prev.getString(0));
						values.put("questionId", id);
						values.put("value", (int) rating.getRating());

						values.put("speakerId", speakers.getString(1));
						UserDatabase.getDatabase(this).insert("survey_response_answers", null, values);
					}
					prev.close();
				}
				// Only flags the response for sync when at least one speaker was listed.
				if (speakers.getCount() > 0) {
					// mark survey as unsynced
					setSurveyUnsynced(this, surveyServerId, otherId);
				}
			} else if (questions.getString(1).equals("extendedspeakers")) {
				// The child survey is the first whose parentId equals this survey's serverId, and
				// the speakers come from the schedule whose serverId is otherId, ordered exactly
				// as in handleSurveyQuestion.
				Cursor subSurvey = db.rawQuery("SELECT rowId, serverId FROM surveys WHERE parentId = ?", new String[]{surveyServerId});
				subSurvey.moveToFirst();

				Cursor scheduleId = db.rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[]{otherId});
				scheduleId.moveToFirst();
				Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[]{scheduleId.getString(0)});
				scheduleId.close();

				// Each speaker's serverId becomes otherId for the nested save, so its answers are
				// stored in a separate response row and its widgets are found by tags ending in
				// that id.
				while(speakers.moveToNext()) {
					saveSurvey(subSurvey.getString(1), speakers.getString(2));
				}
			}

			if (value == null) {
				value = "";
			}
			// Multi-select answers are written as soon as their dialog is confirmed, speaker
			// ratings were written above, and instructions and session descriptions hold no
			// answer; every other type, "extendedspeakers" included, stores value, which for that
			// type is the empty string.
			if (!questions.getString(1).equals("speakers") && !questions.getString(1).equals("multiselect") && !questions.getString(1).equals("instructions") && !questions.getString(1).equals("session_description")) {
				saveResponseAnswer(SurveyActivity.this, questions.getInt(3), value, surveyServerId, otherId);
			}

		}
		if (!isSubSurvey) {
			// With three surveys, saving the one at position 0 or 1 moves on and rebuilds the
			// screen; saving position 2 shows the confirmation instead.
			if (surveys.size() > 1 && currentSurvey < surveys.size() - 1) {
				currentSurvey++;
				setupSurvey();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(SyncEngine.localizeString(this,"Survey Submitted"));
				alert.setMessage(SyncEngine.localizeString(this, "surveyConfirmation", "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app."));
				alert.setCancelable(false);
				alert.setNeutralButton(SyncEngine.localizeString(this,"OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        // Lead surveys return to the lead's detail screen; other surveys just
                        // close.
                        if(isLeadSurvey()) {
                            leadSurveyFinish();
                        } else {
                            SurveyActivity.this.finish();
                        }
					}
				});
				alert.show();
			}
		}
	}

	/**
	 * Stores the selected row id as the answer right away, using the AdapterView's own id as the
	 * question id and the root survey's ids.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		surveyEdited();
		saveResponseAnswer(SurveyActivity.this, parent.getId(), Long.toString(id), rootSurveyServerId, rootOtherId);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Opens the multi-select dialog for the button whose tag and id were set in
	 * handleSurveyQuestion, prechecking earlier choices, and saves the joined choice indexes when
	 * OK is pressed.
	 */
	@Override
	public void onClick(final View v) {
		surveyEdited();
		// The tag's first underscore-separated segment is the survey serverId and its third is
		// used as otherId; for a child-survey tag such as "S2_4_77_multiselect" that third segment
		// is "77".
		String[] splitTag = ((String) v.getTag()).split("_");
		final String surveyServerId = splitTag[0];
		String temp = "";
		// A tag with fewer than three segments throws here, the trace is printed and otherId stays
		// the empty string, which selects the query without an otherId filter.
		try {
			temp = splitTag[2];
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String otherId = temp;
		long surveyId = getSurveyId(surveyServerId);

		Cursor prev;
		if(otherId == null || otherId.length() <= 0) {
			prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(v.getId())});
		} else {
			prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(v.getId())});
		}


		// The stored value is a comma-separated list, so "0,2" becomes ["0","2"]; with no earlier
		// answer the list stays null and nothing is prechecked.
		List<String> previouslySelectedItems = null;
		if (prev.moveToFirst()) {
			previouslySelectedItems = Arrays.asList(prev.getString(0).split(","));
		}

		final SQLiteDatabase db = FMDatabase.getDatabase(this);

		// The button id holds the questionIndex, so the question is found by index within the
		// survey; its rowid then selects the choices.
		final Cursor title = db.query("surveyQuestions", new String[]{"question", "rowId"}, "questionIndex = ? AND surveyId = ?", new String[]{Integer.toString(v.getId()), Long.toString(surveyId)}, null, null, null);
		title.moveToFirst();
		String alertTitle = Utils.convertPlainTextToHtml(this, title.getString(0), Linkify.EMAIL_ADDRESSES);

		Cursor c = db.query("surveyQuestionChoices", new String[]{"rowid as _id", "choice"}, "surveyQuestionId = ?", new String[]{Integer.toString(title.getInt(1))}, null, null, "choiceIndex ASC");

		// selections is the array the dialog toggles in place, which is why the OK handler can
		// read the user's checks from it.
		final String[] choices = new String[c.getCount()];

		int i = 0;
		final boolean[] selections = new boolean[c.getCount()];
		while (c.moveToNext()) {
			choices[i] = c.getString(1);
			// An item is prechecked when its zero-based position appears in the stored list: with
			// stored "0,2", items at positions 0 and 2 start checked.
			if (previouslySelectedItems != null && previouslySelectedItems.contains(String.valueOf(i))) {
				selections[i] = true;
			} else {
				selections[i] = false;
			}
			i++;
		}
		c.close();
		
		new AlertDialog.Builder(this).setTitle(Html.fromHtml(alertTitle)).setMultiChoiceItems(choices, selections, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// update DB with responses. right now, we're just storing the
				// index, delineated by commas for multiple answers.
				StringBuilder message = new StringBuilder();
				// Each checked choice is looked up by its text within the question to get its
				// choiceIndex, so checked choices with indexes 1 and 3 build "1,3,".
				for (int i = 0; i < selections.length; i++) {

					if (selections[i]) {
						// Get choiceIndex
						SQLiteDatabase db = FMDatabase.getDatabase(SurveyActivity.this);

						Cursor result = db.query("surveyQuestionChoices", new String[]{"choiceIndex"}, "choice = ? AND surveyQuestionId = ?", new String[]{choices[i], Integer.toString(title.getInt(1))}, null, null, null);
						result.moveToFirst();
						message.append(result.getLong(0) + ",");
						result.close();
					}
				}

				// remove the last comma
				if(message.toString().length() > 0) message.deleteCharAt(message.toString().length() - 1);
				
				saveResponseAnswer(SurveyActivity.this, v.getId(), message.toString(), surveyServerId, otherId);
			}
		}).create().show();
	}
	
	/**
	 * Ensures a survey_responses row exists for this survey, and for this otherId when one is
	 * given, and marks it unsynced with the current time in seconds: an existing row is updated,
	 * otherwise one is inserted. saveResponseAnswer depends on this to find the row it attaches
	 * answers to.
	 */
	public void setSurveyUnsynced(Context ctx, String surveyServerId, String otherId) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		
		// A null or empty otherId matches on survey serverId alone, and the row inserted for it
		// leaves otherId unset.
		if(otherId != null && otherId.length() > 0) {
			Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
				prev.close();
			} else {
				// must save the survey so it's sent the next time the user syncs
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[]{surveyServerId, otherId, Long.toString(new Date().getTime() / 1000)});
			}	
		} else {
			Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
				prev.close();
			} else {
				// must save the survey so it's sent the next time the user syncs
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)", new String[]{surveyServerId, Long.toString(new Date().getTime() / 1000)});
			}	
		}
	}

	/**
	 * Writes one answer for a question index under the survey's response row, updating the
	 * existing answer for that pair or inserting a new one, so repeated saves never add a second
	 * answer row.
	 */
	private void saveResponseAnswer(Context ctx, long questionId, String value, String surveyServerId, String otherId) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);

		// Make sure survey is flagged as being unsynced. This will make it
		// sync next time the user syncs the app.
		setSurveyUnsynced(ctx, surveyServerId, otherId);
		
		Cursor response;
		if(otherId != null && otherId.length() > 0) {
			response = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
		} else {	
			response = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
		}	
		// The row queried here is present because setSurveyUnsynced just created or updated it
		// with the same filters.
		response.moveToFirst();
		long responseId = response.getLong(0);

		Cursor prev = db.query("survey_response_answers", new String[]{"rowid"}, "questionId = ? AND surveyId = ?", new String[]{Long.toString(questionId), Long.toString(responseId)}, null, null, null);

		if (prev.moveToNext()) {
			db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[]{value, Long.toString(prev.getLong(0))});
			prev.close();
		} else {
			prev.close();
			db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[]{Long.toString(responseId), Long.toString(questionId), value});
		}
	}
	
	/**
	 * Adds the widgets for the question at the cursor's current row to questionArea, tagging each
	 * answer widget with a tag saveSurvey can rebuild and prefilling it from the stored answer.
	 * The cursor must carry question text, answerType, rowid and questionIndex in columns 0 to 3;
	 * callers advance it and this method only reads its position. For "extendedspeakers" it calls
	 * itself with the child survey's questions once per speaker.
	 */
	private void handleSurveyQuestion(String surveyServerId, String otherId, Cursor surveyQuestions) {
		// Child-survey tags gain the speaker serverId so the same question repeated for several
		// speakers gets distinct tags, e.g. "S2_1_77" and "S2_1_78".
		String baseTag = surveyServerId + "_" + surveyQuestions.getString(3);
		if(!surveyServerId.equals(rootSurveyServerId) && otherId != null) {
			baseTag += "_" + otherId;
		}
		
		Cursor c;
		TextView newTitle;
		
		final SurveyActivity currentActivity = this;
		
		Cursor thisSurveyId = db.rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{surveyServerId});
		thisSurveyId.moveToFirst();
		thisSurveyId.getLong(0);
		thisSurveyId.close();
		
		newTitle = new TextView(currentActivity);
		newTitle.setGravity(Gravity.LEFT);
		newTitle.setText(Html.fromHtml(Utils.convertPlainTextToHtml(this, surveyQuestions.getString(0), Linkify.EMAIL_ADDRESSES)));
		newTitle.setTextColor(surveyFontColor);
		newTitle.setTextSize(24);
		
		if (surveyQuestions.getString(1).equals("rating")) {
			questionArea.addView(newTitle);
			
			RatingBar rate = new RatingBar(currentActivity);
			// The questionIndex doubles as the view id and the tag ends in "_rating", which
			// saveSurvey looks for.
			rate.setId(surveyQuestions.getInt(3));
			rate.setTag(baseTag + "_rating");
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rate.setLayoutParams(lp);
			rate.setNumStars(5);
			rate.setStepSize(1);
			rate.setOnRatingBarChangeListener(currentActivity);

			Cursor prev;
			if(otherId != null && otherId.length() > 0) {
				prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(surveyQuestions.getInt(3))});
			} else {
				prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(surveyQuestions.getInt(3))});
			}	
			// A stored value such as "3.0" prefills the bar; with no earlier answer it starts at
			// zero stars.
			if (prev.moveToNext()) {
				rate.setRating(prev.getFloat(0));
			}
			prev.close();
			questionArea.addView(rate);
		} 
		else if (surveyQuestions.getString(1).equals("singleselect")) {
			questionArea.addView(newTitle);
			
			c = db.query("surveyQuestionChoices", new String[]{"choiceIndex as _id", "choice"}, "surveyQuestionId = ?", new String[]{Long.toString(surveyQuestions.getLong(2))}, null, null, "choiceIndex ASC");
			
			// Setup a list of choices
			final ArrayList<String> choicesList = new ArrayList<String>();
			while (c.moveToNext()) {
				choicesList.add(c.getString(1));
			}
			c.close();
			
			final TextView singleSelectTv = new TextView(this);
			singleSelectTv.setGravity(Gravity.CENTER_HORIZONTAL);
			singleSelectTv.setTextColor(surveyFontColor);
			singleSelectTv.setTextSize(20);
			singleSelectTv.setText(SyncEngine.localizeString(this,"Tap to Select Answer"));
			singleSelectTv.setTypeface(null, Typeface.BOLD);
			
			// This tag keys singleSelectAnswers, so saving finds the choice without any widget
			// lookup.
			final String tag = baseTag + "_singleselect";
			
			final String[] values = new String[choicesList.size()];
			choicesList.toArray(values);
			
			Cursor prev;
			if(otherId != null && otherId.length() > 0) {
				prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(surveyQuestions.getInt(3))});
			} else {
				prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(surveyQuestions.getInt(3))});
			}	
			
			// The stored value is read as a position in choicesList, so "2" shows the third choice
			// and is remembered as the current answer.
			if(prev.moveToFirst()) {
				singleSelectAnswers.put(tag, prev.getInt(0));
				singleSelectTv.setText(choicesList.get(prev.getInt(0)));
			}
			
			prev.close();
			
			singleSelectTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
					// Picking an item only updates the label and singleSelectAnswers; nothing is
					// written until saveSurvey runs.
					builder.setItems(values, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							singleSelectTv.setText(choicesList.get(which));
							singleSelectAnswers.put(tag, which);
							surveyEdited();
						}
					});
					builder.show();
				}
				
			});
			
			
			questionArea.addView(singleSelectTv);
		}
		else if (surveyQuestions.getString(1)
				.equals("multiselect")) {
			questionArea.addView(newTitle);

			// The button id is the questionIndex and onClick reads it back, both to look up the
			// question and as the question id for the saved answer.
			Button selections = new Button(this);
			selections.setId(surveyQuestions.getInt(3));
			selections.setTag(baseTag + "_multiselect");
			selections.setOnClickListener(this);
			selections.setText(SyncEngine.localizeString(this,"Tap here to make selections"));

			questionArea.addView(selections);
		} 
		else if (surveyQuestions.getString(1).equals("text")) {
			questionArea.addView(newTitle);
			
			final EditText entryField = new EditText(this);
			entryField.setId(surveyQuestions.getInt(3));
			entryField.setTag(baseTag + "_text");
			entryField.setTextColor(surveyFontColor);

			questionArea.addView(entryField);

			// Clears focus and hides the keyboard so a text question does not open input as soon
			// as the screen is built.
			entryField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(entryField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			
			
			Cursor prev;
			if(otherId != null && otherId.length() > 0) {
				prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(surveyQuestions.getInt(3))});
			} else {
				prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(surveyQuestions.getInt(3))});
			}	
			if (prev.moveToNext()) {
				entryField.setText(prev.getString(0));
			}
			entryField.addTextChangedListener(new TextWatcher() {

				// Captured after any stored answer was filled in, so the edit flag is set only
				// when the text differs from what was loaded.
				String previousText = entryField.getText().toString();
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					if(!entryField.getText().toString().equals(previousText)) {
						surveyEdited();
					}
					
				}
			});
			
			prev.close();
		}
		else if (surveyQuestions.getString(1).equals("speakers")) {
			// otherId is treated as a schedule serverId; with no matching schedule the question
			// adds nothing and the speakers field keeps its previous value.
			c = FMDatabase.getDatabase(currentActivity)
					.rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[]{otherId});
			if (c.moveToFirst()) {

				speakers = FMDatabase.getDatabase(currentActivity).rawQuery("select DISTINCT s.name, s.serverId FROM speakers s, scheduleSpeakers ss WHERE ss.scheduleId = ? AND ss.speakerId = s.rowId ORDER BY upper(ss.role)", new String[]{c.getString(0)});

				// The title is shown only when the schedule has at least one speaker.
				if (speakers.getCount() > 0)
					questionArea.addView(newTitle);
				while (speakers.moveToNext()) {
					TextView tv = new TextView(currentActivity);
					tv.setText(speakers.getString(0));
					tv.setTextColor(surveyFontColor);
					tv.setTextSize(20);
					tv.setPadding(0, 25, 0, 0);
					questionArea.addView(tv);
					// Prior ratings are matched on question index and speaker serverId.
					Cursor speakerRating = UserDatabase.getDatabase(currentActivity).rawQuery("SELECT value FROM survey_response_answers WHERE questionId = ? AND speakerID = ?", new String[]{surveyQuestions.getString(3), speakers.getString(1)});
					RatingBar rb = new RatingBar(currentActivity);
					rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					rb.setNumStars(5);
					rb.setStepSize(1);
					rb.setTag(baseTag + speakers.getPosition());
					// View ids are the question index plus the speaker's position, so index 3
					// gives ids 3, 4, 5 for three speakers.
					rb.setId(surveyQuestions.getInt(3) + speakers.getPosition());
					rb.setOnRatingBarChangeListener(currentActivity);
					if (speakerRating.moveToFirst()) {
						rb.setRating(speakerRating.getFloat(0));
					}
					speakerRating.close();
					questionArea.addView(rb);
				}
			}
			c.close();
		}
		else if (surveyQuestions.getString(1).equals("extendedspeakers")) {
			
			// The question's own text is hidden; the child survey's intro and per-speaker labels
			// stand in for it.
			newTitle.setVisibility(View.GONE);
			
			// The child survey is the first with parentId equal to this survey's serverId; its
			// rowid selects its questions and its serverId is passed to the recursive calls.
			Cursor subSurvey = db.rawQuery("SELECT rowId, serverId, intro FROM surveys WHERE parentId = ?", new String[]{surveyServerId});
			subSurvey.moveToFirst();
			
			Cursor subSurveyQuestions = db.query("surveyQuestions", new String[]{"question", "answerType", "rowid","questionIndex"}, "surveyId = ?", new String[]{subSurvey.getString(0)}, null, null, "questionIndex ASC");
			
			Cursor scheduleId = db.rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[]{otherId});
			scheduleId.moveToFirst();
			Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[]{scheduleId.getString(0)});
			scheduleId.close();
			
			
			// The intro and its divider appear only when the intro is non-empty and at least one
			// speaker is listed.
			if(!subSurvey.isNull(2) && subSurvey.getString(2).length() > 0 && speakers.getCount() > 0) {
				TextView intro = new TextView(this);
				intro.setTextColor(surveyFontColor);
				intro.setTextSize(20);
				intro.setGravity(Gravity.CENTER_HORIZONTAL);
				intro.setText(subSurvey.getString(2));
				questionArea.addView(intro);
				addViewDivider();
			}
			
			while(speakers.moveToNext()) {
				
				// Every child question is repeated per speaker, each preceded by a label such as
				// "Moderator: Jane Doe", or the string for "Speaker" when no role is set.
				while(subSurveyQuestions.moveToNext()) {
					TextView speakerName = new TextView(this);
					speakerName.setTextColor(surveyFontColor);
					speakerName.setTextSize(20);
					speakerName.setGravity(Gravity.LEFT);
					StringBuilder text = new StringBuilder();
					if(!speakers.isNull(1) && speakers.getString(1).length() > 0) {
						text.append(speakers.getString(1));
					} else {
						text.append(SyncEngine.localizeString(this, "Speaker"));
					}
					text.append(": ");
					text.append(speakers.getString(0));
					speakerName.setText(text.toString());
					questionArea.addView(speakerName);
					
					// Passing the speaker's serverId as otherId makes the nested widgets' tags and
					// prefilled answers specific to that speaker.
					handleSurveyQuestion(subSurvey.getString(1), speakers.getString(2), subSurveyQuestions);
					
				}
				// Rewinds the shared question cursor; without it only the first speaker would get
				// the child questions.
				subSurveyQuestions.moveToPosition(-1);
				// Dividers separate speakers but none follows the last one.
				if(speakers.getPosition() < speakers.getCount() - 1) addViewDivider();
			}
			
			subSurveyQuestions.close();
			speakers.close();
			subSurvey.close();
			
		} else if(surveyQuestions.getString(1).equals("instructions")) {
			// Column index is looked up by name because only the top-level question query selects
			// instructionsText.
			newTitle.setText(SyncEngine.localizeString(this,"Instructions") + "\n\n" + surveyQuestions.getString(surveyQuestions.getColumnIndex("instructionsText")));
			newTitle.setTypeface(null, Typeface.ITALIC);
			questionArea.addView(newTitle);
		} else if(surveyQuestions.getString(1).equals("session_description")) {
			// The description comes from the session linked to the schedule whose serverId is
			// rootOtherId, and nothing is shown when no such schedule exists.
			Cursor sessionDescriptionCursor = FMDatabase.getDatabase(currentActivity)
					.rawQuery("select sessions.description from sessions INNER JOIN schedules WHERE sessions.rowId = schedules.sessionId AND schedules.serverId = ?", new String[]{rootOtherId});
			if (sessionDescriptionCursor.moveToFirst()) {
				newTitle.setText(Html.fromHtml(Utils.convertPlainTextToHtml(this, SyncEngine.localizeString(this, "Session Description") + "\n\n" + sessionDescriptionCursor.getString(0), Linkify.EMAIL_ADDRESSES)));
				newTitle.setTypeface(null, Typeface.ITALIC);
				questionArea.addView(newTitle);
			}
			sessionDescriptionCursor.close();
		}
		
		 // Between top-level questions a full divider is added, between child questions a 20-pixel
		 // gap, and nothing after the last row of either cursor.
		 if(rootSurveyServerId.equals(surveyServerId) && surveyQuestions.getPosition() < surveyQuestions.getCount() - 1) addViewDivider();
		 else if(surveyQuestions.getPosition() < surveyQuestions.getCount() - 1) addViewSpacing();
		
	}
	
	/**
	 * Returns the rowid of the survey with this serverId; with no matching row, reading from the
	 * empty cursor throws.
	 */
	private long getSurveyId(String surveyServerId) {
		
		Cursor thisSurveyId = db.rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{surveyServerId});
		thisSurveyId.moveToFirst();
		long surveyId = thisSurveyId.getLong(0);
		thisSurveyId.close();
		
		return surveyId;
	}
	
	/**
	 * Adds a blank 20-pixel-high view spanning the width.
	 */
	private void addViewSpacing() {
		View v = new View(this);
		
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 20));
		
		questionArea.addView(v);
		
	}
	
	/**
	 * Adds 61 pixels in all: a 30-pixel gap, a 1-pixel light gray line and another 30-pixel gap.
	 */
	private void addViewDivider() {

		View v = new View(this);

		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 30));
		questionArea.addView(v);

		View v1 = new View(this);
		v1.setBackgroundColor(Color.LTGRAY);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
		v1.setLayoutParams(params);

		questionArea.addView(v1);

		View v2 = new View(this);

		v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 30));

		questionArea.addView(v2);
	}

	/**
	 * Only flags the edit; rating values are read from the bars when saving.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		surveyEdited();
	}

	private void surveyEdited() {
		this.surveyEdited = true;
	}
	
	/**
	 * Asks before discarding once anything was edited; confirming, or leaving an unedited survey,
	 * goes to the lead's details for lead surveys and otherwise does the default back action.
	 */
	@Override
	public void onBackPressed() {
		if(surveyEdited) {
			new AlertDialog.Builder(this).setTitle(SyncEngine.localizeString(this,"Cancel Survey?")).setMessage(SyncEngine.localizeString(this,"surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen.")).setCancelable(false).setPositiveButton(SyncEngine.localizeString(this,"Yes"), new DialogInterface.OnClickListener() {
	 			@Override
	 			public void onClick(DialogInterface dialog, int which) {
	 				dialog.dismiss();
                    if(isLeadSurvey()) {
                        leadSurveyFinish();
                    } else {
                        SurveyActivity.super.onBackPressed();
                    }
	 			}
	 		}).setNegativeButton(SyncEngine.localizeString(this,"No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			}).show();
		} else {
            if (isLeadSurvey()) {
                leadSurveyFinish();
            } else {
			    super.onBackPressed();
            }
		}
	}

	/**
	 * Rebuilds the menu each time with a single Save action always shown in the action bar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    menu.clear();
	    MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(this,"Save")), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	   boolean ret = false;
	   
	    // The Save item is recognized by comparing its title with the same
	    // SyncEngine.localizeString result used when adding it.
	    if (item.getTitle().equals(SyncEngine.localizeString(this,"Save"))) {
	    	save();
	        ret = true;
	    } else {
	    	ret = super.onOptionsItemSelected(item);
	    }

	    return ret;
	}

    private boolean isLeadSurvey() {
        return type != null && type.equals("lead");
    }

    /**
     * Opens LeadDetail for the lead given in the "leadId" extra, then closes this screen.
     */
    private void leadSurveyFinish() {
        Intent i = new Intent(this,LeadDetail.class);
        i.putExtra("id",leadId);
		this.startActivity(i);
		this.finish();
    }

}
