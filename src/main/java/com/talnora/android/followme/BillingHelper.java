package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's in-app billing. While BillingService runs, the helper reaches the store's billing
 * service; requestPurchase asks the store to sell a product, keeps its answer as latestPurchase
 * and then sends the completed handler a message.
 */
public class BillingHelper {

	private static final String TAG = "BillingHelper";

	/** The store's purchase states, in the order of their codes. */
	public enum PurchaseState {
		/**
		 * Keep this order: a state code is used as the index into values().
		 */
		PURCHASED, CANCELED, REFUNDED
	}

	public static class Purchase {
		public final String orderId;
		public final String productId;
		public final PurchaseState purchaseState;
		public final long purchaseTime;

		Purchase(JSONObject answer) {
			orderId = answer.optString("orderId", null);
			productId = answer.optString("productId", null);
			// An answer without purchaseState reads as CANCELED.
			purchaseState = PurchaseState.values()[answer.optInt("purchaseState", PurchaseState.CANCELED.ordinal())];
			// Zero when the answer has no purchaseTime.
			purchaseTime = answer.optLong("purchaseTime");
		}

		public boolean isPurchased() {
			return purchaseState == PurchaseState.PURCHASED;
		}
	}

	/** The store's answer to the last purchase request. */
	public static Purchase latestPurchase;

	private static MarketBillingService service;
	private static Handler completedHandler;

	/**
	 * Called by BillingService: the store's service, null when the billing service stops.
	 */
	static synchronized void setService(MarketBillingService billingService) {
		service = billingService;
	}

	public static synchronized boolean isBillingSupported() {
		// False while BillingService is not running.
		return service != null && service.checkBillingSupported();
	}

	/**
	 * The handler told when a purchase request has its answer.
	 */
	public static synchronized void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	/**
	 * Asks the store to sell the product; nothing happens while billing is not running.
	 * @param itemId the product (the premium document's server id)
	 */
	public static synchronized void requestPurchase(Context ctx, String itemId) {
		if (service == null) {
			return;
		}
		try {
			// Set before the handler is told, so the handler can read it.
			latestPurchase = new Purchase(service.requestPurchase(itemId));
		} catch (JSONException e) {
			Log.e(TAG, "The store's answer could not be read", e);
			// An unreadable answer leaves latestPurchase as it was and tells no handler.
			return;
		}
		if (completedHandler != null) {
			completedHandler.sendEmptyMessage(0);
		}
	}
}
