package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

/**
 * An alert of a place (a geofencedAlerts row), shown once the device has triggered it there; its
 * triggers keep its read state.
 */
public class GeofencedAlert extends Alert {
	public String placeServerId;
	/** Whether every trigger is listed, not only the newest. */
	public boolean recurring;

	@Override
	public void markAsRead(Context ctx) {
		AlertConveniences.markGeofencedAlertRead(ctx, serverId);
	}
}
