/*
 * A test screen whose buttons drive GameActivity's billing bridge. It starts billing with itself
 * as host, and it buys, cancels or consumes the test product.
 */
package com.dorratec.sniperTerrorist3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	// Play's purchase answers, handed to the helper as in GameActivity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees the result first; with no helper or an unhandled request code, the
		// default handling runs.
		if (GameActivity.mHelper == null || !GameActivity.mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void onStartClick(View v){
		Log.d("App", "Test");
		// Set before starting billing so that later PurchaseItem flows launch from this screen and
		// their results come back to its onActivityResult.
		GameActivity.setActivity(this);
		GameActivity.StartInAppBilling("YOUR_BASE64_ENCODED_PUBLIC_KEY");
	}
	
	public void onTestBuyClick(View v){
		Log.d("App", "TestBuy");
		GameActivity.PurchaseItem("android.test.purchased");
	}
	
	public void onTestBuyCancelClick(View v) {
		Log.d("App", "onTestBuyCancelClick");
		GameActivity.PurchaseItem("android.test.canceled");
	}
	
	public void onBuyClick(View v){
		Log.d("App", "Buy");
	}
	
	public void onConsumeClick(View v){
		Log.d("App", "onConsumeClick");
		// Does nothing unless a test purchase or an inventory query has already cached this
		// product.
		GameActivity.Consume("android.test.purchased");
	}
}
