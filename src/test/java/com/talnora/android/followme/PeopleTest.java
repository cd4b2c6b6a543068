/*
 * A Robolectric test that walks the people directory from a show link down to one person's page
 * and sends a friend request. It first turns on the friends feature by rewriting show.json in the
 * files directory and clearing SyncEngine's cache, then stores a profile in FM_Profile. It opens
 * the groups list, the full list, one group and a person through AbstractsTest's helpers. Finally
 * it polls the stub server until the request shows up.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.click;
import static com.talnora.android.followme.AbstractsTest.follow;
import static com.talnora.android.followme.AbstractsTest.open;
import static com.talnora.android.followme.AbstractsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * Builds the row's view fresh from the adapter, with no recycled view, and reads its title
	 * text.
	 */
	static String title(TimedListActivity list, int position) {
		return ((TextView) list.getListView().getAdapter().getView(position, null, list.getListView())
				.findViewById(R.id.list_complex_title)).getText().toString();
	}

	@Test
	public void peopleByGroupLeadToAPersonsPageWhoseFriendRequestReachesTheServer() throws Exception {
		Context ctx = SampleShow.sync();
		JSONObject show = SyncEngine.getShowRecord(ctx);
		// The record is edited in memory and written back as UTF-8 JSON over the synced show.json.
		show.getJSONObject("features").put("friends", true);
		try (FileOutputStream out = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "show.json"))) {
			out.write(show.toString().getBytes("UTF-8"));
		}
		// Cleared after the file is rewritten, so the next read of the show record picks up the
		// friends flag.
		SyncEngine.clearCache();
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).edit().putString(MyProfile.FNAME, "Ann").putString(MyProfile.LNAME, "Lee")
				.putString(MyProfile.EMAIL, "ann@example.com").putString(MyProfile.PHONE, "555-0100").commit();

		PeopleGroups groups = open(PeopleGroups.class, follow("test-show://people"));
		assertEquals("Buyers", title(groups, 0));
		groups.findViewById(R.id.btnAllPeople).performClick();
		People all = open(People.class, shadowOf(groups).getNextStartedActivity());
		assertEquals("Ines Acosta", title(all, 1));
		People buyers = open(People.class, click(groups, groups.getListView(), 0));
		assertEquals(2, buyers.getListAdapter().getCount());

		// Row 1 of the Buyers group, whose list holds two people.
		PersonDetail person = open(PersonDetail.class, click(buyers, buyers.getListView(), 1));
		String page = page(person);
		assertTrue(page, page.contains("<td>Mara Voss</td>") && page.contains("<td>Northwind</td>") && page.contains("<td>Robotics</td>"));
		assertTrue(page.contains("<a href=\"test-show://friendrequest\">"));
		String me = SyncEngine.getFmid(ctx);
		shadowOf(person.webView).getWebViewClient().shouldOverrideUrlLoading(person.webView, "test-show://friendrequest");
		// waitFor polls until the stub server's friend requests for test-show include this
		// device's fmid, then '>' and att1.
		ExhibitorAvailabilityTest.waitFor(() -> SampleShow.server().friendRequests("test-show").contains(me + ">att1"));
	}
}
