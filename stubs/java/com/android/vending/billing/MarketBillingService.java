/*
 * Stand-in for the store's in-app billing service (the Play Store's MarketBillingService, which
 * an app reaches through the store app on a device; the store is not rebuilt here). Billing is
 * supported, and every purchase request is answered unpaid: the purchase is cancelled. Only a
 * test's own call to recordPurchase makes the store sell that product, once.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService {

	/** The purchase states of the store's answers. */
	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;

	/** The products a test has the user pay for, as "package/product". */
	private static final Set<String> payments = new HashSet<String>();
	private static int orders;

	private final String packageName;

	private MarketBillingService(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The store's billing service for the app of the package.
	 */
	public static MarketBillingService bind(String packageName) {
		return new MarketBillingService(packageName);
	}

	public boolean checkBillingSupported() {
		return true;
	}

	/**
	 * Asks the store to sell the product: the answer is the purchase, {"orderId", "productId",
	 * "purchaseState", "purchaseTime"}.
	 */
	public JSONObject requestPurchase(String productId) throws JSONException {
		boolean paid;
		synchronized (payments) {
			paid = payments.remove(packageName + "/" + productId);
			orders++;
		}
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "order" + orders);
		purchase.put("productId", productId);
		purchase.put("purchaseState", paid ? PURCHASED : CANCELED);
		purchase.put("purchaseTime", System.currentTimeMillis());
		return purchase;
	}

	/**
	 * For tests: the user pays for the product at the app's next request for it.
	 */
	public static void recordPurchase(String packageName, String productId) {
		synchronized (payments) {
			payments.add(packageName + "/" + productId);
		}
	}
}
