/*
 * Builds the page for one schedules row and answers the links on it. onCreate reads the schedule's
 * rowid from the intent, then keeps the schedule's and session's server ids for the activity's
 * life. onResume, and a toggle of My Schedule, rebuild the whole template through showEvent from
 * joined queries on the show database and the user database. Links under the show's own scheme
 * come back through shouldOverrideUrlLoading, which opens rating, toggles the bookmark or shows a
 * handout menu. showEvent must run before a handout is downloaded, since it sets the title that
 * the download is filed under. The static helpers answer lookups for other screens without opening
 * this one.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A session of the show (a row of schedules, its rowid the "id" extra) on the theme's "event"
 * template: its time and room (a link to the room on the map), description, speakers,
 * sub-sessions, handouts and the user's notes, with buttons to add it to My Schedule or take it
 * out, to write notes and to rate it. The page is built again each time the screen comes back,
 * so that it shows what the user changed elsewhere.
 */
public class EventDetail extends FMTemplateTheme {

	public static final String CAPTION_CONTEXT = "Events";

	/**
	 * The schedules rowid from the "id" extra; every query below is keyed by it or by the server
	 * ids read from it in onCreate.
	 */
	private long scheduleId;
	private String scheduleServerId;
	private String sessionServerId;
	/**
	 * The session title in the user's language, set by each showEvent; handleHandout passes it to
	 * DownloadsManager as the owning name that Downloads lists the handout under.
	 */
	private String title;
	/**
	 * The "language" preference, null when unset; it is handed to every translation lookup.
	 */
	private String language;

	/**
	 * The page of the schedule whose server id is the "event" parameter, or null.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String, String> parameters) {
		// The intent carries the schedule's rowid, not the server id it was found by, because
		// onCreate reads a long "id" extra.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { parameters.get("event") });
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, EventDetail.class);
			i.putExtra("id", c.getLong(0));
		}
		c.close();
		return i;
	}

	/**
	 * Whether the session (a rowid of sessions) has handouts.
	 */
	public static boolean sessionHasHandouts(Context ctx, long sessionRowId) {
		return FMDatabase.queryHasResults(ctx, "SELECT rowid FROM sessionHandouts WHERE sessionId = ?", new String[] { Long.toString(sessionRowId) });
	}

	/**
	 * Whether a session scheduled under the schedule (its server id) has handouts.
	 */
	public static boolean subessionsHaveHandouts(Context ctx, String scheduleServerId) {
		// Follows each child schedule (parentServerId) to its session and then to that session's
		// handouts, because handouts belong to sessions, not to schedules.
		return FMDatabase.queryHasResults(ctx, "SELECT sessionHandouts.rowid FROM schedules INNER JOIN sessionHandouts ON sessionHandouts.sessionId = schedules.sessionId "
				+ "WHERE schedules.parentServerId = ?", new String[] { scheduleServerId });
	}

