/*
 * Robolectric tests of ConnectivityCheck.isConnected. Each test fakes the active network through
 * the ConnectivityManager shadow, then calls isConnected with one of two listener kinds and
 * records what it hears. One listener only hears that a connection was established. The other
 * hears a connected flag and a captive-portal flag, joined into a "connected/portal" string for
 * comparison. The tests expect a live connection to run the callback at once, and expect both a
 * lost network and a captive portal to skip it and show the "Unable to connect" dialog instead.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckTest {

	private static ConnectivityManager connectivity(Context ctx) {
		return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Builds Wi-Fi info whose detailed state and coarse state agree, so a false flag gives
	 * DISCONNECTED in both places.
	 */
	private static void setConnected(Context ctx, boolean connected) {
		shadowOf(connectivity(ctx)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static String determined(Context ctx) {
		// A one-element array lets the anonymous listener store its answer; it is read right after
		// isConnected returns, so a callback that never runs leaves null.
		final String[] answer = new String[1];
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean captivePortal) {
				answer[0] = isConnected + "/" + captivePortal;
			}
		});
		return answer[0];
	}

	private static boolean established(Context ctx) {
		// Stays false unless onConnectionEstablished runs before isConnected returns.
		final boolean[] established = new boolean[1];
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				established[0] = true;
			}
		});
		return established[0];
	}

	@Test
	public void aConnectionRunsTheWorkAtOnceAndNoConnectionShowsTheDialogInstead() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		setConnected(activity, true);
		assertTrue(established(activity));
		// A live connection must not leave any dialog behind.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("true/false", determined(activity));

		setConnected(activity, false);
		assertFalse(established(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unable to connect to the internet", shadowOf(dialog).getTitle().toString());
		assertEquals("false/false", determined(activity));
	}

	@Test
	public void aCaptivePortalCountsAsNoInternet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		setConnected(activity, true);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
		// The capabilities attach to whatever getActiveNetwork returns, so setConnected has to run
		// first to give the manager an active network.
		shadowOf(connectivity(activity)).setNetworkCapabilities(connectivity(activity).getActiveNetwork(), capabilities);

		assertEquals("true/true", determined(activity));
		assertFalse(established(activity));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
