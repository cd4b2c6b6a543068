/*
 * Robolectric tests of the product screens: categories, product lists and a product's page. They
 * open each screen from a show link or a row click using AbstractsTest's helpers. Links in the
 * page are fed to the WebViewClient, and the tests check the started intents and dialogs. waitFor
 * covers the picture cache and the handout download, which finish later. The last test sets
 * lead-capture and German preferences and checks the page language and the blocked download.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.click;
import static com.talnora.android.followme.AbstractsTest.follow;
import static com.talnora.android.followme.AbstractsTest.open;
import static com.talnora.android.followme.AbstractsTest.page;
import static com.talnora.android.followme.AbstractsTest.tap;
import static com.talnora.android.followme.ExhibitorAvailabilityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	/**
	 * The handout's URL, used to find its row in userDownloads.
	 */
	private static final String HANDOUT = "https://static.vendor.example/test_show/products/arm-x2.pdf";

	@Test
	public void productsByCategoryLeadToAProductsPageWithItsPictureVideoAndHandout() throws Exception {
		Context ctx = SampleShow.sync();
		ProductCategories categories = open(ProductCategories.class, follow("test-show://products"));
		Products hardware = open(Products.class, click(categories, categories.getListView(), 0));
		// The category path reaches Products as a string list extra, one entry per level.
		assertEquals(List.of("Hardware"), hardware.getIntent().getStringArrayListExtra("categories"));
		ProductDetail detail = open(ProductDetail.class, click(hardware, hardware.getListView(), 1));
		String page = page(detail);
		assertTrue(page, page.contains("<h1>Arm X2</h1>") && page.contains("A six-axis arm.") && page.contains(">Acme Robotics</a>")
				&& page.contains("<a href=\"test-show://products?category1=Hardware\">Hardware</a>") && page.contains("Arm X2 demo</a>")
				&& page.contains(">Arm X2 data sheet</a>") && page.contains("Arm X2 at work</a>"));

		WebViewClient client = shadowOf(detail.webView).getWebViewClient();
		// The picture link is handled in the app and starts a screen with the picture's title and
		// URL.
		assertTrue(client.shouldOverrideUrlLoading(detail.webView, "test-show://picture?picture_id=1"));
		Intent picture = shadowOf(detail).getNextStartedActivity();
		assertEquals("Arm X2 at work", picture.getStringExtra("title"));
		String url = "https://static.vendor.example/test_show/products/arm-x2.png";
		assertEquals(url, picture.getStringExtra("url"));
		waitFor(() -> ImageCaching.imageDownloaded(ctx, url));
		// After the image is cached, the picture page refers to its local URL instead of the
		// remote one.
		assertTrue(page(open(ProductPicture.class, picture)).contains(" src=\"" + ImageCaching.localURLForURL(ctx, url, false) + "\""));

		client.shouldOverrideUrlLoading(detail.webView, "test-show://video?video_id=1");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The video link first asks for confirmation. Idling after the positive button lets
		// VideoPlayer start with the mp4 URL as its data.
		shadowOf(Looper.getMainLooper()).idle();
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("https://static.vendor.example/test_show/products/arm-x2.mp4", video.getData().toString());

		client.shouldOverrideUrlLoading(detail.webView, "test-show://handout?handoutId=1");
		// The handout link opens a list dialog. Item 0 starts a download, which must end as a
		// completed productHandout row owned by pr1.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		waitFor(() -> UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1 AND type = ? AND owningServerId = ?",
				new String[] { HANDOUT, "productHandout", "pr1" }));
	}

	@Test
	public void aProductsExhibitorLinkOpensThatExhibitor() throws Exception {
		SampleShow.sync();
		ProductDetail detail = open(ProductDetail.class, follow("test-show://product?product=pr1"));
		assertTrue(page(open(ExhibitorDetail.class, tap(detail, "exhibitor://1"))).contains("<h1>Acme Robotics</h1>"));
	}

	@Test
	public void aSecondPickOnACategorysScreenStaysAtItsLevel() {
		SampleShow.sync();
		ProductCategories top = open(ProductCategories.class, follow("test-show://products"));
		ProductCategories software = open(ProductCategories.class, click(top, top.getListView(), 1));
		assertEquals(Products.class.getName(), click(software, software.getListView(), 0).getComponent().getClassName());
		// A pick on the Software screen opens Products, not another category level. Both levels
		// are passed, top first.
		assertEquals(List.of("Software", "Planning"), click(software, software.getListView(), 0).getStringArrayListExtra("categories"));
	}

	@Test
	public void aLeadCaptureDeviceDownloadsNoHandoutAndTheProductIsInTheUsersLanguage() throws Exception {
		Context ctx = SampleShow.sync();
		// Both preferences are set before the screen opens.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("exhibitor_device", true).putString("language", "de").commit();
		ProductDetail detail = open(ProductDetail.class, follow("test-show://product?product=pr1"));
		assertTrue(page(detail).contains("<h1>Arm X2 (Sechsachser)</h1>"));
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "test-show://handout?handoutId=1");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Downloads Disabled", shadowOf(dialog).getTitle().toString());
		// Exactly one dialog was shown, so no download list followed the notice, and no
		// userDownloads row was written.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		assertTrue(!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ?", new String[] { HANDOUT }));
	}
}
