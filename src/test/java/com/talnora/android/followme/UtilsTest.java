/*
 * Checks Utils helpers, mostly against the synced sample show. These cover translation lookups in
 * the translations table and the stored language, item attributes, plain-text-to-HTML conversion
 * with a Linkify mask, byte counts and durations as words, and directory sizes. They also cover
 * time formats that follow the device's 12/24-hour setting, image scaling, the handout menu dialog
 * and the notes mail intent. The utc helper pins each date format to UTC, so the formatted strings
 * do not depend on the host's time zone.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.util.Linkify;

import com.talnora.android.followme.DataTypes.Attribute;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void aTranslationInTheUsersLanguageWinsAndTheDefaultStaysOtherwise() {
		Context ctx = SampleShow.sync();
		// Item 2 has a "de" name, which replaces the default; item 1 has none and keeps its
		// default, as does a null language.
		assertEquals("Blauer Himmel Software", Utils.getExhibitorTranslation(ctx, "name", "Blue Sky Software", "de", "2"));
		assertEquals("Acme Robotics", Utils.getExhibitorTranslation(ctx, "name", "Acme Robotics", "de", "1"));
		assertEquals("Blue Sky Software", Utils.getExhibitorTranslation(ctx, "name", "Blue Sky Software", null, "2"));
		assertEquals("Programme", Utils.getCategoryTranslation(ctx, "name", "Software", "de", "2"));

		// "en" is the show's default language: its content is read as it is.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO translations (type, itemId, fieldName, language, value) VALUES (?, ?, ?, ?, ?)",
				new Object[] { "exhibitor", "2", "name", "en", "Not used" });
		assertEquals("Blue Sky Software", Utils.getExhibitorTranslation(ctx, "name", "Blue Sky Software", "en", "2"));

		// Maps item id to the "de" value for every exhibitor name translated into that language.
		Map<String, String> names = Utils.getAllTranslationsForField(ctx, "name", "exhibitor", "de");
		assertEquals(1, names.size());
		assertEquals("Blauer Himmel Software", names.get("2"));
		assertTrue(Utils.getAllTranslationsForField(ctx, "name", "exhibitor", "en").isEmpty());
	}

	@Test
	public void aTrackTypeIsTranslatedInTheLanguageTheSyncStored() {
		Context ctx = SampleShow.sync();
		// With no language stored in Prefs, the track type is returned as given; with "de" stored,
		// it is translated.
		assertEquals("Topic", Utils.getTrackTypeTranslation(ctx, "Topic"));
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
		assertEquals("Thema", Utils.getTrackTypeTranslation(ctx, "Topic"));
	}

	@Test
	public void getAttributesListsTheItemsOwnFieldsInOrder() {
		Context ctx = SampleShow.sync();
		// Speaker 1 has two attributes in a fixed order, while person 2 has none.
		List<Attribute> attributes = Utils.getAttributes(ctx, "speaker", 1);
		assertEquals(2, attributes.size());
		assertEquals("Languages", attributes.get(0).name);
		assertEquals("English, Swedish", attributes.get(0).value);
		assertEquals("Office", attributes.get(1).name);
		assertEquals("Robotics", Utils.getAttributes(ctx, "person", 1).get(0).value);
		assertTrue(Utils.getAttributes(ctx, "person", 2).isEmpty());
	}

	@Test
	public void plainTextBecomesEscapedHtmlWithLineBreaksAndTheLinksOfTheMask() {
		Context ctx = RuntimeEnvironment.getApplication();
		// With the EMAIL_ADDRESSES mask, & and > are escaped, the newline becomes <br> and the
		// address is linked, but the web address is not. The call without a mask at the end links
		// nothing.
		String html = Utils.convertPlainTextToHtml(ctx, "Fish & Chips > Burgers\nMail info@acme.example or see www.example.com", Linkify.EMAIL_ADDRESSES);
		assertTrue(html, html.contains("Fish &amp; Chips &gt; Burgers<br>"));
		assertTrue(html, html.contains("<a href=\"mailto:info@acme.example\">info@acme.example</a>"));
		assertFalse(html, html.contains("<a href=\"http://www.example.com\">"));

		html = Utils.convertPlainTextToHtml(ctx, "see www.example.com", Linkify.WEB_URLS);
		assertTrue(html, html.contains("<a href=\"http://www.example.com\">www.example.com</a>"));

		assertFalse(Utils.convertPlainTextToHtml(ctx, "info@acme.example").contains("<a "));
	}

	@Test
	public void markupAndLinksOfTheTextAreKept() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Existing tags and links pass through unescaped, and only the bare address gets a new
		// link.
		String html = Utils.convertPlainTextToHtml(ctx, "<b>Our</b> <a href=\"https://acme.example/shop\">shop</a><br>www.example.com", Linkify.WEB_URLS);
		assertTrue(html, html.contains("<b>Our</b>"));
		assertTrue(html, html.contains("<a href=\"https://acme.example/shop\">shop</a><br>"));
		assertTrue(html, html.contains("<a href=\"http://www.example.com\">www.example.com</a>"));
	}

	@Test
	public void humanReadableByteCountUsesBytesThenSiOrBinaryUnits() {
		// SI units step at 1000, so 999 stays in bytes and 1500 is 1.5 kB. Binary units step at
		// 1024, so 1000 stays in bytes and 1536 / 1024 is 1.5 KiB. 999999 is shown as 1.0 MB, not
		// as 1000.0 kB.
		assertEquals("999 B", Utils.humanReadableByteCount(999, true));
		assertEquals("1.5 kB", Utils.humanReadableByteCount(1500, true));
		assertEquals("1000 B", Utils.humanReadableByteCount(1000, false));
		assertEquals("1.5 KiB", Utils.humanReadableByteCount(1536, false));
		assertEquals("2.5 GB", Utils.humanReadableByteCount(2500000000L, true));
		assertEquals("1.0 MB", Utils.humanReadableByteCount(999999, true));
	}

	@Test
	public void dirSizeCountsTheFilesBelowAndNothingForAMissingDirectory() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sized");
		// dirSize counts files in subdirectories too: 100 + 50 = 150 bytes. A directory that does
		// not exist counts as 0.
		new File(dir, "sub").mkdirs();
		write(new File(dir, "a"), 100);
		write(new File(dir, "sub/b"), 50);
		assertEquals(150, Utils.dirSize(dir));
		assertEquals(0, Utils.dirSize(new File(dir, "missing")));
	}

	private static void write(File file, int bytes) throws Exception {
		// Writes a file of the given number of zero bytes.
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void millisToLongDHMSNamesTheLargestUnitOrAllOfThem() {
		// 2 days + 3 hours + 1 second = 183601000 ms. 500 ms, under a second, gives the passed
		// "Just Now" text. The short form names only the largest unit, and the long form lists
		// each nonzero unit, skipping the zero minutes.
		long duration = 2 * 86400000L + 3 * 3600000L + 1000;
		assertEquals("Just Now", Utils.millisToLongDHMS(500, false, "Just Now"));
		assertEquals("2 days", Utils.millisToLongDHMS(duration, false, "Just Now"));
		assertEquals("2 days, 3 hours and 1 second", Utils.millisToLongDHMS(duration, true, "Just Now"));
	}

	@Test
	public void timesFollowTheDevicesClockSettingAndADateAndTimeCaptionParseBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Date date = new Date(1804687200000L + 5 * 60000);
		// The TIME_12_24 system setting picks the time pattern: "12" gives 2:05 PM, "24" gives
		// 14:05.
		Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals("2:05 PM", utc(Utils.getTimeFormat(ctx)).format(date));
		Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
		SimpleDateFormat time = utc(Utils.getTimeFormat(ctx));
		assertEquals("14:05", time.format(date));

		// ExhibitorAvailability joins a date caption and a time caption and parses them back.
		String caption = utc(Utils.getDateFormat(ctx)).format(date) + " " + time.format(date);
		assertEquals(date, utc(Utils.getDateTimeFormat(ctx)).parse(caption));
	}

	/**
	 * Sets the zone on the given format and returns that same object.
	 */
	private static SimpleDateFormat utc(SimpleDateFormat format) {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Test
	public void scaleImageShrinksTheLongerSideKeepingProportionsAndNeverEnlarges() {
		// The longer side, 600, is cut to 300, so the factor is 0.5 and the height becomes 150.
		// The 200 × 100 image is already within the limit and comes back as the same object.
		Bitmap large = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		Bitmap scaled = Utils.scaleImage(large, 300);
		assertEquals(300, scaled.getWidth());
		assertEquals(150, scaled.getHeight());
		Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		assertSame(small, Utils.scaleImage(small, 300));
	}

	@Test
	public void choosingAHandoutMenuItemRunsTheListenerAtItsPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> chosen = new ArrayList<Integer>();
		List<String> items = new ArrayList<String>();
		List<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
		for (int i = 0; i < 3; i++) {
			// Each listener records its own index, so the test can tell which one ran.
			final int n = i;
			items.add("Item " + i);
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					chosen.add(n);
				}
			});
		}
		Utils.showHandoutMenu(activity, items, listeners);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Item 1", shadowOf(dialog).getItems()[1].toString());
		// Clicking item 1 runs only the listener at index 1.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(1, chosen.size());
		assertEquals(1, (int) chosen.get(0));
	}

	@Test
	public void theNotesMailGoesToGmailWhenInstalledElseToAChooser() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no matching app registered, the mail is wrapped in a chooser. It is a text/html
		// ACTION_SEND whose text has the tags stripped: "<b>My notes</b>" becomes "My notes".
		Utils.startGmailIntent(activity, "<b>My notes</b>");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals("My notes", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
		// Once an activity in the com.google.android.gm package resolves a text/html ACTION_SEND,
		// the mail goes straight to that compose activity.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), gmail);
		Utils.startGmailIntent(activity, "<b>My notes</b>");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("com.google.android.gm.ComposeActivityGmail", started.getComponent().getClassName());
	}
}
