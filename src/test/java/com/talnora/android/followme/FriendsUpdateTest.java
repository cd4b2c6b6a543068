/*
 * Checks that updating friends mirrors the server. After two attendees are befriended on the stub
 * server, an update stores both in the friends table. A defriend request, as the detail screen
 * sends it, removes one of them on the server. The synchronous update then drops that friend
 * locally, keeps the other friend's locally set sharing flag, and calls its delegate.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsUpdateTest {

	/**
	 * The sample show synced on a device of its own, so that its attendee's friends on the server
	 * are this test's.
	 */
	static Context syncAs(String device) {
		Context ctx = RuntimeEnvironment.getApplication();
		// Both the secure and the system ANDROID_ID get the same value; the defriend URL below
		// reads the system one back.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, device);
		Settings.System.putString(ctx.getContentResolver(), Settings.System.ANDROID_ID, device);
		return SampleShow.sync();
	}

	private static String friends(Context ctx) {
		StringBuilder names = new StringBuilder();
		// Ordered by serverId so the text is stable. Each friend is written as serverId, first
		// name, last name, company and shareSchedule, then ';', and a null column reads "null".
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, firstName, lastName, company, shareSchedule FROM friends ORDER BY serverId", null);
		while (c.moveToNext()) {
			names.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append(' ').append(c.getString(4)).append(';');
		}
		c.close();
		return names.toString();
	}

	@Test
	public void aFriendRemovedIsGoneAfterTheNextUpdateAndTheOthersKeepTheirSharing() throws Exception {
		Context ctx = syncAs("dev-friends");
		StubServer server = SampleShow.server();
		String me = SyncEngine.getFmid(ctx);
		server.befriend(SampleShow.ABBREVIATION, me, "att1");
		server.befriend(SampleShow.ABBREVIATION, me, "att2");
		assertTrue(SyncEngine.updateFriends(ctx));
		// shareSchedule is null for friends just loaded from the server.
		assertEquals("att1 Mara Voss Northwind null;att2 Liu Chen Contoso null;", friends(ctx));
		// Set locally, so that the final check shows whether the next update keeps it.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = 'att2'");

		// As FriendDetail's removal asks the server.
		String device = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
		URL defriend = new URL("https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/defriend?device_id=" + device + "&friend_id=att1&install_id=" + Installation.id(ctx));
		// The server answers "OK" when the friendship is removed.
		assertEquals("OK", new String(SyncEngine.readAll(defriend.openStream()), "UTF-8"));
		assertFalse(server.friendsOf(SampleShow.ABBREVIATION, "att1").contains(me));

		// Kept in an array because an anonymous class can only capture effectively final locals,
		// and it still needs to change the flag.
		final boolean[] told = { false };
		assertTrue(SyncEngine.updateFriendsSync(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				told[0] = true;
			}
		}));
		// syncDone has already been called by the time updateFriendsSync returns.
		assertTrue(told[0]);
		// att1 is gone, and att2 keeps the sharing flag 1 that was set only on the device.
		assertEquals("att2 Liu Chen Contoso 1;", friends(ctx));
	}
}
