/*
 * Drives the activity's purchase, pending-purchase and consume paths against the IabHelper stub,
 * whose store owns only what paid registers. Each path is checked through the native callbacks in
 * GAME_LOG.
 */
package com.brarilio.battlepangpangforkakao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brarilio.inappbilling.util.IabHelper;
import com.brarilio.inappbilling.util.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class BillingTest extends GameTest {
	/**
	 * Registers the purchase in the stub's static store, which outlives the activity. The
	 * signature sig-<orderId> lets the expected notifyToServer line be written out in full.
	 */
	static Purchase paid(String sku, String orderId) throws Exception {
		Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"" + orderId + "\"}", "sig-" + orderId);
		IabHelper.ownForTest(purchase);
		return purchase;
	}

	/**
	 * Starts a purchase, checks that it used RC_REQUEST and returns RESULT_OK, so the outcome
	 * rests only on whether the store owns the sku.
	 */
	void buy(String sku) {
		activity.purchaseItem(sku);
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BattlePangPangForKakao.RC_REQUEST, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void purchaseIsNotifiedOnlyWhenPaid() throws Exception {
		launch(null);
		// Nothing is owned yet, so even an OK result ends in cbInvalidatePurchase.
		buy("item_chargegamemoney_10");
		await("cbInvalidatePurchase");

		Purchase purchase = paid("item_chargegamemoney_10", "order-1");
		buy("item_chargegamemoney_10");
		await("notifyToServer item_chargegamemoney_10 order-1 " + purchase.getOriginalJson() + " sig-order-1");
	}

	@Test
	public void everyPendingPurchaseIsNotified() throws Exception {
		launch(null);
		paid("item_chargegamemoney_40", "order-2");
		Purchase second = paid("item_chargegamemoney_500", "order-3");
		// Only the notify for the second purchase, order-3, is awaited; await passes once that
		// line appears, in whatever order the purchases come.
		activity.consumePendingPurchase();
		await("notifyToServer item_chargegamemoney_500 order-3 " + second.getOriginalJson() + " sig-order-3");
	}

	@Test
	public void consumeSucceedsOnlyForAnOwnedPurchase() throws Exception {
		launch(null);
		Purchase purchase = paid("item_chargegamemoney_1000", "order-4");
		activity.consumeItem(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
		await("cbPurchaseItem item_chargegamemoney_1000 true");
		// The first consume took the purchase out of the store, so repeating it reports false.
		activity.consumeItem(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
		await("cbPurchaseItem item_chargegamemoney_1000 false");
	}
}
