/*
 * A Robolectric test that PressItem shows the title from its intent and loads the html extra into
 * its WebView under HTMLView's base URL. The HTML is built from the pi1 row of pressItems after a
 * sync.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PressItemTest {

	@Test
	public void itShowsThePressItemPageUnderItsTitle() {
		Context ctx = SampleShow.sync();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, url FROM pressItems WHERE serverId = ?", new String[] { "pi1" });
		c.moveToFirst();
		// The heading and the link both come from the row, so the later checks compare against
		// synced data.
		String html = "<h1>" + c.getString(0) + "</h1><a href=\"" + c.getString(1) + "\">PDF</a>";
		Intent i = new Intent(ctx, PressItem.class);
		i.putExtra("title", c.getString(0));
		i.putExtra("html", html);
		c.close();
		PressItem item = Robolectric.buildActivity(PressItem.class, i).setup().get();

		assertEquals("Show opens its doors", item.getTitle().toString());
		assertEquals(html, shadowOf(item.webView).getLastLoadDataWithBaseURL().data);
		// The base URL is what relative links in the loaded HTML resolve against.
		assertEquals(HTMLView.BASE_URL, shadowOf(item.webView).getLastLoadDataWithBaseURL().baseUrl);
	}
}
