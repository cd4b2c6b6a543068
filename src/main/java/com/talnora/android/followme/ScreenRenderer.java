package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the dashboard (Main) in step with the screens that change what it shows, and draws the
 * launcher's dialog for a show the user is sent to. Main draws its alerts, cells and badges from
 * the databases each time it is resumed, so a change made behind it shows when it is next shown;
 * a dashboard that is running is recreated when it must be redrawn now. The dashboard is followed
 * through the application's activity callbacks, registered at the first call.
 */
public class ScreenRenderer {

	/**
	 * Main is matched by its exact class name in this package, so a subclass or a Main of another
	 * package is not followed.
	 */
	private static final String DASHBOARD = ScreenRenderer.class.getPackage().getName() + ".Main";

	private static boolean following;
	/**
	 * Weak so that a dashboard never stays in memory through this class; it stays empty until Main
	 * is created or resumed after the first follow.
	 */
	private static WeakReference<Activity> dashboard = new WeakReference<Activity>(null);
	private static boolean dashboardResumed;

	/**
	 * The dashboard redraws when it is next shown; one that is showing now is redrawn at once.
	 */
	public static void queueDashboardRefresh(Context ctx) {
		// A dashboard resumed before the first call is unknown here until it is next resumed.
		follow(ctx);
		if (dashboardResumed) {
			reload();
		}
	}

	/**
	 * The dashboard, when it is running, is redrawn now, even behind the screen in front.
	 */
	public static void reloadDashboard(Context ctx) {
		follow(ctx);
		reload();
	}

	/**
	 * Tells the user that the show was opened for them in place of the one they chose.
	 */
	public static void displayShowForcedDialog(Context ctx, String showName) {
		new AlertDialog.Builder(ctx)
			.setTitle(showName)
			.setMessage(ShellUtils.localizeString(ctx, "forcedShowMessage", "This show has been selected for you. Download it to see what it offers."))
			.setPositiveButton(ShellUtils.localizeString(ctx, "OK"), null)
			.show();
	}

	private static void reload() {
		final Activity a = dashboard.get();
		// A finishing dashboard is left alone. Callers may be on any thread, so recreate is posted
		// to the dashboard's main thread.
		if (a != null && !a.isFinishing()) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					a.recreate();
				}
			});
		}
	}

	private static synchronized void follow(Context ctx) {
		// Callbacks are registered once per process. A context whose application context is not an
		// Application is never followed.
		if (following || !(ctx.getApplicationContext() instanceof Application)) {
			return;
		}
		following = true;
		((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (isDashboard(activity)) {
					// Kept from creation, so that a dashboard behind another screen can still be
					// reloaded.
					dashboard = new WeakReference<Activity>(activity);
				}
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
				if (isDashboard(activity)) {
					dashboard = new WeakReference<Activity>(activity);
					dashboardResumed = true;
				}
			}

			public void onActivityPaused(Activity activity) {
				if (isDashboard(activity)) {
					dashboardResumed = false;
				}
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
				// Only the dashboard being followed is forgotten; destroying another instance of
				// Main leaves it in place.
				if (dashboard.get() == activity) {
					dashboard = new WeakReference<Activity>(null);
					dashboardResumed = false;
				}
			}
		});
	}

	private static boolean isDashboard(Activity activity) {
		return activity.getClass().getName().equals(DASHBOARD);
	}
}
