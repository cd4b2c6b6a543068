package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Tells whether the device can reach the internet before a screen goes online. The answer comes
 * at once, on the calling thread, from the state the platform keeps: a connected active network,
 * and whether that network is held by a captive portal (a Wi-Fi sign-in page), which the platform
 * detects from Android 6.0 on.
 */
public class ConnectivityCheck {

	/**
	 * For work that needs the internet: it runs only when there is a connection; otherwise the
	 * user is told that a connection is required.
	 */
	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	/**
	 * For screens that handle both answers themselves.
	 */
	public interface ConnectivityDeterminedListener2 {
		/**
		 * @param isConnected whether a network is connected
		 * @param captivePortal whether that network is held by a captive portal, so the internet
		 * cannot be reached through it yet
		 */
		void onConnectionDetermined(boolean isConnected, boolean captivePortal);
	}

	public static void isConnected(Context ctx, ConnectivityDeterminedListener listener) {
		// Both must hold: a network held by a portal counts as connected but cannot reach the
		// internet.
		if (networkConnected(ctx) && !behindCaptivePortal(ctx)) {
			listener.onConnectionEstablished();
		} else {
			// When there is no connection the listener is never called.
			showConnectivityRequiredDialog(ctx);
		}
	}

	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener) {
		boolean connected = networkConnected(ctx);
		// captivePortal is checked only when a network is connected, so it is never true without
		// one.
		listener.onConnectionDetermined(connected, connected && behindCaptivePortal(ctx));
	}

	public static void showConnectivityRequiredDialog(Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"))
				.setMessage(SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."))
				.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null)
				.show();
	}

	private static boolean networkConnected(Context ctx) {
		NetworkInfo info = connectivityManager(ctx).getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	private static boolean behindCaptivePortal(Context ctx) {
		// getActiveNetwork does not exist before Android 6.0, so no portal is reported there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		ConnectivityManager cm = connectivityManager(ctx);
		Network network = cm.getActiveNetwork();
		// A network that has just gone away can have no capabilities; that counts as no portal.
		NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
	}

	private static ConnectivityManager connectivityManager(Context ctx) {
		return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
