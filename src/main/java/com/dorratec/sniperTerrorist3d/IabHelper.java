/*
 * Wraps Google Play's version 3 in-app billing service for this app's package. startSetup binds
 * the service and keeps its interface in mService only when it reports billing supported, and
 * every later call goes through mService. launchPurchaseFlow, queryInventoryAsync and consumeAsync
 * each claim the single mAsyncOperation slot through flagStartAsync and release it through
 * flagEndAsync before their listener runs. A purchase keeps the slot until handleActivityResult
 * receives Play's answer. Purchase data from Play, whether newly bought or already owned, reaches
 * listeners only after verifiedPurchase checks its signature against mPublicKey. dispose unbinds
 * and drops the service, so setup must succeed again before any further operation.
 */
package com.dorratec.sniperTerrorist3d;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Runs Google Play's in-app billing (version 3): setup, purchase flow, inventory query, consume.
// Query and consume answer through the calling thread's Looper; one async operation at a time.
public class IabHelper {
	// Play's response codes, then the helper's own
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	/**
	 * Used for thrown exceptions, a missing reply, and an OK response whose purchase fails
	 * verification.
	 */
	static final int ERROR = -1;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	private final Context mContext;
	private final String mPublicKey; // base64 X.509 RSA key that signs this app's purchases
	private boolean mDebugLog;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private String mAsyncOperation; // the async operation in progress, or null
	/**
	 * Request code of the purchase flow in progress, which handleActivityResult matches results
	 * against; it starts at 0 until a buy intent is launched.
	 */
	private int mRequestCode;
	/**
	 * Set only when a buy intent is launched; dispose clears it, after which handleActivityResult
	 * returns false.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	// Binds Play's billing service; the listener hears whether in-app billing is supported.
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// This default covers a null binder, which the failed-bind path in startSetup
				// passes on purpose.
				IabResult result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable.");
				try {
					if (binder != null) {
						IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
						result = new IabResult(service.isBillingSupported(3, mContext.getPackageName(), "inapp"),
								"isBillingSupported");
						// mService stays null unless billing is supported, so flagStartAsync
						// refuses every later operation after a failed setup.
						if (result.isSuccess())
							mService = service;
					}
				} catch (Exception e) {
					result = new IabResult(ERROR, e.toString());
				}
				if (mDebugLog)
					Log.d("IabHelper", "Setup: " + result.mMessage);
				// On a failed bind this runs synchronously inside startSetup, before it returns;
				// otherwise it runs when Android delivers the connection, on the main thread.
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				// Until a reconnect sets mService again, flagStartAsync throws
				// IllegalStateException for every new operation.
				mService = null;
			}
		};
		// dispose unbinds the connection even when the bind fails
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When Play can't be bound, the connection is invoked by hand with no binder, so the
		// listener still hears a BILLING_UNAVAILABLE (3) result.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
			mServiceConn.onServiceConnected(null, null);
	}

	// Starts Play's purchase screen for result on act; handleActivityResult finishes the flow.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		// Throws IllegalStateException before anything else if setup has not succeeded or another
		// operation holds the slot; the listener is then not called.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntent = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", developerPayload);
			result = new IabResult(buyIntent.getInt("RESPONSE_CODE"), "Unable to buy " + sku);
			if (result.isSuccess()) {
				// Stored only on success, so a failed launch leaves handleActivityResult with
				// nothing to match.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns still holding the async slot, which only handleActivityResult releases;
				// if startIntentSenderForResult throws, the catch below releases it and reports
				// ERROR.
				return;
			}
		} catch (Exception e) {
			result = new IabResult(ERROR, e.toString());
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	// Finishes the purchase flow with Play's answer; returns false for any other request.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		flagEndAsync();
		// A missing RESPONSE_CODE extra counts as OK; no data at all counts as ERROR.
		int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		Purchase purchase = resultCode != Activity.RESULT_OK || response != RESPONSE_OK ? null
				: verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// For example, RESULT_OK (-1) with response 0 but a signature over other JSON gives a null
		// purchase, so the result is ERROR with "Purchase failed: -1". RESULT_CANCELED gives
		// USER_CANCELED whatever the response is.
		IabResult result = purchase != null ? new IabResult(RESPONSE_OK, "Purchase successful.")
				: resultCode == Activity.RESULT_CANCELED ? new IabResult(RESPONSE_USER_CANCELED, "User canceled.")
				: new IabResult(response == RESPONSE_OK ? ERROR : response, "Purchase failed: " + resultCode);
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The work is posted to the caller's own Looper and runs later on that same thread, so
		// this must be called from a thread that has a Looper.
		Handler handler = new Handler(Looper.myLooper());
		flagStartAsync("queryInventory");
		handler.post(() -> {
			Inventory inventory = new Inventory();
			IabResult result;
			try {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				result = new IabResult(owned.getInt("RESPONSE_CODE"), "getPurchases");
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// A non-OK response skips the loop and leaves the inventory empty. The two lists
				// are paired by index, and a missing list throws inside the try and becomes ERROR.
				for (int i = 0; result.isSuccess() && i < purchases.size(); i++) {
					Purchase purchase = verifiedPurchase(purchases.get(i), signatures.get(i));
					if (purchase != null) // one that fails the check is left out
						inventory.addPurchase(purchase);
				}
			} catch (Exception e) {
				result = new IabResult(ERROR, e.toString());
			}
			// Released before the listener runs, so the listener may start the next operation.
			flagEndAsync();
			listener.onQueryInventoryFinished(result, inventory);
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		Handler handler = new Handler(Looper.myLooper());
		flagStartAsync("consume");
		handler.post(() -> {
			IabResult result;
			try {
				// Only the purchase token is sent, and Play's code comes back unchanged; for
				// example, UnpaidBillingService answers 8 for a token it does not own.
				int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				result = new IabResult(response, "consumePurchase " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(ERROR, e.toString());
			}
			// As in the inventory query, the slot is freed first so the listener can chain another
			// call.
			flagEndAsync();
			listener.onConsumeFinished(purchase, result);
		});
	}

	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// With the listener cleared, a purchase screen still open when dispose runs is no longer
		// finished by handleActivityResult.
		mPurchaseListener = null;
	}

	// An async operation may not start before setup succeeds, nor while another is in progress.
	void flagStartAsync(String operation) {
		// For example, while launchPurchaseFlow holds the slot, queryInventoryAsync throws "Cannot
		// queryInventory: not set up, or launchPurchaseFlow in progress".
		if (mService == null || mAsyncOperation != null)
			throw new IllegalStateException("Cannot " + operation + ": not set up, or " + mAsyncOperation + " in progress");
		mAsyncOperation = operation;
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	// The purchase if Play's signature of its JSON (SHA1withRSA) checks against mPublicKey, else null.
	Purchase verifiedPurchase(String json, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of json, so the string must reach here
			// unchanged.
			verifier.update(json.getBytes("UTF-8"));
			// Purchase's constructor parses the JSON, and a failure there also ends in the catch
			// below.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
		} catch (Exception e) { // no data, a bad key or signature, or bad JSON
			return null;
		}
	}
}
