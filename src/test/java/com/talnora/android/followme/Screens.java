package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the social, photo and profile tests share: waiting for a screen's background work,
 * sending a sign-in page's form the way the WebView would, and seeing the requests a screen makes.
 */
class Screens {

	/**
	 * Runs the main looper until the condition holds, for 10 seconds at most.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Posts the form to the sign-in page and gives where the page sends the browser next.
	 */
	static String submitForm(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(c.getResponseCode() == 302);
		return c.getHeaderField("Location");
	}

	interface Steps {
		void run() throws Exception;
	}

	/**
	 * Runs the steps and gives the requests the app made meanwhile to the URLs holding that text,
	 * each as "METHOD URL", with " on the UI thread" when the UI thread made it.
	 */
	static List<String> requests(String text, Steps steps) throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>();
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (uri.toString().contains(text)) {
					requests.add(method + " " + uri + (Looper.myLooper() == Looper.getMainLooper() ? " on the UI thread" : ""));
				}
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			steps.run();
		} finally {
			ResponseCache.setDefault(null);
		}
		return requests;
	}
}
