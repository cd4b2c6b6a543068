/*
 * Shows one alert on an HTML template screen. It resolves the alert from intent extras through
 * AlertConveniences, fills in the title, the sent date and linkified text, and adds an exhibitor
 * attribute when the alert references one. Only after rendering does it mark the alert read.
 * handleAlertAction builds the intent that onCreate reads back.
 */
package com.talnora.android.followme;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.util.Linkify;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class AlertDetail extends FMTemplateTheme {
    /**
     * Set once in onCreate; every step after the null check relies on it being non-null.
     */
    private Alert alert;
    private boolean fromNotification;
    public static final String CAPTION_CONTEXT = "Alerts";
	private String language;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "alert", CAPTION_CONTEXT);
        
        boolean hasAttributes = false;
        
        actionBar.setTitle(SyncEngine.localizeString(this, "Alert", "Alert", CAPTION_CONTEXT));
        Bundle extras = getIntent().getExtras();

        String type = extras.getString("type");
        if(type == null) {
        	//without a type, assume it is a conference alert
        	type = AlertConveniences.CONFERENCE_ALERT;
        }
        
        // A serverid extra takes priority over a numeric id, and only that path accepts the
        // composite beacon id form.
        if(extras.containsKey("serverid")) {
            alert = AlertConveniences.getAlert(this, extras.getString("serverid"), type);
        } else {
            alert = AlertConveniences.getAlert(this, extras.getLong("id"), type);
        }


        // A lookup that finds nothing (a stale link or a deleted alert) closes the screen.
        if (alert == null) {
            finish();
            return;
        }
        String alertType = AlertConveniences.getAlertType(alert);
        fromNotification = extras.getBoolean("fromNotification", false);
		language = ShellUtils.getSharedPreferences(this,"Prefs", Context.MODE_PRIVATE).getString("language",null);
        // Beacon alerts and all other alerts are recorded under different timed action names.
        if(alertType.equals(AlertConveniences.BEACON_ALERT)) {
        	setTimedAction("iBeacon Alert Opened");
        	setTimedId(((IBeaconAlert)alert).serverId);
        } else {
        	setTimedAction("Alert Detail");
        	setTimedId(alert.serverId);
        }
        SimpleDateFormat fmt;

        // Follows the device's 12/24 hour setting. The localized pattern falls back to the default
        // given here, and its quoted text and <br> end up in the HTML template.
        if (DateFormat.is24HourFormat(this)) {
            fmt = new SimpleDateFormat(
                    SyncEngine.localizeString(this, "dateTimeFormatString24",
                            "'Sent at' EEEE MMM d '<br>' 'at' HH:mm", CAPTION_CONTEXT));
        } else {
            fmt = new SimpleDateFormat(
                    SyncEngine.localizeString(this, "dateTimeFormatString",
                            "'Sent at' EEEE MMM d '<br>' 'at' h:mm a", CAPTION_CONTEXT));
        }
        // Dates are formatted in the time zone from FMDatabase rather than the device zone.
        fmt.setTimeZone(FMDatabase.getTimeZone(this));

        tpl.assign("TITLE", alert.title);
        tpl.assign("DATE", fmt.format(alert.date));

        if (alert.description != null && alert.description.length() > 0) {
            tpl.assign("TEXT", Utils.convertPlainTextToHtml(this, alert.description, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS));
        }
        else {
            // An empty TEXT clears the placeholder when there is no description.
            tpl.assign("TEXT", "");
        }
        
        if(alertType.equals(AlertConveniences.CONFERENCE_ALERT))  {

            if (((ConferenceAlert)alert).fromExhibitorId != null) {
                // Conference alerts hold the exhibitor's row id, so it is matched against rowId;
                // beacon alerts below are matched by serverId instead.
                Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name, serverId FROM exhibitors WHERE rowId = ?", new String [] { ((ConferenceAlert)alert).fromExhibitorId });
                if (exhibitor.moveToFirst()) {
                    tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Exhibitor", "Exhibitor", "Exhibitors"));
                    tpl.assign("ATTRSRC", SyncEngine.urlscheme(this) + "://exhibitor?exhibitor=" + exhibitor.getString(1));
                    tpl.assign("ATTRVALUE", Utils.getExhibitorTranslation(this, "name", exhibitor.getString(0), language, ((ConferenceAlert)alert).fromExhibitorId));
                    tpl.parse("main.attributes.attribute");
                    hasAttributes = true;
                    setTimedSubId(exhibitor.getString(1));
                }
                exhibitor.close();
            }
        } else if(alertType.equals(AlertConveniences.BEACON_ALERT)) {

        	//clear the beacon notification unless the alert was opened from it
        	if(fromNotification == false) {
        		if(Context.NOTIFICATION_SERVICE != null) {
	                NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	            	// The notification id is the trigger time in milliseconds cast to int, so this
	            	// cancel matches only a notification that was posted with the same cast.
	            	nMgr.cancel((int)((IBeaconAlert)alert).date.getTime());
        		}
            } else {
            	// When the screen is opened from the notification, the dashboard is reloaded
            	// instead.
            	ScreenRenderer.reloadDashboard(this);
            }
        	
        	if (((IBeaconAlert)alert).exhibitorId != null) {
                // if there is an exhibitor id, show the exhibitor as an attribute
        		Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name, serverId, rowId FROM exhibitors WHERE serverId = ?", new String [] { ((IBeaconAlert)alert).exhibitorId });
                if (exhibitor.moveToFirst()) {
                    tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Exhibitor", "Exhibitor", "Exhibitors"));
                    tpl.assign("ATTRSRC", SyncEngine.urlscheme(this) + "://exhibitor?exhibitor=" + exhibitor.getString(1));
                    tpl.assign("ATTRVALUE", Utils.getExhibitorTranslation(this, "name", exhibitor.getString(0), this.language, exhibitor.getString(2)));
                    tpl.parse("main.attributes.attribute");
                    hasAttributes = true;
                    setTimedSubId(exhibitor.getString(1));
                }
                exhibitor.close();
        	}
        }
        // The attributes wrapper is parsed only after at least one attribute row was added, so the
        // section is left out otherwise.
        if (hasAttributes) {
            tpl.parse("main.attributes");
        }
        
        finishParsingTemplate();
        // The alert is marked read only after rendering, so the screen is built from its earlier
        // state; the queued refresh lets the dashboard show the change.
        if(alert.read != true){
        	alert.markAsRead(this);
        	ScreenRenderer.queueDashboardRefresh(this);
        }
    }

    /**
     * Builds the intent for an alert link. The "alert" parameter becomes the serverid extra, and
     * type defaults to conference when it is absent, matching onCreate's default.
     */
    public static Intent handleAlertAction(Context ctx, HashMap<String, String> parameters) {
        Intent i = new Intent(ctx, AlertDetail.class);
        i.putExtra("serverid", parameters.get("alert"));
        if(parameters.containsKey("type")) {
        	i.putExtra("type", parameters.get("type"));
        } else {
        	i.putExtra("type", AlertConveniences.CONFERENCE_ALERT);
        }
        
        return i;
    }
}
