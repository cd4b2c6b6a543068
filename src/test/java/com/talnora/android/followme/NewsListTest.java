/*
 * Tests the news screen on the synced sample show in two modes, an overview of every feed and one
 * feed's full list. It reads the adapter's rows and clicks them through click, which builds a row
 * view and reports the activity each click starts.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

	private static Intent click(NewsList list, int position) {
		ListView view = list.getListView();
		// performItemClick needs the row's view, position and id, so they are taken from the
		// adapter as the ListView would.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void withSeveralFeedsItShowsTheNewestThreeOfEachAndItsRowsOpenTheStoryOrTheFeed() {
		Context ctx = SampleShow.sync();
		NewsList list = Robolectric.buildActivity(NewsList.class, new Intent(ctx, NewsList.class)).setup().get();

		ListAdapter adapter = list.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Story rows are maps read through ITEM_TITLE; feed names and the Read more rows are
			// read with toString.
			rows.add(item instanceof Map ? ((Map<?, ?>) item).get(NewsList.ITEM_TITLE).toString() : item.toString());
		}
		assertEquals(Arrays.asList("Exhibitor News", "Demo schedule posted", "Free coffee at the lounge", "Booth 12 moves to hall B", "Read more...",
				"Show News", "New hall layout", "Registration is open", "Read more..."), rows);
		assertEquals("News", list.getTitle().toString());

		// Position 1 is the first story of Exhibitor News and 6 the first of Show News, each
		// opening its link.
		assertEquals("https://www.eventvendor.example/test_show/news/6", click(list, 1).getDataString());
		assertEquals("https://www.eventvendor.example/test_show/news/2", click(list, 6).getDataString());
		// Read more at position 4 reopens NewsList for that feed by name.
		Intent feed = click(list, 4);
		assertEquals(NewsList.class.getName(), feed.getComponent().getClassName());
		assertEquals("Exhibitor News", feed.getStringExtra("feedName"));
	}

	@Test
	public void aFeedNamedByTheIntentListsAllItsItemsNewestFirst() {
		Context ctx = SampleShow.sync();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("feedName", "Exhibitor News");
		// handleNewsAction turns the parameters into the intent that opens the named feed.
		NewsList list = Robolectric.buildActivity(NewsList.class, NewsList.handleNewsAction(ctx, parameters)).setup().get();

		ListView view = list.getListView();
		assertEquals(4, view.getAdapter().getCount());
		View row = view.getAdapter().getView(3, null, view);
		// Row 3 is the last of the four.
		assertEquals("Acme unveils its robot arm", ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.list_complex_caption)).getText().toString().startsWith("Posted at "));
		assertEquals("Exhibitor News", list.getTitle().toString());
		// The top row opens news/6, the same story the overview shows first.
		assertEquals("https://www.eventvendor.example/test_show/news/6", click(list, 0).getDataString());
	}
}
