/*
 * Drives the category filter screen and checks what it shows and what it writes to the FM_Filters
 * preferences. The class hooks make Robolectric's spinners report a selection only when they are
 * laid out. For that reason, each step idles the main looper before reading the preferences. One
 * test picks a category and then a subcategory. The other starts from stored choices and resets
 * them with the first entry.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.talnora.android.followme.shotmobile.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterSelectionTest {

	/**
	 * Spinners tell their listener of a selection when they are laid out, as on a device, not
	 * also at once in setSelection as Robolectric's spinners do by default.
	 */
	@BeforeClass
	public static void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void defaultSpinnerSelection() {
		// System properties last for the whole JVM, so clearing this one gives later test classes
		// the default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * The filter, opened the way the places list's Filter item opens it.
	 */
	private static FilterSelection open(Context ctx) {
		Intent i = new Intent(ctx, FilterSelection.class);
		i.putExtra("context", "Maps");
		FilterSelection screen = Robolectric.buildActivity(FilterSelection.class, i).setup().get();
		// Idling runs the layout pass, and that pass is what reports the initial selection to the
		// screen's listener.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static String items(Spinner spinner) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Items are joined by ", " with nothing before the first, e.g. "No Category,
			// Automation, Software".
			items.append(i == 0 ? "" : ", ").append(spinner.getAdapter().getItem(i));
		}
		return items.toString();
	}

	private static void choose(Spinner spinner, int position) {
		spinner.setSelection(position);
		// With real spinner selection, setSelection alone does not notify the listener; the
		// listener runs only once the main looper has been idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences filters(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "FM_Filters", Context.MODE_PRIVATE);
	}

	@Test
	public void choosingACategoryStoresItAndOffersItsSubcategories() {
		Context ctx = SampleShow.sync();
		FilterSelection screen = open(ctx);
		Spinner categories = (Spinner) screen.findViewById(R.id.spinner1);
		Spinner subcategories = (Spinner) screen.findViewById(R.id.spinner2);

		assertEquals("Category Filter", screen.getTitle().toString());
		assertEquals("No Category, Automation, Software", items(categories));
		assertEquals(View.INVISIBLE, subcategories.getVisibility());

		choose(categories, 1);
		assertEquals(1, filters(ctx).getInt(FilterSelection.PRIMARY_CATEGORY, 0));
		// Choosing a category resets the stored subcategory to -1, so no subcategory from another
		// category is left behind.
		assertEquals(-1, filters(ctx).getInt(FilterSelection.SECONDARY_CATEGORY, 0));
		assertEquals(View.VISIBLE, subcategories.getVisibility());
		// The subcategory spinner appears only once a real category is chosen, and it lists that
		// category's subcategories.
		assertEquals("No Category, Robotics, Sensors", items(subcategories));

		choose(subcategories, 2);
		// The stored value is not the spinner position: position 2, "Sensors", stores 3. In the
		// next test, the stored 4 shows "Robotics".
		assertEquals(3, filters(ctx).getInt(FilterSelection.SECONDARY_CATEGORY, 0));
	}

	@Test
	public void theStoredChoiceIsShownAgainAndNoCategoryClearsBoth() {
		Context ctx = SampleShow.sync();
		// commit writes synchronously, so both values are in place before the screen is opened.
		filters(ctx).edit().putInt(FilterSelection.PRIMARY_CATEGORY, 1).putInt(FilterSelection.SECONDARY_CATEGORY, 4).commit();
		FilterSelection screen = open(ctx);
		Spinner categories = (Spinner) screen.findViewById(R.id.spinner1);
		Spinner subcategories = (Spinner) screen.findViewById(R.id.spinner2);

		assertEquals(1, categories.getSelectedItemPosition());
		assertEquals(View.VISIBLE, subcategories.getVisibility());
		assertEquals("Robotics", subcategories.getSelectedItem());
		// Showing the stored choice selects the subcategory spinner but leaves the stored value as
		// it was.
		assertEquals(4, filters(ctx).getInt(FilterSelection.SECONDARY_CATEGORY, 0));

		choose(categories, 0);
		// Position 0, "No Category", writes -1 to both keys and hides the subcategory spinner.
		assertEquals(-1, filters(ctx).getInt(FilterSelection.PRIMARY_CATEGORY, 0));
		assertEquals(-1, filters(ctx).getInt(FilterSelection.SECONDARY_CATEGORY, 0));
		assertEquals(View.INVISIBLE, subcategories.getVisibility());
	}
}
