package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.shotmobile.R;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the user's profile from LinkedIn: LinkedIn's sign-in page (OAuth 2.0) in the WebView,
 * then, with the code it gives back at REDIRECT_URI, an access token and the member's profile,
 * whose name, email, title and company fill the profile fields that are still empty (the
 * profile's address always). It closes with RESULT_OK once the profile is imported,
 * RESULT_CANCELED otherwise.
 */
public class LinkedinLogin extends HTMLView {

	private static final String AUTHORIZATION_URL = "https://www.linkedin.com/uas/oauth2/authorization";
	private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/uas/oauth2/accessToken";
	private static final String PROFILE_URL = "https://api.linkedin.com/v1/people/~:(first-name,last-name,email-address,headline,public-profile-url,positions)?format=json";
	static final String REDIRECT_URI = "fm-linkedin://authorized";

	private String state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "LinkedIn"));
		setTimedAction("Linkedin Login");
		// The state is a random 64-bit number written in hex, at most 16 digits. The answer at
		// REDIRECT_URI must carry the same state back, so an answer this page did not start is
		// refused.
		state = new BigInteger(64, new SecureRandom()).toString(16);
		webView.loadUrl(AUTHORIZATION_URL + "?response_type=code&client_id=" + Uri.encode(getString(R.string.linkedin_api_key))
				+ "&scope=" + Uri.encode("r_basicprofile r_emailaddress") + "&state=" + state + "&redirect_uri=" + Uri.encode(REDIRECT_URI));
	}

	/**
	 * LinkedIn's own pages stay in the WebView; its answer comes to REDIRECT_URI with the code,
	 * or with an error when the user refused.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Any other address, LinkedIn's sign-in pages included, loads in the WebView as usual.
		if (!url.startsWith(REDIRECT_URI)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		final String code = uri.getQueryParameter("code");
		// A refusal comes without a code, and a missing or different state is handled the same
		// way: the screen closes cancelled before any network call.
		if (code == null || !state.equals(uri.getQueryParameter("state"))) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		// The token and profile requests are network calls, which Android does not allow on the
		// main thread. finish() runs back on the main thread in onPostExecute.
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				try {
					// The code is traded for a token with the same redirect address the sign-in
					// page was given.
					JSONObject token = request(ACCESS_TOKEN_URL, "grant_type=authorization_code&code=" + Uri.encode(code)
							+ "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&client_id=" + Uri.encode(getString(R.string.linkedin_api_key))
							+ "&client_secret=" + Uri.encode(getString(R.string.linkedin_secret_key)), null);
					importProfile(request(PROFILE_URL, null, token.getString("access_token")));
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			protected void onPostExecute(Boolean imported) {
				setResult(imported ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		}.execute();
		return true;
	}

	private void importProfile(JSONObject member) {
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		String title = member.optString("headline", null);
		String company = null;
		// The first listed position takes precedence: its title replaces the headline, and its
		// company fills the company field.
		JSONArray positions = member.optJSONObject("positions") == null ? null : member.optJSONObject("positions").optJSONArray("values");
		if (positions != null && positions.length() > 0) {
			JSONObject position = positions.optJSONObject(0);
			title = position.optString("title", title);
			company = position.optJSONObject("company") == null ? null : position.optJSONObject("company").optString("name", null);
		}
		// Fields the user already filled keep their values; only empty or unset ones take
		// LinkedIn's.
		fillIfEmpty(myPrefs, prefsEditor, MyProfile.FNAME, member.optString("firstName", null));
		fillIfEmpty(myPrefs, prefsEditor, MyProfile.LNAME, member.optString("lastName", null));
		fillIfEmpty(myPrefs, prefsEditor, MyProfile.EMAIL, member.optString("emailAddress", null));
		fillIfEmpty(myPrefs, prefsEditor, MyProfile.JOBTITLE, title);
		fillIfEmpty(myPrefs, prefsEditor, MyProfile.COMPANY, company);
		// Unlike the other fields, the public profile address replaces whatever was stored.
		if (member.has("publicProfileUrl")) {
			prefsEditor.putString(MyProfile.LINKEDIN, member.optString("publicProfileUrl"));
		}
		prefsEditor.commit();
	}

	private static void fillIfEmpty(SharedPreferences myPrefs, SharedPreferences.Editor prefsEditor, String key, String value) {
		// An absent key counts as empty. A null value leaves the field alone.
		if (value != null && myPrefs.getString(key, "").length() == 0) {
			prefsEditor.putString(key, value);
		}
	}

	/**
	 * The JSON answer of a form POST (with body) or a GET (without), authorized by the token when
	 * there is one.
	 */
	private static JSONObject request(String url, String body, String accessToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// 30 s to connect and 60 s to read; a timeout throws, and the import is cancelled.
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		if (accessToken != null) {
			c.addRequestProperty("Authorization", "Bearer " + accessToken);
		}
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		if (c.getResponseCode() != 200) {
			throw new IllegalStateException("LinkedIn answered " + c.getResponseCode() + " for " + url);
		}
		return new JSONObject(new String(SyncEngine.readAll(c.getInputStream()), "UTF-8"));
	}
}
