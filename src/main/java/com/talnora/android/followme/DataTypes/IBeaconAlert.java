package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

/**
 * An alert of a beacon (a beaconAlerts row); as a trigger of it (a triggeredBeaconAlerts row),
 * rowId is the trigger's and the trigger keeps the read state.
 */
public class IBeaconAlert extends Alert {
	/**
	 * The beacon's server id, as the beaconAlerts row names it.
	 */
	public String beaconServerId;
	public String subject;
	public String actionUrl;
	/** How near the beacon, in metres, the device must come. */
	public double triggerDistance;
	/** When the alert may trigger, in seconds since the epoch; 0 for no bound. */
	public long startTime, endTime;
	public int minutesLong;
	/** Seconds before the alert may trigger again. */
	public long repeatDuration;
	/** The serverId of the exhibitor it is about, or null. */
	public String exhibitorId;
	public String externalId;
	public String groupName;
	/** JSON text of the show's own fields. */
	public String extendedAttributes;
	public int rev, version;
	public boolean deleted;

	@Override
	public void markAsRead(Context ctx) {
		// Here rowId is the triggeredBeaconAlerts row's, so only this trigger is marked read; the
		// beaconAlerts row is not touched.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE rowId = ?", new Object[] { rowId });
	}
}
