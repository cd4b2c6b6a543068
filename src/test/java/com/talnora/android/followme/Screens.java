package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * What the social, photo and profile tests share: waiting for a screen's background work, and
 * sending a sign-in page's form the way the WebView would.
 */
class Screens {

	/**
	 * Runs the main looper until the condition holds, for 10 seconds at most.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 25 ms give 10 seconds. The looper is idled before each sleep, so work
		// already posted runs first.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle after the condition holds lets work posted alongside it run before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Posts the form to the sign-in page and gives where the page sends the browser next.
	 */
	static String submitForm(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location header come from the sign-in
		// page itself.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(c.getResponseCode() == 302);
		return c.getHeaderField("Location");
	}
}
