package com.talnora.android.followme.DataTypes;

/**
 * A message to the user (a userMessages row) from another attendee or an exhibitor.
 */
public class UserMessage extends FMUserData {
	public String subject;
	public String fromAttendeeId;
	public String fromExhibitorId;
}
