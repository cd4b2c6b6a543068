/*
 * Stand-in for the Facebook SDK 3's Session, which no registry serves here. Facebook sign-in is
 * not rebuilt: opening a session for read opens it at once with the access token of the
 * stand-in's own account (ACCESS_TOKEN, which graph.facebook.com, the stub, knows), keeps the
 * token the way the SDK caches it (in shared preferences), and tells the callback on the main
 * thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	/** The access token of the stand-in's account. */
	static final String ACCESS_TOKEN = "standin-facebook-user-token";
	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	private static final String TOKEN = "com.facebook.TokenCachingStrategy.Token";

	private static Session activeSession;

	private final SharedPreferences cache;
	private SessionState state;
	private String accessToken;

	public Session(Context context) {
		cache = context.getApplicationContext().getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		accessToken = cache.getString(TOKEN, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	String getAccessToken() {
		return accessToken;
	}

	public void openForRead(final OpenRequest openRequest) {
		if (accessToken == null) {
			accessToken = ACCESS_TOKEN;
			cache.edit().putString(TOKEN, accessToken).commit();
		}
		state = SessionState.OPENED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (openRequest.callback != null) {
					openRequest.callback.call(Session.this, state, null);
				}
			}
		});
	}

	/**
	 * The SDK's login dialog reports here; the stand-in shows none, so there is nothing to take.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		cache.edit().remove(TOKEN).commit();
		accessToken = null;
		state = SessionState.CLOSED;
	}
}
