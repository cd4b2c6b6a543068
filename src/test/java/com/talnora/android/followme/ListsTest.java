/*
 * Robolectric unit tests of the list building blocks, run against the application context. The
 * section adapters add a disabled title row before each section, give title rows a shared view
 * type and follow changes in their data. `SortableListData` sorts ignoring case and accents and
 * groups by first letter. The `ListUtils` helpers clamp row text size and move the row title off
 * the vertical centre. A content description is built from parts, and the cursor and navigation
 * adapters map positions to sections and strings.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static ArrayAdapter<String> rows(String... items) {
		// A mutable list backs the adapter, so items can be added later to test that section
		// adapters follow changes.
		return new ArrayAdapter<String>(ctx(), android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(items)));
	}

	@Test
	public void separatedListAdapterPutsATitleRowBeforeEachSection() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(ctx());
		adapter.addSection("A", rows("Apple", "Avocado"));
		adapter.addSection("B", rows("Banana"));

		// Two title rows plus three items: A, Apple, Avocado, B, Banana.
		assertEquals(5, adapter.getCount());
		assertEquals("A", adapter.getItem(0));
		assertEquals("Avocado", adapter.getItem(2));
		assertEquals("B", adapter.getItem(3));
		assertEquals("Banana", adapter.getItem(4));

		// Title rows are disabled, so they cannot be clicked.
		assertFalse(adapter.isEnabled(0));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));

		FrameLayout parent = new FrameLayout(ctx());
		assertEquals("B", ((TextView) adapter.getView(3, null, parent)).getText().toString());
		assertEquals("Banana", ((TextView) adapter.getView(4, null, parent)).getText().toString());
	}

	@Test
	public void separatedListAdapterGivesTitleRowsOneViewTypeAndEachSectionItsOwn() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(ctx());
		adapter.addSection("A", rows("Apple"));
		adapter.addSection("B", rows("Banana"));

		// One type for all title rows and one for each section: three in all for two sections.
		assertEquals(3, adapter.getViewTypeCount());
		// Positions 0 and 2 are the title rows "A" and "B".
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(2));
		assertEquals(1, adapter.getItemViewType(1));
		assertEquals(2, adapter.getItemViewType(3));
	}

	@Test
	public void simpleSectionAdapterStartsASectionWhereTheSectionizerChangesAndFollowsChanges() {
		ArrayAdapter<String> shows = rows("Apple", "Avocado", "Banana");
		SimpleSectionAdapter<String> adapter = new SimpleSectionAdapter<String>(ctx(), shows, new SimpleSectionAdapter.Sectionizer<String>() {
			public String getSectionTitleForItem(String item) {
				return item.substring(0, 1);
			}
		});

		// The sectionizer's first letters give two sections, so three items become five rows: A,
		// Apple, Avocado, B, Banana.
		assertEquals(5, adapter.getCount());
		assertEquals("A", adapter.getItem(0));
		assertEquals("Apple", adapter.getItem(1));
		assertEquals("B", adapter.getItem(3));
		assertEquals("Banana", adapter.getItem(4));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
		assertNotEquals(adapter.getItemViewType(3), adapter.getItemViewType(4));

		// Adding to the wrapped adapter rebuilds the sections: "Cherry" opens a new section C,
		// giving seven rows.
		shows.add("Cherry");
		assertEquals(7, adapter.getCount());
		assertEquals("C", adapter.getItem(5));
		assertEquals("Cherry", adapter.getItem(6));
	}

	private static SortableListData item(String sortText) {
		SortableListData d = new SortableListData(ctx());
		d.sortText = sortText;
		return d;
	}

	@Test
	public void sortableListDataSortsIgnoringCaseAndAccentsAndSectionsByFirstLetter() {
		List<SortableListData> list = new ArrayList<SortableListData>();
		// The null sort text sorts first with an empty section. Ignoring case, "Date" follows
		// "banana"; ignoring the accent, "Éclair" sorts as E after "Date".
		for (String s : new String[] { "banana", "Éclair", "apple", "Date", null }) {
			list.add(item(s));
		}
		Collections.sort(list);

		List<String> sorted = new ArrayList<String>();
		for (SortableListData d : list) {
			sorted.add(d.sortText);
		}
		assertEquals(Arrays.asList(null, "apple", "banana", "Date", "Éclair"), sorted);
		// Position 2 is "banana", whose section is the upper-case first letter.
		assertEquals("B", list.get(2).getSection());
		assertEquals("", list.get(0).getSection());
	}

	@Test
	public void enforceTextSizeLimitsKeepsRowTextWithinBounds() {
		// Text sizes are compared in pixels, so the dip bounds are scaled by density, with half a
		// pixel of tolerance.
		float dp = ctx().getResources().getDisplayMetrics().density;
		TextView tv = new TextView(ctx());

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
		ListUtils.enforceTextSizeLimits(ctx(), tv);
		// 60 dip is above the maximum and is clamped down to it.
		assertEquals(ListUtils.MAX_TEXT_SIZE * dp, tv.getTextSize(), 0.5);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);
		ListUtils.enforceTextSizeLimits(ctx(), tv);
		// 6 dip is below the minimum and is raised to it.
		assertEquals(ListUtils.MIN_TEXT_SIZE * dp, tv.getTextSize(), 0.5);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		ListUtils.enforceTextSizeLimits(ctx(), tv);
		// 18 dip lies within the bounds and is left as it is.
		assertEquals(18 * dp, tv.getTextSize(), 0.5);
	}

	@Test
	public void setTitleViewParamsLiftsTheRowTitleFromTheMiddle() {
		View row = ListUtils.getListLayout(ctx());
		TextView title = (TextView) row.findViewById(R.id.list_complex_title);
		// The row layout starts with the title centred vertically.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) title.getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL]);

		ListUtils.setTitleViewParams(title);
		// The centring rule is cleared to 0 rather than kept.
		assertEquals(0, ((RelativeLayout.LayoutParams) title.getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL]);
	}

	@Test
	public void contentDescriptionJoinsItsPartsOnCompleteAndStartsOverAfterClear() {
		TextView row = new TextView(ctx());
		ContentDescriptionManager cdm = new ContentDescriptionManager(ctx(), row);
		cdm.add("Acme Robotics");
		// A null part is skipped, so no empty item appears between the commas.
		cdm.add(null);
		cdm.addBookmarked();
		cdm.complete();
		assertEquals("Acme Robotics, Bookmarked", row.getContentDescription().toString());

		// After a clear, only the parts added afterwards are joined.
		cdm.clear();
		cdm.addNotBookmarked();
		cdm.complete();
		assertEquals("Not Bookmarked", row.getContentDescription().toString());
	}

	@Test
	public void alphaSimpleCursorAdapterIndexesTheAlphaColumnForFastScroll() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "name", "lastName" });
		c.addRow(new Object[] { 1, "Kim", "Adams" });
		c.addRow(new Object[] { 2, "Lee", "Baker" });
		c.addRow(new Object[] { 3, "Sam", "Cole" });
		// Column 2, "lastName", is the one indexed for fast scroll, not the displayed "name".
		AlphaSimpleCursorAdapter adapter = new AlphaSimpleCursorAdapter(ctx(), R.layout.generic_list_row, c, 2,
				new String[] { "name" }, new int[] { R.id.list_complex_title });

		int sectionC = Arrays.asList(adapter.getSections()).indexOf("C");
		// "Cole" is the first last name starting with C, at position 2, and that position maps
		// back to section C.
		assertEquals(2, adapter.getPositionForSection(sectionC));
		assertEquals(sectionC, adapter.getSectionForPosition(2));
	}

	@Test
	public void navigationAdapterMapsEachCellToItsStringAndShowsItsText() {
		// Each cell is a string resource id, returned as the item and shown as that string's text.
		NavigationAdapter adapter = new NavigationAdapter(ctx(), new Integer[] { R.string.schedule, R.string.exhibitors });

		assertEquals(2, adapter.getCount());
		assertEquals(R.string.exhibitors, (int) adapter.getItem(1));
		TextView title = (TextView) adapter.getView(1, null, new FrameLayout(ctx())).findViewById(R.id.navigation_title);
		assertEquals(ctx().getString(R.string.exhibitors), title.getText().toString());
	}
}
