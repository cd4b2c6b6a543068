/*
 * Tests of the photo gallery grid, its full-screen pager, the camera upload path and the Photos
 * web page of thumbnails, all against the sample show's server. Background loads are awaited with
 * Screens.waitUntil, which polls a condition. Several tests rewrite "fm_abbreviation" in the
 * "Prefs" preferences, which the screens use to build request URLs: "no-such-show" makes the list
 * fetch fail, and a value carrying a path points the next-page fetch at another page.
 * photosOnTheServer seeds the server with uploads, and captionShown searches the pager's pages for
 * a caption.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.shotmobile.R;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

	/**
	 * Full-image URL of the sample photo captioned "Booth 12 at noon". The tests find the photo by
	 * this URL.
	 */
	private static final String BOOTH12 = "https://static.vendor.example/test_show/photos/booth12.jpg";

	@Test
	public void theGalleryShowsItsPhotosAPhotosPageAndAPhotoUploadedWithItsCaption() throws Exception {
		Context ctx = SampleShow.sync();
		// A page's link to the gallery.
		HTMLView page = Robolectric.buildActivity(HTMLView.class, new Intent(ctx, HTMLView.class).putExtra("html", "<a href=\"test-show://photos\">Photos</a>")).setup().get();
		assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "test-show://photos"));
		Intent opened = shadowOf(page).getNextStartedActivity();
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, opened).setup().get();
		// photos stays null until the first list load finishes.
		Screens.waitUntil(() -> gallery.photos != null);
		GridView grid = ((com.handmark.pulltorefresh.library.PullToRefreshGridView) gallery.findViewById(R.id.photosGrid)).getRefreshableView();
		int count = gallery.photos.size();
		assertEquals(count, grid.getAdapter().getCount());
		// Ends with the last index whose fullImage is BOOTH12, or -1 if there is none.
		int booth12 = -1;
		for (int i = 0; i < count; i++) {
			booth12 = gallery.photos.get(i).fullImage.equals(BOOTH12) ? i : booth12;
		}

		// A grid tap opens the pager at the tapped position.
		grid.performItemClick(grid.getAdapter().getView(booth12, null, grid), booth12, booth12);
		Screens.waitUntil(() -> gallery.findViewById(R.id.photoPager) != null);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.photoPager);
		assertEquals(booth12, pager.getCurrentItem());
		// The pager keeps neighbouring pages as children, so every child is searched for the
		// caption.
		Screens.waitUntil(() -> captionShown(pager, "Booth 12 at noon"));
		// Back closes the pager and returns to the grid, without leaving the activity.
		gallery.onBackPressed();
		Screens.waitUntil(() -> gallery.findViewById(R.id.photoPager) == null);

		// The camera item: a picture chosen, captioned and uploaded.
		gallery.cameraIconPressed();
		// The camera icon offers a choice, and item 0 leads to the picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/data/files/test_show/logo.png"))));
		AlertDialog caption = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) caption.findViewById(R.id.photoCaptionEt)).setText("Our booth team");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The caption button's work is posted, so the looper is idled before the upload intent is
		// looked for.
		shadowOf(Looper.getMainLooper()).idle();
		Intent upload = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertTrue(upload.getBooleanExtra("silent", false));
		// UploadPicture is run for real with the gallery's intent. Its result is then passed back
		// to the gallery.
		UploadPicture uploading = Robolectric.buildActivity(UploadPicture.class, upload).setup().get();
		Screens.waitUntil(uploading::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(uploading).getResultCode());
		shadowOf(gallery).receiveResult(upload, Activity.RESULT_OK, null);

		// A pull down fetches the list again. The new upload comes first and the count grows by
		// one.
		gallery.pullDown();
		Screens.waitUntil(() -> gallery.photos.size() == count + 1);
		GalleryPhoto uploaded = gallery.photos.get(0);
		assertEquals("Our booth team", uploaded.caption);
		assertEquals(count + 1, grid.getAdapter().getCount());

		// The dashboard's photo page: the thumbnails, each a link to its photo.
		Photos photos = Robolectric.buildActivity(Photos.class, new Intent(ctx, Photos.class)).setup().get();
		Screens.waitUntil(() -> shadowOf(photos.webView).getLastLoadDataWithBaseURL() != null);
		String thumbnails = shadowOf(photos.webView).getLastLoadDataWithBaseURL().data;
		// Each thumbnail links to its photo's full-image URL.
		assertTrue(thumbnails.contains("<a class=\"photo\" href=\"" + uploaded.fullImage + "\">"));
		assertTrue(shadowOf(photos.webView).getWebViewClient().shouldOverrideUrlLoading(photos.webView, BOOTH12));
		Intent photo = shadowOf(photos).getNextStartedActivity();
		assertEquals(Photo.class.getName(), photo.getComponent().getClassName());
		// The caption reaches Photo as an extra, taken from the gallery list by the URL tapped.
		assertEquals("Booth 12 at noon", photo.getStringExtra("caption"));
	}

	@Test
	public void theNextPageOfThePhotoPageShowsTheTwelvePhotosLeftAndOneThatIsNoListKeepsThePage() throws Exception {
		Context ctx = SampleShow.sync();
		// Seeds the server to 42 photos so the list runs past the first page. stage_thumb.jpg is
		// absent until the next page is shown.
		photosOnTheServer(42);
		Photos photos = Robolectric.buildActivity(Photos.class, new Intent(ctx, Photos.class)).setup().get();
		Screens.waitUntil(() -> shadowOf(photos.webView).getLastLoadDataWithBaseURL() != null);
		assertFalse(shadowOf(photos.webView).getLastLoadDataWithBaseURL().data.contains("stage_thumb.jpg"));
		// A next page answered with the news page in place of the list: the page stays and its photos open.
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "test-show/news/android?feedName=").commit();
		assertTrue(shadowOf(photos.webView).getWebViewClient().shouldOverrideUrlLoading(photos.webView, "nextpage://"));
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(photos.webView).getWebViewClient().shouldOverrideUrlLoading(photos.webView, BOOTH12));
		assertEquals(Photo.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
		// Restores the real show so the next page can be fetched.
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "test-show").commit();
		List<String> requests = Screens.requests("pictures/json", () -> {
			assertTrue(shadowOf(photos.webView).getWebViewClient().shouldOverrideUrlLoading(photos.webView, "nextpage://"));
			Screens.waitUntil(() -> shadowOf(photos.webView).getLastLoadDataWithBaseURL().data.contains("stage_thumb.jpg"));
		});
		// Exactly one GET of the whole list, with no paging parameter in the URL.
		assertEquals(Arrays.asList("GET http://api.showserver.example/test-show/pictures/json"), requests);
	}

	@Test
	public void thePhotoPageSaysSoWhenThePictureListCannotBeHad() throws Exception {
		Context ctx = SampleShow.sync();
		// The server knows no such show, so the list fetch fails and the page shows "No Internet
		// Connection".
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "no-such-show").commit();
		Robolectric.buildActivity(Photos.class, new Intent(ctx, Photos.class)).setup();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Posts pictures to the photo service, as attendees do, until the sample show has the number given.
	 */
	private static void photosOnTheServer(int count) throws Exception {
		URL list = new URL("http://api.showserver.example/test-show/pictures/json");
		// Counts the images already listed, so the loop posts only the missing ones and does
		// nothing if the count is already reached.
		int have = new JSONObject(new String(list.openStream().readAllBytes(), "UTF-8")).getJSONArray("images").length();
		for (int i = have; i < count; i++) {
			HttpURLConnection upload = (HttpURLConnection) new URL("http://api.photoservice.example/test-show/iphone/uploadPhoto").openConnection();
			upload.setRequestMethod("POST");
			upload.setDoOutput(true);
			try (OutputStream out = upload.getOutputStream()) {
				out.write(Files.readAllBytes(Paths.get("stubs/server/data/files/test_show/logo.png")));
			}
			// Each POST must be accepted. Every accepted post is taken to add one image to the
			// list.
			assertEquals(200, upload.getResponseCode());
		}
	}

	private static boolean captionShown(ViewPager pager, String caption) {
		// Only pages the pager currently holds as children are searched. false means none of them
		// shows the caption yet.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((TextView) pager.getChildAt(i).findViewById(R.id.caption)).getText().toString().equals(caption)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void anAccentedCaptionIsShownAsWritten() throws Exception {
		Context ctx = SampleShow.sync();
		// The caption has accented letters. UploadPicture is run directly with "silent" set, as
		// the gallery starts it.
		Intent upload = new Intent(ctx, UploadPicture.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("stubs/server/data/files/test_show/logo.png")))
				.putExtra("caption", "Caf\u00e9 cr\u00e8me").putExtra("silent", true);
		UploadPicture uploading = Robolectric.buildActivity(UploadPicture.class, upload).setup().get();
		Screens.waitUntil(uploading::isFinishing);
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		Screens.waitUntil(() -> gallery.photos != null);
		// The caption must come back from the server exactly as sent.
		assertTrue(gallery.photos.stream().anyMatch(photo -> "Caf\u00e9 cr\u00e8me".equals(photo.caption)));

		// The dashboard's photo page passes it on to the photo.
		Photos photos = Robolectric.buildActivity(Photos.class, new Intent(ctx, Photos.class)).setup().get();
		Screens.waitUntil(() -> shadowOf(photos.webView).getLastLoadDataWithBaseURL() != null);
		// Taps the link for the uploaded photo, found by its caption, and the caption must reach
		// Photo unchanged.
		assertTrue(shadowOf(photos.webView).getWebViewClient().shouldOverrideUrlLoading(photos.webView,
				gallery.photos.stream().filter(photo -> "Caf\u00e9 cr\u00e8me".equals(photo.caption)).findFirst().get().fullImage));
		assertEquals("Caf\u00e9 cr\u00e8me", shadowOf(photos).getNextStartedActivity().getStringExtra("caption"));
	}

	@Test
	public void aFailedRefreshSaysSoAndKeepsTheGalleryAndItsGrid() throws Exception {
		Context ctx = SampleShow.sync();
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		Screens.waitUntil(() -> gallery.photos != null);
		ArrayList<GalleryPhoto> shown = gallery.photos;
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "no-such-show").commit();
		PullToRefreshGridView grid = (PullToRefreshGridView) gallery.findViewById(R.id.photosGrid);
		// a pull down, as the grid ends it
		grid.setRefreshing(true);
		gallery.pullDown();
		// ProgressDialog is itself an AlertDialog, so it is excluded to wait for the error dialog
		// and not the progress one.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(grid.isRefreshing());
		// The failed fetch keeps the same list object, so the grid still shows the old photos.
		assertSame(shown, gallery.photos);
	}
}
