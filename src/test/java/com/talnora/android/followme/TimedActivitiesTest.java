/*
 * Exercises the timed-screen base classes under Robolectric. Each test syncs the sample show,
 * builds a small subclass of TimedDualPaneActivity or TimedSearchableListActivity and drives it
 * through an ActivityController. It then checks what the screen did: the rows it logged in the
 * userActions table, what it spoke, its search box, its empty-list text or its section headers.
 * The logged helper is the shared query that tells whether a finished timing was stored.
 * SearchScreen counts filterList calls, so the search tests can see exactly when filtering ran.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TimedActivitiesTest {

	/**
	 * Fixture screen that sets its action name before super.onCreate runs and its id only after
	 * it. The pause test shows the stored row carries id ex1 and that no row with a null id is
	 * stored.
	 */
	public static class ExhibitorScreen extends TimedDualPaneActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTimedAction("Exhibitor");
			super.onCreate(savedInstanceState);
			setTimedId("ex1");
		}
	}

	public static class SearchScreen extends TimedSearchableListActivity {
		/**
		 * Counts calls to the overridden filterList, which replaces the real filtering; the search
		 * test reads it to tell whether a text change or a reset triggered filtering.
		 */
		int filtered;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The text the empty-list tests expect whenever no search text is set.
			setEmptyText("Nothing here");
		}

		@Override
		public void filterList() {
			filtered++;
		}
	}

	/**
	 * True when userActions holds a row for the action and id with a duration of zero or more,
	 * that is, a timing that was stopped and stored. A null id needs the IS NULL form, because
	 * objectId = NULL never matches in SQL.
	 */
	private static boolean logged(Context ctx, String action, String id) {
		if (id == null) {
			return UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = ? AND objectId IS NULL AND duration >= 0", new String[] { action });
		}
		return UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = ? AND objectId = ? AND duration >= 0", new String[] { action, id });
	}

	@Test
	public void aScreenLogsItsTimedActionWithItsIdWhenPaused() {
		Context ctx = SampleShow.sync();
		ActivityController<ExhibitorScreen> controller = Robolectric.buildActivity(ExhibitorScreen.class).create().start().resume();
		// Nothing is stored while the screen is still resumed; only the pause below writes the
		// row.
		assertFalse(logged(ctx, "Exhibitor", "ex1"));
		controller.pause();
		assertTrue(logged(ctx, "Exhibitor", "ex1"));
		// The stored row carries the id set after onCreate, not a null id.
		assertFalse(logged(ctx, "Exhibitor", null));
	}

	@Test
	public void anIdSetWhileShownEndsTheTimingOfTheOldOneAndTimesTheNewOne() {
		Context ctx = SampleShow.sync();
		ActivityController<ExhibitorScreen> controller = Robolectric.buildActivity(ExhibitorScreen.class).create().start().resume();
		// Setting a new id while the screen is shown stores the timing of ex1 at once and starts
		// timing ex2. The ex2 row only appears once the screen pauses.
		controller.get().setTimedId("ex2");
		assertTrue(logged(ctx, "Exhibitor", "ex1"));
		assertFalse(logged(ctx, "Exhibitor", "ex2"));
		controller.pause();
		assertTrue(logged(ctx, "Exhibitor", "ex2"));
	}

	@Test
	public void screensSayWhatATapDidWhileAScreenReaderIsOn() {
		Context ctx = SampleShow.sync();
		Robolectric.buildActivity(ExhibitorScreen.class).create();
		// With touch exploration off, creating the screen builds no TextToSpeech engine, so
		// speakText has nothing to speak through.
		TimedDualPaneActivity.speakText("Exhibitor Bookmarked");
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		// Turning touch exploration on makes the next created screen build an engine.
		shadowOf((AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
		Robolectric.buildActivity(ExhibitorScreen.class).create();
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The engine has to report SUCCESS through its init listener before any text is spoken.
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		TimedDualPaneActivity.speakText("All %%Exhibitors%%");
		// The %% markers are dropped before speaking: "All %%Exhibitors%%" is spoken as "All
		// Exhibitors".
		assertEquals("All Exhibitors", speech.getLastSpokenText());
	}

	@Test
	public void theSearchBoxFiltersTheListAndResettingItDoesNot() {
		SampleShow.sync();
		SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).create().start().resume().get();
		EditText box = (EditText) screen.findViewById(R.id.searchText);
		assertEquals(0, screen.filtered);

		// Typing "  sky " triggers filterList once, and getFilterText returns the trimmed "sky".
		box.setText("  sky ");
		assertEquals(1, screen.filtered);
		assertEquals("sky", screen.getFilterText());

		// Resetting clears the filter text without filtering again, so the count stays at 1.
		screen.resetSearchText();
		assertEquals(1, screen.filtered);
		assertEquals("", screen.getFilterText());
	}

	@Test
	public void theListShowsTheEmptyTextUntilItHasRows() {
		SampleShow.sync();
		SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).create().start().resume().get();
		// The list's empty view is the android.R.id.empty TextView, showing the text set in
		// onCreate.
		TextView empty = (TextView) screen.getListView().getEmptyView();
		assertSame(screen.findViewById(android.R.id.empty), empty);
		assertEquals("Nothing here", empty.getText().toString());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, new String[] { "Acme" });
		screen.setListAdapter(adapter);
		assertSame(adapter, screen.getListAdapter());
		// An adapter with one row hides the empty view.
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void anEmptyListSaysWhetherTheSearchFoundNothing() {
		SampleShow.sync();
		SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).create().start().resume().get();
		TextView empty = (TextView) screen.findViewById(android.R.id.empty);
		ArrayAdapter<String> nothing = new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, new String[0]);

		((EditText) screen.findViewById(R.id.searchText)).setText("zzz");
		// With search text set and an empty adapter, the empty view says "No Results". After a
		// reset, the same empty adapter shows the screen's own empty text again.
		screen.updateEmptyTextView(nothing);
		assertEquals("No Results", empty.getText().toString());

		screen.resetSearchText();
		screen.updateEmptyTextView(nothing);
		assertEquals("Nothing here", empty.getText().toString());
	}

	@Test
	public void aNewSectionStartsWhenTheSectionChangesButNotAtTheFirstItem() {
		SampleShow.sync();
		SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).create().get();
		// After resetPreviousSection, the first item does not count as a new section, even though
		// currentSection is set.
		screen.resetPreviousSection();
		screen.currentSection = "A";
		assertFalse(screen.isListItemInNewSection());
		screen.previousSection = "A";
		screen.currentSection = "A";
		assertFalse(screen.isListItemInNewSection());
		// Going from A to B starts a new section, and getSectionTitle returns the previous
		// section, "A".
		screen.currentSection = "B";
		assertTrue(screen.isListItemInNewSection());
		assertEquals("A", screen.getSectionTitle());
	}

	@Test
	public void sectionsIgnoreAccentsAndCaseUnlessTheyAreLabels() {
		SampleShow.sync();
		SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).create().get();
		// Normalizing makes "É" and "e" compare equal, so there is no new section. The title comes
		// out upper-cased without its accent, as "E".
		screen.previousSection = "É";
		screen.currentSection = "e";
		assertFalse(screen.isListItemInNewSection());
		assertEquals("E", screen.getSectionTitle());

		// Without normalization the raw strings differ, so a new section starts, and the title
		// keeps "É".
		screen.shouldNormalize = false;
		assertTrue(screen.isListItemInNewSection());
		assertEquals("É", screen.getSectionTitle());
	}
}
