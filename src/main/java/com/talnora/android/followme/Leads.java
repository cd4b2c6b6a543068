/*
 * Lists captured leads from the user database and provides static helpers for lead capture
 * settings and survey lookup. The list is rebuilt in onResume each time the screen comes back to
 * the front, and a tap opens LeadDetail with the row id. showScannerSettings edits two boolean
 * preferences in the "Prefs" store, QuickCapture and leadSurveyCapture. isQuickCaptureEnabled and
 * leadSurveyCaptureEnabled read them back with the same defaults, false and true.
 * getExhibitorLeadSurvey resolves a survey id from the linked exhibitor or the show record, and
 * hasUnsyncedLeads checks for leads not yet marked synced.
 */
package com.talnora.android.followme;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.shotmobile.R;

public class Leads extends TimedDualPaneActivity implements AdapterView.OnItemClickListener{
	private static final String QUICK_CAPTURE_KEY = "QuickCapture";
	private static final String LEAD_SURVEY_CAPTURE_KEY = "leadSurveyCapture";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Leads");
		setContentView(R.layout.leads_list);
		actionBar.setTitle(SyncEngine.localizeString(this, "Leads"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate means deletions made in LeadDetail are reflected
		// when the user returns.
		setupLeadsList();
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent i = new Intent(this, LeadDetail.class);
		// The adapter row id is passed as "id", and LeadDetail uses it as the leads rowId.
		i.putExtra("id", id);
		startActivity(i);
	}
	
	public void setupLeadsList() {
		((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, "No captured leads to display"));

		SQLiteDatabase db = UserDatabase.getDatabase(this);
		// Column order matters: getView reads firstname at index 2, lastName at 3 and badgeId at
		// 5.
		String sqlQuery = "SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads";
		Cursor leads = db.rawQuery(sqlQuery, null);
		LeadsAdapter eAdapt = new LeadsAdapter(this, R.layout.generic_list_row, leads, 
				3, new String[]{"firstName"},
				new int[]{ R.id.list_complex_title });
		setListAdapter(eAdapt);
		getListView().setOnItemClickListener(this);
	}
	
	private class LeadsAdapter extends AlphaSimpleCursorAdapter {

		Context ctx;
		public LeadsAdapter(Context ctx, int view, Cursor c, int cursorPosition,
				String from[], int to[]) {
			super(ctx, view, c, cursorPosition, from, to);
			this.ctx = ctx;
		}

		/**
		 * This override does not call super, so row text comes from the direct cursor reads below
		 * rather than the from/to mapping passed to the constructor.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;

			// A new view gets a ListViewHolder tag so that recycled views skip the findViewById
			// lookups.
			if (convertView == null) {
				holder = new ListViewHolder();
				convertView = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder)convertView.getTag();
			}

			Cursor c = getCursor();
			c.moveToPosition(position);

			String title;
			String caption;

			// A lead whose first name is the literal "Pending" shows its badgeId with a
			// "Pending..." caption instead of a name. A null first name takes the normal branch.
			if("Pending".equals(c.getString(2))) {
				title = c.getString(5);
				caption = SyncEngine.localizeString(ctx, "Pending...");
			} else {
				// A normal lead shows its first and last name as the title and its badgeId as the
				// caption.
				title = c.getString(2)+" "+c.getString(3);
				caption = c.getString(5);
			}
			holder.listTitle.setText(title);

			// Passing 0 to addRule clears CENTER_VERTICAL, so the title sits above the now-visible
			// caption instead of being centred in the row.
			if(caption != null) {
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
				rl.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.listTitle.setLayoutParams(rl);
			}

			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

			return convertView;
		}

	}

	/**
	 * Opens a dialog with two toggles. Each change is committed to the preferences immediately and
	 * confirmed with a toast, so there is no separate save or cancel step.
	 */
	public static void showScannerSettings(final Context ctx) {
		final SharedPreferences prefs = 
			ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
		final Dialog d = new Dialog(ctx);
		d.setContentView(R.layout.scanner_settings);
		d.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
		
		TextView quickCapture = (TextView) d.findViewById(R.id.quickCapture);
		quickCapture.setText(SyncEngine.localizeString(ctx, "Quick Capture"));
		TextView quickCaptureInfo = (TextView)d.findViewById(R.id.quickCaptureInfo);
		quickCaptureInfo.setText(SyncEngine.localizeString(ctx, "When Quick Capture is enabled, "
				+ "you can scan one lead after another. When it is disabled, "
				+ "you will be able to review the lead details after every scan. "
				+ "You can always enter notes by opening the lead from the Leads and "
				+ "Statistics screen."));
		
		ToggleButton tb = (ToggleButton)d.findViewById(R.id.toggle);
		tb.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
		tb.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
		// The default of false matches the one used by isQuickCaptureEnabled.
		tb.setChecked(prefs.getBoolean("QuickCapture", false));
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("QuickCapture", isChecked);
				editor.commit();
				String toastText = "";
				if(isChecked) {
					toastText = SyncEngine.localizeString(ctx, "Quick Capture Enabled");
				} else {
					toastText = SyncEngine.localizeString(ctx, "Quick Capture Disabled");
				}
				Toast.makeText(ctx, toastText, Toast.LENGTH_SHORT).show();
				
			}
		});
		
