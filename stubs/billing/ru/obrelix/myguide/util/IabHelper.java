/*
 * Stand-in for the store's in-app billing service, which can't be had here (not the store's code).
 * It answers unpaid: setup succeeds, the inventory holds only what a test recorded with
 * recordPurchase (kept like the store's own records on the phone), and every purchase flow fails. Answers arrive later on the main thread, as the
 * service's would.
 */
package ru.obrelix.myguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;
	private boolean mDisposed = false;

	// The purchases the store knows of on this phone. Only a test's own call records one.
	private static SharedPreferences owned(Context ctx) {
		return ctx.getApplicationContext().getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE);
	}

	public static void recordPurchase(Context ctx, String sku) {
		owned(ctx).edit().putBoolean(sku, true).commit();
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		Map<String, Purchase> purchases = new HashMap<String, Purchase>();
		for (String sku : owned(mContext).getAll().keySet())
			purchases.put(sku, new Purchase(sku, ""));
		final Inventory inventory = new Inventory(purchases);
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
			}
		});
	}

	// No purchase screen is ever started, so no result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}

	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					answer.run();
			}
		});
	}
}
