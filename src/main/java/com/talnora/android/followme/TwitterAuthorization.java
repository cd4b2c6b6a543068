package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Signs the user in to Twitter with OAuth 1.0a: a request token, Twitter's authorization page in
 * the WebView, and, when the page comes back to CALLBACK_URL with the verifier, the access token.
 * The user's token and secret are kept encrypted in the profile's preferences (Twitter.ACCESS_TOKEN
 * and Twitter.SECRET), and the screen closes with RESULT_AUTHORIZED.
 */
public class TwitterAuthorization extends HTMLView {

	public static final int RESULT_AUTHORIZED = 1;

	private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	/**
	 * Given with the request token and matched by prefix in shouldOverrideUrlLoading, so both use
	 * the same value.
	 */
	static final String CALLBACK_URL = "fm-twitter://authorized";

	/** What the user's token and secret are encrypted with in the preferences (AES, its SHA-256). */
	private static final String TOKEN_KEY = "FM_Profile/twitter";
	/**
	 * The AES block size, which CBC needs as the IV length; the IV takes the first 16 bytes of
	 * each stored value.
	 */
	private static final int IV_LENGTH = 16;

	/**
	 * The same consumer and provider serve both background tasks: after retrieveRequestToken the
	 * consumer holds the request token that retrieveAccessToken exchanges.
	 */
	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;

	/**
	 * The app's consumer, without the user's token.
	 */
	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		return new CommonsHttpOAuthConsumer(ctx.getString(R.string.twitter_consumer_key), ctx.getString(R.string.twitter_consumer_secret));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "Twitter"));
		setTimedAction("Twitter Authorization");

		consumer = getConsumer(this);
		provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				try {
					// A network call, kept off the main thread. It returns the authorization
					// page's URL; any failure becomes null.
					return provider.retrieveRequestToken(consumer, CALLBACK_URL);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			protected void onPostExecute(String authorizationUrl) {
				if (authorizationUrl == null) {
					failed();
				} else {
					webView.loadUrl(authorizationUrl);
				}
			}
		}.execute();
	}

	/**
	 * Twitter's own pages stay in the WebView; its answer, at CALLBACK_URL, carries the verifier
	 * (or "denied" when the user refused).
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith(CALLBACK_URL)) {
			// Any other page is loaded by the WebView itself.
			return false;
		}
		final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		// No verifier, as when the user refused: the screen closes without setting a result, so
		// the caller gets RESULT_CANCELED.
		if (verifier == null) {
			finish();
			return true;
		}
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				try {
					provider.retrieveAccessToken(consumer, verifier);
					// After retrieveAccessToken the consumer holds the user's access token and
					// secret in place of the request token. The commit runs on the background
					// thread.
					ShellUtils.getSharedPreferences(TwitterAuthorization.this, "FM_Profile", MODE_PRIVATE).edit()
							.putString(Twitter.ACCESS_TOKEN, encryptTwitter(consumer.getToken()))
							.putString(Twitter.SECRET, encryptTwitter(consumer.getTokenSecret()))
							.commit();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			protected void onPostExecute(Boolean authorized) {
				if (authorized) {
					UserDatabase.logAction(TwitterAuthorization.this, "Twitter Authorized");
					setResult(RESULT_AUTHORIZED);
					finish();
				} else {
					failed();
				}
			}
		}.execute();
		// The callback address is always handled here and never loaded by the WebView.
		return true;
	}

	private void failed() {
		Toast.makeText(this, SyncEngine.localizeString(this, "Invalid Authentication. Please authorize this app."), Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * The token as kept in the preferences: a random IV and the AES/CBC ciphertext, in Base64.
	 */
	static String encryptTwitter(String token) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV for each value, so the same token is stored differently each time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SecurityUtils.SHAHash(TOKEN_KEY), "AES"), new IvParameterSpec(iv));
		byte[] ciphertext = cipher.doFinal(token.getBytes("UTF-8"));
		// The stored value is the IV followed by the ciphertext; decryptTwitter hands the whole
		// decoded array, IV included, to SecurityUtils.decrypt.
		byte[] data = new byte[IV_LENGTH + ciphertext.length];
		System.arraycopy(iv, 0, data, 0, IV_LENGTH);
		System.arraycopy(ciphertext, 0, data, IV_LENGTH, ciphertext.length);
		// NO_WRAP keeps it on one line; decryptTwitter decodes it with the same flag.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * The token kept by encryptTwitter; "" for none, or for one that cannot be read.
	 */
	public static String decryptTwitter(String stored) {
		if (stored == null || stored.length() == 0) {
			// No stored token and one that cannot be read both give "", so callers test for empty
			// only.
			return "";
		}
		try {
			return new String(SecurityUtils.decrypt(SecurityUtils.SHAHash(TOKEN_KEY), Base64.decode(stored, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
