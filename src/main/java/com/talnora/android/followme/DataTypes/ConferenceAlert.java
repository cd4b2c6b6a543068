package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

/**
 * An alert the show sent to every attendee (a conferenceAlerts row); its read state is kept in
 * userReadAlerts.
 */
public class ConferenceAlert extends Alert {
	/** The rowid of the exhibitor that sent it, or null. */
	public String fromExhibitorId;

	@Override
	public void markAsRead(Context ctx) {
		AlertConveniences.markConferenceAlertRead(ctx, serverId);
	}
}
