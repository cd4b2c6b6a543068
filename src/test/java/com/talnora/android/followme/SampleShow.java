package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The sample show of the stub server, opened the way ShowDetail opens a show and synced the way
 * LaunchScreen syncs it.
 */
public class SampleShow {

	public static final String ABBREVIATION = "test-show";

	/**
	 * Checked exceptions from starting the server are wrapped, so callers need not declare them.
	 */
	public static StubServer server() {
		try {
			return StubServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Makes the sample show the open one, with no data yet.
	 */
	public static Context open() {
		server();
		Context ctx = RuntimeEnvironment.getApplication();
		// Databases are reset before the abbreviation is set, so every test starts without show
		// data.
		ShellUtils.resetDatabases(ctx);
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", ABBREVIATION).commit();
		ShellUtils.getFilesDir(ctx).mkdirs();
		return ctx;
	}

	public static Context sync() {
		Context ctx = open();
		// The test fails at once if the sync reports failure.
		assertTrue(SyncEngine.syncShow(ctx, null));
		return ctx;
	}
}
