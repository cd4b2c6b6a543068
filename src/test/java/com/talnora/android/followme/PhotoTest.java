/*
 * Tests of the single-photo screen, opened with "img" and "caption" extras as Photos opens it. Its
 * page shows the image, the caption and a flag link. That link, or reportAsInappropriate, asks for
 * confirmation and then adds the photo to the server's flagged list. Each test counts the flagged
 * entries first, so the checks hold whatever was flagged before.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	private static final String IMAGE = "https://static.vendor.example/test_show/photos/booth12.jpg";

	/**
	 * A photo of the gallery, opened the way Photos opens it.
	 */
	private static Photo open(Context ctx) {
		Intent i = new Intent(ctx, Photo.class);
		i.putExtra("img", IMAGE);
		i.putExtra("caption", "Booth 12 at noon");
		return Robolectric.buildActivity(Photo.class, i).setup().get();
	}

	private static void answerYes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmation's work is posted, so the looper is idled before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itShowsThePhotoWithItsCaptionAndAFlagLinkThatFlagsItOnTheServer() throws Exception {
		Context ctx = SampleShow.sync();
		Photo photo = open(ctx);

		String page = shadowOf(photo.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<img id=\"photo\" src=\"" + IMAGE + "\""));
		assertTrue(page.contains("<p class=\"caption\">Booth 12 at noon</p>"));
		assertTrue(page.contains("href=\"flag://booth12\""));

		int before = SampleShow.server().flaggedPhotos("test-show").size();
		assertTrue(shadowOf(photo.webView).getWebViewClient().shouldOverrideUrlLoading(photo.webView, "flag://booth12"));
		answerYes();
		// Flagging reaches the server in the background, so the list is polled until it grows.
		Screens.waitUntil(() -> SampleShow.server().flaggedPhotos("test-show").size() > before);
		// The entry added is the id carried in the flag link.
		assertEquals(Arrays.asList("booth12"), SampleShow.server().flaggedPhotos("test-show").subList(before, before + 1));
	}

	@Test
	public void reportingItAsInappropriateFlagsItForTheUserAndTheServerAndCloses() throws Exception {
		Context ctx = SampleShow.sync();
		Photo photo = open(ctx);
		int before = SampleShow.server().flaggedPhotos("test-show").size();

		photo.reportAsInappropriate();
		answerYes();
		// The flag is also kept locally, keyed by the image URL, and the screen closes after the
		// report.
		assertTrue(UserDatabase.isPhotoFlagged(ctx, IMAGE));
		Screens.waitUntil(() -> SampleShow.server().flaggedPhotos("test-show").size() > before);
		assertEquals(before + 1, SampleShow.server().flaggedPhotos("test-show").size());
		assertTrue(photo.isFinishing());
	}
}
