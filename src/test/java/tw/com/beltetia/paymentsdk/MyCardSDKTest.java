/*
 * Tests MyCardSDK's payment activity end to end: it fetches the module, opens its screen with
 * request code 9999 and returns the module's answer as JSON. The static helpers await,
 * moduleScreen and answer play the device's part and are shared with FlavoursTest. ModuleServer's
 * version and serving flag, set in start, and its download counter decide what each test sees.
 */
package tw.com.beltetia.paymentsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanrinex.sg2d.android.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import soft_world.mycard.paymentapp.ui.MainActivity;
import stubs.servers.ModuleServer;
import stubs.servers.Servers;
import tw.com.beltetia.paymentsdk.baseLib.Config;
import tw.com.beltetia.paymentsdk.baseLib.PayResultHelper;
import tw.com.beltetia.paymentsdk.baseLib.PaymentCheckTask;
import tw.com.beltetia.paymentsdk.unity.PSDKActivity;

@RunWith(RobolectricTestRunner.class)
public class MyCardSDKTest {
	private Activity app;

	@Before
	public void start() throws Exception {
		Servers.start();
		// Each test starts from version 1 with the module served; the download counter is not
		// reset, so tests compare against its value on entry.
		ModuleServer.version = 1;
		ModuleServer.serving = true;
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Polls until the value is there, running the main looper between polls (Device.idleUntil). */
	public static <T> T await(Supplier<T> value) throws InterruptedException {
		AtomicReference<T> seen = new AtomicReference<T>();
		Device.idleUntil(() -> {
			seen.set(value.get());
			// null and Boolean.FALSE both count as not there yet, so a method reference such as
			// psdk::isFinishing can be awaited.
			return seen.get() != null && !Boolean.FALSE.equals(seen.get());
		});
		return seen.get();
	}

	/** The module screen that the payment activity opens with request code 9999. */
	public static Intent moduleScreen(Activity psdk) throws InterruptedException {
		// Polled because the screen opens only once the module is ready.
		IntentForResult started = await(() -> shadowOf(psdk).getNextStartedActivityForResult());
		assertEquals(9999, started.requestCode);
		assertEquals(Config.MODULE_MAIN, started.intent.getComponent().getClassName());
		return started.intent;
	}

	/** Taps Pay (or back) on the module screen and hands its answer to the payment activity, as the device does. */
	public static void answer(Activity psdk, Intent screen, boolean pay) {
		MainActivity module = Robolectric.buildActivity(MainActivity.class, screen).setup().get();
		// button1 pays; back cancels.
		if (pay)
			module.findViewById(android.R.id.button1).performClick();
		else
			module.onBackPressed();
		// Passes the module screen's result to the payment activity, as onActivityResult would.
		shadowOf(psdk).receiveResult(screen, shadowOf(module).getResultCode(), shadowOf(module).getResultIntent());
	}

	private Activity startPayment(String authCode) {
		// true asks for the test server, which pay() checks through the isTest extra.
		new MyCardSDK(app).StartPayActivityForResult(true, authCode);
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(9999, started.requestCode);
		return Robolectric.buildActivity(PSDKActivity.class, started.intent).setup().get();
	}

	private JSONObject pay(String authCode, int version, int downloads) throws Exception {
		Activity psdk = startPayment(authCode);
		Intent screen = moduleScreen(psdk);
		assertEquals(authCode, screen.getStringExtra("AuthCode"));
		assertTrue(screen.getBooleanExtra("isTest", false));
		assertEquals(version, screen.getIntExtra("Ver", 0));
		// The download total must match, which shows whether this payment fetched the module
		// again.
		assertEquals(downloads, ModuleServer.downloads.get());
		answer(psdk, screen, true);
		assertTrue(psdk.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(psdk).getResultCode());
		return new JSONObject(shadowOf(psdk).getResultIntent().getStringExtra(Config.PaySDK_Result));
	}

	@Test
	public void downloadsTheModuleOnceAndAgainWhenNewer() throws Exception {
		int downloads = ModuleServer.downloads.get();
		// The first payment downloads once; AC1 is unpaid, so payResult is "0".
		assertEquals("0", pay("AC1", 1, downloads + 1).getString("payResult"));
		MainActivity.paidAuthCodes.add("AC2");
		// A paid code reuses the cached module (same count) and gives returnCode "1" and payResult
		// "3".
		JSONObject paid = pay("AC2", 1, downloads + 1);
		assertEquals("1", paid.getString("returnCode"));
		assertEquals("3", paid.getString("payResult"));
		// The cache was cleared and the server has a newer module.
		assertTrue(PaymentCheckTask.moduleFile(app).delete());
		ModuleServer.version = 2;
		// This payment must download again and send Ver 2.
		pay("AC3", 2, downloads + 2);

		Activity psdk = startPayment("AC4");
		// Backing out finishes the payment activity with RESULT_CANCELED.
		answer(psdk, moduleScreen(psdk), false);
		assertTrue(psdk.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(psdk).getResultCode());
	}

	@Test
	public void failedDownloadShowsToastAndCloses() throws Exception {
		ModuleServer.serving = false;
		Activity psdk = startPayment("AC5");
		// With nothing served, the activity shows the load-failure toast and finishes without
		// opening the module screen.
		await(psdk::isFinishing);
		assertEquals("加載失敗，請重新操作。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(psdk).getNextStartedActivityForResult());
	}

	@Test
	public void payResultHelperKeepsOneResultPerAuthCode() {
		PayResultHelper helper = new PayResultHelper(RuntimeEnvironment.getApplication());
		helper.savePayResult("AC1", "first");
		helper.savePayResult("AC1", "second");
		helper.savePayResult("AC2", "other");
		// A second save for the same auth code replaces the first; an unknown code gives "".
		assertEquals("second", helper.getPayResult("AC1"));
		assertEquals("", helper.getPayResult("AC3"));
		helper.close();
	}
}
