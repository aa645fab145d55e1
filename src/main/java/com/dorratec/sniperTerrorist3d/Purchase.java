/*
 * Parses Play's purchase JSON once, in the constructor, into fields, keeping the raw JSON and
 * signature beside them. Later calls read only the fields.
 */
package com.dorratec.sniperTerrorist3d;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Play reports it, its JSON and signature. Sent to Unity as JSON.
public class Purchase {

	String mOrderId;
	String mSku;
	long mPurchaseTime;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString and optLong give an empty string or 0 for a missing key, so only text that is
		// not a JSON object throws. The test JSON, which has no purchaseTime or developerPayload,
		// reads as 0 and empty.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
