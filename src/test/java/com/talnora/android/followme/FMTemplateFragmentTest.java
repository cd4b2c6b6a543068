/*
 * Robolectric test of FMTemplateFragment through a small subclass hosted in a
 * TimedDualPaneActivity. The subclass sets a timed action and id and a title. It renders the
 * "theme_test" template into its WebView and captures every link. The test checks the title, the
 * HTML and the link handling, and then that pausing the screen writes the timed action to
 * userActions.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FMTemplateFragmentTest {

	public static class RatingFragment extends FMTemplateFragment {
		String link;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// The base class must run first. The actionBar, activity and webView fields used below
			// are only usable once it has.
			super.onActivityCreated(savedInstanceState);
			setTimedAction("Event Rating");
			setTimedId("sc1");
			actionBar.setTitle("Rating");
			Template tpl = getTemplate(activity, "theme_test", true);
			tpl.assign("TITLE", "Opening Keynote");
			webView.loadDataWithBaseURL(null, finishParsingTemplate(tpl), "text/html", "UTF-8", null);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			link = url;
			// Returning true consumes every URL, so no link leaves the fragment.
			return true;
		}
	}

	/**
	 * Hosts the fragment in the left pane, as SurveyTemplateActivity does.
	 */
	public static class RatingScreen extends TimedDualPaneActivity {
		RatingFragment fragment = new RatingFragment();

		@Override
		public void initFragments() {
			super.initFragments();
			// The fragment is put in the left pane. leftFragmentTag is set to the same tag used in
			// replace().
			getSupportFragmentManager().beginTransaction().replace(R.id.leftFragment, fragment, "RatingFragment").commit();
			leftFragmentTag = "RatingFragment";
		}
	}

	@Test
	public void theFragmentShowsItsPageHandlesItsLinksAndTimesTheScreen() {
		Context ctx = SampleShow.sync();
		ActivityController<RatingScreen> controller = Robolectric.buildActivity(RatingScreen.class).create().start().resume();
		RatingFragment fragment = controller.get().fragment;

		assertEquals("Rating", controller.get().getTitle().toString());
		String html = shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Opening Keynote</h1>"));
		// The client returns true because the fragment's override consumed the link, and the
		// override recorded the URL.
		assertTrue(shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, "test-show://submitTemplate?0=5"));
		assertEquals("test-show://submitTemplate?0=5", fragment.link);

		// Pausing the screen records the timed action. There must then be a userActions row with
		// the action name and object id set in the fragment.
		controller.pause();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userActions WHERE action = ? AND objectId = ?", new String[] { "Event Rating", "sc1" }));
	}
}
