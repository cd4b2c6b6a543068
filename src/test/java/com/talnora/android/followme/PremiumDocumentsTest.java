/*
 * Tests of premium documents: the list, the detail page, buying through BillingService against
 * MarketBillingService, the download that follows a purchase, and the downloaded list. The shared
 * helpers come from DocumentsTest. purchased() checks userPremiumDocuments for product pd1, and
 * downloads are looked up in userPremiumDownloads by URL. A document stays locked until the store
 * reports it paid. Then it is recorded, downloaded, and opens PremiumDownloads. The other tests
 * cover the header's switch between all and downloaded documents, and the closing of each cursor
 * the list replaces.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.DocumentsTest.STUB_FILES;
import static com.talnora.android.followme.DocumentsTest.assertSameFile;
import static com.talnora.android.followme.DocumentsTest.awaitDownload;
import static com.talnora.android.followme.DocumentsTest.click;
import static com.talnora.android.followme.DocumentsTest.downloadOf;
import static com.talnora.android.followme.DocumentsTest.open;
import static com.talnora.android.followme.DocumentsTest.press;
import static com.talnora.android.followme.DocumentsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.MarketBillingService;
import com.talnora.android.followme.shotmobile.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumDocumentsTest {

	/**
	 * Download URL of document pd1. Its download row is found by this URL.
	 */
	static final String URL = "https://static.vendor.example/test-show/premiumdocs/guide.pdf";

	private static boolean purchased(Context ctx) {
		return UserDatabase.queryHasResults(ctx, "SELECT orderId FROM userPremiumDocuments WHERE productId = ?", new String[] { "pd1" });
	}

	@Test
	public void aDocumentStaysLockedUntilTheStoreSellsItThenItDownloads() throws Exception {
		Context ctx = SampleShow.sync();
		PremiumDocuments list = open(PremiumDocuments.class, new Intent(ctx, PremiumDocuments.class));
		ListView view = list.getListView();
		// Three rows, and rows 1 and 2 are the two documents' titles.
		assertEquals(3, view.getCount());
		assertEquals("Buyer's Guide", title(view.getAdapter().getView(1, null, view)));
		assertEquals("Market Study", title(view.getAdapter().getView(2, null, view)));
		click(view, view.getAdapter(), 1);
		Intent i = shadowOf(list).getNextStartedActivity();
		// Row 1 opens the detail for id 1. The premiumDocument URI for pd1 opens the same id.
		assertEquals(1, i.getLongExtra("id", 0));
		FMUriLauncher.launchUri(list, Uri.parse("test-show://premiumDocument?premiumDocument=pd1"));
		assertEquals(1, shadowOf(list).getNextStartedActivity().getLongExtra("id", 0));

		PremiumDocumentDetail detail = open(PremiumDocumentDetail.class, i);
		String html = shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<td>Buyer's Guide</td>") && html.contains("<td>$4.99</td>") && html.contains("href=\"buy://pd1\""));
		// The detail starts the billing service. Building the service from that intent and
		// creating it lets the buy requests reach it.
		ServiceController<BillingService> billing = Robolectric.buildService(BillingService.class, shadowOf(detail).getNextStartedService()).create();
		WebViewClient client = shadowOf(detail.webView).getWebViewClient();

		// The store answers unpaid: nothing is recorded or downloaded, and the page stays locked.
		client.shouldOverrideUrlLoading(detail.webView, "buy://pd1");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		assertFalse(purchased(ctx));
		assertNull(downloadOf(ctx, "userPremiumDownloads", URL));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		detail = open(PremiumDocumentDetail.class, i);
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "purchase://pd1");
		// The purchase link on a locked page raises no new dialog, so the latest dialog is still
		// the earlier one.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

		// A purchase the test has the store make is recorded and downloaded.
		MarketBillingService.recordPurchase(ctx.getPackageName(), "pd1");
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "buy://pd1");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(purchased(ctx));
		// The download runs in the background. awaitDownload waits for its row before the file is
		// compared.
		awaitDownload(ctx, "userPremiumDownloads", URL);
		assertSameFile(new File(STUB_FILES, "premiumdocs/guide.pdf"), downloadOf(ctx, "userPremiumDownloads", URL)[1]);
		// The service is ended once the purchase is done with.
		billing.destroy();

		detail = open(PremiumDocumentDetail.class, i);
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "purchase://pd1");
		// With pd1 bought, the confirmed purchase link opens PremiumDownloads instead of buying
		// again.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent downloads = shadowOf(detail).getNextStartedActivity();
		assertEquals(PremiumDownloads.class.getName(), downloads.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<PremiumDownloads> shown = Robolectric.buildActivity(PremiumDownloads.class, downloads).setup();
		assertEquals("Buyer's Guide", title(shown.get().getListAdapter().getView(0, null, shown.get().getListView())));
		// Takes the downloads screen through the rest of its lifecycle so it releases what it
		// holds.
		shown.pause().stop().destroy();
	}

	@Test
	public void theHeaderGoesBackToAllDocumentsOnceNoDownloadIsLeft() {
		Context ctx = SampleShow.sync();
		// A completed download of pd1 makes the header offer the downloaded documents.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userPremiumDownloads (serverId, completed) VALUES ('pd1', 1)");
		PremiumDocuments list = open(PremiumDocuments.class, new Intent(ctx, PremiumDocuments.class));
		// The header click switches to downloaded documents, two rows here.
		list.headerLayout.performClick();
		assertEquals(2, list.getListView().getCount());
		UserDatabase.getDatabase(ctx).delete("userPremiumDownloads", null, null);
		// With no download left, the click goes back to all three rows, and the header reads
		// "Downloaded" again.
		list.headerLayout.performClick();
		assertEquals(3, list.getListView().getCount());
		assertEquals("Downloaded", title(list.headerLayout));
	}

	@Test
	public void theListClosesEachCursorItReplacesAndTheLastAtTheEnd() {
		Context ctx = SampleShow.sync();
		org.robolectric.android.controller.ActivityController<PremiumDocuments> shown = Robolectric.buildActivity(PremiumDocuments.class, new Intent(ctx, PremiumDocuments.class)).setup();
		Cursor first = shown.get().c;
		((EditText) shown.get().findViewById(R.id.searchText)).setText("guide");
		assertTrue(first.isClosed());
		Cursor last = shown.get().c;
		// Destroying the activity closes the cursor still in use.
		shown.pause().stop().destroy();
		assertTrue(last.isClosed());
	}
}