		TextView surveyHeader = (TextView) d.findViewById(R.id.surveyTv);
		surveyHeader.setText(SyncEngine.localizeString(ctx, "Show Lead Survey"));
		TextView surveyInfo = (TextView)d.findViewById(R.id.surveyInfo);
		surveyInfo.setText(SyncEngine.localizeString(ctx, "showLeadSurveyHelp", "When lead surveys are enabled, any applicable survey will be displayed in-line as part of the lead capture process."));
		
		ToggleButton surveyTb = (ToggleButton)d.findViewById(R.id.surveyToggle);
		surveyTb.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
		surveyTb.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
		// The default of true matches leadSurveyCaptureEnabled, so surveys are shown until the
		// user turns them off.
		surveyTb.setChecked(prefs.getBoolean("leadSurveyCapture", true));
		surveyTb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("leadSurveyCapture", isChecked);
				editor.commit();
				String toastText = "";
				if(isChecked) {
					toastText = SyncEngine.localizeString(ctx, "Show Lead Survey Enabled");
				} else {
					toastText = SyncEngine.localizeString(ctx, "Show Lead Survey Disabled");
				}
				Toast.makeText(ctx, toastText, Toast.LENGTH_SHORT).show();
				
			}
		});
		
		d.show();
		// Sizing is applied after show so that the displayed dialog stretches to full width, with
		// its height fitted to the content.
		d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Non-exhibitor devices return false without touching the database. Otherwise a row whose
	 * synced value is 0 or NULL counts as unsynced, and LIMIT 1 stops at the first match because
	 * only existence matters.
	 */
	public static boolean hasUnsyncedLeads(Context ctx) {
		boolean x = false;
		if(SyncEngine.isExhibitorDevice(ctx)) {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			Cursor c = db.rawQuery("SELECT rowid FROM leads WHERE synced = 0 OR synced is null LIMIT 1", null);
			if(c.moveToFirst()) {
				x = true;
			} 
			c.close();
		}
		return x;
	}
	
	public static boolean isQuickCaptureEnabled(Context ctx){
		SharedPreferences prefs = 
			ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
		return prefs.getBoolean("QuickCapture", false);
	}
	
	/**
	 * With a linkedStaffExhibitorId in the preferences, returns the lead_survey_id attribute of
	 * the exhibitor whose serverid matches, or null if it has none. Without one, returns the show
	 * record's lead_survey_id, or null when that key is absent.
	 */
	public static String getExhibitorLeadSurvey(Context ctx) {
		String surveyId = null;
		SharedPreferences prefs = 
			ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
		String linkedExhibitorId = prefs.getString("linkedStaffExhibitorId", null);
		if (linkedExhibitorId != null) {
			SQLiteDatabase fmdb = FMDatabase.getDatabase(ctx);
			Cursor c = fmdb.rawQuery("SELECT value FROM exhibitorAttributes " +
					"INNER JOIN exhibitors ON exhibitorAttributes.exhibitorId = exhibitors.rowId " +
					"WHERE exhibitors.serverid = ? " +
					"AND exhibitorAttributes.name = 'lead_survey_id' ", 
					new String[]{ linkedExhibitorId });
			// Only the first matching attribute row is used.
			if (c.moveToFirst()) {
				surveyId = c.getString(0);
			}
			c.close();
		} else {
			surveyId = SyncEngine.getShowRecord(ctx).optString("lead_survey_id", null);
		}
		return surveyId;
	}
	
	public static boolean leadSurveyCaptureEnabled(Context ctx){
		SharedPreferences prefs = 
			ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
		return prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true);
	}
	
	public interface ScannerCallback {
		public void resetScanner();
	}
}
