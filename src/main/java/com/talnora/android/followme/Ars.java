package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audience response system (ARS) of the show's sessions: the sessions running now whose
 * questions or audience response are on, the open question of one polled from the server, the
 * audience's answers and questions sent to it. Listeners are told on the main thread.
 */
public class Ars {

	public interface ArsPollListener {
		/**
		 * @param result "OK" with an open question, "noopenquestions", or "nonetconnection" when
		 *        the server could not be reached
		 */
		void onPollComplete(String result, String questionId, String promptText);
	}

	public interface ArsQuestionListener {
		void onQuestionReceived();
	}

	/**
	 * Ends in a space so each query can append its own WHERE clause. Its columns are the ones
	 * getOngoingSessionsCursor lists.
	 */
	private static final String ONGOING = "SELECT schedules.serverId, sessions.title, schedules.rowid AS _id, schedules.date, schedules.duration, "
			+ "sessions.locationDescription, sessions.questionsEnabled, sessions.audienceResponseEnabled FROM schedules "
			+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId ";

	/** The schedules (server ids) of the sessions found running by updateAvailableSessions. */
	private static List<String> availableSessions = new ArrayList<String>();
	/** The open question of each session as the last poll that reached the server found it. */
	private static final Map<String, String[]> openQuestions = new ConcurrentHashMap<String, String[]>();

