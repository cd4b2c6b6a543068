/*
 * Robolectric tests that a device becomes an exhibitor's device, either from an activation link
 * carrying a token or from a staff login. Each test first syncs the sample show. It drives the
 * screen and answers the result dialog through answer(). It then checks three things: that
 * LaunchScreen was started with force_sync, the local exhibitor flag, and what the sample server
 * recorded under this device's ANDROID_ID. linkStaff is package-visible so other tests can start
 * from a device already linked to the staff account, with its follow-up sync already run.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.talnora.android.followme.shotmobile.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorActivationTest {

	/**
	 * The ANDROID_ID is the device key used to look up this device's activation and staff link on
	 * the sample server.
	 */
	private static String deviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Waits for the answer dialog and presses its button.
	 */
	private static AlertDialog answer(int button) throws InterruptedException {
		// A ProgressDialog is itself an AlertDialog and may be the latest dialog while the request
		// runs, so the wait also skips it. Otherwise the spinner would be clicked instead of the
		// result dialog.
		ShellTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the button's handler posted, such as starting the
		// next activity or finishing, before the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Only the token differs between the tests. The exhibitor id and email are fixed, so a passing
	 * token always binds the device to exhibitor "ex1".
	 */
	private static ExhibitorActivation activate(Context ctx, String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("exhibitor_id", "ex1");
		params.put("email", "sam.booth@acme.example");
		// The activity is built from the intent that handleActivation returns. setup() runs it
		// through create, start and resume, which starts the activation request.
		return Robolectric.buildActivity(ExhibitorActivation.class, ExhibitorActivation.handleActivation(ctx, params)).setup().get();
	}

	@Test
	public void anActivatedDeviceSyncsAgainAsTheExhibitorsDevice() throws Exception {
		Context ctx = SampleShow.sync();
		ExhibitorActivation screen = activate(ctx, "act-ex1-7f3a");
		// The dialog is returned after its button is clicked, so its message can still be read
		// here.
		assertEquals("Your device has been successfully activated.", shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
		Intent i = shadowOf(screen).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("force_sync", false));
		// On success the screen hands over to LaunchScreen with a forced sync and finishes itself.
		assertTrue(screen.isFinishing());
		assertTrue(SyncEngine.isExhibitorDevice(ctx));
		// The server's activation record for this show and device must now name the exhibitor that
		// was in the link.
		assertEquals("ex1", SampleShow.server().activation(SampleShow.ABBREVIATION, deviceId(ctx)));
	}

	@Test
	public void aWrongTokenActivatesNothing() throws Exception {
		Context ctx = SampleShow.sync();
		ExhibitorActivation screen = activate(ctx, "act-ex1-0000");
		// A rejected token shows a toast rather than an answer dialog. So the test waits on the
		// toast, and nothing is started or flagged.
		ShellTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(SyncEngine.isExhibitorDevice(ctx));
	}

	private static void link(ExhibitorLogin login, String email, String password) {
		((EditText) login.findViewById(R.id.username)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// onPrepareOptionsMenu has to fill the RoboMenu before item 0, the submit action, exists.
		// The assertTrue checks that the activity handled the selection.
		RoboMenu menu = new RoboMenu(login);
		login.onPrepareOptionsMenu(menu);
		assertTrue(login.onOptionsItemSelected(menu.getItem(0)));
	}

	private static ExhibitorLogin login(Context ctx) {
		return Robolectric.buildActivity(ExhibitorLogin.class, new Intent(ctx, ExhibitorLogin.class)).setup().get();
	}

	/**
	 * Links the device to the staff account with ExhibitorLogin and runs the sync it starts.
	 */
	static void linkStaff(Context ctx) throws Exception {
		// The helper expects the correct password. It asserts the success message, which fails if
		// the login is refused.
		ExhibitorLogin login = login(ctx);
		link(login, "sam.booth@acme.example", "acme2027");
		assertEquals("Your account has been linked successfully", shadowOf(answer(AlertDialog.BUTTON_NEUTRAL)).getMessage().toString());
		Intent i = shadowOf(login).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("force_sync", false));
		// The LaunchScreen intent is only captured, never run, so the forced sync it asks for is
		// run directly here. It must report success.
		assertTrue(SyncEngine.syncShow(ctx, null));
	}

	@Test
	public void aStaffMemberLinksTheDeviceAndItSyncsAgain() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-staff-login");
		ExhibitorLogin login = login(ctx);
		// A wrong password is tried first. The neutral button closes the error, and no activity
		// may start.
		link(login, "sam.booth@acme.example", "wrong");
		assertEquals("Invalid email address or password", shadowOf(answer(AlertDialog.BUTTON_NEUTRAL)).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Resetting forgets the failure dialog, so answer() inside linkStaff waits for the new
		// result instead of clicking the old one.
		ShadowAlertDialog.reset();
		linkStaff(ctx);
		// The server now holds the staff email as the link for this show and device.
		assertEquals("sam.booth@acme.example", SampleShow.server().staffLink(SampleShow.ABBREVIATION, deviceId(ctx)));
		// Reopened after the sync, the screen shows the linked account and the schedule-blocking option.
		login = login(ctx);
		// The username field is prefilled from the linked account.
		assertEquals("sam.booth@acme.example", ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.scheduleBlock).getVisibility());
	}
}
