/*
 * Tests the friends' message inbox, the message page and the reply composer. The first test makes
 * att1 a friend on the stub server and queues three messages there. It pulls them with
 * SyncEngine.updateFriends, then goes from the inbox to a message page and on to the reply
 * composer. It checks that the reply reached the server and that the unread marks change after the
 * inbox resumes. Helpers turn the inbox into strings, click a row and return the started Intent,
 * and build a prepared options menu. The second test writes rows straight into the user database
 * to check the page for a removed friend and for a missing message.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/** The rows of the inbox: day titles, and subject and date with "*" before an unread one. */
	private static List<String> rows(Messages screen) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Message rows are Maps and are shown as "subject / date", with "*" in front when the
			// row's button view is visible. Any other item is a day header and is shown by its
			// toString.
			if (adapter.getItem(i) instanceof Map) {
				View row = adapter.getView(i, null, list);
				rows.add((row.findViewById(R.id.button).getVisibility() == View.VISIBLE ? "*" : "") + ((TextView) row.findViewById(R.id.list_complex_title)).getText()
						+ " / " + ((TextView) row.findViewById(R.id.list_complex_caption)).getText());
			} else {
				rows.add(adapter.getItem(i).toString());
			}
		}
		return rows;
	}

	private static Intent click(Messages screen, int position) {
		ListView list = screen.getListView();
		// The item id passed is the position itself.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static RoboMenu menu(Activity screen) {
		RoboMenu menu = new RoboMenu(screen);
		// A fresh menu is filled through onPrepareOptionsMenu. The tests use item 0 of it as the
		// page's reply action and as the composer's send action.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void theInboxListsMessagesByDayAMessageOpensItsPageAndTheReplyReachesTheServer() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-messages");
		StubServer server = SampleShow.server();
		// Messages in this test are addressed to and from this fmid.
		String me = SyncEngine.getFmid(ctx);
		server.befriend(SampleShow.ABBREVIATION, me, "att1");
		// The stub server's live message list for the show: entries added now arrive with the next
		// updateFriends, and the reply sent later is appended at its end.
		List<JSONObject> sent = server.messages(SampleShow.ABBREVIATION);
		// 8 PM on the 19th at the show, the 20th in UTC.
		sent.add(new JSONObject().put("serverId", "msg-lunch").put("from", "att1").put("to", me).put("subject", "Lunch on Thursday?")
				.put("message", "Shall we meet at noon?").put("date", 1795140000L));
		// 1795197600 is 57600 s (16 h) after the lunch message, so it shows as noon on the next
		// day; the meeting message, 7200 s later still, shows as 2:00 PM.
		sent.add(new JSONObject().put("serverId", "msg-slides").put("from", "att1").put("to", me).put("subject", "Slides").put("message", "Attached.").put("date", 1795197600L));
		// The meetingId makes this row open MeetingResponseDetail instead of a message page.
		sent.add(new JSONObject().put("serverId", "msg-meet").put("from", "att1").put("to", me).put("subject", "Meeting: Roadmap").put("message", "Can we meet?")
				.put("date", 1795204800L).put("meetingId", "mt-roadmap"));
		assertTrue(SyncEngine.updateFriends(ctx));

		// As Friends opens it.
		ActivityController<Messages> controller = Robolectric.buildActivity(Messages.class, new Intent(ctx, Messages.class)).setup();
		Messages screen = controller.get();
		assertEquals("Messages", screen.getTitle().toString());
		// Days come newest first, and within a day the newest message comes first; every message
		// starts unread.
		assertEquals(Arrays.asList("Friday, Nov 20", "*Meeting: Roadmap / Fri, Nov 20, 2026 2:00 PM", "*Slides / Fri, Nov 20, 2026 12:00 PM",
				"Thursday, Nov 19", "*Lunch on Thursday? / Thu, Nov 19, 2026 8:00 PM"), rows(screen));
		// Position 1 is the meeting message, right below the Friday header.
		Intent meeting = click(screen, 1);
		assertEquals(MeetingResponseDetail.class.getName(), meeting.getComponent().getClassName());
		assertEquals("mt-roadmap", meeting.getStringExtra("meetingid"));

		// Position 4 is the lunch message, below the Thursday header.
		Intent page = click(screen, 4);
		assertEquals(MessageDetail.class.getName(), page.getComponent().getClassName());
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, page).setup().get();
		assertEquals("Message", detail.getTitle().toString());
		String html = shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<tr><th>From</th><td><a href=\"friend://att1\">Mara Voss</a></td></tr><tr><th>Subject</th><td>Lunch on Thursday?</td></tr>"
				+ "<tr><th>Date</th><td>Thursday, Nov 19 8:00 PM</td></tr></table><div class=\"body\">"));
		assertTrue(html, html.contains("Shall we meet at noon?"));

		// The reply, written and sent in SendMessage.
		assertTrue(detail.onOptionsItemSelected(menu(detail).getItem(0)));
		// The composer is started for a result. Its result code is later handed back through
		// receiveResult, after which the page shows the "sent" toast.
		ShadowActivity.IntentForResult reply = shadowOf(detail).getNextStartedActivityForResult();
		SendMessage compose = Robolectric.buildActivity(SendMessage.class, reply.intent).setup().get();
		assertEquals("To: Mara Voss", ((TextView) compose.findViewById(R.id.tvTo)).getText().toString());
		assertEquals("Re: Lunch on Thursday?", ((EditText) compose.findViewById(R.id.etSubject)).getText().toString());
		((EditText) compose.findViewById(R.id.etBody)).setText("Noon works.");
		// By the time the send action returns, the reply is the last entry in the stub server's
		// message list.
		assertTrue(compose.onOptionsItemSelected(menu(compose).getItem(0)));
		JSONObject answer = sent.get(sent.size() - 1);
		assertEquals(me + " att1 Re: Lunch on Thursday? Noon works.", answer.getString("from") + " " + answer.getString("to") + " "
				+ answer.getString("subject") + " " + answer.getString("message"));
		shadowOf(detail).receiveResult(reply.intent, shadowOf(compose).getResultCode(), null);
		assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());

		// After resuming, the opened meeting and lunch messages lose their "*" mark, while Slides,
		// never opened, stays unread.
		controller.pause().resume();
		assertEquals(Arrays.asList("Friday, Nov 20", "Meeting: Roadmap / Fri, Nov 20, 2026 2:00 PM", "*Slides / Fri, Nov 20, 2026 12:00 PM",
				"Thursday, Nov 19", "Lunch on Thursday? / Thu, Nov 19, 2026 8:00 PM"), rows(screen));
	}

	@Test
	public void aMessageNotStoredHereOrFromSomeoneNoLongerAFriendOpensNoPage() {
		Context ctx = SampleShow.sync();
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// The message and its sender are written straight into the user database rather than
		// synced, so the page can be tested on its own.
		db.execSQL("INSERT INTO userMessages (serverId, subject, message, date, fromAttendeeId) VALUES ('msg-hi', 'Hi', 'Hello.', 1795140000, 'att1')");
		db.execSQL("INSERT INTO friends (serverId, firstName, lastName) VALUES ('att1', 'Mara', 'Voss')");
		Intent hi = new Intent(ctx, MessageDetail.class).putExtra("serverId", "msg-hi");
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, hi).setup().get();
		// The sender is removed as a friend while the page is open: From opens nothing.
		db.execSQL("DELETE FROM friends");
		// The page still consumes the friend link and returns true, but starts nothing, because
		// att1 is no longer a friend.
		assertTrue(detail.shouldOverrideUrlLoading(detail.webView, "friend://att1"));
		assertNull(shadowOf(detail).getNextStartedActivity());
		// A page opened fresh for the same message finishes at once now that its sender is not a
		// friend, and so does a page for msg-gone, which has no stored row.
		assertTrue(Robolectric.buildActivity(MessageDetail.class, hi).setup().get().isFinishing());
		Intent gone = new Intent(ctx, MessageDetail.class).putExtra("serverId", "msg-gone");
		assertTrue(Robolectric.buildActivity(MessageDetail.class, gone).setup().get().isFinishing());
	}
}
