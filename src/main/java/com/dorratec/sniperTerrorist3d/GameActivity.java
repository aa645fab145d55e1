/*
 * Bridges in-app billing to Unity through static state shared by every caller: the helper in
 * mHelper, the host activity, and a cached Inventory in mInventory. StartInAppBilling has to run
 * first, since every other entry point returns early while mHelper is null. A successful setup
 * reports to Unity and then queries owned items, which fills mInventory, and Consume relies on
 * that cache. Each asynchronous answer reaches one of the three static listeners. Each listener
 * turns the answer into JSON with Gson and sends it to the "SochoSdk" Unity object by
 * UnitySendMessage. A purchase flow's result reaches the helper only if the activity that launched
 * it forwards onActivityResult to mHelper.handleActivityResult.
 */
package com.dorratec.sniperTerrorist3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

//GameActivity - a subclass of UnityPlayerActivity that bridges in-app billing
//to the Unity side
public class GameActivity extends UnityPlayerActivity {	
	private static final String TAG = "UnityAndroidInterface";
	
	/**
	 * Receives every UnitySendMessage in this class; the second argument names the method called
	 * on that object.
	 */
	private static final String gameObjectName = "SochoSdk";

	// The helper object
	public static IabHelper mHelper = null;


	
	//used this to get the activity.
	private static Activity activity = null;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	// The current Inventory object
	private static Inventory mInventory;

