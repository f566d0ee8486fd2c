/*
 * Setup reports success synchronously, and the constructor keeps neither the context nor the key.
 * Only a result carrying the last launch's request code answers a purchase, and it clears the
 * listener so a second result is ignored. A consume removes the owned entry only when the order
 * ids match.
 */
package com.brarilio.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Stand-in for the in-app billing client and the store behind it: not the billing service.
 * The store answers unpaid: it owns a purchase only where a test's own call to ownForTest put it.
 * The async calls answer on the caller's Looper. */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private static final String TAG = "IabHelper";

	/* The store's owned purchases by sku: they outlive the client, as the store does. */
	private static final Map<String, Purchase> owned = new ConcurrentHashMap<String, Purchase>();

	private boolean debugLog = false;
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/* Tests only: the store owns this purchase, as if it had been paid. */
	public static void ownForTest(Purchase purchase) {
		owned.put(purchase.getSku(), purchase);
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	public void dispose() {
		purchaseListener = null;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		Purchase purchase = owned.get(purchaseSku);
		IabResult result = resultCode == Activity.RESULT_OK && purchase != null
				? new IabResult(true, "Purchase successful.") : new IabResult(false, "Purchase failed: unpaid");
		logDebug(purchaseSku + ": " + result);
		listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory(new HashMap<String, Purchase>(owned));
		new Handler(Looper.myLooper()).post(() -> listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		Purchase ownedPurchase = owned.get(purchase.getSku());
		boolean consumed = ownedPurchase != null && ownedPurchase.getOrderId().equals(purchase.getOrderId())
				&& owned.remove(purchase.getSku(), ownedPurchase);
		IabResult result = consumed ? new IabResult(true, "Successful consume of sku " + purchase.getSku())
				: new IabResult(false, "Item not owned: " + purchase.getSku());
		logDebug(result.toString());
		new Handler(Looper.myLooper()).post(() -> listener.onConsumeFinished(purchase, result));
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
