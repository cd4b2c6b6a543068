package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * What the user's alerts and messages share: the row it was read from, its id on the server,
 * when it came and whether the user has read it. Lists of them sort newest first.
 */
public class FMUserData implements Comparable<FMUserData> {
	public long rowId;
	public String serverId;
	public Date date;
	public boolean read;

	@Override
	public int compareTo(FMUserData other) {
		// The other date is compared to this one, reversed, so a sort puts the newest first. Every
		// item sorted must have a date.
		return other.date.compareTo(date);
	}
}
