/*
 * Follows the speaker pages of the synced sample show with AbstractsTest's helpers. follow turns a
 * show link into an intent, open builds the activity, click and tap pick a list row or an in-page
 * link, and page returns the HTML shown. The tests go from speaker types to the list and then to
 * one speaker's page, check that the user's language setting changes that page, and open a session
 * from its link.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.click;
import static com.talnora.android.followme.AbstractsTest.follow;
import static com.talnora.android.followme.AbstractsTest.open;
import static com.talnora.android.followme.AbstractsTest.page;
import static com.talnora.android.followme.AbstractsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

	@Test
	public void speakersByTypeLeadToASpeakersPageWithSessionsAndAbstracts() throws Exception {
		SampleShow.sync();
		SpeakerCategories types = open(SpeakerCategories.class, follow("test-show://speakers"));
		assertEquals("Panelist", ((TextView) types.getListView().getAdapter().getView(1, null, types.getListView())
				.findViewById(android.R.id.text1)).getText().toString());
		// Clicking the type's row opens the speakers of that type, two of them.
		Speakers panelists = open(Speakers.class, click(types, types.getListView(), 1));
		assertEquals(2, panelists.getListAdapter().getCount());
		assertEquals("Tomas Okafor", ((TextView) panelists.getListAdapter().getView(1, null, panelists.getListView())
				.findViewById(R.id.list_complex_title)).getText().toString());

		String page = page(open(SpeakerDetailHTML.class, click(panelists, panelists.getListView(), 1)));
		// The page is the assertion message, so a failure prints the whole HTML.
		assertTrue(page, page.contains("<td>Tomas Okafor</td>") && page.contains("<td>Cobalt Sensors</td>")
				&& page.contains("<th>Languages</th><td>English</td>") && page.contains("Designs sensor networks.")
				&& page.contains(">Sensor Networks @ ") && page.contains("<a href=\"abstract://2\">Mesh Sensor Timing</a>"));
	}

	@Test
	public void aSpeakersLinkShowsTheSpeakerInTheUsersLanguage() throws Exception {
		Context ctx = SampleShow.sync();
		// The language preference is set before the page opens, so the speaker's fields are
		// rendered in German.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("language", "de").commit();
		String page = page(open(SpeakerDetailHTML.class, follow("test-show://speaker?speaker=sp1")));
		assertTrue(page, page.contains("<td>Technische Leiterin</td>") && page.contains(">Eröffnungsrede @ "));
	}

	@Test
	public void aSpeakersSessionLinkOpensThatSession() throws Exception {
		SampleShow.sync();
		SpeakerDetailHTML speaker = open(SpeakerDetailHTML.class, follow("test-show://speaker?speaker=sp1"));
		// The page's schedule link opens EventDetail for that session.
		assertTrue(page(open(EventDetail.class, tap(speaker, "schedule://sc2"))).contains("<h1>Robots on the Line</h1>"));
	}
}
