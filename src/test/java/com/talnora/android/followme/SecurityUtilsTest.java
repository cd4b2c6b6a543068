/*
 * Checks that a registrant row stored under the MD5 of the show abbreviation plus badge id can be
 * found again, decrypted with the SHA-256 of the same string, and turned into a lead. The encrypt
 * helper writes the row's data column in the layout that SecurityUtils.decrypt is expected to read
 * back. The test goes from a raw query, through decryption and JSON parsing, to the UserDatabase
 * registrant lookup and addLead. It ends by checking that an unknown badge gives no registrant.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.talnora.android.followme.DataTypes.Registrant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

	/**
	 * A registrant record as the server writes it: AES-256/CBC/PKCS5Padding with the SHA-256 of
	 * the key, the IV before the ciphertext, in Base64.
	 */
	private static String encrypt(String key, String json) throws Exception {
		// A fresh random 16-byte IV is drawn on each call, so encrypting the same JSON twice gives
		// different text; the reader takes the IV back from the first 16 bytes.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The AES key is the 32-byte SHA-256 digest of the UTF-8 key string, which gives AES-256
		// whatever the key's length.
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(json.getBytes("UTF-8"));
		// The IV and ciphertext are joined into one array, IV first, so a single Base64 value
		// carries both.
		byte[] data = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, data, 0, iv.length);
		System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
		// The MIME encoder breaks lines every 76 output characters, so any record over 57 bytes is
		// stored as multi-line text.
		return java.util.Base64.getMimeEncoder().encodeToString(data);
	}

	@Test
	public void aRegistrantRecordIsFoundByTheMd5OfItsKeyAndDecrypts() throws Exception {
		Context ctx = SampleShow.open();
		// The same string, the abbreviation followed by the badge id, is both hashed to find the
		// row and hashed to make the key.
		String key = SyncEngine.abbreviation(ctx) + "B1001";
		assertEquals("a26a3fad37a572ca820a412f642c6bbb", SecurityUtils.md5(key));

		ContentValues row = new ContentValues();
		// This literal equals the hash asserted above, so the lookup by md5(key) below matches
		// this row.
		row.put("serverId", "a26a3fad37a572ca820a412f642c6bbb");
		row.put("firstName", "Kim");
		row.put("lastName", "Lee");
		row.put("data", encrypt(key, "{\"company\":\"Blue Sky Software\",\"email\":\"kim@example.com\"}"));
		UserDatabase.getDatabase(ctx).insert("registrants", null, row);

		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] { SecurityUtils.md5(key) });
		assertTrue(c.moveToFirst());
		// Column 2 is data; the key passed to decrypt is SHAHash of the same string that encrypt
		// digests, so the two derivations must stay the same.
		byte[] output = SecurityUtils.decrypt(SecurityUtils.SHAHash(key), Base64.decode(c.getString(2)));
		c.close();
		JSONObject registrant = new JSONObject(new String(output, "UTF-8"));
		assertEquals("Blue Sky Software", registrant.getString("company"));
		assertEquals("kim@example.com", registrant.getString("email"));

		// The scanned-badge path of CaptureLeads: the registrant, decrypted, becomes the lead.
		Registrant found = UserDatabase.getRegistrant(ctx, "B1001");
		// The lead's company comes from the decrypted JSON, so the registrant is decrypted before
		// addLead is called.
		found.decryptData(ctx);
		// A non-negative result is taken as the insert having succeeded.
		assertTrue(UserDatabase.addLead(ctx, found) >= 0);
		// The new lead row must carry the badge, the name from the plain columns, the company from
		// the encrypted data, and synced 0.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ? AND firstName = ? AND company = ? AND synced = 0",
				new String[] { "B1001", "Kim", "Blue Sky Software" }));
		// A badge with no row gives null rather than an exception.
		assertNull(UserDatabase.getRegistrant(ctx, "B9999"));
	}
}
