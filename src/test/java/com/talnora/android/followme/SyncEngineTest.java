/*
 * Runs syncs against the sample server and checks what they leave behind. A sync fills the show
 * database, sets the show's name and URL scheme, stores a theme file and an fmid, and then calls
 * its delegate. A second sync replaces rows rather than adding to them. A sync for an unknown show
 * returns false and does not call the delegate. Further tests cover string localization with
 * captions, feature flags with their defaults, and the upload of what the user recorded.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

	private static int count(Context ctx, String table) {
		// The table name is put into the SQL unquoted, so it must be a plain table name.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void syncFillsTheDatabaseAndShowRecordAndASecondSyncReplacesRows() throws Exception {
		// A one-element array lets the anonymous delegate set a flag the test can read, because a
		// local captured by it must be effectively final.
		final boolean[] done = new boolean[1];
		Context ctx = SampleShow.open();
		assertTrue(SyncEngine.syncShow(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		}));
		// Checked straight after syncShow returns, so the delegate has already run by then.
		assertTrue(done[0]);
		assertEquals("Test Show 2027", SyncEngine.getShowName(ctx));
		assertEquals("test-show", SyncEngine.urlscheme(ctx));
		// The expected count is taken from the server's own data, so it follows any change to the
		// sample show.
		int exhibitors = SampleShow.server().show("test-show").getJSONObject("tables").getJSONArray("exhibitors").length();
		assertEquals(exhibitors, count(ctx, "exhibitors"));
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE rowid = 2", null);
		assertTrue(c.moveToFirst());
		assertEquals("Blue Sky Software", c.getString(0));
		c.close();
		// The logo resolves to a file path, and that file has content after the sync.
		assertTrue(new File(SyncEngine.getThemeResourceURL(ctx, "logo")).length() > 0);
		assertNotNull(SyncEngine.getFmid(ctx));

		int schedules = count(ctx, "schedules");
		// A null delegate is accepted. The equal counts below show that rows are replaced, not
		// duplicated.
		assertTrue(SyncEngine.syncShow(ctx, null));
		assertEquals(exhibitors, count(ctx, "exhibitors"));
		assertEquals(schedules, count(ctx, "schedules"));
	}

	@Test
	public void aFailedSyncKeepsTheShowAndTellsNoDelegate() {
		Context ctx = SampleShow.open();
		// The abbreviation is changed to one the sample server does not serve.
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "no-such-show").commit();
		final boolean[] done = new boolean[1];
		assertFalse(SyncEngine.syncShow(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		}));
		assertFalse(done[0]);
		assertEquals("", SyncEngine.getShowName(ctx));
	}

	@Test
	public void localizeStringFallsBackToTheDefaultAndHonoursShowStringsAndCaptions() {
		Context ctx = SampleShow.sync();
		assertEquals("No exhibitors are listed yet.", SyncEngine.localizeString(ctx, "emptyExhibitors", "There are no exhibitors"));
		assertEquals("Nothing here", SyncEngine.localizeString(ctx, "notInTheShow", "Nothing here"));
		// Without a default, the key itself is returned.
		assertEquals("Save", SyncEngine.localizeString(ctx, "Save"));
		// With Exhibitors as the fourth argument, the show's caption Vendors replaces the marked
		// word. With Speakers it does not, and only the %% marks are removed.
		assertEquals("All Vendors", SyncEngine.localizeString(ctx, "All %%Exhibitors%%", "All %%Exhibitors%%", "Exhibitors"));
		assertEquals("All Exhibitors", SyncEngine.localizeString(ctx, "All %%Exhibitors%%", "All %%Exhibitors%%", "Speakers"));
	}

	@Test
	public void isFeatureEnabledHonoursTheRecordAndItsDefault() {
		Context ctx = SampleShow.sync();
		// The record's value beats the default in both directions. Features missing from the
		// record fall back to the default.
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "news", false));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "friends", true));
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "notInTheRecord", true));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "notInTheRecord", false));
	}

	@Test
	public void sendUserInformationDeliversWhatTheUserRecorded() throws Exception {
		Context ctx = SampleShow.sync();
		UserDatabase.toggleExhibitorBookmark(ctx, "ex2");
		UserDatabase.rateSession(ctx, "sc1", 5, 4, 3, 0, 0, 0, "Great talk");
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("firstName", "Kim").commit();

		assertTrue(SyncEngine.sendUserInformation(ctx));

		String device = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// A device without an ANDROID_ID is looked up under the empty string.
		JSONObject sent = SampleShow.server().userData(SampleShow.ABBREVIATION, device == null ? "" : device);
		assertNotNull(sent);
		assertEquals("Kim", sent.getJSONObject("profile").getString("firstName"));
		JSONArray tags = sent.getJSONObject("tables").getJSONArray("userExhibitorTags");
		assertEquals(1, tags.length());
		assertEquals("ex2", tags.getJSONObject(0).getString("exhibitorServerId"));
		assertEquals("Great talk", sent.getJSONObject("tables").getJSONArray("userScheduleRatings").getJSONObject(0).getString("comments"));
	}
}
