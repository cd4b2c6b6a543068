/*
 * Robolectric tests of lead capture on an exhibitor device against the sample show and its stub
 * server. A typed badge or a show link is looked up, then checked with a four-name dialog. A right
 * pick saves an unsynced lead and opens the lead's page, the survey, or nothing under quick
 * capture; a wrong pick saves nothing. The tests also cover devices without the exhibitor flag,
 * undecryptable and unknown badges, recapture, the lead list and page, notes sent with the lead,
 * and the scanner settings. The static helpers set up the device, open the capture screen once its
 * background send has landed, type badges, answer the name check, and read lead rows back from the
 * user database.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.shotmobile.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

	/** The sample show synced on a device activated for leads, as ExhibitorActivation saves it. */
	public static Context exhibitorDevice() {
		Context ctx = SampleShow.sync();
		// The "exhibitor_device" preference is what turns capture on; tests that leave it out see
		// the disabled package.
		prefs(ctx).edit().putBoolean("exhibitor_device", true).commit();
		return ctx;
	}

	public static android.content.SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	static JSONObject sentByDevice(Context ctx) {
		// The stub stores what each device sends under its `ANDROID_ID`; a null id is looked up as
		// the empty string.
		String device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return SampleShow.server().userData(SampleShow.ABBREVIATION, device == null ? "" : device);
	}

	/** CaptureLeads as the dashboard opens it, once its background send has reached the stub. */
	public static CaptureLeads openCapture(Context ctx) throws Exception {
		JSONObject before = sentByDevice(ctx);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		// Polls up to 200 times at 25 ms, about five seconds, until the stub holds a different
		// object than before; `==` compares references, so any new send ends the wait. A device
		// without the exhibitor flag skips the wait at once.
		for (int i = 0; i < 200 && SyncEngine.isExhibitorDevice(ctx) && sentByDevice(ctx) == before; i++) {
			Thread.sleep(25);
		}
		// Delivers the send's result and any dialog it posts on the main thread before the screen
		// is used.
		shadowOf(Looper.getMainLooper()).idle();
		return capture;
	}

	static void type(CaptureLeads capture, String badgeId) {
		((EditText) capture.findViewById(R.id.badge_id)).setText(badgeId);
		// The search button reads the badge field; the capture then clears it.
		capture.findViewById(R.id.searchBtn).performClick();
	}

	/** Answers the name check with the badge's name, or (right false) with another. */
	public static void pickName(String name, boolean right) {
		// The name check must be the latest dialog, offer exactly four names, and include the
		// badge's own.
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Verify Lead Name", shadowOf(check).getTitle().toString());
		CharSequence[] names = shadowOf(check).getItems();
		assertEquals(4, names.length);
		assertTrue(Arrays.asList(names).contains(name));
		int item = 0;
		// Finds the first name whose match with `name` equals `right`. With `right` true that is
		// the badge's name; with `right` false the first other one. For example, for ["Kim Lee",
		// "Ana Ruiz", …] and `right` false, index 0 matches "Kim Lee" and is skipped, so item 1 is
		// picked.
		while (names[item].toString().equals(name) != right) {
			item++;
		}
		shadowOf(check).clickOnItem(item);
		// Lets the capture's posted work, such as the save, toast and next screen, run before the
		// caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void pickName(String name) {
		pickName(name, true);
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String lead(Context ctx, String badgeId) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName, title, company, email, phone, synced FROM leads WHERE badgeId = ?", new String[] { badgeId });
		String row = null;
		if (c.moveToFirst()) {
			// Flattens a lead as "first last, title, company, email, phone, synced", for example
			// "Omar Haddad, Buyer, …, 555-0202, 0"; returns null when the badge has no row.
			row = c.getString(0) + " " + c.getString(1) + ", " + c.getString(2) + ", " + c.getString(3) + ", " + c.getString(4) + ", " + c.getString(5) + ", " + c.getInt(6);
		}
		c.close();
		return row;
	}

	public static int leadCount(Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT count(*) FROM leads", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	public static void assertStarted(Activity from, Class<?> screen, long leadId) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// `LeadDetail` reads the lead under "id" and other screens under "leadId"; the -1 default
		// makes a missing extra fail the check.
		assertEquals(leadId, started.getLongExtra(screen == LeadDetail.class ? "id" : "leadId", -1));
	}

	public static long rowid(Context ctx, String badgeId) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM leads WHERE badgeId = ?", new String[] { badgeId });
		// Assumes the badge has a row; the result of `moveToFirst` is not checked.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void aTypedBadgeIsDecryptedCheckedByNameAndOpensTheLeadAndALinkCapturesToo() throws Exception {
		Context ctx = exhibitorDevice();
		CaptureLeads capture = openCapture(ctx);
		assertEquals("Leads", capture.getTitle().toString());

		type(capture, "B1002");
		// The field is emptied as soon as the search runs, and nothing is saved until a name is
		// picked.
		assertEquals("", ((EditText) capture.findViewById(R.id.badge_id)).getText().toString());
		assertNull(lead(ctx, "B1002"));
		pickName("Omar Haddad");
		// A fresh capture is stored with synced 0.
		assertEquals("Omar Haddad, Buyer, Contoso Metals, omar@contoso.example, 555-0202, 0", lead(ctx, "B1002"));
		assertEquals("Successfully captured lead", ShadowToast.getTextOfLatestToast());
		assertStarted(capture, LeadDetail.class, rowid(ctx, "B1002"));

		// The wrong name saves nothing.
		type(capture, "B1001");
		// Picks one of the three other names offered.
		pickName("Kim Lee", false);
		assertNull(lead(ctx, "B1001"));
		assertEquals("You have selected the wrong lead.", ShadowToast.getTextOfLatestToast());

		// A show link captures the badge on the screen that shows it, then opens CaptureLeads.
		HTMLView page = Robolectric.buildActivity(HTMLView.class, new Intent(ctx, HTMLView.class).putExtra("html", "<a href=\"test-show://captureLead?badgeId=B1004\">Luis</a>")).setup().get();
		// The link is handled by the page's client, which returns true so the web view does not
		// load it itself.
		assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "test-show://captureLead?badgeId=B1004"));
		assertEquals(CaptureLeads.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The name check appears after the page has started `CaptureLeads`, and the lead's page is
		// started from the page, not from the capture screen.
		pickName("Luis Ortega");
		assertEquals("Luis Ortega, Director, Tailspin Motors, luis@tailspin.example, 555-0204, 0", lead(ctx, "B1004"));
		assertStarted(page, LeadDetail.class, rowid(ctx, "B1004"));
	}

	@Test
	public void onlyAnExhibitorDeviceCapturesAndAnUnknownOrUndecryptableBadgeSavesNoRegistrant() throws Exception {
		Context ctx = SampleShow.sync();
		CaptureLeads capture = openCapture(ctx);
		// Without the exhibitor flag, opening the capture screen shows "Package Disabled"; a typed
		// badge only raises an "Error" toast, and the dialog's positive button closes the screen.
		AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Package Disabled", shadowOf(disabled).getTitle().toString());
		type(capture, "B1002");
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		click(disabled, DialogInterface.BUTTON_POSITIVE);
		assertTrue(capture.isFinishing());

		prefs(ctx).edit().putBoolean("exhibitor_device", true).commit();
		capture = openCapture(ctx);
		// A record that does not open under its badge's key (here B1003's data under B1001's id).
		UserDatabase.getDatabase(ctx).execSQL("UPDATE registrants SET data = (SELECT data FROM registrants WHERE firstName = 'Greta') WHERE firstName = 'Kim'");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(capture, "B1001");
		// No new dialog appeared, so no name check was offered and nothing was saved.
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, leadCount(ctx));

		// An unknown badge may be kept as a pending lead, which the list shows by its id.
		type(capture, "X999");
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lead Not Found", shadowOf(notFound).getTitle().toString());
		// Choosing to keep the unknown badge saves a placeholder row with empty details and synced
		// 0.
		click(notFound, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Pending Lead, , , , , 0", lead(ctx, "X999"));
		Leads leads = Robolectric.buildActivity(Leads.class).setup().get();
		ListView list = leads.getListView();
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_title);
		TextView caption = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_caption);
		// The list shows a pending lead as its badge id with "Pending..." below.
		assertEquals("X999 Pending...", title.getText() + " " + caption.getText());
	}

	@Test
	public void aBadgeCapturedTwiceIsUpdatedNotDuplicatedAndUnsyncedLeadsAreCounted() throws Exception {
		Context ctx = exhibitorDevice();
		assertFalse(Leads.hasUnsyncedLeads(ctx));
		CaptureLeads capture = openCapture(ctx);
		type(capture, "B1001");
		pickName("Kim Lee");
		assertTrue(Leads.hasUnsyncedLeads(ctx));

		// Sent to the server, the lead is synced.
		assertTrue(SyncEngine.sendUserInformation(ctx));
		assertFalse(Leads.hasUnsyncedLeads(ctx));
		UserDatabase.getDatabase(ctx).execSQL("UPDATE leads SET title = 'Old title'");
		type(capture, "B1001");
		// Capturing the same badge again only warns; the row count stays at one and the changed
		// title is kept.
		assertEquals("Lead previously captured", ShadowToast.getTextOfLatestToast());
		assertEquals(1, leadCount(ctx));

		// An update rewrites the badge's row from its record and marks it unsynced.
		CaptureLeads.captureLead("B1001", capture, true);
		assertEquals(1, leadCount(ctx));
		assertEquals("Kim Lee, Plant Manager, Northwind Foods, kim.lee@northwind.example, 555-0201, 0", lead(ctx, "B1001"));
		assertTrue(Leads.hasUnsyncedLeads(ctx));

		// A NULL synced value counts as unsynced, the same as 0.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE leads SET synced = NULL");
		assertTrue(Leads.hasUnsyncedLeads(ctx));
		prefs(ctx).edit().putBoolean("exhibitor_device", false).commit();
		// Leads only count as unsynced on an exhibitor device.
		assertFalse(Leads.hasUnsyncedLeads(ctx));
	}

	@Test
	public void theListOpensALeadsPageWhoseNotesGoToTheServerWithTheLead() throws Exception {
		Context ctx = exhibitorDevice();
		Leads leads = Robolectric.buildActivity(Leads.class).setup().get();
		assertEquals("No captured leads to display", ((TextView) leads.findViewById(android.R.id.empty)).getText().toString());
		CaptureLeads.captureLead("B1003", leads);
		pickName("Greta Olsen");
		// Drains the `LeadDetail` start from the capture so the list click's start is the next one
		// read.
		shadowOf(leads).getNextStartedActivity();
		// A new list is built so it reads the freshly saved lead.
		leads = Robolectric.buildActivity(Leads.class).setup().get();

		ListView list = leads.getListView();
		assertEquals(1, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_title);
		TextView caption = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_caption);
		assertEquals("Greta Olsen B1003", title.getText() + " " + caption.getText());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent opened = shadowOf(leads).getNextStartedActivity();
		assertEquals(rowid(ctx, "B1003"), opened.getLongExtra("id", -1));

		LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, opened).setup().get();
		String html = shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
		// The page lists the lead's fields as table rows in this order; the phone row is left out
		// here, and the survey link is absent because this device has no linked staff exhibitor.
		assertTrue(html, html.contains("<tr><th>Name</th><td>Greta Olsen</td></tr><tr><th>Title</th><td>Engineer</td></tr><tr><th>Company</th><td>Fabrikam Tools</td></tr><tr><th>Email</th><td>greta@fabrikam.example</td></tr><tr><th>Capture Date</th>"));
		assertFalse(html, html.contains("Phone"));
		assertFalse(html, html.contains("survey://"));
		assertTrue(shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "notes://"));
		Intent notesIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals("lead B1003", notesIntent.getStringExtra("type") + " " + notesIntent.getStringExtra("linkedId"));

		// Marks the lead synced first, so the unsynced check below shows that saving a note makes
		// its lead unsynced again.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE leads SET synced = 1");
		Notes notes = Robolectric.buildActivity(Notes.class, notesIntent).setup().get();
		((EditText) notes.findViewById(R.id.noteEditText)).setText("Wants a demo in May");
		notes.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem().setTitle("Save"));
		assertTrue(Leads.hasUnsyncedLeads(ctx));

		assertTrue(SyncEngine.sendUserInformation(ctx));
		JSONObject tables = sentByDevice(ctx).getJSONObject("tables");
		JSONObject sentLead = tables.getJSONArray("leads").getJSONObject(0);
		// The send carries the lead with its synced value still 0, and the note under the lead
		// type with the badge id as its link.
		assertEquals("B1003 Fabrikam Tools 0", sentLead.getString("badgeId") + " " + sentLead.getString("company") + " " + sentLead.getInt("synced"));
		JSONArray sentNotes = tables.getJSONArray("userNotes");
		assertEquals("lead B1003 Wants a demo in May", sentNotes.getJSONObject(0).getString("noteType") + " " + sentNotes.getJSONObject(0).getString("linkedId") + " " + sentNotes.getJSONObject(0).getString("notes"));

		// Delete asks first, then removes the lead.
		assertTrue(shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "delete://"));
		// The delete link only asks; confirming removes the row and closes the page.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		assertEquals(0, leadCount(ctx));
	}

	@Test
	public void aLinkedStaffMembersLeadOffersTheirExhibitorsSurvey() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-staff-leads");
		ExhibitorActivationTest.linkStaff(ctx);
		prefs(ctx).edit().putBoolean("exhibitor_device", true).commit();
		CaptureLeads capture = openCapture(ctx);
		type(capture, "B1003");
		pickName("Greta Olsen");
		LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, new Intent(ctx, LeadDetail.class).putExtra("id", rowid(ctx, "B1003"))).setup().get();
		String html = shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<a href=\"survey://sv1\">"));
	}

	@Test
	public void scannerSettingsTurnOnQuickCaptureAndOffTheLeadSurvey() throws Exception {
		Context ctx = exhibitorDevice();
		// Links the device to exhibitor ex2, whose lead survey is the one offered after a capture.
		prefs(ctx).edit().putString("linkedStaffExhibitorId", "ex2").commit();
		Leads leads = Robolectric.buildActivity(Leads.class).setup().get();
		Leads.showScannerSettings(leads);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals("Quick Capture", ((TextView) settings.findViewById(R.id.quickCapture)).getText().toString());
		ToggleButton quick = (ToggleButton) settings.findViewById(R.id.toggle);
		ToggleButton survey = (ToggleButton) settings.findViewById(R.id.surveyToggle);
		// Quick capture starts off and the lead survey starts on.
		assertEquals("false true", quick.isChecked() + " " + survey.isChecked());

		quick.performClick();
		assertEquals("Quick Capture Enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(Leads.isQuickCaptureEnabled(ctx));
		// Quick capture saves and stays on the capture screen.
		CaptureLeads capture = openCapture(ctx);
		type(capture, "B1002");
		pickName("Omar Haddad");
		assertEquals("Successfully captured lead", ShadowToast.getTextOfLatestToast());
		// Under quick capture nothing is started after the save.
		assertNull(shadowOf(capture).getNextStartedActivity());

		// Without quick capture, the show's lead survey (ex2's) follows a capture, unless it is off.
		quick.performClick();
		type(capture, "B1001");
		pickName("Kim Lee");
		// The survey screen receives the lead's row id under "leadId".
		assertStarted(capture, SurveyTemplateActivity.class, rowid(ctx, "B1001"));
		survey.performClick();
		assertEquals("Show Lead Survey Disabled", ShadowToast.getTextOfLatestToast());
		assertFalse(Leads.leadSurveyCaptureEnabled(ctx));
		type(capture, "B1004");
		pickName("Luis Ortega");
		// With the survey off, a capture opens the lead's page again.
		assertStarted(capture, LeadDetail.class, rowid(ctx, "B1004"));
	}

	@Test
	public void aLeadWithoutAFirstNameIsListed() throws Exception {
		Context ctx = exhibitorDevice();
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO leads (badgeId, lastName) VALUES ('B2000', 'Lee')");
		ListView list = Robolectric.buildActivity(Leads.class).setup().get().getListView();
		TextView caption = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_caption);
		// A lead with only a last name still builds its list row, with the badge id as the
		// caption.
		assertEquals("B2000", caption.getText().toString());
	}
}
