/*
 * Reads only productId and orderId; an absent key gives an empty string.
 */
package com.brarilio.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/* Stand-in (see IabHelper): a purchase, as the store's JSON and its signature. */
public class Purchase {
	private final String sku;
	private final String orderId;
	private final String originalJson;
	private final String signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.sku = json.optString("productId");
		this.orderId = json.optString("orderId");
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
