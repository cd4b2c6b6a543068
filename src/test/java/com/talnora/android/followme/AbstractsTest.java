/*
 * Robolectric tests that drive the abstract screens from start to finish over the data that
 * SampleShow.sync loads. The static helpers form one path: follow, click and tap each return the
 * Intent of the screen that was started, open checks that the Intent targets the expected class
 * and builds that activity, and page reads the HTML its WebView was given. AlertsTest reuses
 * follow. The tests cover browsing by category, search within a type, a locked feature whose code
 * the server refuses, a body fetched on demand, author links and the list's filters.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorAvailabilityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AbstractsTest {

	/**
	 * Opens the link the way a page of the show does and returns the screen it started.
	 */
	static Intent follow(String link) {
		// getNextStartedActivity removes the Intent it returns, so each call sees only the screen
		// this link started, or null.
		FMUriLauncher.launchUri(RuntimeEnvironment.getApplication(), Uri.parse(link));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks the target before building, so a wrong route fails on this line; setup() runs the
		// activity through create, start and resume.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Clicks the list row at the position the way a user does and returns the screen it started.
	 */
	static Intent click(Activity screen, ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Uses the adapter's own row view and item id, as a real tap would pass them to the list's
		// click listener.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		return shadowOf(screen).getNextStartedActivity();
	}

	static String page(HTMLView screen) {
		// The HTML most recently handed to loadDataWithBaseURL; the page's structure is asserted
		// by looking for substrings.
		return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Follows the link of the page the way its WebView does and returns the screen it started.
	 */
	static Intent tap(HTMLView screen, String link) {
		// The page must really contain the link, so the test cannot tap one the user would never
		// see; the page is the failure message.
		assertTrue(page(screen), page(screen).contains("href=\"" + link + "\""));
		// true means the app handled the URL itself instead of letting the WebView load it.
		assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, link));
		return shadowOf(screen).getNextStartedActivity();
	}

	private static List<String> titles(AbstractsList list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items that are not Maps are skipped, so the result holds only the titles of abstract
			// rows.
			if (adapter.getItem(i) instanceof Map) {
				titles.add((String) ((Map<?, ?>) adapter.getItem(i)).get(AbstractsList.ITEM_TITLE));
			}
		}
		return titles;
	}

	@Test
	public void abstractsByCategoryLeadToAnAbstractsPageWhoseFullPaperIsDownloaded() throws Exception {
		Context ctx = SampleShow.sync();
		AbstractsLauncher launcher = open(AbstractsLauncher.class, follow("test-show://abstracts"));
		// The launcher's row 1 leads to the category list; the next click goes one level further,
		// from a category to its subcategories.
		AbstractCategories categories = open(AbstractCategories.class, click(launcher, launcher.getListView(), 1));
		AbstractCategories robotics = open(AbstractCategories.class, click(categories, categories.getListView(), 0));
		assertEquals("Robotics", robotics.getIntent().getStringExtra("category"));
		AbstractsList grippers = open(AbstractsList.class, click(robotics, robotics.getListView(), 0));
		assertEquals("Grippers", grippers.getIntent().getStringExtra("subcategory"));
		assertEquals(List.of("Gripper Force Control"), titles(grippers));

		// Position 1, although titles lists a single abstract, because the item at 0 is not a Map
		// row.
		AbstractDetail detail = open(AbstractDetail.class, click(grippers, grippers.getListView(), 1));
		String page = page(detail);
		assertTrue(page, page.contains("<h1>Gripper Force Control</h1>") && page.contains("Force feedback for soft grippers.")
				&& page.contains(">Ada Lindqvist</a>") && page.contains(">Robots on the Line</a>") && page.contains("<td>Grippers</td>"));

		String paper = "https://static.vendor.example/test_show/papers/gripper-force.pdf";
		// The first tap on the paper's link starts its download; waitFor polls until a completed
		// userDownloads row of type Abstracts exists.
		assertTrue(shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, paper));
		waitFor(() -> UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1 AND type = ?",
				new String[] { paper, "Abstracts" }));
		// A second tap, made once the file is present, opens the local copy as PDF instead of
		// downloading again.
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, paper);
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals("application/pdf", open.getType());
		assertTrue(new File(open.getData().getPath()).isFile());
	}

	@Test
	public void aSearchMatchesTitlesBodiesAndAuthorsWithinTheTypeChosen() throws Exception {
		SampleShow.sync();
		AbstractTypes types = open(AbstractTypes.class, new Intent(RuntimeEnvironment.getApplication(), AbstractTypes.class));
		AbstractsList posters = open(AbstractsList.class, click(types, types.getListView(), 0));
		assertEquals("Poster", posters.getIntent().getStringExtra("type"));
		assertEquals(List.of("Gripper Force Control", "Safe Robot Cells"), titles(posters));
		EditText search = (EditText) posters.findViewById(R.id.searchText);
		// "feedback" matches a body only; "lindqvist" matches an author in lower case, so the
		// search ignores case; "okafor" matches no poster.
		search.setText("feedback");
		assertEquals(List.of("Gripper Force Control"), titles(posters));
		search.setText("lindqvist");
		assertEquals(List.of("Gripper Force Control", "Safe Robot Cells"), titles(posters));
		search.setText("okafor");
		assertEquals(List.of(), titles(posters));

		// Without a type extra the list covers every type, so the author the posters lacked is
		// found in another abstract.
		AbstractsList all = open(AbstractsList.class, new Intent(RuntimeEnvironment.getApplication(), AbstractsList.class));
		((EditText) all.findViewById(R.id.searchText)).setText("okafor");
		assertEquals(List.of("Mesh Sensor Timing"), titles(all));
	}

	@Test
	public void anAbstractOpensFromASpeakersPageUnlessTheShowLocksAbstractsAndTheServerRefusesTheCode() throws Exception {
		Context ctx = SampleShow.sync();
		SpeakerDetailHTML speaker = open(SpeakerDetailHTML.class, follow("test-show://speaker?speaker=sp1"));
		// Abstracts start unlocked, so the speaker's abstract link opens AbstractDetail with id 1.
		assertFalse(SyncEngine.isFeatureLocked(ctx, "abstracts", false));
		assertTrue(shadowOf(speaker.webView).getWebViewClient().shouldOverrideUrlLoading(speaker.webView, "abstract://1"));
		assertEquals(1, shadowOf(speaker).getNextStartedActivity().getLongExtra("id", 0));

		File record = new File(ShellUtils.getFilesDir(ctx), "show.json");
		// Locks the feature by rewriting the stored show record; clearCache makes SyncEngine read
		// the file again instead of its cached copy.
		JSONObject show = SyncEngine.getShowRecord(ctx);
		show.getJSONObject("locked_features").put("abstracts", true);
		try (FileOutputStream out = new FileOutputStream(record)) {
			out.write(show.toString().getBytes("UTF-8"));
		}
		SyncEngine.clearCache();
		// Number of attempts so far, so that get(tried) below reads the one this test makes.
		int tried = SampleShow.server().unlockAttempts("test-show").size();
		shadowOf(speaker.webView).getWebViewClient().shouldOverrideUrlLoading(speaker.webView, "abstract://1");
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(prompt).getView()).setText("GUESS-42");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reply arrives asynchronously; the next dialog replacing the prompt marks its
		// arrival.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != prompt);
		assertEquals("Incorrect Code", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		JSONObject attempt = SampleShow.server().unlockAttempts("test-show").get(tried);
		assertEquals("abstracts", attempt.getString("feature"));
		assertEquals("GUESS-42", attempt.getString("code"));
		assertFalse(AbstractsList.areAbstractsUnlocked(ctx));
		// After the code is refused, no screen is started and abstracts stay locked.
		assertNull(shadowOf(speaker).getNextStartedActivity());
		// Refusing one code does not change the lock state of another feature.
		assertTrue(SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false));
	}

	@Test
	public void theScreenOpensWhileTheBodyOnDemandIsOnItsWay() throws Exception {
		Context ctx = SampleShow.sync();
		JSONObject show = SyncEngine.getShowRecord(ctx);
		show.getJSONObject("features").put("abstractBodyOnDemand", true);
		try (FileOutputStream out = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "show.json"))) {
			out.write(show.toString().getBytes("UTF-8"));
		}
		SyncEngine.clearCache();
		// The server's answer is held back until the screen is open (5 seconds at most).
		CountDownLatch opened = new CountDownLatch(1);
		AtomicBoolean asked = new AtomicBoolean();
		// Every AsyncTask runs on its own thread, which waits for the latch, at most 5 s, before
		// it runs, so the server's answer cannot arrive before the screen is open.
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				opened.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			asked.set(true);
			task.run();
		}).start());
		AbstractDetail detail = open(AbstractDetail.class, new Intent(ctx, AbstractDetail.class).putExtra("id", 1L));
		// The screen finished opening while no task had yet run.
		assertFalse(asked.get());
		opened.countDown();
		waitFor(() -> shadowOf(detail.webView).getLastLoadDataWithBaseURL() != null && page(detail).contains("We describe safe robot cells."));
	}

	@Test
	public void anAuthorsLinkOpensThatSpeaker() throws Exception {
		SampleShow.sync();
		AbstractDetail detail = open(AbstractDetail.class, new Intent(RuntimeEnvironment.getApplication(), AbstractDetail.class).putExtra("id", 1L));
		assertTrue(page(open(SpeakerDetailHTML.class, tap(detail, "speaker://sp1"))).contains("<td>Ada Lindqvist</td>"));
	}

	@Test
	public void withBothFiltersOnAnAbstractNoLongerAFavoriteIsLeftOut() throws Exception {
		Context ctx = SampleShow.sync();
		// pa1 and pa3 both become bookmarked and visited; toggling pa1's bookmark again leaves it
		// visited but no longer a favorite.
		for (String id : new String[] { "pa1", "pa3" }) {
			UserDatabase.toggleAbstractBookmark(ctx, null, id);
			UserDatabase.toggleAbstractVisit(ctx, id);
		}
		UserDatabase.toggleAbstractBookmark(ctx, null, "pa1");
		AbstractsList posters = open(AbstractsList.class, new Intent(ctx, AbstractsList.class).putExtra("type", "poster"));
		// Selects menu items 0 and 1 in turn, building a fresh menu each time so that
		// onPrepareOptionsMenu sees the state left by the first choice.
		for (int item = 0; item < 2; item++) {
			RoboMenu menu = new RoboMenu(posters);
			posters.onPrepareOptionsMenu(menu);
			posters.onOptionsItemSelected(menu.getItem(item));
		}
		assertEquals(List.of("Gripper Force Control"), titles(posters));
	}
}
