/*
 * Runs the friends flow against the stub server. A second device posts its profile and its
 * schedule to the userdata endpoint, and that data includes a friends entry sharing the schedule
 * with this user. The server then makes that device and attendee att2 friends of this user. The
 * test opens the friends list and the friend's detail page, exports the friend to contacts, and
 * opens the shared schedule. FakeContacts is registered as the contacts provider just before the
 * export, so the saved contact can be read back.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.click;
import static com.talnora.android.followme.AbstractsTest.open;
import static com.talnora.android.followme.AbstractsTest.page;
import static com.talnora.android.followme.ExhibitorAvailabilityTest.waitFor;
import static com.talnora.android.followme.PeopleTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.talnora.android.followme.shotmobile.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Test
	public void aFriendFromTheListIsExportedToContactsAndShowsTheScheduleTheyShare() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-me");
		String me = SyncEngine.getFmid(ctx);
		// What the friend's device sends: its profile, its schedule, shared with the user.
		JSONObject pal = new JSONObject().put("device_id", "dev-pal").put("profile", new JSONObject().put("first_name", "Pat").put("last_name", "Ng")
				.put("company", "Fabrikam").put("email", "pat@fabrikam.example")).put("tables", new JSONObject()
				.put("friends", new JSONArray().put(new JSONObject().put("serverId", me).put("shareSchedule", 1)))
				.put("userScheduleItems", new JSONArray().put(new JSONObject().put("name", "Booth tour").put("date", 1804698000L).put("duration", 60).put("location", "Hall A"))));
		// Posts to the same server and show path the app syncs with, so the friend's device is
		// known to the show this test uses.
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/userdata").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(pal.toString().getBytes("UTF-8"));
		}
		// The reply's fmid is the id the server gave the friend's device; both the befriending and
		// the page links use it.
		String palId = new JSONObject(new String(SyncEngine.readAll(c.getInputStream()), "UTF-8")).getString("fmid");
		SampleShow.server().befriend(SampleShow.ABBREVIATION, me, palId);
		SampleShow.server().befriend(SampleShow.ABBREVIATION, me, "att2");

		Friends friends = Robolectric.buildActivity(Friends.class, new Intent(ctx, Friends.class)).setup().get();
		// The list fills in the background, so the test waits for its two entries, one for each
		// befriending.
		waitFor(() -> friends.getListAdapter().getCount() == 2);
		// Liu Chen (att2) comes first, so the posted friend Pat Ng is at position 1.
		assertEquals("Liu Chen", title(friends, 0));
		FriendDetail detail = open(FriendDetail.class, click(friends, friends.getListView(), 1));
		String page = page(detail);
		// The detail page is HTML, and its schedule link carries the friend's id under the
		// viewschedule scheme.
		assertTrue(page, page.contains("<td>Pat Ng</td>") && page.contains("<td>Fabrikam</td>") && page.contains("viewschedule://" + palId));

		// Registered under the real contacts authority, so the export writes to this in-memory
		// provider.
		FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "export://" + palId);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the export posted to the main thread before the contact is read.
		shadowOf(Looper.getMainLooper()).idle();
		// lastContactId is the raw contact the export created, and FakeContacts also answers to it
		// as a contact id.
		ContactInfo saved = ContactAbstractor.getInstance().loadContact(ctx.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.lastContactId));
		assertEquals("Pat Ng pat@fabrikam.example", saved.getDisplayName() + " " + saved.getEmailAddress());

		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "viewschedule://" + palId);
		FriendSchedule schedule = open(FriendSchedule.class, shadowOf(detail).getNextStartedActivity());
		// Each schedule item is read out as name, time range and location; the posted duration of
		// 60 gives a one-hour range.
		assertEquals("Booth tour, 11:00 AM - 12:00 PM, Hall A", schedule.findViewById(R.id.schedule).getContentDescription());
	}
}
