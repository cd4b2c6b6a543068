package com.talnora.android.followme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

/**
 * Connects BillingHelper to the store's billing service while it runs; the screens that sell
 * start it.
 */
public class BillingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound as soon as the service is created, so BillingHelper has it before a screen asks to
		// buy.
		BillingHelper.setService(MarketBillingService.bind(getPackageName()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to it; the screens start it.
		return null;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so requestPurchase does nothing once the service has gone.
		BillingHelper.setService(null);
		super.onDestroy();
	}
}
