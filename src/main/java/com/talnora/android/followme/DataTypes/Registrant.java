package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/**
 * A registered attendee as the registrants table holds it: the names in plain text and the rest
 * encrypted in data, under the key abbreviation + badge id (see SecurityUtils).
 */
public class Registrant extends Lead {
	public String data;

	/**
	 * Fills title, company, email and phone from the encrypted data, and stamps the lead as
	 * captured now and not yet synced.
	 */
	public void decryptData(Context ctx) {
		// The key is the show's abbreviation followed by the badge id, hashed by SHAHash. Changing
		// either part keeps existing data from decrypting.
		String key = SyncEngine.abbreviation(ctx) + badgeId;
		try {
			byte[] output = SecurityUtils.decrypt(SecurityUtils.SHAHash(key), Base64.decode(data));
			JSONObject obj = new JSONObject(new String(output, "UTF-8"));
			// The null fallback leaves a missing key null rather than an empty string.
			title = obj.optString("title", null);
			company = obj.optString("company", null);
			email = obj.optString("email", null);
			phone = obj.optString("phone", null);
		} catch (Exception e) {
			// On any failure (bad Base64, wrong key, bad JSON) the four fields keep what they had.
			e.printStackTrace();
		}
		// Stamped whether or not decryption worked.
		synced = 0;
		date = System.currentTimeMillis() / 1000;
	}
}