	/**
	 * Whether the user wrote notes on a schedule under the schedule (its server id).
	 * @param noteLinkedIds the ids the user's notes are on (UserDatabase.fetchAllNoteLinkedIds)
	 */
	public static boolean subsessionsHaveNotes(Context ctx, List<String> noteLinkedIds, String scheduleServerId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE parentServerId = ?", new String[] { scheduleServerId });
		boolean hasNotes = false;
		// The loop stops at the first child schedule whose server id has a note, so it never reads
		// more rows than it needs.
		while (!hasNotes && c.moveToNext()) {
			hasNotes = noteLinkedIds.contains(c.getString(0));
		}
		c.close();
		return hasNotes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "event", CAPTION_CONTEXT);
		actionBar.setTitle(SyncEngine.localizeString(this, "Event", "Event", CAPTION_CONTEXT));
		scheduleId = getIntent().getExtras().getLong("id");
		language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);
		// The join takes sessions.serverId from the schedule's session, so sessionServerId names
		// the session even when several schedules share it.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.serverId, sessions.serverId FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleId) });
		c.moveToFirst();
		scheduleServerId = c.getString(0);
		sessionServerId = c.getString(1);
		c.close();
		setTimedAction("Event Detail");
		// The timed action is logged under the schedule's server id, the same id the bookmark and
		// rating actions use.
		setTimedId(scheduleServerId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up bookmarks, notes and downloads the user changed on
		// other screens.
		showEvent();
	}

	private void showEvent() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// ifnull prefers the schedule's own location text and falls back to the session's; column
		// 5, the sessions rowid, keys translations and handouts.
		Cursor event = db.rawQuery("SELECT sessions.title, sessions.description, schedules.date, schedules.duration, "
				+ "ifnull(schedules.locationDescription, sessions.locationDescription), sessions.rowid "
				+ "FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?",
				new String[] { Long.toString(scheduleId) });
		event.moveToFirst();
		String sessionRowId = event.getString(5);
		tpl = getTemplate(this, "event", true, CAPTION_CONTEXT);
		String urlscheme = SyncEngine.urlscheme(this);
		tpl.assign("URLSCHEME", urlscheme);
		tpl.assign("SERVERID", scheduleServerId);

		title = Utils.getSessionTranslation(this, "title", event.getString(0), language, sessionRowId);
		tpl.assign("TITLE", TextUtils.htmlEncode(title));
		tpl.assign("TIME", TextUtils.htmlEncode(timeRange(this, event.getLong(2), event.getLong(3), true)));

		// Only the first booth linked through boothSchedules is used, for the map link to the
		// room.
		Cursor rooms = db.rawQuery("SELECT places.serverId, booths.serverId FROM boothSchedules INNER JOIN booths ON booths.rowid = boothSchedules.boothId "
				+ "INNER JOIN places ON places.rowid = booths.placeId WHERE boothSchedules.scheduleId = ?", new String[] { Long.toString(scheduleId) });
		// The location block appears only for non-empty text. It links to the room when a booth is
		// linked and shows plain text otherwise. The inner block is parsed before main.location,
		// the same order the loops below use.
		if (!event.isNull(4) && event.getString(4).length() > 0) {
			tpl.assign("LOCATION", TextUtils.htmlEncode(event.getString(4)));
			if (rooms.moveToFirst()) {
				tpl.assign("ROOMURL", urlscheme + "://map?map=" + Uri.encode(rooms.getString(0)) + "&booth=" + Uri.encode(rooms.getString(1)));
				tpl.parse("main.location.room");
			} else {
				tpl.parse("main.location.place");
			}
			tpl.parse("main.location");
		}
		rooms.close();

		// A bookmarked session that canUnbookmarkSchedule refuses shows neither button, yet
		// main.actions is still parsed.
		if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			if (UserDatabase.canUnbookmarkSchedule(this, scheduleId)) {
				tpl.parse("main.actions.remove");
			}
		} else {
			tpl.parse("main.actions.add");
		}
		tpl.parse("main.actions");

		// The description is shown only when it has non-blank text after translation, and web URLs
		// in it become links.
		String description = Utils.getSessionTranslation(this, "description", event.getString(1), language, sessionRowId);
		if (description != null && description.trim().length() > 0) {
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, description, Linkify.WEB_URLS));
			tpl.parse("main.description");
		}
		event.close();

		Cursor speakers = db.rawQuery("SELECT speakers.serverId, speakers.name, scheduleSpeakers.role, speakers.rowid FROM scheduleSpeakers "
				+ "INNER JOIN speakers ON speakers.rowid = scheduleSpeakers.speakerId WHERE scheduleSpeakers.scheduleId = ? "
				+ "ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[] { Long.toString(scheduleId) });
		while (speakers.moveToNext()) {
			tpl.assign("SPEAKERURL", urlscheme + "://speaker?speaker=" + Uri.encode(speakers.getString(0)));
			tpl.assign("SPEAKERNAME", TextUtils.htmlEncode(Utils.getSpeakerTranslation(this, "name", speakers.getString(1), language, speakers.getString(3))));
			// A null or empty role falls back to the localized "Speaker". Sorting by upper(role)
			// keeps speakers with the same role together.
			String role = speakers.isNull(2) || speakers.getString(2).length() == 0 ? SyncEngine.localizeString(this, "Speaker", "Speaker", CAPTION_CONTEXT) : speakers.getString(2);
			tpl.assign("SPEAKERROLE", TextUtils.htmlEncode(role));
			tpl.parse("main.speakers.speaker");
		}
		// Each wrapper block is parsed only when its cursor had at least one row, so an empty list
		// leaves no heading.
		if (speakers.getCount() > 0) {
			tpl.parse("main.speakers");
		}
		speakers.close();

		// Sub-sessions are the schedules whose parentServerId is this schedule's server id,
		// ordered by start and then by title. They show the time without the day.
		Cursor subsessions = db.rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, sessions.rowid FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId = ? ORDER BY schedules.date, upper(sessions.title)",
				new String[] { scheduleServerId });
		while (subsessions.moveToNext()) {
			tpl.assign("SUBSESSIONURL", urlscheme + "://event?event=" + Uri.encode(subsessions.getString(0)));
			tpl.assign("SUBSESSIONNAME", TextUtils.htmlEncode(Utils.getSessionTranslation(this, "title", subsessions.getString(1), language, subsessions.getString(4))));
			tpl.assign("SUBSESSIONTIME", TextUtils.htmlEncode(timeRange(this, subsessions.getLong(2), subsessions.getLong(3), false)));
			tpl.parse("main.subsessions.subsession");
		}
		if (subsessions.getCount() > 0) {
			tpl.parse("main.subsessions");
		}
		subsessions.close();

		// Handouts are matched on the sessions rowid (sessionRowId), not the schedule's, and
		// sorted by name without regard to case.
		Cursor handouts = db.rawQuery("SELECT serverId, name FROM sessionHandouts WHERE sessionId = ? ORDER BY name COLLATE NOCASE", new String[] { sessionRowId });
		while (handouts.moveToNext()) {
			tpl.assign("HANDOUTURL", urlscheme + "://sessionHandout?handout=" + Uri.encode(handouts.getString(0)));
			tpl.assign("HANDOUTNAME", TextUtils.htmlEncode(handouts.getString(1)));
			tpl.parse("main.handouts.handout");
		}
		if (handouts.getCount() > 0) {
			tpl.parse("main.handouts");
		}
		handouts.close();

		// The note is the first userNotes row of type 'event' on the schedule's server id; a blank
		// note hides the block.
		Cursor notes = UserDatabase.getDatabase(this).rawQuery("SELECT notes FROM userNotes WHERE linkedId = ? AND noteType = 'event'", new String[] { scheduleServerId });
		if (notes.moveToFirst() && !notes.isNull(0) && notes.getString(0).trim().length() > 0) {
			tpl.assign("NOTES", Utils.convertPlainTextToHtml(this, notes.getString(0)));
			tpl.parse("main.notes");
		}
		notes.close();

		finishParsingTemplate();
	}

	/**
	 * "Wed, Mar 10, 2027 9:00 AM - 10:00 AM" (or without the day) in the show's time zone.
	 * @param date the start in seconds
	 * @param duration minutes
	 */
	private static String timeRange(Context ctx, long date, long duration, boolean withDay) {
		// The start format includes the day only when asked; the end is always just a time. Both
		// use the show's time zone.
		SimpleDateFormat start = withDay ? Utils.getDateTimeFormat(ctx) : Utils.getTimeFormat(ctx);
		SimpleDateFormat end = Utils.getTimeFormat(ctx);
		start.setTimeZone(FMDatabase.getTimeZone(ctx));
		end.setTimeZone(FMDatabase.getTimeZone(ctx));
		// Dates are seconds and the duration is minutes. For example, date 36000 and duration 90
		// give an end of 36000 + 5400 = 41400 seconds, shown as 10:00 AM - 11:30 AM in a UTC show
		// zone.
		return start.format(new Date(date * 1000)) + " - " + end.format(new Date((date + duration * 60) * 1000));
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		String urlscheme = SyncEngine.urlscheme(this);
		// Links are matched by prefix under the show's own scheme, so query parameters do not
		// matter; any other link goes to the superclass.
		if (url.startsWith(urlscheme + "://toggleSchedule")) {
			toggleSchedule();
			return true;
		} else if (url.startsWith(urlscheme + "://rateEvent")) {
			Intent i = new Intent(this, EventRating.class);
			// EventRating receives the schedule's server id under "id", not the rowid this screen
			// uses.
			i.putExtra("id", scheduleServerId);
			startActivity(i);
			return true;
		} else if (url.startsWith(urlscheme + "://sessionHandout")) {
			// The handout parameter is the handout's server id, as showEvent builds HANDOUTURL.
			handleHandout(Uri.parse(url).getQueryParameter("handout"));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Adds the session to My Schedule or takes it out (where the show allows that).
	 */
	private void toggleSchedule() {
		// The toggle goes ahead only when canUnbookmarkSchedule allows it, whether adding or
		// removing; otherwise the click does nothing.
		if (UserDatabase.canUnbookmarkSchedule(this, scheduleId)) {
			UserDatabase.toggleScheduleBookmark(this, scheduleId);
			if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
				UserDatabase.logAction(this, "Event Added to Schedule", scheduleServerId);
				speakText("Event Added to Schedule");
			} else {
				UserDatabase.logAction(this, "Event Removed from Schedule", scheduleServerId);
				speakText("Event Removed from Schedule");
			}
			// When any friend has shareSchedule = 1, a schedule update timer is set so the change
			// reaches them.
			if (UserDatabase.queryHasResults(this, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
				SyncEngine.setScheduleUpdateTimer(this);
			}
			// The page is rebuilt so that the add or remove button matches the new state.
			showEvent();
		}
	}

	/**
	 * The handout's menu: open it once downloaded, else download it; take notes on it through
	 * PDFViewer.
	 */
	private void handleHandout(final String handoutId) {
		// The permalink is the download URL. userDownloads rows are matched by URL, the same key
		// DownloadsManager.addDownload uses to skip duplicates.
		Cursor handout = FMDatabase.getDatabase(this).rawQuery("SELECT name, permalink FROM sessionHandouts WHERE serverId = ?", new String[] { handoutId });
		if (!handout.moveToFirst()) {
			handout.close();
			return;
		}
		final String name = handout.getString(0);
		final String url = handout.getString(1);
		handout.close();

		final Context ctx = this;
		ArrayList<String> menuItems = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
		Cursor dl = UserDatabase.getDatabase(this).rawQuery("SELECT completed, localPath FROM userDownloads WHERE url = ?", new String[] { url });
		// There are three cases. No row offers Download, and a row with a non-null completed value
		// offers Open. A row whose completed is null offers neither, leaving only the notes item.
		if (!dl.moveToFirst()) {
			menuItems.add(SyncEngine.localizeString(this, "Download", "Download", CAPTION_CONTEXT));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Downloading Session Handout", sessionServerId, handoutId);
					// The download is filed under the session's server id and the current title,
					// with the handout's server id as its own id.
					DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, title, handoutId, name, url);
				}
			});
		} else if (!dl.isNull(0)) {
			final String path = dl.getString(1);
			menuItems.add(SyncEngine.localizeString(this, "Open", "Open", CAPTION_CONTEXT));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The local file is handed straight to a viewer chooser as a PDF, whatever its
					// extension.
					i.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
					startActivity(Intent.createChooser(i, "Open PDF:"));
				}
			});
		}
		dl.close();
		// The notes item is always added last, with its label from PDFViewer for this handout.
		menuItems.add(PDFViewer.getHandoutButtonText(this, handoutId, "session", CAPTION_CONTEXT));
		listeners.add(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PDFViewer.handlePDFAction(ctx, handoutId, "session");
			}
		});
		Utils.showHandoutMenu(this, menuItems, listeners);
	}
}
