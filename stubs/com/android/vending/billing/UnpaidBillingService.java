// Stand-in for Google Play's billing service as an unpaid user sees it: billing supported, a buy
// intent given (Play's purchase screen is not here), nothing owned, so consuming answers
// ITEM_NOT_OWNED. Only tests put purchases in owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	public final ArrayList<String> owned = new ArrayList<String>();
	public final ArrayList<String> signatures = new ArrayList<String>();
	private final Context context;

	public UnpaidBillingService(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0 whatever version or type is asked, where Play answers each request on its
		// merits.
		return 0;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Unlike Play, no RESPONSE_CODE is put; Bundle.getInt gives 0 for it, which IabHelper
		// reads as OK.
		Bundle answer = new Bundle();
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < owned.size(); i++) {
			if (owned.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				owned.remove(i);
				signatures.remove(i);
				return 0;
			}
		}
		return 8; // ITEM_NOT_OWNED
	}
}
