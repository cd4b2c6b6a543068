package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class LeadDetail extends FMTemplateTheme{
	private long leadId;
	private String badgeId;
	String surveyId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "lead");
		
		// Leads.onItemClick puts the list row id under "id". It is used here as the leads rowId
		// and is later passed to the survey screen as "leadId".
		leadId = getIntent().getExtras().getLong("id");
		setTimedAction("Lead Detail");
		SimpleDateFormat df = Utils.getDateTimeFormat(this);
		TimeZone tz = FMDatabase.getTimeZone(this);
		df.setTimeZone(tz);
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Lead"));
		
		SQLiteDatabase ldb = UserDatabase.getDatabase(this);
		Cursor c = ldb.rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email FROM " +
				"leads WHERE rowId = ?", new String[]{ Long.toString(leadId) });
		c.moveToFirst();
		
		badgeId = c.getString(0);
		assignAttribute("Name", htmlText(c.getString(1)+" "+c.getString(2)));
		assignAttribute("Title", htmlText(c.getString(3)));
		assignAttribute("Company", htmlText(c.getString(4)));
		assignAttribute("Email", htmlText(c.getString(7)));
		if(!c.isNull(5) && c.getString(5).length() > 0) {
			String phone = htmlText(c.getString(5).trim());
			assignAttribute("Phone", "<a href=\"tel://"+phone+"\">"+phone+"</a>");
		}
		// The date column holds seconds, so it is scaled to milliseconds for Date; 1,700,000,000
		// becomes 1,700,000,000,000 and is formatted in the time zone set on df above.
		assignAttribute("Capture Date", df.format(new Date(c.getLong(6) * 1000L)));
		tpl.assign("NOTESURL", "notes://");
		tpl.parse("main.attributes.editnotes");
		
		// getExhibitorLeadSurvey already falls back to the show record when no staff exhibitor is
		// linked. This second check covers a linked exhibitor that has no lead_survey_id
		// attribute.
		surveyId = Leads.getExhibitorLeadSurvey(this);
		if (surveyId == null) {
			if (SyncEngine.getShowRecord(this).has("lead_survey_id")) {
				surveyId = SyncEngine.getShowRecord(this).optString("lead_survey_id");
			}
		}
		
		if (surveyId != null) {
			tpl.assign("LEADSURVEYURL", "survey://" + surveyId);
			tpl.parse("main.attributes.leadsurvey");
		}

		tpl.parse("main.attributes");
		finishParsingTemplate();
	}
	
	/**
	 * Escapes text for the HTML template and passes null through unchanged, so assignAttribute
	 * skips that row.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	/**
	 * Adds a labelled row only for a non-empty value. Each call reassigns ATTRNAME and ATTRVALUE
	 * before parsing, so rows appear in call order.
	 */
	private void assignAttribute(String attrName, String attrValue) {
		if(attrValue != null && attrValue.length() > 0) {
			tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attrName));
			tpl.assign("ATTRVALUE", attrValue);
			tpl.parse("main.attributes.row");
		}
	}
	
	/**
	 * Returns true for the three handled schemes so the WebView does not load them itself, and
	 * false for any other URL.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith("notes://")) {

			Intent i = new Intent(this, Notes.class);
			i.putExtra("type", "lead");
			i.putExtra("linkedId", badgeId);
			startActivity(i);
			
		} else if (url.startsWith("survey://")) {
			ArrayList<String> survey = new ArrayList<String>(1);
			survey.add(surveyId);
			Intent i = new Intent(this, SurveyTemplateActivity.class);
			i.putExtra("surveys", survey);
			i.putExtra("type", "lead");
			i.putExtra("leadId", leadId);
			startActivity(i);
		} else if(url.startsWith("delete://")) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(SyncEngine.localizeString(this, "Delete %%Lead%%"));
			ad.setMessage(SyncEngine.localizeString(this, "Would you like to delete this %%lead%%?"));
			ad.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by badgeId rather than rowId, so every lead row sharing this badge
					// is removed; the screen then closes.
					UserDatabase.getDatabase(LeadDetail.this).delete("leads", "badgeId = ?", new String[]{badgeId});
					LeadDetail.this.finish();
				}
			});
			ad.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
			ad.show();
		} else {
			return false;
		}
		
		return true;
	}
}