	/**
	 * Finds the sessions with questions or audience response on that are running now.
	 */
	public static void updateAvailableSessions(Context ctx) {
		// Seconds since the epoch, the unit of schedules.date.
		String now = Long.toString(System.currentTimeMillis() / 1000);
		// Running means started at or before now and not yet ended. The duration is in minutes,
		// hence * 60: date 1000 with duration 30 runs until 2800, exclusive. A bound value is text
		// and the computed end has no column type to convert it by, so the second now is cast to a
		// number.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(ONGOING + "WHERE (sessions.questionsEnabled <> 0 OR sessions.audienceResponseEnabled <> 0) "
				+ "AND schedules.date <= ? AND schedules.date + schedules.duration * 60 > CAST(? AS INTEGER) ORDER BY schedules.date, sessions.title", new String[] { now, now });
		List<String> found = new ArrayList<String>();
		while (c.moveToNext()) {
			found.add(c.getString(0));
		}
		c.close();
		// A new list replaces the old one, so a caller holding the old list never sees it half
		// filled.
		availableSessions = found;
	}

	/**
	 * The sessions updateAvailableSessions found, in its order: the schedule's server id, the
	 * title, _id, the start (seconds), the duration (minutes), the room, questionsEnabled and
	 * audienceResponseEnabled.
	 */
	public static Cursor getOngoingSessionsCursor(Context ctx) {
		// Read once, so the placeholders and the arguments come from the same list.
		List<String> ids = availableSessions;
		StringBuilder in = new StringBuilder();
		// One placeholder per id: three ids give "?, ?, ?". With no ids the IN list is empty and
		// the cursor has no rows.
		for (int i = 0; i < ids.size(); i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		return FMDatabase.getDatabase(ctx).rawQuery(ONGOING + "WHERE schedules.serverId IN (" + in + ") ORDER BY schedules.date, sessions.title",
				ids.toArray(new String[ids.size()]));
	}

	public static String getArsSessionTitle(Context ctx, String scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
				+ "WHERE schedules.serverId = ?", new String[] { scheduleId });
		// An unknown schedule gives an empty title.
		String title = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return title;
	}

	/**
	 * Polls each running session in the background, so that its open question is known.
	 */
	public static void refreshOpenQuestions(Context ctx) {
		for (String scheduleId : availableSessions) {
			// No listener: each poll only updates openQuestions.
			pollServer(ctx, null, scheduleId, true);
		}
	}

	/**
	 * Asks the server for the session's open question and tells the listener, if any. Without
	 * the server the listener gets "nonetconnection" with the question known last.
	 * @param inBackground whether to poll on a thread of its own rather than the calling one
	 */
	public static void pollServer(final Context ctx, final ArsPollListener listener, final String scheduleId, boolean inBackground) {
		// The new thread runs this same method with inBackground false.
		if (inBackground) {
			new Thread(new Runnable() {
				public void run() {
					pollServer(ctx, listener, scheduleId, false);
				}
			}).start();
			return;
		}
		String result;
		String[] question;
		try {
			// Both values are URL-encoded for the query string. An answer that cannot be read also
			// counts as no connection.
			JSONObject poll = new JSONObject(new String(SyncEngine.download(url(ctx, "poll") + "?scheduleId=" + URLEncoder.encode(scheduleId, "UTF-8")
					+ "&device_id=" + URLEncoder.encode(SyncEngine.deviceId(ctx), "UTF-8")), "UTF-8"));
			result = poll.getString("result");
			// A missing questionId means no open question, and the question kept for the session
			// is dropped.
			question = new String[] { poll.optString("questionId", null), poll.optString("prompt", null) };
			if (question[0] != null) {
				openQuestions.put(scheduleId, question);
			} else {
				openQuestions.remove(scheduleId);
			}
		} catch (IOException | JSONException e) {
			result = "nonetconnection";
			// The question found by the last poll that reached the server, or null.
			question = openQuestions.get(scheduleId);
		}
		if (listener != null) {
			final String finalResult = result;
			// A session with no known question gives the listener null for both the id and the
			// prompt.
			final String[] finalQuestion = question == null ? new String[2] : question;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onPollComplete(finalResult, finalQuestion[0], finalQuestion[1]);
				}
			});
		}
	}

	/**
	 * Sends the answer to the question in the background. A question gets one answer from this
	 * device: once one is sent (or on its way) a second is not.
	 */
	public static void submitResponse(final Context ctx, final String questionId, final String response) {
		final SharedPreferences answered = ShellUtils.getSharedPreferences(ctx, "Ars", Context.MODE_PRIVATE);
		// Checked and recorded under one lock, so two quick taps cannot both send an answer.
		synchronized (Ars.class) {
			if (answered.contains(questionId)) {
				toast(ctx, "You have already answered this question");
				return;
			}
			// Recorded before the send, so a second answer is refused while the first is on its
			// way.
			answered.edit().putString(questionId, response).commit();
		}
		new Thread(new Runnable() {
			public void run() {
				if (post(ctx, "answer", "questionId", questionId, "response", response)) {
					toast(ctx, "Answer sent");
				} else {
					// A failed send is forgotten, so the user can answer again.
					answered.edit().remove(questionId).commit();
					toast(ctx, "Your answer could not be sent");
				}
			}
		}).start();
	}

	/**
	 * Sends the audience's question for the session in the background; the listener is told
	 * when the server has it.
	 */
	public static void submitQuestion(final Context ctx, final String scheduleId, final String question, final ArsQuestionListener listener) {
		new Thread(new Runnable() {
			public void run() {
				if (post(ctx, "question", "scheduleId", scheduleId, "question", question)) {
					toast(ctx, "Question sent");
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							// Told only when the send succeeds; the listener must not be null.
							listener.onQuestionReceived();
						}
					});
				} else {
					toast(ctx, "Your question could not be sent");
				}
			}
		}).start();
	}

	private static String url(Context ctx, String endpoint) {
		return "https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ars/" + endpoint;
	}

	/**
	 * Posts the form (names and values in turn, with the device's ids) to the ARS endpoint.
	 * @return whether the server took it
	 */
	private static boolean post(Context ctx, String endpoint, String... fields) {
		try {
			// A null reply counts as a failure, the same as an IOException.
			return SyncEngine.postForm(ctx, "ars/" + endpoint, fields) != null;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void toast(final Context ctx, final String message) {
		// Posted to the main thread, so the send threads can call it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, message), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
