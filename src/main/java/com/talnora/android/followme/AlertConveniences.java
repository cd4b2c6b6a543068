/*
 * Builds the app's alert inbox by reading alert definitions from the content database (FMDatabase)
 * and per-user state from the user database (UserDatabase), then returning data objects that
 * callers merge and sort. Conference alerts come straight from content rows, filtered by time and
 * targeting, and their read flags live in a separate userReadAlerts table. Geofenced and beacon
 * alerts appear only once a trigger row exists in the user database, and each trigger carries its
 * own date and read flag. Single-alert lookups by row id or server id dispatch on the type keys
 * defined here, and the mark-read helpers write back to the user database.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlertConveniences {

	/**
	 * Type keys accepted case-insensitively by both getAlert overloads and returned by
	 * getAlertType; the detail screen also receives them as its "type" intent extra.
	 */
	public static final String CONFERENCE_ALERT = "conferenceAlert";
	public static final String GEOFENCED_ALERT = "geofencedAlert";
	public static final String BEACON_ALERT = "beaconAlert";
	/**
	 * Reads conference alerts whose send date has passed and whose android column is nonzero,
	 * newest first. Titles and descriptions go through the translation helper with the language
	 * pref, which may be null. With includeReadAlerts false, alerts already read are dropped.
	 */
	private static ArrayList<ConferenceAlert> getConferenceAlerts(Context ctx, boolean includeReadAlerts) {
		String language = ShellUtils.getSharedPreferences(ctx,"Prefs", Context.MODE_PRIVATE).getString("language",null);

		
		// The date is compared with the current time in unix seconds, so an alert scheduled for
		// later stays hidden until its date passes; the column indexes below follow this
		// projection order, from 0 rowid through 6 filter.
		Cursor alerts = FMDatabase.getDatabase(ctx).query("conferenceAlerts", new String[] {"rowid as _id", "status", "date", "serverId", "description", "fromExhibitorId", "filter"}, "date < ? and android <> 0", new String[] {Long.toString(new Date().getTime() / 1000)}, null, null, "DATE desc");
		// Loaded once before the loop, so the prefs string is split once rather than once per row.
		List<String> targetedAlertIds = getTargetedAlertIds(ctx);
		
		ArrayList<ConferenceAlert> userAlerts = new ArrayList<ConferenceAlert>();
		
		while(alerts.moveToNext()) {
			if (alerts.getInt(6) != 0) {
				// if the filter flag is true
				if (!targetedAlertIds.contains(alerts.getString(3))) {
					// then only continue if we have this alert's serverId in our list of targeted alert IDs
					// this user would not have received this alert
					continue;
				}
			}
			ConferenceAlert alert = new ConferenceAlert();
			alert.rowId = alerts.getLong(0);
			alert.title = Utils.getAlertTranslation(ctx, "title", alerts.getString(1), language, Long.toString(alert.rowId));
			// Stored dates are unix seconds and Date takes milliseconds, e.g. 1700000000 becomes
			// 1700000000000.
			alert.date = new Date(alerts.getLong(2) * 1000);
			alert.serverId = alerts.getString(3);
			alert.description = Utils.getAlertTranslation(ctx, "description", alerts.getString(4), language, Long.toString(alert.rowId));
			if(!alerts.isNull(5)) {
				// The detail screen matches this id against exhibitors.rowId, so surrounding
				// whitespace is trimmed off here.
				alert.fromExhibitorId = alerts.getString(5).trim();
			}
			
			//set this value so we don't have to keep reading from the DB
			alert.read = isConferenceAlertRead(ctx, alert.serverId);
			
			if(includeReadAlerts) {
				userAlerts.add(alert);
			} else {
				if(!alert.read) {
					userAlerts.add(alert);
				}
			}
		}
		
		
		return userAlerts;
	}
	/**
	 * Overload that keeps read triggers as well.
	 */
	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
		return getTriggeredGeofencedAlerts(ctx, true);
	}
	/**
	 * Expands every known beacon alert into one entry per recorded trigger, so an alert triggered
	 * three times yields three items and an untriggered alert yields none.
	 */
	public static ArrayList<IBeaconAlert> getTriggeredBeaconAlerts(Context ctx, boolean includeRead) {
		ArrayList<IBeaconAlert> triggeredBeaconAlerts = new ArrayList<IBeaconAlert>();
		
		ArrayList<IBeaconAlert> allBeaconAlerts = IBeaconManger.getAllBeaconAlerts(ctx);
		for( IBeaconAlert beaconAlert : allBeaconAlerts) {
			ArrayList<IBeaconAlert> triggers = getBeaconAlertTriggers(ctx, beaconAlert, includeRead);
			for(IBeaconAlert trigger : triggers) {
				triggeredBeaconAlerts.add(trigger);
			}
		}
		return triggeredBeaconAlerts;
	}
	
	/**
	 * Builds one copy of the alert definition for each row in triggeredBeaconAlerts with its
	 * serverId, oldest trigger first. Each copy keeps the definition fields but gets its own date,
	 * rowId, read flag and a serverId suffixed with the trigger time.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertTriggers(Context ctx, IBeaconAlert alert, boolean includeRead) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT triggerDate, read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate", new String[] { alert.serverId });
		ArrayList<IBeaconAlert> triggers = new ArrayList<IBeaconAlert>();
		while (c.moveToNext()) {

            IBeaconAlert temp = new IBeaconAlert();
			//set the stuff we already have
			
			temp.actionUrl = alert.actionUrl;
			temp.beaconServerId = alert.beaconServerId;
			temp.triggerDistance = alert.triggerDistance;
			temp.endTime = alert.endTime;
			temp.exhibitorId = alert.exhibitorId;
			temp.extendedAttributes = alert.extendedAttributes;
			temp.externalId = alert.externalId;
			temp.groupName = alert.groupName;
			temp.subject = alert.subject;
			temp.startTime = alert.startTime;
			temp.rev = alert.rev;
			temp.repeatDuration = alert.repeatDuration;
			temp.version = alert.version;
			temp.deleted = alert.deleted;
			temp.minutesLong = alert.minutesLong;
			temp.description = alert.description;
			temp.title = alert.title;
			temp.read = alert.read;
			temp.serverId = alert.serverId;
			
			// triggerDate is used directly as milliseconds, unlike the unix seconds stored for
			// conference alerts and geofence triggers.
			temp.date = new Date(c.getLong(0));
			// Makes the id unique per trigger, e.g. serverId "b7" triggered at 1700000000000
			// becomes "b7_1700000000000". getAlert(ctx, String, BEACON_ALERT) splits this form
			// back into its two query arguments.
			temp.serverId = temp.serverId + "_"+ c.getLong(0);
			// A trigger row can only turn read on, so if the definition already has read true, an
			// unread trigger still counts as read.
			if (c.getInt(1) == 1) {
				temp.read = true;
			}
			temp.rowId = c.getLong(2);
			if (includeRead) {
				triggers.add(temp);
			} else {
				if (!temp.read) {
					triggers.add(temp);
				}
			}
		}
		c.close();
		return triggers;
	}
	
	/**
	 * Lists geofenced alerts from local trigger rows, newest trigger first, joining each one with
	 * its approved definition in the content database. Triggers whose alert is missing or not
	 * approved are skipped.
	 */
	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx, boolean includeRead) {
    	String language = ShellUtils.getSharedPreferences(ctx,"Prefs", Context.MODE_PRIVATE).getString("language",null);
		// Server ids already emitted; used to collapse repeated triggers of non-recurring alerts
		// into a single entry.
		ArrayList<String> serverIds = new ArrayList<String>();
		
		ArrayList<GeofencedAlert> geofencedAlerts = new ArrayList<GeofencedAlert>();
		
		// a list of all of the geofenced alerts that have been triggered on this device (not necessarily by the API "refresh", but by a local event)
		Cursor triggers = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, date, read, serverId FROM triggeredGeofencedAlerts ORDER BY date DESC", null);
		while (triggers.moveToNext()) {
			// Runs one query per trigger row; the indexes below follow this projection, from 0
			// rowid through 5 description.
			Cursor alert = FMDatabase.getDatabase(ctx).query("geofencedAlerts", new String[] {"rowid", "title", "serverId", "placeServerId", "recurring", "description"}, "serverId = ? AND approved <> 0", new String[] { triggers.getString(3) }, null, null, null);
			if (alert.moveToFirst()) {
				// set the serverID so we can reference if if we ever find ANOTHER trigger for this alert
				GeofencedAlert geofencedAlert = new GeofencedAlert();
                geofencedAlert.serverId = triggers.getString(3);
				geofencedAlert.rowId = alert.getLong(0);
				// Trigger dates here are unix seconds, so they are scaled to milliseconds.
				geofencedAlert.date = new Date(triggers.getLong(1) * 1000);
				geofencedAlert.read = triggers.getInt(2) == 1;
				geofencedAlert.title = Utils.getGeofencedAlertTranslation(ctx, "title", alert.getString(1), language, Long.toString(geofencedAlert.rowId));
				geofencedAlert.placeServerId = alert.getString(3);
				geofencedAlert.recurring = alert.getInt(4) == 1;
				geofencedAlert.description = Utils.getGeofencedAlertTranslation(ctx, "description", alert.getString(5), language, Long.toString(geofencedAlert.rowId));
                // A recurring alert keeps every trigger as its own entry, each with that trigger's
                // date and read flag.
                if (geofencedAlert.recurring) {
                    if (includeRead) {
                        serverIds.add(geofencedAlert.serverId);
                        geofencedAlerts.add(geofencedAlert);
                    } else {
                        if (!geofencedAlert.read) {
                            serverIds.add(geofencedAlert.serverId);
                            geofencedAlerts.add(geofencedAlert);
                        }
                    }
                } else {
                    // A non-recurring alert is shown once, and because triggers arrive newest
                    // first, the newest qualifying trigger wins. With includeRead false, a read
                    // trigger is not recorded, so an older unread trigger of the same alert can
                    // still be listed.
                    if (!serverIds.contains( geofencedAlert.serverId) ) {
                        if(includeRead) {
                            serverIds.add(geofencedAlert.serverId);
                            geofencedAlerts.add(geofencedAlert);
                        } else {
                            if(!geofencedAlert.read) {
                                serverIds.add(geofencedAlert.serverId);
                                geofencedAlerts.add(geofencedAlert);
                            }
                        }
                    }
                }
			}
			alert.close();
		}
		triggers.close();
		return geofencedAlerts;
	}
	
	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		return getAllAlerts(ctx, true);
	}
	/**
	 * Merges the three alert kinds, leaving out user messages, and sorts them by the elements'
	 * compareTo, so the final order does not come from the per-query ORDER BY clauses.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		
		alerts.addAll(getConferenceAlerts(ctx, includeRead));
		alerts.addAll(getTriggeredGeofencedAlerts(ctx, includeRead));
		alerts.addAll(getTriggeredBeaconAlerts(ctx, includeRead));
		Collections.sort(alerts);
		
		return alerts;
	}
	
	/**
	 * Reads user messages whose date, in unix seconds, has passed, newest first. Unlike conference
	 * alerts, a message's read flag is a column of its own row.
	 */
	public static ArrayList<UserMessage> getAllUserMessages(Context ctx, boolean includeRead) {
		Cursor messages = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid , read, subject, date, serverId, fromAttendeeId, fromExhibitorId FROM userMessages WHERE date < ? ORDER BY date DESC", new String[] { Long.toString(new Date().getTime() / 1000) });
		
		ArrayList<UserMessage> userMessages = new ArrayList<UserMessage>();
		
		while(messages.moveToNext()) {
			UserMessage um = new UserMessage();
			um.rowId = messages.getLong(0);
			um.read = messages.getInt(1) == 1;
			um.subject = messages.getString(2);
			um.date = new Date(messages.getLong(3) * 1000);
			um.serverId = messages.getString(4);
			um.fromAttendeeId = messages.getString(5);
			um.fromExhibitorId = messages.getString(6);
			
			if(includeRead) {
				userMessages.add(um);
			} else {
				if(!um.read) {
					userMessages.add(um);
				}
			}
		}
		
		return userMessages;
	}
	
	/**
	 * Like getAllAlerts but also merges user messages, with separate read filters for alerts and
	 * for messages; the combined list is sorted by FMUserData's ordering.
	 */
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx, boolean includeReadAlerts, boolean includeReadMessages) {
		ArrayList<FMUserData> alertsAndMessages = new ArrayList<FMUserData>();
		
		alertsAndMessages.addAll(getConferenceAlerts(ctx, includeReadAlerts));
		alertsAndMessages.addAll(getTriggeredGeofencedAlerts(ctx,includeReadAlerts));
		alertsAndMessages.addAll(getAllUserMessages(ctx, includeReadMessages));
		alertsAndMessages.addAll(getTriggeredBeaconAlerts(ctx, includeReadAlerts));
		Collections.sort(alertsAndMessages);
		
		return alertsAndMessages;
	}
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx) {
		return getAllAlertsAndMessages(ctx, true, true);
	}
	
	/**
	 * Resolves a row id to an alert. Conference and geofenced row ids refer to the content
	 * database and are mapped to a serverId first, so the same time, android and approval filters
	 * apply. Beacon row ids refer to trigger rows in the user database. Returns null for an
	 * unknown type or a missing row.
	 */
	public static Alert getAlert(Context ctx, long rowId, String type) {
		if(type.equalsIgnoreCase(CONFERENCE_ALERT)) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM conferenceAlerts WHERE rowId = ?", new String[] { Long.toString(rowId) });
			if (c.moveToFirst()) {
				String serverId = c.getString(0);
				c.close();
				return getConferenceAlert(ctx, serverId);
			}
		} else if(type.equalsIgnoreCase(GEOFENCED_ALERT)) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM geofencedAlerts WHERE rowId = ?", new String[] { Long.toString(rowId) });
			if (c.moveToFirst()) {
				String serverId = c.getString(0);
				c.close();
				return getGeofencedAlert(ctx, serverId);
			}
		} else if(type.equalsIgnoreCase(BEACON_ALERT)) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, triggerDate, read FROM triggeredBeaconAlerts WHERE rowId = ?", new String[] { Long.toString(rowId) });
			if (c.moveToFirst()) {
				IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(ctx, c.getString(0));
				
				Alert alert = beaconAlert;
				
				// The trigger row overrides the definition's rowId, its date (in milliseconds)
				// and, when set, its read flag, as the list version does.
				alert.rowId = rowId;
				
				//update the date to be the trigger date we read back
				alert.date = new Date(c.getLong(1));
				
				if(c.getInt(2) == 1) {
					alert.read = true;
				}
				return alert;
			}
		}
		return null;
	}
	/**
	 * Server-id variant of getAlert. For beacons the id must be the composite
	 * "serverId_triggerDate" form built by getBeaconAlertTriggers. If no trigger row matches, the
	 * definition from IBeaconManger is returned as it came.
	 */
	public static Alert getAlert(Context ctx, String serverId, String type) {
		if(type.equalsIgnoreCase(CONFERENCE_ALERT)) {
			return getConferenceAlert(ctx, serverId);
		} else if(type.equalsIgnoreCase(GEOFENCED_ALERT)) {
			return getGeofencedAlert(ctx, serverId);
		} else if(type.equalsIgnoreCase(BEACON_ALERT)) {
			// Splitting on "_" yields the base serverId and the trigger time, which are passed
			// together as the query arguments.
			String[] splitServerId = serverId.split("_");
			IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(ctx, splitServerId[0]);
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?", splitServerId);
			if (c.moveToFirst()) {
				beaconAlert.rowId = c.getLong(1);
				if(c.getInt(0) == 1) {
					beaconAlert.read = true;
				}
				
				beaconAlert.date = new Date(Long.parseLong(splitServerId[1]));
			}
			
			return beaconAlert;
		}
		return null;
	}
	
	/**
	 * Looks up one conference alert by serverId under the same time and android filters as the
	 * list, and returns null if there is none. The read flag is not filled in here.
	 */
	public static ConferenceAlert getConferenceAlert(Context ctx, String serverId) {
		String language = ShellUtils.getSharedPreferences(ctx,"Prefs", Context.MODE_PRIVATE).getString("language",null);
		
		Cursor cursor = FMDatabase.getDatabase(ctx).query("conferenceAlerts", new String[] {"rowid as _id", "status", "date", "serverId", "description", "fromExhibitorId"}, "date < ? and android <> 0 AND serverId = ?", new String[] {Long.toString(new Date().getTime() / 1000), serverId}, null, null, "DATE desc");
	
		ConferenceAlert alert = null;

		if (cursor.moveToFirst()) {
			alert = new ConferenceAlert();
			alert.rowId = cursor.getLong(0);
			alert.title = Utils.getAlertTranslation(ctx, "title", cursor.getString(1), language, Long.toString(alert.rowId));
			alert.date = new Date(cursor.getLong(2) * 1000);
			alert.serverId = cursor.getString(3);
			alert.description = Utils.getAlertTranslation(ctx, "description", cursor.getString(4), language, Long.toString(alert.rowId));
			alert.fromExhibitorId = cursor.getString(5);
		}

		
		return alert;
	}
	
	/**
	 * Looks up one approved geofenced alert by serverId, or returns null. No trigger is involved,
	 * so the date is set to the current time and read is left unset.
	 */
	public static GeofencedAlert getGeofencedAlert(Context ctx, String serverId) {
		String language = ShellUtils.getSharedPreferences(ctx,"Prefs", Context.MODE_PRIVATE).getString("language",null);
		
		GeofencedAlert alert = null;
		
		Cursor cursor = FMDatabase.getDatabase(ctx).query("geofencedAlerts", new String[] {"rowid as _id", "title", "serverId", "placeServerId", "recurring", "description"}, "approved <> 0 AND serverId = ?", new String[] {serverId}, null, null, null);
		if (cursor.moveToFirst()) {
			alert = new GeofencedAlert();
			alert.rowId = cursor.getLong(0);
			alert.title = Utils.getGeofencedAlertTranslation(ctx, "title", cursor.getString(1), language, Long.toString(alert.rowId));
			alert.date = new Date();
			alert.serverId = cursor.getString(2);
			alert.placeServerId = cursor.getString(3);
			alert.recurring = cursor.getInt(4) == 1;
			alert.description = Utils.getGeofencedAlertTranslation(ctx, "description", cursor.getString(5), language, Long.toString(alert.rowId));
		}
		return alert;
	}
	
	

	
	/**
	 * Maps an alert object to its type key; any other Alert subclass gives null.
	 */
	public static String getAlertType(Alert alert) {
		if(alert instanceof ConferenceAlert) {
			return CONFERENCE_ALERT;
		} else if(alert instanceof GeofencedAlert) {
			return GEOFENCED_ALERT;
		} else if(alert instanceof IBeaconAlert) {
			return BEACON_ALERT;
		}
		return null;
	}
	// This differs from the messages function, as the states of read/unread for messages is in the actual "userMessages" table
	//while the read/unread for alerts actually points to a different table  - these may need to change so they both behave in the same manner
	
	private static boolean isConferenceAlertRead(Context ctx, String serverId) {
		// An alert counts as read when some userReadAlerts row for its serverId has read = 1; no
		// row means unread.
		boolean read = false;

		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId from userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { serverId });
		if (c.moveToFirst()) {
			read = true;
		}
		c.close();

		return read;
	}

	/**
	 * Updates existing rows for this serverId, or inserts one if there are none, then queues a
	 * dashboard refresh so it shows the new read state.
	 */
	public static void markConferenceAlertRead(Context ctx, String serverId) {
		Cursor read = UserDatabase.getDatabase(ctx).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ? LIMIT 1", new String[] { serverId });
		if (read.moveToFirst()) {
			UserDatabase.getDatabase(ctx).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?", new String[] { serverId });
		} else {
			UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)", new String[] { serverId });
		}
		ScreenRenderer.queueDashboardRefresh(ctx);
	}
	
	/**
	 * True when any trigger row of the alert is marked read.
	 */
	public static boolean isGeofencedAlertRead(Context ctx, String serverId) {
		boolean read = false;
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM triggeredGeofencedAlerts WHERE serverId = ? AND read = 1", new String[] { serverId });
		if (c.moveToFirst()) {
			read = true;
		}
		c.close();
		return read;
	}
	
	/**
	 * Marks every trigger row of the alert read, so all triggers of a recurring alert become read
	 * together.
	 */
	public static void markGeofencedAlertRead(Context ctx, String serverId) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredGeofencedAlerts SET read = 1 WHERE serverId = ?", new String[] { serverId });
	}
	
	/**
	 * Parses the comma-separated targeted_alerts pref into ids and skips empty pieces, e.g. "x,,y"
	 * gives [x, y]. Returns an empty list when the pref is missing or empty.
	 */
	public static List<String> getTargetedAlertIds(Context ctx) {
		List<String> targeted = new ArrayList<String>();
		String targetedList = ShellUtils.getSharedPreferences(ctx,"Prefs", Context.MODE_PRIVATE).getString("targeted_alerts",null);
		if (targetedList != null && targetedList.length() > 0) {
			String[] targetedIds = targetedList.split(",");
			for (String id : targetedIds) {
				if (id.length() > 0) {
					targeted.add(id);
				}
			}
		}
		return targeted;
	}
}
