/*
 * Reads the show's beacon alerts from the beaconAlerts table into IBeaconAlert objects, either
 * every alert in force or one by serverId. Both queries select COLUMNS, and readAlert reads each
 * field by its position in that list, so the two must change together.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.Date;

/**
 * The show's beacon alerts, as the sync brought them (beaconAlerts).
 */
public class IBeaconManger {

	private static final String COLUMNS = "rowid, serverId, beaconServerId, title, subject, description, actionUrl, triggerDistance, startTime, endTime, minutesLong, repeatDuration, exhibitorId, externalId, groupName, extendedAttributes, rev, version, deleted";

	/**
	 * The beacon alerts in force: not deleted, and not ended.
	 */
	public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx) {
		ArrayList<IBeaconAlert> alerts = new ArrayList<IBeaconAlert>();
		// endTime is compared with the current time in seconds (milliseconds divided by 1000); a
		// null or 0 endTime counts as no end, and startTime is not checked.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT " + COLUMNS + " FROM beaconAlerts WHERE ifnull(deleted, 0) = 0 AND (ifnull(endTime, 0) = 0 OR endTime > ?)",
				new String[] { Long.toString(new Date().getTime() / 1000) });
		while (c.moveToNext()) {
			alerts.add(readAlert(c));
		}
		c.close();
		return alerts;
	}

	/**
	 * The beacon alert with that serverId, or null.
	 */
	public static IBeaconAlert getBeaconAlert(Context ctx, String serverId) {
		IBeaconAlert alert = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT " + COLUMNS + " FROM beaconAlerts WHERE serverId = ?", new String[] { serverId });
		// If several rows share the serverId, only the first is read.
		if (c.moveToFirst()) {
			alert = readAlert(c);
		}
		c.close();
		return alert;
	}

	private static IBeaconAlert readAlert(Cursor c) {
		IBeaconAlert alert = new IBeaconAlert();
		alert.rowId = c.getLong(0);
		alert.serverId = c.getString(1);
		alert.beaconServerId = c.getString(2);
		alert.title = c.getString(3);
		alert.subject = c.getString(4);
		alert.description = c.getString(5);
		alert.actionUrl = c.getString(6);
		alert.triggerDistance = c.getDouble(7);
		alert.startTime = c.getLong(8);
		alert.endTime = c.getLong(9);
		alert.minutesLong = c.getInt(10);
		alert.repeatDuration = c.getLong(11);
		alert.exhibitorId = c.getString(12);
		alert.externalId = c.getString(13);
		alert.groupName = c.getString(14);
		alert.extendedAttributes = c.getString(15);
		alert.rev = c.getInt(16);
		alert.version = c.getInt(17);
		// Only a stored 1 counts as deleted; a null reads as 0, so it does not.
		alert.deleted = c.getInt(18) == 1;
		// Not a column: it is the moment the alert was read.
		alert.date = new Date();
		return alert;
	}
}
