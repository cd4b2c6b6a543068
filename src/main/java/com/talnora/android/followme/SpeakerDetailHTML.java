/*
 * Shows one speaker's detail page by filling an HTML template from the local database: photo,
 * attribute rows, biography, disclosures, the speaker's scheduled sessions and the papers they
 * wrote. Everything is read and rendered once in onCreate, which must first store the speaker id
 * and language because getTranslation uses both. Each template block is assigned and parsed from
 * the innermost row outward before its enclosing block, and finishParsingTemplate runs last. Taps
 * on links inside the page come back through shouldOverrideUrlLoading, which opens abstracts
 * itself and tidies asset-relative web links before handing the rest to the parent class.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpeakerDetailHTML extends FMTemplateTheme implements TranslationInterface {

	/**
	 * Localization context used for every caption on this screen.
	 */
	public static final String CAPTION_CONTEXT = "Speakers";
	long speakerId;
	String language;
	/**
	 * Lists the papers the speaker is an author of, sorted by their sort text, falling back to the
	 * name when sortText is null. Columns are name, rowid, embargoDate in epoch seconds, and
	 * serverId.
	 */
	private static final String ABSTRACT_QUERY = "SELECT p.name, p.rowid, p.embargoDate, p.serverId "
		+ "FROM papers p, paperAuthors a WHERE p.rowId = a.paperId AND a.speakerId = ? "
			+ "ORDER BY coalesce(upper(sortText),upper(name))";

	/**
	 * Turns a "speaker" action parameter, which holds the server id, into an intent carrying the
	 * local rowid as "id". It returns null when no speaker has that server id, so callers must
	 * handle a missing result.
	 */
	public static Intent handleSpeakerAction(Context ctx, HashMap<String, String> parameters) {
		SQLiteDatabase coreDb = FMDatabase.getDatabase(ctx);
		Cursor evt = coreDb.rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { parameters.get("speaker") });
		if (!evt.moveToFirst()) {
			return null;
		}

		Intent i = new Intent(ctx, SpeakerDetailHTML.class);
		i.putExtra("id", evt.getLong(0));
		evt.close();
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "speaker");
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		Bundle extras = getIntent().getExtras();
		String speakerType = null;
		// speakerType is read but nothing below uses it.
		if (extras.containsKey("speakerType")) {
			speakerType = extras.getString("speakerType");
		}
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		// May be null, and is passed on to every translation lookup.
		language = prefs.getString("language", null);
		speakerId = extras.getLong("id");
		String id = Long.toString(speakerId);
		
		Cursor speaker = db.rawQuery(
				"SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, " +
				"speakers.picture, speakers.disclosures FROM speakers WHERE speakers.rowid=?",
				new String[] {
					Long.toString(speakerId)
				});
		
		// Assumes the rowid exists; the cursor is only closed after the template is finished,
		// because the columns are read throughout.
		speaker.moveToFirst();

		setTimedAction("Speaker Detail");
		// Records the speaker's server id for the timed "Speaker Detail" action.
		setTimedId(speaker.getString(5));

		
		// Joins on the speaker's rowid, read back from column 4. The result count picks the title:
		// a single type is shown capitalised, several types are joined with " & ", and no type
		// falls back to "Speaker".
		Cursor type = db.rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[] { speaker.getString(4) });
		if (type.getCount() == 1) {
			type.moveToFirst();
			// Upper-cases only the first character, so "keynote" becomes "Keynote" before
			// localization.
			String typeStr = type.getString(0).substring(0, 1).toUpperCase() + type.getString(0).substring(1);
			actionBar.setTitle(SyncEngine.localizeString(this, typeStr, typeStr, SpeakerDetailHTML.CAPTION_CONTEXT));
		} else if (type.getCount() > 1) {
			String typeStr = "";
			// The cursor starts before the first row, so moveToNext visits every row. The
			// separator is skipped after the last one, so types a and b give "A & B".
			while (type.moveToNext()) {
				typeStr += SyncEngine.localizeString(this, type.getString(0).substring(0, 1).toUpperCase()
					+ type.getString(0).substring(1), type.getString(0).substring(0, 1).toUpperCase() + type.getString(0).substring(1),
					SpeakerDetailHTML.CAPTION_CONTEXT);
				if (type.getPosition() != type.getCount() - 1) {
					typeStr += " & ";
				}
			}
			actionBar.setTitle(typeStr);
		} else {
			actionBar.setTitle(SyncEngine.localizeString(this, "Speaker", "Speaker", SpeakerDetailHTML.CAPTION_CONTEXT));
		}

		// Any exception while building the page is only printed. The rest of the template,
		// including finishParsingTemplate, is then skipped, but the speaker cursor is still closed
		// after the block.
		try {
			
			if (!speaker.isNull(6)) {
				// Prefers a locally cached copy of the picture. Otherwise the page uses the remote
				// URL and starts caching it so a later visit can use the local file.
				Uri localPath = ImageCaching.localURLForURL(this, speaker.getString(6), false);
				if (localPath != null) {
					tpl.assign("SPEAKERIMG", localPath.toString());
				} else {
					tpl.assign("SPEAKERIMG", speaker.getString(6));
					ImageCaching.cacheURL(this, speaker.getString(6), null);
				}
				tpl.parse("main.photo");
			}

			// The name row is always added. Title and company rows are added only when a value
			// survives translation.
			tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Name", "Name", SpeakerDetailHTML.CAPTION_CONTEXT));
			tpl.assign("ATTRVALUE", speaker.getString(0));
			tpl.parse("main.attributes.row");
	
			String stringValue = null;
			// Blank or whitespace-only values become null, so the translation lookup gets no
			// default and the row is skipped unless a translation exists.
			if (!speaker.isNull(1) && speaker.getString(1).trim().length() > 0) {
				stringValue = speaker.getString(1);
			}
			stringValue = getTranslation("title", stringValue);
			if (stringValue != null) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Title", "Title", SpeakerDetailHTML.CAPTION_CONTEXT));
				tpl.assign("ATTRVALUE", stringValue);
				tpl.parse("main.attributes.row");
			}
	
			stringValue = null;
			if (!speaker.isNull(2) && speaker.getString(2).trim().length() > 0) {
				stringValue = speaker.getString(2);
			}
			stringValue = getTranslation("company", stringValue);
			if (stringValue != null) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Company", "Company", SpeakerDetailHTML.CAPTION_CONTEXT));
				tpl.assign("ATTRVALUE", stringValue);
				tpl.parse("main.attributes.row");
			}

			// Extra attributes stored for this speaker are added as further rows after name, title
			// and company.
			List<Attribute> attributeList = Utils.getAttributes(this, "speaker", speakerId);
			for (Attribute attribute : attributeList) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attribute.name, attribute.name, SpeakerDetailHTML.CAPTION_CONTEXT));
				tpl.assign("ATTRVALUE", attribute.value);
				tpl.parse("main.attributes.row");
			}
			
			// Parsed only after every row, so the attributes block contains all the rows assigned
			// above.
			tpl.parse("main.attributes");
	
			stringValue = null;
			if (!speaker.isNull(3) && speaker.getString(3).trim().length() > 0) {
				stringValue = speaker.getString(3);
			}
			stringValue = getTranslation("bio", stringValue);
	
			if (stringValue != null) {
				// Plain text is converted to HTML with email addresses turned into links.
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, stringValue, Linkify.EMAIL_ADDRESSES));
				tpl.parse("main.description");
			}
			
			stringValue = null;
			if (!speaker.isNull(7) && speaker.getString(7).trim().length() > 0) {
				stringValue = speaker.getString(7);
			}
			stringValue = getTranslation("disclosures", stringValue);

			if (stringValue != null) {
				tpl.assign("DISCLOSURES", Utils.convertPlainTextToHtml(this, stringValue, Linkify.EMAIL_ADDRESSES));
				tpl.parse("main.disclosures");
			}
			
			// Every scheduled session the speaker takes part in, in date order, with the speaker's
			// role in that session.
			Cursor speakerSchedules = db.rawQuery(
					"SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date, sessions.rowId, scheduleSpeakers.role "
					+ "FROM scheduleSpeakers INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId "
					+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
					+ "WHERE scheduleSpeakers.speakerId = ? ORDER BY schedules.date",
					new String[] { Long.toString(speakerId) } );
	
			SimpleDateFormat format = Utils.getDateTimeFormat(this);
			// Session times are shown in the database's time zone, not the device's.
			format.setTimeZone(FMDatabase.getTimeZone(this));
			boolean hasEvents = false;
			while (speakerSchedules.moveToNext()) {
				tpl.assign("EVENTSRC", "schedule://" + speakerSchedules.getString(1));
				// An empty or null role is shown as the localized word "Speaker".
				if (!speakerSchedules.isNull(5) && speakerSchedules.getString(5).length() > 0) {
					tpl.assign("SPEAKERROLE", speakerSchedules.getString(5));
				} else {
					tpl.assign("SPEAKERROLE", SyncEngine.localizeString(this, "Speaker", "Speaker", CAPTION_CONTEXT));
				}
				// Dates are stored in epoch seconds and multiplied by 1000 for Date, so 1,000,000
				// seconds becomes 1,000,000,000 ms. The session title is translated by the
				// session's rowid.
				tpl.assign("EVENTNAME", Utils.getSessionTranslation(this, "title", speakerSchedules.getString(2), language, speakerSchedules.getString(4)) + " @ " + format.format(new Date(speakerSchedules.getLong(3) * 1000)));
				tpl.parse("main.events.event");
				hasEvents = true;
			}
			// The events heading appears only when at least one session row was parsed.
			if (hasEvents) {
				tpl.parse("main.events");
			}
			speakerSchedules.close();
	
			// Abstracts
			Cursor abstracts = db.rawQuery(ABSTRACT_QUERY, new String[] { Long.toString(speakerId) });
			// first stays true when the query returned nothing, which keeps the abstracts block
			// out of the page. moveToFirst handles row one, and the loop continues from row two,
			// so each row is processed once.
			boolean first = true;
			if (abstracts.moveToFirst()) {
				assignAbstracts(tpl, abstracts);
				first = false;
			}
			while (abstracts.moveToNext()) {
				assignAbstracts(tpl, abstracts);
			}
			if (!first) {
				tpl.parse("main.abstracts");
			}
			abstracts.close();
	
			finishParsingTemplate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		speaker.close();
	}

	private void assignAbstracts(Template tpl, Cursor abstracts) {
		// Unlock the abstract once its embargo date has passed
		if (!abstracts.isNull(2)) {
			// Both sides are epoch seconds. A null embargo date never triggers an unlock here.
			if (new Date().getTime() / 1000 > abstracts.getLong(2)) {
				FMDatabase.unlockAbstract(this, abstracts.getString(3));
			}
		}
		
		tpl.assign("ABSTRACTNAME", abstracts.getString(0));
		tpl.assign("ABSTRACTSRC", "abstract://" + abstracts.getString(1));
		tpl.parse("main.abstracts.abstract");
	}

	/**
	 * Matches http, https, ftp and file URLs whose last character is not sentence punctuation such
	 * as a period or comma.
	 */
	static final String REGEX = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Abstract links are always consumed here. They open the detail screen only when abstracts
		// are unlocked, and otherwise show the unlock dialog.
		if (url.startsWith("abstract://")) {
			if (AbstractsList.areAbstractsUnlocked(this)) {
				String id = url.substring("abstract://".length());

				Intent i = new Intent(this, AbstractDetail.class);
				// The id after the scheme is the paper rowid written by assignAbstracts. A
				// non-numeric value would make parseLong throw.
				i.putExtra("id", Long.parseLong(id));
				startActivity(i);
			} else {
				AbstractsList.showUnlockDialog(this);
			}

			return true;
		}
		
		// Web links resolved against the asset base: strip the asset prefix and make sure a scheme is present
		if ((url.contains("http") || url.contains("www")) && url.contains("file:///android_asset/")) {
			String tmpUrl = url.replace("file:///android_asset/", "");
			if (!tmpUrl.contains("http://") && !tmpUrl.contains("https://")) {
				tmpUrl = "http://"+tmpUrl;
			}
			url = tmpUrl;
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getSpeakerTranslation(this, fieldName, defaultValue, language, Long.toString(speakerId));
	}
}
