package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.rollbar.android.Rollbar;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.shotmobile.R;
import com.talnora.android.followme.test_show.BuildConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: reports errors that the app catches and carries on from to Rollbar, with the
 * open show as custom data, and keeps the map route while the map screens come and go. Rollbar
 * is only started when the rollbar_access_token string holds a token; without one such errors
 * are only logged.
 */
public class FMApplication extends Application {

	private static final String TAG = "FMApplication";

	/** The route the map drew last, kept as the map screens hand it over. */
	private static MapRoute route;
	/**
	 * Starts empty so a report made before the first update still has a map. It is replaced whole
	 * by an unmodifiable map, never changed in place, so a report reads either the old or the new
	 * map.
	 */
	private static Map<String, String> rollbarCustomData = Collections.emptyMap();

	@Override
	public void onCreate() {
		super.onCreate();
		String token = getString(R.string.rollbar_access_token);
		if (token.length() > 0) {
			Rollbar.init(this, token, BuildConfig.DEBUG ? "development" : "production");
		} else {
			Log.i(TAG, "No Rollbar access token is configured; caught errors are only logged.");
		}
		// Runs with or without Rollbar, so the data is ready for the show open at start. Call
		// updateRollbarCustomData again whenever the open show changes.
		updateRollbarCustomData(this);
	}

	/**
	 * Reports an error that the app caught and carried on from; it is logged in any case.
	 */
	public static void handleSilentException(Throwable e) {
		Log.w(TAG, "Caught error", e);
		// Without a token Rollbar was never initialised, so the error is only logged.
		if (Rollbar.isInit()) {
			Rollbar.reportException(e, "warning", null, rollbarCustomData);
		}
	}

	/**
	 * Sets the data sent with each report to the show that is open now and this installation.
	 */
	public static void updateRollbarCustomData(Context ctx) {
		Map<String, String> data = new HashMap<String, String>();
		// String.valueOf turns a null abbreviation into "null", so the map never holds a null
		// value.
		data.put("show", String.valueOf(SyncEngine.abbreviation(ctx)));
		data.put("install_id", Installation.id(ctx));
		rollbarCustomData = Collections.unmodifiableMap(data);
	}

	/**
	 * Lets the calling thread read files and reach the network, for the few places that do so
	 * on the main thread.
	 */
	public static void disableStrictMode() {
		// Affects only the calling thread's policy. LAX turns off every check on that thread.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	public static void saveRoute(MapRoute mapRoute) {
		route = mapRoute;
	}

	/**
	 * The route saved last, or null.
	 */
	public static MapRoute getRoute() {
		return route;
	}

	public static void clearSavedRoute() {
		route = null;
	}
}
