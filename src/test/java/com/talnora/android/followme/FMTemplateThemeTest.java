/*
 * Robolectric tests of FMTemplateTheme through ThemeDetail, a subclass that fills the "theme_test"
 * template. The subclass sets the title and URL scheme and adds one attribute row before finishing
 * the parse. The tests check the rendered HTML, its CSS and its local theme resources. They also
 * check that exhibitor links reach the subclass and that the page-finished hook fires. Two more
 * tests use getTemplate directly: one with remote resource URLs, and one with a template the theme
 * lacks.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FMTemplateThemeTest {

	public static class ThemeDetail extends FMTemplateTheme {
		String link;
		String loaded;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, "theme_test", "Exhibitors");
			tpl.assign("TITLE", "Acme Corp");
			tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
			tpl.assign("ATTRNAME", "Booth");
			tpl.assign("ATTRVALUE", "101");
			// The row is parsed before its enclosing block, so the filled row ends up inside that
			// block. Parsing the outer block first would leave the table empty.
			tpl.parse("main.attributes.row");
			tpl.parse("main.attributes");
			finishParsingTemplate();
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only exhibitor links are kept here. Any other URL goes to the base class's handling.
			if (url.startsWith(SyncEngine.urlscheme(this) + "://exhibitor")) {
				link = url;
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		protected void pageFinishedLoading(WebView view, String url) {
			loaded = url;
		}
	}

	@Test
	public void theScreenShowsTheThemesTemplateWithItsResourcesAndCss() {
		Context ctx = SampleShow.sync();
		ThemeDetail detail = Robolectric.buildActivity(ThemeDetail.class).create().get();

		ShadowWebView.LoadDataWithBaseURL page = shadowOf(detail.webView).getLastLoadDataWithBaseURL();
		String html = page.data;
		assertTrue(html, html.startsWith("<html><head><style>body { font-family: sans-serif; background: url(file:///" + SyncEngine.getThemeResourceURL(ctx, "background") + "); }"));
		assertTrue(html, html.contains("<h1>Acme Corp</h1><h2>Vendors</h2><img src=\"file:///" + SyncEngine.getThemeResourceURL(ctx, "logo") + "\">"));
		assertTrue(html, html.contains("<table><tr><th>Booth</th><td>101</td></tr></table>"));
		assertTrue(html, html.endsWith("</body></html>"));
		// No "[[" marker may remain anywhere in the output.
		assertFalse(html, html.contains("[["));
		assertEquals("text/html", page.mimeType);
	}

	@Test
	public void theLinksAndLoadingOfThePageReachTheScreen() {
		SampleShow.sync();
		ThemeDetail detail = Robolectric.buildActivity(ThemeDetail.class).create().get();
		WebViewClient client = shadowOf(detail.webView).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(detail.webView, "test-show://exhibitor?exhibitor=ex1"));
		assertEquals("test-show://exhibitor?exhibitor=ex1", detail.link);
		// A consumed exhibitor link starts no activity.
		assertNull(shadowOf(detail).getNextStartedActivity());

		// onPageFinished from the client has to reach the subclass's pageFinishedLoading with the
		// same URL.
		client.onPageFinished(detail.webView, HTMLView.BASE_URL);
		assertEquals(HTMLView.BASE_URL, detail.loaded);
	}

	@Test
	public void aTemplateForElsewhereKeepsTheResourcesOnTheWeb() {
		Context ctx = SampleShow.sync();
		// With false, the background and logo stay as https URLs on the static host, not local
		// file paths.
		Template tpl = FMTemplateTheme.getTemplate(ctx, "theme_test", false, null);
		tpl.parse("main");
		String html = tpl.out();
		assertTrue(html, html.contains("background: url(https://static.vendor.example/test_show/background.png)"));
		assertTrue(html, html.contains("<img src=\"https://static.vendor.example/test_show/logo.png\">"));
		assertTrue(html, html.contains("<h2>Exhibitors</h2>"));
	}

	/**
	 * Asking for a template the theme does not have throws IllegalStateException instead of
	 * returning an empty page.
	 */
	@Test(expected = IllegalStateException.class)
	public void aTemplateTheThemeLacksIsAnError() {
		Context ctx = SampleShow.sync();
		FMTemplateTheme.getTemplate(ctx, "no_such_template", true, null);
	}
}
