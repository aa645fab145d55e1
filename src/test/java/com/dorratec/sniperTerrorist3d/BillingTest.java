/*
 * Drives billing end to end under Robolectric. UnpaidBillingService is registered as the service
 * Android binds for Play, purchases are signed with a fresh RSA pair whose public half goes to
 * StartInAppBilling, and Play's purchase screen is answered through the activity's shadow. What
 * reaches Unity is read back from log lines tagged Unity, which the UnityPlayer stub writes, and
 * the rest of the log is searched for the JSON and messages sent. Each test first resets the
 * static helper and Unity's activity, because these statics outlive a single test.
 */
package com.dorratec.sniperTerrorist3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.stream.Collectors;

// Billing through GameActivity, SubActivity and MainActivity as Unity and the harness call them.
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Generated once for the whole class; every test signs and verifies with the same pair.
	 */
	static KeyPair keys;
	/**
	 * A new service per test, so owned and signatures start empty.
	 */
	UnpaidBillingService play = new UnpaidBillingService(RuntimeEnvironment.getApplication());
	GameActivity game;

	@Before
	public void launchGame() throws Exception {
		if (keys == null)
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		GameActivity.mHelper = null;
		GameActivity.setActivity(null); // StartInAppBilling takes Unity's activity
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	static String json(String sku) {
		return "{\"orderId\":\"o\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t." + sku + "\"}";
	}

	static String sign(String sku) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json(sku).getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/**
	 * Passing a different signedSku gives a signature over other JSON, which verifiedPurchase
	 * rejects.
	 */
	static Intent paidAnswer(String sku, String signedSku) throws Exception {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", json(sku)).putExtra("INAPP_DATA_SIGNATURE", sign(signedSku));
	}

	// Paid: Play owns sku, with the signature of signedSku's JSON.
	void own(String sku, String signedSku) throws Exception {
		// Kept paired by index with signatures, because getPurchases hands both lists to the
		// helper as they are.
		play.owned.add(json(sku));
		play.signatures.add(sign(signedSku));
	}

	static void register(UnpaidBillingService play) {
		// Lets bindService succeed and hand over play's binder, so setup reaches
		// isBillingSupported.
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "b"), play);
	}

	void start() {
		register(play);
		GameActivity.StartInAppBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		idle();
		// Clears setup's log so that unity() reports only what the test itself causes.
		ShadowLog.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Answers Play's purchase screen, started for result on the activity.
	static void answer(Activity activity, int resultCode, Intent data) {
		// Consumes the next pending started-for-result intent, so answers match purchase screens
		// in the order they were launched.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	// The methods called on Unity, in order.
	static String unity() {
		// For example, a line "X.OnPurchaseError {...}" split on dots and spaces gives
		// "OnPurchaseError" at index 1.
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg.split("[. ]")[1]).collect(Collectors.joining(" "));
	}

	static String log() {
		return ShadowLog.getLogs().toString();
	}

	@Test
	public void startSetsUpAndQueriesInventoryOnce() {
		// With no registered service, setup fails and Unity hears OnIabSetupError; mHelper is then
		// cleared to allow another start.
		GameActivity.StartInAppBilling("key"); // no billing service yet
		idle();
		GameActivity.mHelper = null;
		register(play);
		GameActivity.StartInAppBilling("key");
		IabHelper helper = GameActivity.mHelper;
		// A start while a helper exists keeps that helper and only logs "billing already
		// started!".
		GameActivity.StartInAppBilling("key");
		idle();
		assertSame(helper, GameActivity.mHelper);
		assertEquals("OnIabSetupError OnIabSetupFinished OnQueryInventoryFinished", unity());
		assertTrue(log().contains("billing already started!"));
	}

	@Test
	public void purchaseFinishesOnlyWhenPaidAndSigned() throws Exception {
		start();
		GameActivity.PurchaseItem("gold");
		GameActivity.RestoreTransactions(); // refused while the purchase flow is in progress
		idle();
		// Cancelling gives OnPurchaseError, and a signature over ammo's JSON fails verification
		// and gives another. Only the matching signature gives OnPurchaseFinished and then
		// OnPurchaseResponse.
		answer(game, Activity.RESULT_CANCELED, null);
		GameActivity.PurchaseItem("gold");
		answer(game, Activity.RESULT_OK, paidAnswer("gold", "ammo"));
		GameActivity.PurchaseItem("gold");
		answer(game, Activity.RESULT_OK, paidAnswer("gold", "gold"));
		assertEquals("OnPurchaseError OnPurchaseError OnPurchaseFinished OnPurchaseResponse", unity());
		assertTrue(log(), log().contains("\"productId\":\"gold\",\"purchaseState\":\"PURCHASED\""));

		// SubActivity starts its own purchase of productId, is answered on itself, and is expected
		// to finish once the purchase is reported.
		SubActivity sub = Robolectric.buildActivity(SubActivity.class,
				new Intent(game, SubActivity.class).putExtra("productId", "ammo")).setup().get();
		answer(sub, Activity.RESULT_OK, paidAnswer("ammo", "ammo"));
		assertTrue(log().contains("\"productId\":\"ammo\",\"purchaseState\":\"PURCHASED\"") && sub.isFinishing());
	}

	@Test
	public void consumeRemovesWhatIsOwned() throws Exception {
		own("gold", "gold");
		own("ammo", "ammo");
		start();
		play.owned.remove(json("ammo")); // no longer owned on Play
		GameActivity.Consume("gold");
		idle();
		GameActivity.Consume("gold"); // gone from the inventory
		GameActivity.Consume("ammo");
		idle();
		// Ammo reaches Play, which no longer owns it and answers 8; that code appears in the JSON
		// sent with OnConsumeError.
		assertEquals("OnConsumeFinished OnConsumeError", unity());
		assertTrue(log().contains("No purchases to consume!") && log().contains("\"mResponse\":8"));
	}

	@Test
	public void restoreRespondsPerSignedPurchase() throws Exception {
		GameActivity.RestoreTransactions(); // before start: nothing
		own("gold", "gold");
		own("ammo", "ammo");
		// Signed over gold's JSON, so verification drops it and it gets no OnPurchaseResponse.
		own("forged", "gold");
		start();
		GameActivity.RestoreTransactions();
		idle();
		assertEquals("OnQueryInventoryFinished OnPurchaseResponse OnPurchaseResponse", unity());
		assertFalse(log().contains("forged"));
	}

	@Test
	public void stopUnbindsAndStartBuildsANewHelper() throws Exception {
		IabHelper[] stopped = new IabHelper[1];
		HandlerThread unity = new HandlerThread("Unity");
		unity.start();
		// The calls are made from a thread with its own Looper, as Unity's calls are.
		new Handler(unity.getLooper()).post(() -> {
			GameActivity.StartInAppBilling("key");
			stopped[0] = GameActivity.mHelper;
			GameActivity.StopInAppBilling();
		});
		unity.join(); // StopInAppBilling quits the thread's looper
		assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
		start();
		// After a stop, start builds a new helper instead of reusing the stopped one.
		assertNotSame(stopped[0], GameActivity.mHelper);
	}

	@Test
	public void harnessButtonsStartBuyAndConsume() {
		register(play);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// start sets up billing, test_buy opens a purchase screen, and consume is expected to log
		// "Consume: android.test.purchased".
		main.findViewById(R.id.start).performClick();
		idle();
		main.findViewById(R.id.test_buy).performClick();
		answer(main, Activity.RESULT_CANCELED, null);
		main.findViewById(R.id.consume).performClick();
		assertEquals("OnIabSetupFinished OnQueryInventoryFinished OnPurchaseError", unity());
		assertTrue(log().contains("Consume: android.test.purchased"));
	}
}
