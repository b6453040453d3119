/*
 * Runs a payment through each host-engine entry point (Unity, AIR and Corona) and checks the
 * request extras each one sends and how the outcome comes back to the host. pay, together with
 * MyCardSDKTest's moduleScreen and answer, plays the device's part: it starts the activity the
 * host asked for, lets it open the module screen, taps Pay or back, and feeds each result back up
 * the chain. The servers must run and the module must be served before any payment starts.
 */
package tw.com.beltetia.paymentsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.beltetia.paymentsdk.MyCardSDKTest.answer;
import static tw.com.beltetia.paymentsdk.MyCardSDKTest.moduleScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import soft_world.mycard.paymentapp.ui.MainActivity;
import stubs.servers.ModuleServer;
import stubs.servers.Servers;
import tw.com.beltetia.paymentsdk.ane.MyCardExtension;
import tw.com.beltetia.paymentsdk.unity.MyCardSDK;
import tw.com.beltetia.sdk.libs.MyCardCoronaApplication;

@RunWith(RobolectricTestRunner.class)
public class FlavoursTest {

	@Before
	public void start() throws Exception {
		Servers.start();
		ModuleServer.serving = true;
	}

	/** Runs the payment activity that host started for a result, paying or backing out on the module screen. */
	private static Intent pay(Activity host, Class<? extends Activity> psdkClass, boolean pay) throws Exception {
		// Takes the host's pending request; the payment activity is built from its intent as the
		// system would build it.
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		Activity psdk = Robolectric.buildActivity(psdkClass, started.intent).setup().get();
		Intent screen = moduleScreen(psdk);
		answer(psdk, screen, pay);
		// Hands the payment activity's result code and intent back to the host.
		shadowOf(host).receiveResult(started.intent, shadowOf(psdk).getResultCode(), shadowOf(psdk).getResultIntent());
		return screen;
	}

