/*
 * Hosts a single purchase flow. It must be started with a "productId" extra, and it launches that
 * purchase with itself as host. When the result comes back, it passes the result to the shared
 * helper and closes, so the listener in GameActivity reports to Unity.
 */
package com.dorratec.sniperTerrorist3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SubActivity extends Activity {

	private static final String TAG = "SubActivity";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() returns null for an intent without extras, so the starting intent has to
		// carry "productId".
		String productId = getIntent().getExtras().getString("productId");
		GameActivity.purchaseItem(productId, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// The finish call after this block is reached whether the helper handles the result,
		// declines it or throws.
		try {
			if (GameActivity.mHelper == null) {
				logDebug("mHelper is null!");
				this.finish();
				return;
			}
			// Pass on the activity result to the helper for handling
			if (!GameActivity.mHelper.handleActivityResult(requestCode, resultCode,
					data)) {
				logDebug("mHelper not handled...");
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
				this.finish();
			} else {
				logDebug("onActivityResult handled by IABUtil.");
			}
		} catch (Throwable e) {
			logDebug("Error: " + e.getLocalizedMessage());
		}
		this.finish();
	}

	static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

}
