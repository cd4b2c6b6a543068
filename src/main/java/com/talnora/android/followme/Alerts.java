/*
 * Shows the user's alerts as a list grouped into one section per calendar day, with a header row
 * per day, and opens an alert's detail screen when a row is tapped. setupAlertsList rebuilds the
 * adapter and a map from list position to alert each time the screen resumes or alerts are marked
 * read. The row adapter reads the caption date format that this method sets, so the list must be
 * built before rows draw. Scroll position is saved on pause and restored after the rebuild on
 * resume, and a confirmed menu action marks conference, geofenced and beacon alerts read.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Alerts";
	/**
	 * Date of the alert last placed in a section, paired with currentAlertDate; both are shared
	 * state that setupAlertsList sets before each call to isCurrentAlertOnNewDay.
	 */
	private Date previousAlertDate = null;
	private Date currentAlertDate = null;
	SimpleDateFormat separatorFormat;
	SimpleDateFormat captionFormat;
	/**
	 * Maps a list position to its alert, counting header rows so taps land on the right alert;
	 * replaced by each setupAlertsList call.
	 */
	private HashMap<Integer, Alert> rowIdMap;
	/**
	 * First visible list position, saved in onPause and reapplied in onResume.
	 */
	int index = 0;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alerts_list);
		actionBar.setTitle(SyncEngine.localizeString(this, "Alerts", "Alerts", CAPTION_CONTEXT));
		setTimedAction("Alerts");
		
		separatorFormat = Utils.getDateFormat(this);
		separatorFormat.setTimeZone(FMDatabase.getTimeZone(this));
	}

    /**
     * Days are compared as text in separatorFormat, which uses the database time zone, so two
     * alerts share a day when they format to the same separator string in that zone.
     */
    public boolean isCurrentAlertOnNewDay() {
    	if (previousAlertDate == null) {
    		return false;
    	} else if (separatorFormat.format(currentAlertDate).compareTo(separatorFormat.format(previousAlertDate)) == 0) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    @Override
    protected void onResume() {
    	// Rebuilding on every resume picks up alert changes made while the screen was hidden; the
    	// saved index is reapplied afterwards because the list has just been given a new adapter.
    	setupAlertsList();
    	super.onResume();
    	((ListView)findViewById(R.id.alertsList)).setSelectionFromTop(index, 0);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	index = ((ListView)findViewById(R.id.alertsList)).getFirstVisiblePosition();
    }
    
    private void setupAlertsList() {
		ArrayList<Alert> allAlerts = AlertConveniences.getAllAlerts(this);
		captionFormat = Utils.getDateTimeFormat(this);
		captionFormat.setTimeZone(FMDatabase.getTimeZone(this));

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		ArrayList<Alert> tempList = new ArrayList<Alert>();
		
		TextView nothing = (TextView)findViewById(android.R.id.empty);
		// Starts at 1 because position 0 is the first day's header; each later day adds one more
		// header, which the loop skips by bumping this counter. Example: A and B on day one and C
		// on day two give header 0, A 1, B 2, header 3, C 4.
		int mapPosition = 1;
		
		rowIdMap = new HashMap<Integer, Alert>();
		
		if (allAlerts.size() > 0) {
			
			Alert a;
			// The first alert always opens the first section, so the loop starts at index 1.
			Alert alert = allAlerts.get(0);
			currentAlertDate = alert.date;
			tempList.add(alert);
			previousAlertDate = currentAlertDate;
			rowIdMap.put(mapPosition, alert);
			mapPosition++;
			
			for (int iter = 1; iter < allAlerts.size(); iter++) { 
				a = allAlerts.get(iter);
				currentAlertDate = a.date;
				if (isCurrentAlertOnNewDay()) {
					// A day change closes the current section, titled with the previous alert's
					// day, before the current alert starts a fresh list.
					adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(this, tempList));
					tempList = new ArrayList<Alert>();
					// Skips the position taken by the new section's header row.
					mapPosition++;
				}
				previousAlertDate = currentAlertDate;
				tempList.add(a);
				rowIdMap.put(new Integer(mapPosition), a);
				mapPosition++;
			}
			
			// The last group never meets a day change inside the loop, so it is added here.
			adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(this, tempList));
			ListView list = (ListView)findViewById(R.id.alertsList);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			nothing.setVisibility(View.GONE);
		} else {
			// With no alerts only the empty message changes; the list keeps whatever adapter it
			// had.
			nothing.setText(SyncEngine.localizeString(this, "There are currently no alerts", "There are currently no alerts", CAPTION_CONTEXT));
			nothing.setVisibility(View.VISIBLE);
		}
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent i = new Intent(this, AlertDetail.class);
		// The tapped position is looked up in rowIdMap, and both the alert's row id and its type
		// are passed so the detail screen gets the record and its kind.
		i.putExtra("id", rowIdMap.get(position).rowId);
		i.putExtra("type", AlertConveniences.getAlertType(rowIdMap.get(position)));
		startActivity(i);
		
		parent.clearFocus();
	}
		
	/**
	 * Row adapter for one day section; each row shows the title and a date-time caption, bold with
	 * an unread icon when the alert is not read.
	 */
	private class NewAlertAdapter extends BaseAdapter {

		Context ctx;
		LayoutInflater mLayoutInflater;
		ArrayList<Alert> alerts;
		ContentDescriptionManager cdm;
		
		public NewAlertAdapter(Context context, ArrayList<Alert> alertItems) {
			init(context);
			alerts = alertItems;
		}
		
		/**
		 * Alternative input: a list of maps, taking each map's "alert" entry in order.
		 */
		public NewAlertAdapter(Context context, List<Map<String, Alert>> alertList) {
			init(context);
			alerts = new ArrayList<Alert>();
			for (int i=0; i<alertList.size(); i++) {
				alerts.add(alertList.get(i).get("alert"));
			}
		}
		
		private void init(Context context) {
			ctx = context;
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return alerts.size();
		}

		public Object getItem(int pos) {
			return alerts.get(pos);
		}

		public long getItemId(int pos) {
			// Uses the alert's database row id as the item id.
			return alerts.get(pos).rowId;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) { 
				view = mLayoutInflater.inflate(R.layout.generic_list_row, null);
			} 

			// A new description builder is made per bind and fed the title, date and read state
			// before complete is called, so a recycled row does not carry an earlier alert's
			// parts.
			cdm = new ContentDescriptionManager(ctx, view);
			
			Alert alert = alerts.get(pos);
			
			TextView title = (TextView) view.findViewById(R.id.list_complex_title);
			ImageView icon = (ImageView) view.findViewById(R.id.button);
			icon.setVisibility(View.VISIBLE);
			cdm.add(alert.title);
			// captionFormat is set in setupAlertsList, which runs before any adapter of this class
			// is created.
			cdm.add(captionFormat.format(alert.date));
			// Both branches set typeface and icon because a recycled view still holds the previous
			// row's settings.
			if (!alert.read) {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				icon.setImageDrawable(ctx.getResources().getDrawable(R.raw.unreadindicator));
				cdm.addLocalized("Alert Unread", CAPTION_CONTEXT);
			} else {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				icon.setImageDrawable(ctx.getResources().getDrawable(R.raw.blankalert));
				cdm.addLocalized("Alert Read", CAPTION_CONTEXT);
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
			// An anchor of 0 cancels the title's vertical centering from the shared row layout,
			// since this row also shows a caption.
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			title.setLayoutParams(layoutParams);
			
			title.setText(alert.title);
			TextView subTitle = (TextView)view.findViewById(R.id.list_complex_caption);
			subTitle.setText(captionFormat.format(alert.date));
			subTitle.setVisibility(View.VISIBLE);
			
			cdm.complete();
			
			ListUtils.enforceTextSizeLimits(ctx, title);
			ListUtils.enforceTextSizeLimits(ctx, subTitle);
			
			return view;
		}
	}
	
	/**
	 * Records every conference alert whose date is already past as read in the user database,
	 * skipping any id that already has a read row, so repeat runs add no duplicates.
	 */
	private void markAllConferenceAlertsRead() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);
		
		// Alert dates are compared in seconds: the current millisecond time divided by 1000.
		Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[]{Long.toString((new Date().getTime())/1000)});
		Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
		boolean updated = false;
		
		while (c.moveToNext()) {
			if(!UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",  new String[]{c.getString(0)})) {
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[]{c.getString(0)});
				updated = true;
			}
		}
		c.close();
		userRead.close();
		
		setupAlertsList();
		// The dashboard refresh is queued only when at least one read row was inserted.
		if (updated) {
			ScreenRenderer.queueDashboardRefresh(this);
		}
	}

	/**
	 * Runs the three passes in order; each one rebuilds the list itself.
	 */
	public void markAllAsRead() {
		this.markAllConferenceAlertsRead();
		this.markAllGeofencedAlertsRead();
		this.markAllBeaconAlertsRead();
	}
	
	/**
	 * Marks each triggered geofenced alert read through the alert itself, then runs the same
	 * past-conference-alert insert pass as markAllConferenceAlertsRead, without queuing a
	 * dashboard refresh.
	 */
	private void markAllGeofencedAlertsRead() {
		ArrayList<GeofencedAlert> alerts = AlertConveniences.getTriggeredGeofencedAlerts(this);
		for (int i=0; i<alerts.size(); i++) {
			GeofencedAlert alert = alerts.get(i);
			alert.markAsRead(this);
		}
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);
		
		Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[]{Long.toString((new Date().getTime())/1000)});
		Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
		
		while (c.moveToNext()) {
			if(!UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",  new String[]{c.getString(0)})) {
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[]{c.getString(0)});
			}
		}
		c.close();
		userRead.close();
		setupAlertsList();
	}
	
	private void markAllBeaconAlertsRead() {
		SQLiteDatabase udb = UserDatabase.getDatabase(this);
		// No WHERE clause: every triggered beacon alert row gets read = 1.
		udb.execSQL("UPDATE triggeredBeaconAlerts set read = 1");
	
		setupAlertsList();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is cleared and refilled on every prepare, so the single item is never added
		// twice.
		menu.clear();
		MenuItem mark = menu.add(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read", CAPTION_CONTEXT));
		MenuItemCompat.setShowAsAction(mark, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		
		// The item has no id, so it is recognized by its title, computed with the same localize
		// call used when adding it.
		if (item.getTitle().equals(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read", CAPTION_CONTEXT))) {
			retVal = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read", CAPTION_CONTEXT));
			builder.setMessage(SyncEngine.localizeString(this, "markAllReadMessage", "Would you like to mark all alerts as read?", CAPTION_CONTEXT));
			builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", CAPTION_CONTEXT),
									  new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						// Only Yes marks alerts; No just closes the dialog.
						markAllAsRead();
					}
				});
			builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No", CAPTION_CONTEXT),
					  new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { }
				});
				builder.show();
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}
}
