/*
 * Tests MultiDeviceSync, which loads the server's device-login page in a WebView and links the
 * device when that page's form navigates to the show's custom-scheme link URL. Tests submit the
 * form by passing a link URL to the WebView client's shouldOverrideUrlLoading, then drain the main
 * looper until the screen finishes. Results are read from the screen's result code, the
 * OnlineUsername and OnlinePassword prefs, the server-marked schedule rows and the stub server's
 * linked account.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiDeviceSyncTest {

	private static MultiDeviceSync open(Context ctx) {
		return Robolectric.buildActivity(MultiDeviceSync.class, new Intent(ctx, MultiDeviceSync.class)).setup().get();
	}

	/**
	 * Submits the login form of the page, whose action is the show's url scheme.
	 */
	private static void submit(MultiDeviceSync screen, String email, String password) throws Exception {
		// The email's @ is percent-encoded as a submitted form would send it. The loop waits up to
		// 400 × 25 ms (10 s) for the screen to finish.
		assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView,
				"test-show://link?email=" + email.replace("@", "%40") + "&password=" + password));
		for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Inserts a bare schedule row, where 1 marks it as coming from the server and 0 as local, so
	 * the test can see which rows a link removes.
	 */
	private static void addScheduleItem(Context ctx, int isFromServer) {
		ContentValues values = new ContentValues();
		values.put("isFromServer", isFromServer);
		UserDatabase.getDatabase(ctx).insert("userScheduleItems", null, values);
	}

	@Test
	public void itLinksTheDeviceToTheAccountEnteredInTheServersLoginPage() throws Exception {
		Context ctx = SampleShow.sync();
		addScheduleItem(ctx, 1);
		addScheduleItem(ctx, 0);
		MultiDeviceSync screen = open(ctx);

		String url = shadowOf(screen.webView).getLastLoadedUrl();
		// The login page is loaded over https from the sync server, with this install's fmid as
		// its query.
		assertEquals("https://" + SyncEngine.getServerUrl(ctx) + "/test-show/attendee/device_login?fmid=" + SyncEngine.getFmid(ctx), url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<form action=\"test-show://link\" method=\"get\">"));
		}

		List<String> requests = Screens.requests("linkAccount", () -> submit(screen, "pat.lee@example.com", "booth42"));
		// A successful link finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// the email and password go in the body, not in the URL
		assertEquals(Arrays.asList("POST https://api.showserver.example/test-show/android/linkAccount?device_id="
				+ Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) + "&install_id=" + Installation.id(ctx)), requests);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		assertEquals("pat.lee@example.com", prefs.getString("OnlineUsername", null));
		assertEquals("booth42", prefs.getString("OnlinePassword", null));
		// Linking removed the server-marked row and kept the local one.
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE isFromServer <> 0", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE isFromServer = 0", null));
		String device = String.valueOf(Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		assertEquals("pat.lee@example.com", SampleShow.server().linkedAccount("test-show", device));
	}

	@Test
	public void aWrongPasswordLinksNothingAndClosesWithAnError() throws Exception {
		Context ctx = SampleShow.sync();
		addScheduleItem(ctx, 1);
		MultiDeviceSync screen = open(ctx);

		submit(screen, "pat.lee@example.com", "wrong");
		// A failed link finishes with result code 1 instead of RESULT_OK, saves no credentials and
		// keeps the server-marked row.
		assertEquals(1, shadowOf(screen).getResultCode());
		assertNull(ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getString("OnlineUsername", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE isFromServer <> 0", null));
	}

	@Test
	public void theLoginTheDeviceIsAlreadyLinkedToIsOnlyAcknowledged() throws Exception {
		Context ctx = SampleShow.sync();
		// Saves the same credentials the form will submit, so the screen only shows the "Device
		// Already Linked" dialog; it stays open until the dialog's negative button is pressed.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("OnlineUsername", "pat.lee@example.com").putString("OnlinePassword", "booth42").commit();
		MultiDeviceSync screen = open(ctx);

		assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "test-show://link?email=pat.lee%40example.com&password=booth42"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Device Already Linked", shadowOf(dialog).getTitle().toString());
		assertFalse(screen.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