	// Called when a purchase flow finishes
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failure or a null purchase goes to OnPurchaseError as the serialized IabResult and
		// stops there; a success is cached so that Consume can find it, then reported twice.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure() || purchase==null) {
				logDebug("Error purchasing: " + result);
				try{
			    	Gson gson = new Gson();
			    	String jsondata = gson.toJson(result, IabResult.class);
			    	UnityPlayer.UnitySendMessage(gameObjectName, "OnPurchaseError", jsondata);
				}catch(Throwable e){
					logDebug("Error: "+e.getLocalizedMessage());
				}
				return;
			}

			// mInventory is only assigned by a successful inventory query, so a purchase finishing
			// before one has run would otherwise have no cache to go into.
			if (mInventory==null){
				mInventory = new Inventory();
			}
			mInventory.addPurchase(purchase);
			
			// Json object to pass to unity
			try{
		    	Gson gson = new Gson();
		    	String jsondata = gson.toJson(purchase, Purchase.class);
		    	
		    	// Unity gets the full Purchase on OnPurchaseFinished and the flat PurchaseInfo
		    	// form on OnPurchaseResponse, the same shape the inventory query sends for each
		    	// owned item.
		    	UnityPlayer.UnitySendMessage(gameObjectName, "OnPurchaseFinished", jsondata);
		    	UnityPlayer.UnitySendMessage(gameObjectName, "OnPurchaseResponse", PurchaseToJSON(purchase));
			}catch(Throwable e){
				logDebug("Error: "+e.getLocalizedMessage());
			}
			logDebug("Purchase successful.");
		}
	};

	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// On success the SKU is erased from the cache, so a second Consume for the same product
		// finds nothing and returns early; on failure the purchase stays cached and the IabResult
		// goes to OnConsumeError.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// successfully consumed, so drop it from the inventory and tell Unity
				logDebug("Consumption successful. Provisioning.");
				mInventory.erasePurchase(purchase.getSku());
				try{
			    	UnityPlayer.UnitySendMessage(gameObjectName, "OnConsumeFinished", PurchaseToJSON(purchase));
				}catch(Throwable e){
					logDebug("Error: "+e.getLocalizedMessage());
				}
			}
			else {
		    	Gson gson = new Gson();
		    	String jsondata = gson.toJson(result, IabResult.class);
				logDebug("Error while consuming: " + result);
				try{
					UnityPlayer.UnitySendMessage(gameObjectName, "OnConsumeError", jsondata);
				}catch(Exception e){
					logDebug("Error: "+e.getLocalizedMessage());
				}
			}
			logDebug("End consumption flow.");
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// A failed query sends nothing to Unity and leaves the previous cache in place; a
		// successful one replaces the cache as a whole and reports it.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			mInventory = inventory;
			
			try{
		    	Gson gson = new Gson();
		    	
		    	String jsondata = gson.toJson(inventory, Inventory.class);
		    	UnityPlayer.UnitySendMessage(gameObjectName, "OnQueryInventoryFinished", jsondata);
		    	
		    	// Send fragmented purchase broadcast
		    	for (Purchase p : inventory.mPurchaseMap.values() ){
		    		// Each owned purchase is sent inside its own try, so one failed send does not
		    		// stop the rest.
		    		try{
		    			UnityPlayer.UnitySendMessage(gameObjectName, "OnPurchaseResponse", PurchaseToJSON(p));
		    		}catch(Exception e){
		    			logDebug("Error: "+e.getLocalizedMessage());
		    		}
		    	}
			}catch(Throwable e){
				logDebug("Error: "+e.getLocalizedMessage());
			}

			logDebug("Query inventory was successful.");
		}
	};
	
	///////////////////////////////////////////
	//            static methods             //
	///////////////////////////////////////////
	
	

	public static void StartInAppBilling(String base64EncodedPublicKey) {
		logDebug("StartInAppBilling");

		//if activity is null then get it from UnityPlayer
		if (activity == null) {
			// This activity supplies the application context for the helper and hosts flows
			// started by PurchaseItem, so setActivity must be called before this method if another
			// host is wanted.
			Log.i(TAG,"activity is null setting to unity's activity");
			activity = UnityPlayer.currentActivity;
		}

		if (GameActivity.mHelper != null) {
			// A second call is ignored while a helper exists; StopInAppBilling clears mHelper so
			// billing can be started again.
			Log.i(TAG, "StartInAppBilling - billing already started!");
			return;
		}

		logDebug("Creating IAB helper.");
		// the calling thread may already have a looper
		try {
			// Looper.prepare throws when the thread already has a looper, so the empty catch lets
			// both cases go on to create the helper.
			Looper.prepare();
		} catch (Throwable e) {
		}
		
		mHelper = new IabHelper(activity.getApplicationContext(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		
		// Listener that's called when the billing setup finishes
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Setup failure is reported to OnIabSetupError and ends here; success is reported to
			// OnIabSetupFinished and then loads owned purchases into mInventory.
			public void onIabSetupFinished(IabResult result) {
				logDebug("Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					logDebug("Problem setting up in-app billing: " + result);
					try{
						Gson gson = new Gson();
						String jsondata = gson.toJson(result, IabResult.class);
						UnityPlayer.UnitySendMessage(gameObjectName, "OnIabSetupError", jsondata);
					}catch(Throwable e){
						logDebug("Error: "+e.getLocalizedMessage());
					}
					return;
				} else {
					logDebug("Setup successful.");
				}
				
				try{
					Gson gson = new Gson();
					String jsondata = gson.toJson(result, IabResult.class);
					UnityPlayer.UnitySendMessage(gameObjectName, "OnIabSetupFinished", jsondata);
				}catch(Throwable e){
					logDebug("Error: "+e.getLocalizedMessage());
				}
				
				RestoreTransactions();
			}
		});
	}

	
	///////////////////////////////////////////
	//         Unity-callable methods        //
	///////////////////////////////////////////
	
	public static void purchaseItem(String productId, Activity hostActivity) {
		// Variant used by SubActivity: the flow is hosted by hostActivity rather than the stored
		// activity.
		logDebug("PurchaseItem: "+productId);

		if (mHelper == null) return;

		// Every flow sends an empty developer payload, which PurchaseToJSON later copies into
		// purchasePayload.
		String payload = "";

		try {
			mHelper.flagEndAsync();
			// The result goes to hostActivity's onActivityResult, which has to forward it to
			// mHelper.
			mHelper.launchPurchaseFlow(hostActivity, productId, 
					RC_REQUEST,mPurchaseFinishedListener, payload);

		} catch (Exception e) {
			logDebug("purchaseItem error: "+ e.getLocalizedMessage());
		}
	}
	
	/**
	 * Hosts the flow on the stored activity; GameActivity and MainActivity both forward their
	 * activity results to mHelper.
	 */
	public static void PurchaseItem(String productId) {
		logDebug("PurchaseItem: "+productId);

		if (mHelper == null) return;

		String payload = "";

		try {
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(activity, productId, 
					RC_REQUEST,mPurchaseFinishedListener, payload);

		} catch (Exception e) {
			logDebug("purchaseItem error: "+ e.getLocalizedMessage());
		}

	}

	/**
	 * Works only on a purchase already cached by an inventory query or a finished purchase; the
	 * outcome arrives at mConsumeFinishedListener.
	 */
	public static void Consume(String productId) {
		logDebug("Consume: "+productId);

		if (mHelper == null) return;
		if (mInventory == null) return; // It don't has any purchases
		
		try {
			Purchase purchase = mInventory.getPurchase(productId);
			if(purchase == null){
				Log.i(TAG, "No purchases to consume!");
				return;
			}
			
			mHelper.flagEndAsync();
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			
		} catch (Exception e) {
			logDebug("Consume error: "+ e.getLocalizedMessage());
		}
	}
	
	/**
	 * Runs automatically after a successful setup and can be called again to resync mInventory and
	 * Unity with the store.
	 */
	public static void RestoreTransactions(){
		logDebug("RestoreTransactions");

		if (mHelper == null) return;

		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);

		} catch (Exception e) {
			logDebug("RestoreTransactions error: "+ e.getLocalizedMessage());
		}
	}


	// Disposes of the billing helper and quits the current thread's looper
	public static void StopInAppBilling() {
		if (mHelper != null)
			mHelper.dispose();
		// With mHelper null, every Unity-callable method returns early, and StartInAppBilling will
		// build a new helper.
		mHelper = null;

		// Quits the calling thread's looper, which is the one Looper.prepare created only if this
		// runs on the same thread as StartInAppBilling.
		if (Looper.myLooper() != null)
			Looper.myLooper().quit();
	}
	
	
	///////////////////////////////////////////
	//         Internal methods              //
	///////////////////////////////////////////
	
	static void logDebug(String msg) {
		Log.d(TAG, msg);
	}
	
	public static void setActivity(Activity act) {
		activity=act;
	}
	
	/**
	 * purchaseState is always "PURCHASED" because callers pass only successful or owned purchases;
	 * if building or serializing throws, the empty string is returned and sent as is.
	 */
	static String PurchaseToJSON(Purchase purchase){
		String msg = "";
		try{
			Gson gson = new Gson();
			PurchaseInfo pi = new PurchaseInfo();
			pi.orderId = purchase.getOrderId();
			pi.productId = purchase.getSku();
			pi.purchaseState = "PURCHASED";
			pi.purchasePayload = purchase.getDeveloperPayload();
			pi.purchaseTime = purchase.getPurchaseTime();
	    	msg = gson.toJson(pi, PurchaseInfo.class);
		}catch(Throwable e){
			logDebug("Error: "+e.getLocalizedMessage());
		}
		return msg;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// Request codes the helper does not recognize get the default handling through super.
		if (GameActivity.mHelper != null){
			if (!GameActivity.mHelper.handleActivityResult(
						requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
			else
				Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

}
