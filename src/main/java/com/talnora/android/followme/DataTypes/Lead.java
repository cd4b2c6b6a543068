package com.talnora.android.followme.DataTypes;

/**
 * A badge the exhibitor captured, as the leads table holds it.
 */
public class Lead {
	/**
	 * Any of these may be null; Registrant fills the last four from its encrypted data.
	 */
	public String badgeId, firstName, lastName, title, company, email, phone;
	/** 0 until the lead has gone to the server. */
	public int synced;
	/** Capture time in epoch seconds. */
	public long date;
}
