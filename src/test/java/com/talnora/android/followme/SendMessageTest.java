/*
 * Drives the SendMessage compose screen for a friend row inserted into the synced sample show.
 * withFriend adds the friend, and send types a body and selects the first item of the menu as
 * onPrepareOptionsMenu fills it. The tests then read the fake server's message list for the show,
 * the activity's result code and the userActions log. One test sends a reply with a prefilled
 * subject that reaches the server; the other sends a blank body that the server never receives,
 * which ends with result -1.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

	private static Context withFriend() {
		Context ctx = SampleShow.sync();
		ContentValues friend = new ContentValues();
		// The intent's "id" extra names this serverId, and it is the recipient the server
		// receives.
		friend.put("serverId", "fm77");
		friend.put("firstName", "Ann");
		friend.put("lastName", "Lee");
		UserDatabase.getDatabase(ctx).insert("friends", null, friend);
		return ctx;
	}

	private static void send(SendMessage screen, String body) {
		((EditText) screen.findViewById(R.id.etBody)).setText(body);
		RoboMenu menu = new RoboMenu(screen);
		// The menu is filled by onPrepareOptionsMenu before item 0 is taken, and the test treats
		// that first item as the send action.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(screen.onOptionsItemSelected(menu.getItem(0)));
	}

	@Test
	public void aReplyGoesToTheFriendThroughTheServer() throws Exception {
		Context ctx = withFriend();
		List<JSONObject> sent = SampleShow.server().messages(SampleShow.ABBREVIATION);
		// The server's list is live, so the count from before the send gives the index of the new
		// message.
		int before = sent.size();
		// As MessageDetail's reply opens it.
		Intent i = new Intent(ctx, SendMessage.class);
		i.putExtra("id", "fm77");
		i.putExtra("subject", "Re: Lunch");
		SendMessage screen = Robolectric.buildActivity(SendMessage.class, i).create().start().resume().get();

		assertEquals("Compose", screen.getTitle().toString());
		assertEquals("To: Ann Lee", ((TextView) screen.findViewById(R.id.tvTo)).getText().toString());
		EditText subject = (EditText) screen.findViewById(R.id.etSubject);
		assertEquals("Re: Lunch", subject.getText().toString());
		// The caret is placed at the end of the prefilled subject.
		assertEquals(subject.length(), subject.getSelectionStart());

		send(screen, " Noon at the food court? ");
		assertEquals(before + 1, sent.size());
		JSONObject message = sent.get(before);
		assertEquals("fm77", message.getString("to"));
		assertEquals("Re: Lunch", message.getString("subject"));
		// The surrounding spaces of the typed body are gone in what the server receives.
		assertEquals("Noon at the food court?", message.getString("message"));
		// Result code 1 marks a sent message.
		assertEquals(1, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = 'Sent message' AND objectId = 'fm77'", null));
	}

	@Test
	public void aMessageTheServerRefusesEndsInAnError() {
		Context ctx = withFriend();
		int before = SampleShow.server().messages(SampleShow.ABBREVIATION).size();
		// As FriendDetail's Message item opens it.
		Intent i = new Intent(ctx, SendMessage.class);
		i.putExtra("id", "fm77");
		SendMessage screen = Robolectric.buildActivity(SendMessage.class, i).create().start().resume().get();
		assertEquals("", ((EditText) screen.findViewById(R.id.etSubject)).getText().toString());

		// A body of spaces only, so after trimming nothing is left to send.
		send(screen, "   ");
		assertEquals(before, SampleShow.server().messages(SampleShow.ABBREVIATION).size());
		// The screen still finishes, with result -1, and logs the error action, whose text is
		// matched exactly as spelled.
		assertEquals(-1, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = 'Error occured sending message' AND objectId = 'fm77'", null));
	}
}