	private static String lastMessage() {
		// The newest message sent to Unity; fails if none was sent.
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void unity() throws Exception {
		MyCardSDK unity = Robolectric.buildActivity(MyCardSDK.class).setup().get();
		MyCardSDK.SetIsTestServer("false");
		MyCardSDK.SetOtherSetting("Server 1");
		// The JSON array of params becomes a Count extra and one ParamN extra per entry, here
		// Param0 "a" and Param1 "b".
		MyCardSDK.StartPayment("Shop", "AC1", "[{\"Param\":\"a\"},{\"Param\":\"b\"}]");
		Intent screen = pay(unity, tw.com.beltetia.paymentsdk.unity.PSDKActivity.class, true);
		assertEquals(2, screen.getIntExtra("Count", 0));
		assertEquals("a", screen.getStringExtra("Param0"));
		assertEquals("b", screen.getStringExtra("Param1"));
		assertFalse(screen.getBooleanExtra("isTest", true));
		assertEquals("Server 1", screen.getStringExtra("Other"));
		// A paid run sends PayCompleted to the Shop object with JSON containing payResult "0";
		// backing out, below, sends PayCancel.
		assertTrue(lastMessage(), lastMessage().matches("Shop\\.PayCompleted\\(\\{.*\"payResult\":\"0\".*\\}\\)"));
		MyCardSDK.StartPayment("Shop", "AC2");
		pay(unity, tw.com.beltetia.paymentsdk.unity.PSDKActivity.class, false);
		assertEquals("Shop.PayCancel(Pay Cancel)", lastMessage());
		// A result given directly with request code 9999 is forwarded as PayCompleted with the
		// PaySdkResult text unchanged.
		MyCardSDK.MyCardSDKActivityResult(9999, Activity.RESULT_OK, new Intent().putExtra("PaySdkResult", "{}"));
		assertEquals("Shop.PayCompleted({})", lastMessage());

		MyCardSDK.ShowDialog("Title", "Content");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Content", shadowOf(dialog).getMessage());
	}

	@Test
	public void air() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext context = new MyCardExtension().createContext("");
		context.activity = host;
		// Registered once before any payment, so the outcomes below reach context.events.
		context.getFunctions().get("RegisterReceiverFunction").call(context, new FREObject[0]);
		for (boolean paid : new boolean[] { true, false }) {
			context.getFunctions().get("StartPayment").call(context, new FREObject[] { FREObject.newObject("AC1"),
					FREObject.newObject(true), FREObject.newObject("Other"), FREObject.newObject("p") });
			Activity psdk = Robolectric.buildActivity(tw.com.beltetia.paymentsdk.ane.PSDKActivity.class,
					shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
			Intent screen = moduleScreen(psdk);
			assertEquals("p", screen.getStringExtra("Param0"));
			// The module's result is given straight to the payment activity; paid picks OK or
			// CANCELED.
			shadowOf(psdk).receiveResult(screen, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					new Intent().putExtra("PaySdkResult", "{\"returnCode\":\"1\"***}"));
			// Runs the main looper so each outcome is delivered before the next pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One success event carrying the returnCode JSON, then a canceled event with empty text.
		assertEquals("[MyCardSDK_Payment_sucessed:{\"returnCode\":\"1\"}, MyCardSDK_Payment_Canceled:]", context.events.toString());
	}

	private static String lua(LuaState L, String chunk) {
		// Loads the chunk and calls it with no arguments and one result; checkString fails unless
		// that result is a string, which is why the setup chunks end with return ''.
		L.load(chunk, "=test");
		L.call(0, 1);
		String value = L.checkString(-1);
		// Pops the result so the Lua stack stays balanced across calls.
		L.pop(1);
		return value;
	}

	/**
	 * Corona runs need MyCardCoronaApplication as the application class.
	 */
	@Test
	@Config(application = MyCardCoronaApplication.class)
	public void corona() throws Exception {
		CoronaActivity corona = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		LuaState L = corona.getRuntime().getLuaState();
		lua(L, "function PayCompleted(r) result = r end return ''");
		// Two-argument form: isTest comes from the first argument, and Other defaults to "NULL".
		lua(L, "mycardsdk:MyCardSDKPayFunction('false', 'AC1') return ''");
		// peek leaves the request queued so pay() can still take it.
		Intent request = shadowOf(corona).peekNextStartedActivityForResult().intent;
		assertFalse(request.getBooleanExtra("isTest", true));
		assertEquals("NULL", request.getStringExtra("Other"));
		pay(corona, tw.com.beltetia.paymentsdk.corona.PSDKActivity.class, true);
		// AC1 is not marked paid, so result is "Not paid", while the stored pay result for AC1
		// holds payResult "0".
		assertEquals("Not paid", lua(L, "return result"));
		assertTrue(lua(L, "return mycardsdk.MyCardSDKGetPayResult('AC1')").contains("\"payResult\":\"0\""));

		// Marked paid, so the module answers with returnCode "1" and PayCompleted receives "1".
		MainActivity.paidAuthCodes.add("AC2");
		// Three-argument form: Other comes first and the auth code last.
		lua(L, "mycardsdk:MyCardSDKPayFunction('Beta', 'true', 'AC2') return ''");
		request = shadowOf(corona).peekNextStartedActivityForResult().intent;
		assertEquals("Beta", request.getStringExtra("Other"));
		assertEquals("AC2", request.getStringExtra("AuthCode"));
		pay(corona, tw.com.beltetia.paymentsdk.corona.PSDKActivity.class, true);
		assertEquals("1", lua(L, "return result"));

		lua(L, "mycardsdk:MyCardSDKPayFunction('false', 'AC3') return ''");
		Activity psdk = Robolectric.buildActivity(tw.com.beltetia.paymentsdk.corona.PSDKActivity.class,
				shadowOf(corona).getNextStartedActivityForResult().intent).setup().get();
		// An unreadable PaySdkResult sets result to "-999".
		shadowOf(psdk).receiveResult(moduleScreen(psdk), Activity.RESULT_OK, new Intent().putExtra("PaySdkResult", "unreadable"));
		assertEquals("-999", lua(L, "return result"));
	}
}
