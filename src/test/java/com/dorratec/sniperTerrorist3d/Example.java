/*
 * Checks nothing: it replays the calls Unity and the harness make and lets ShadowLog print
 * everything to standard output. Each of Unity's calls goes through onUnity, so it runs on its own
 * looper thread before the main looper is drained. Every purchase screen is cancelled, so no
 * purchase ever needs a valid signature, and the run then ends by stopping billing and walking
 * through the harness's buttons.
 */
package com.dorratec.sniperTerrorist3d;

import static com.dorratec.sniperTerrorist3d.BillingTest.answer;
import static com.dorratec.sniperTerrorist3d.BillingTest.idle;
import static com.dorratec.sniperTerrorist3d.BillingTest.register;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// A whole run (mvn -B test -Dtest=Example): Unity's and unpaid Play's part, then the harness's
// buttons, printing the log. Play's purchase screen is answered as by a user who does not pay.
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Started once in run and quit by StopInAppBilling, which is what lets join return.
	 */
	HandlerThread unity = new HandlerThread("Unity");

	// a call from Unity's thread, then what it posted to the main thread
	void onUnity(Runnable call) {
		new Handler(unity.getLooper()).post(call);
		// Idling Unity's looper runs the call, and idling the main looper then delivers what it
		// posted, such as the service connection and async callbacks.
		shadowOf(unity.getLooper()).idle();
		idle();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		register(new UnpaidBillingService(game));
		unity.start();
		onUnity(() -> GameActivity.StartInAppBilling("YOUR_BASE64_ENCODED_PUBLIC_KEY"));
		onUnity(() -> GameActivity.PurchaseItem("android.test.purchased"));
		answer(game, Activity.RESULT_CANCELED, null);
		onUnity(() -> GameActivity.Consume("android.test.purchased"));
		onUnity(() -> GameActivity.RestoreTransactions());
		Intent sub = new Intent(game, SubActivity.class).putExtra("productId", "android.test.purchased");
		answer(Robolectric.buildActivity(SubActivity.class, sub).setup().get(), Activity.RESULT_CANCELED, null);
		// Not idled by hand: join waits until StopInAppBilling quits this looper.
		new Handler(unity.getLooper()).post(() -> GameActivity.StopInAppBilling());
		unity.join();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int button : new int[] {R.id.start, R.id.test_buy, R.id.test_buy_cancel, R.id.buy, R.id.consume}) {
			main.findViewById(button).performClick();
			idle();
			// Only buttons that opened a purchase screen get an answer, and each answer is a
			// cancel.
			if (shadowOf(main).peekNextStartedActivityForResult() != null)
				answer(main, Activity.RESULT_CANCELED, null);
		}
	}
}
