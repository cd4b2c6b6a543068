package com.talnora.android.followme.DataTypes;

import android.content.Context;

/**
 * An alert the show sent or the device triggered, with the text it shows.
 */
public abstract class Alert extends FMUserData {
	public String title;
	public String description;

	/**
	 * Records that the user has read the alert, where its kind keeps that.
	 */
	public abstract void markAsRead(Context ctx);
}
