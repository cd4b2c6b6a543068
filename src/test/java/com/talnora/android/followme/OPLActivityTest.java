/*
 * One test of the online-profile login screen against the sample server. A wrong password leaves
 * the screen open behind an "Error" dialog. The right one makes a single linkAccount POST, records
 * the account for this device on the server, stores the user name in "FM_Profile" and finishes
 * with RESULT_OK. A schedule row marked isFromServer is inserted first, and the last check shows
 * none is left after linking.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.talnora.android.followme.shotmobile.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OPLActivityTest {

	/**
	 * The login runs in the background, so callers wait on a dialog or on finishing after the
	 * click.
	 */
	private static void logIn(OPLActivity screen, String password) {
		((EditText) screen.findViewById(R.id.email_address)).setText("pat.lee@example.com");
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.login).performClick();
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneLinksTheDeviceToTheOnlineProfile() throws Exception {
		Context ctx = SampleShow.sync();
		ContentValues fromServer = new ContentValues();
		fromServer.put("isFromServer", 1);
		UserDatabase.getDatabase(ctx).insert("userScheduleItems", null, fromServer);
		OPLActivity screen = Robolectric.buildActivity(OPLActivity.class, new Intent(ctx, OPLActivity.class)).setup().get();
		assertEquals("Online Profile Login", screen.getTitle().toString());

		logIn(screen, "wrong");
		// Polls until the latest dialog exists and is titled "Error", the answer to the wrong
		// password.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertFalse(screen.isFinishing());

		List<String> requests = Screens.requests("linkAccount", () -> {
			logIn(screen, "booth42");
			Screens.waitUntil(screen::isFinishing);
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("pat.lee@example.com", ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).getString("OnlineUsername", null));
		// String.valueOf gives "null" for an unset id. The expected request URL is built from the
		// same string.
		String device = String.valueOf(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		assertEquals("pat.lee@example.com", SampleShow.server().linkedAccount("test-show", device));
		// Exactly one request, a POST with the device id and the installation id URI-encoded in
		// the query.
		assertEquals(Arrays.asList("POST https://api.showserver.example/test-show/android/linkAccount?device_id=" + Uri.encode(device)
				+ "&install_id=" + Uri.encode(Installation.id(ctx))), requests);
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE isFromServer <> 0", null));
	}
}
