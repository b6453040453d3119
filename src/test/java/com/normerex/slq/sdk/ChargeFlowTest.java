/*
 * Walks the payment flow that showCharge starts: the area screen, the channel screen, the
 * per-channel price picker, then the pay page of each channel (WebOfMolActivity, CodapayActivity,
 * PSDKActivity). Tests check the order each step records in SdkStore and the callback the listener
 * hears. Robolectric only records activity starts, so the helpers take each started intent, build
 * its activity by hand, and hand its result back to the screen that asked through receiveResult.
 * rec turns every callback into a "kind json" string in heard, and heard(kind) takes those strings
 * off the front, so each test also checks the order of the callbacks. start leaves token tok1 for
 * alice01 both on the server and in preferences before init.
 */
package com.normerex.slq.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.beltetia.paymentsdk.MyCardSDKTest.await;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrinex.sg2d.android.Device;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import soft_world.mycard.paymentapp.ui.MainActivity;
import stubs.servers.ModuleServer;
import stubs.servers.SdkStore;
import stubs.servers.Servers;
import tw.com.beltetia.mycardsdk.R;
import tw.com.beltetia.paymentsdk.MyCardSDKTest;
import tw.com.beltetia.paymentsdk.unity.PSDKActivity;

@RunWith(RobolectricTestRunner.class)
public class ChargeFlowTest {
	private Activity app;
	/**
	 * A queue of the callbacks, oldest first; heard(kind) consumes it from the front.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final NGListener rec = new NGListener() {
		public void onSuccess(String data) {
			heard.add("success " + data);
		}

		public void onProcess(String data) {
			heard.add("process " + data);
		}

		public void onFail(String data) {
			heard.add("fail " + data);
		}

		public void onDismiss() {
			heard.add("dismiss {}");
		}
	};

	@Before
	public void start() throws Exception {
		Servers.start();
		SdkStore.reset();
		ModuleServer.serving = true;
		app = Robolectric.buildActivity(Activity.class).setup().get();
		// As a login would have left it.
		SdkStore.tokens.put("tok1", "alice01");
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(app);
		config.loadConfig();
		config.setString("access_token", "tok1");
		// init runs after the token is in place, as it would after a login.
		NGSdkManager.getInstance().init(app, SdkStore.APP_ID, SdkStore.APP_CLIENT_SECRET, "pm", "cm");
	}

	/** The next thing the listener heard, which must be kind. */
	private JSONObject heard(String kind) throws Exception {
		// Waits until an entry is there and removes it, so consecutive calls read consecutive
		// callbacks.
		String next = await(() -> heard.isEmpty() ? null : heard.remove(0));
		// The entry itself is the assertion message, so a wrong kind shows what was actually
		// heard.
		assertTrue(next, next.startsWith(kind + " "));
		// Everything after "kind " is parsed as JSON, e.g. "fail {...}" with kind "fail".
		return new JSONObject(next.substring(kind.length() + 1));
	}

	/** The latest start, once it is of class c. */
	private IntentForResult started(Class<?> c) throws Exception {
		return await(() -> {
			// Only the head of the started-for-result queue is inspected, and it is taken off only
			// when it is of class c, so a start of another class at the head keeps this waiting.
			IntentForResult r = shadowOf(app).peekNextStartedActivityForResult();
			if (r == null || !r.intent.getComponent().getClassName().equals(c.getName()))
				return null;
			return shadowOf(app).getNextStartedActivityForResult();
		});
	}

	private static <T extends Activity> T build(Class<T> c, Intent it) {
		// The activity goes through create, start and resume, as the real launch would.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** showCharge, then the area row on the region screen: the channel screen it opens. */
	private PayActivityChannel open(int area) throws Exception {
		// showCharge receives the platform list as PAY_PLATFORMS, and the area screen gets it
		// unchanged as "platform".
		NGSdkManager.getInstance().showCharge(rec, new Intent().putExtra("PAY_PLATFORMS", "google,mycard2,mol,coda")
				.putExtra("ORDER_NO", "G1").putExtra("ORDER_NAME", "Coins").putExtra("NOTIFY_URL", "https://game.example/n").putExtra("EXTEND", "r9"));
		Intent it = started(PayActivityArea.class).intent;
		assertEquals("google,mycard2,mol,coda", it.getStringExtra("platform"));
		PayActivityArea screen = build(PayActivityArea.class, it);
		// Picking an area finishes the region screen and starts PayActivityChannel, which is built
		// from that start.
		screen.findViewById(area).performClick();
		assertTrue(screen.isFinishing());
		return build(PayActivityChannel.class, started(PayActivityChannel.class).intent);
	}

	/** Taps the channel row, then the price row on the picker it opens, and hands the picker's answer back. */
	private Activity pick(PayActivityChannel ch, int row, String price) throws Exception {
		ch.findViewById(row).performClick();
		// The channel row starts its picker for a result; the picker's class is read from the
		// intent.
		IntentForResult req = shadowOf(ch).getNextStartedActivityForResult();
		Activity picker = build(Class.forName(req.intent.getComponent().getClassName()).asSubclass(Activity.class), req.intent);
		// Price rows are found by their tag, e.g. "2" on the MOL picker.
		picker.getWindow().getDecorView().findViewWithTag(price).performClick();
		// The picker's result code and intent go back to the channel screen, as Android would
		// deliver them.
		shadowOf(ch).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	/** The tags of the visible rows beside the view row. */
	private static String visible(Activity a, int row) {
		// The row's siblings are the other channel rows; the visible tagged ones are joined with
		// commas, e.g. "1,3".
		ViewGroup rows = (ViewGroup) a.findViewById(row).getParent();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View v = rows.getChildAt(i);
			if (v.getTag() != null && v.getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? "," : "").append(v.getTag());
		}
		return s.toString();
	}

	@Test
	public void showChargeOffersTheChannelsOfEachAreaOrTheServersRefusal() throws Exception {
		// Each area leaves a different set of channel rows visible.
		assertEquals("1,3", visible(open(R.id.item_Malysia), R.id.item_googlewallet));
		assertEquals("1,5,6,7", visible(open(R.id.item_Indonesia), R.id.item_googlewallet));
		assertEquals("1,2", visible(open(R.id.item_gat), R.id.item_googlewallet));

		// Re-initialising with a wrong secret makes the server refuse the charge, and its message
		// appears in a dialog.
		NGSdkManager.getInstance().init(app, SdkStore.APP_ID, "not-the-client-secret", "pm", "cm");
		NGSdkManager.getInstance().showCharge(rec, new Intent().putExtra("PAY_PLATFORMS", "google"));
		assertEquals("Invalid sign (1001)", shadowOf(Device.nextDialog(null)).getMessage().toString());
	}

	/** A fresh MOL page for the order, whose bridge the page calls with state. */
	private WebOfMolActivity molPage(Intent mol, int state) {
		WebOfMolActivity page = build(WebOfMolActivity.class, mol);
		WebView web = page.findViewById(R.id.vxinyou_wv_mol);
		assertEquals(mol.getStringExtra("payUrl"), shadowOf(web).getLastLoadedUrl());
		// A negative state leaves the bridge uncalled, so the page waits as it would before
		// paying.
		if (state >= 0)
			((WebOfMolActivity.CallBack) shadowOf(web).getJavascriptInterface("java")).onCallBack(state, 0, "");
		return page;
	}

	@Test
	public void molPaysOnItsPageAndAsksTheServer() throws Exception {
		PayActivityChannel ch = open(R.id.item_Malysia);
		// Price row "2" on the MOL picker becomes an order of 150 MY on the server, carrying the
		// stored token.
		pick(ch, R.id.item_Mol, "2");
		Intent mol = started(WebOfMolActivity.class).intent;
		SdkStore.Order o = SdkStore.orders.get(mol.getStringExtra("tradeNo"));
		assertEquals("mol 150 MY tok1", o.platform + " " + o.fields.get("order_money") + " " + o.fields.get("country") + " " + o.fields.get("access_token"));
		WebOfMolActivity page = molPage(mol, 1);
		// State 1 while the order is still unpaid gives process 9000, and both the page and the
		// channel screen finish.
		assertEquals(9000, heard("process").getInt("errorNum"));
		assertTrue(page.isFinishing() && ch.isFinishing());
		// With the order marked paid the same state gives 8022; with payStatus 2 it gives 8021
		// with state false.
		o.payStatus = 1;
		molPage(mol, 1);
		assertEquals(8022, heard("success").getInt("errorNum"));
		o.payStatus = 2;
		molPage(mol, 1);
		JSONObject failed = heard("fail");
		assertEquals(8021, failed.getInt("errorNum"));
		assertFalse(failed.getBoolean("state"));
		// Bridge state 0 also ends in 8021 and finishes the page.
		page = molPage(mol, 0);
		assertEquals(8021, heard("fail").getInt("errorNum"));
		assertTrue(page.isFinishing());
		page = molPage(mol, -1);
		// Back with no callback asks for confirmation, and its positive button dismisses.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		heard("dismiss");
		assertTrue(page.isFinishing());
	}

	@Test
	public void codaOrdersPerAreaAndAsksAfterItsPage() throws Exception {
		PayActivityChannel ch = open(R.id.item_Indonesia);
		// Price tag "4" becomes 250000 IDR; the picker shows four rows.
		Activity picker = pick(ch, R.id.item_codapay_telkomsel, "4");
		assertEquals("1,2,3,4", visible(picker, R.id.item_coda_ind5));
		IntentForResult coda = started(CodapayActivity.class);
		SdkStore.Order o = SdkStore.orders.get(coda.intent.getStringExtra("tradeNo"));
		assertEquals("250000 IDR 1,250 Game Coins", o.fields.get("order_money") + " " + o.fields.get("currency") + " " + o.fields.get("order_name"));
		assertEquals(360, coda.intent.getShortExtra("countryCode", (short) 0));
		CodapayActivity page = build(CodapayActivity.class, coda.intent);
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The page loads generated HTML that names the order and the price.
		assertTrue(await(() -> shadowOf(web).getLastLoadDataWithBaseURL()).data.contains("1,250 Game Coins: 250000 IDR"));
		// With payStatus 3, going back gives fail 9001 with state false.
		o.payStatus = 3;
		page.onBackPressed();
		shadowOf(ch).receiveResult(coda.intent, shadowOf(page).getResultCode(), null);
		JSONObject timedOut = heard("fail");
		assertEquals(9001, timedOut.getInt("errorNum"));
		assertFalse(timedOut.getBoolean("state"));
		o.payStatus = 1;
		// The same result is delivered again after marking the order paid, and this time it
		// succeeds with 8022 and closes the channel screen.
		shadowOf(ch).receiveResult(coda.intent, shadowOf(page).getResultCode(), null);
		assertEquals(8022, heard("success").getInt("errorNum"));
		assertTrue(ch.isFinishing());

		ch = open(R.id.item_Philippines);
		// The other area's CodapayActivity row becomes 1000 PHP and carries currencyCode 608
		// instead of a countryCode.
		pick(ch, R.id.item_codapay, "9");
		coda = started(CodapayActivity.class);
		o = SdkStore.orders.get(coda.intent.getStringExtra("tradeNo"));
		assertEquals("1000 PHP 1,400 Game Coins", o.fields.get("order_money") + " " + o.fields.get("currency") + " " + o.fields.get("order_name"));
		assertEquals(608, coda.intent.getShortExtra("currencyCode", (short) 0));
		// An unknown codaKey makes the page finish on its own, and its result then ends in 8021.
		page = build(CodapayActivity.class, coda.intent.putExtra("codaKey", "unknown"));
		await(page::isFinishing);
		shadowOf(ch).receiveResult(coda.intent, shadowOf(page).getResultCode(), null);
		assertEquals(8021, heard("fail").getInt("errorNum"));
	}

	/** The MyCard SDK's screen for the order; the module answers (pay, or back) and the result goes back to the channel screen. */
	private void myCard(PayActivityChannel ch, Intent sdk, boolean pay) throws Exception {
		Activity psdk = build(PSDKActivity.class, sdk);
		// MyCardSDKTest.answer plays the module's MainActivity, paying or going back.
		MyCardSDKTest.answer(psdk, started(MainActivity.class).intent, pay);
		shadowOf(ch).receiveResult(sdk, shadowOf(psdk).getResultCode(), shadowOf(psdk).getResultIntent());
	}

	@Test
	public void myCardPaysInItsSdkAndTheServerConfirms() throws Exception {
		PayActivityChannel ch = open(R.id.item_gat);
		pick(ch, R.id.item_mycard, "8");
		IntentForResult sdk = started(PSDKActivity.class);
		// The SDK screen is started with request code 9999, and the order's pay_key is passed to
		// it as AuthCode.
		assertEquals(9999, sdk.requestCode);
		SdkStore.Order o = SdkStore.orders.get(ch.trade_no);
		assertEquals("mycard2 1000", o.platform + " " + o.fields.get("order_money"));
		assertEquals(o.fields.get("pay_key"), sdk.intent.getStringExtra("AuthCode"));
		// The first payment fails with 8021; after the module counts the AuthCode as paid it still
		// fails, because the server's order is unpaid.
		myCard(ch, sdk.intent, true);
		assertEquals(8021, heard("fail").getInt("errorNum"));
		MainActivity.paidAuthCodes.add(sdk.intent.getStringExtra("AuthCode"));
		myCard(ch, sdk.intent, true);
		assertEquals(8021, heard("fail").getInt("errorNum"));
		// Only with the server order paid does the same flow give 8022; going back in the module
		// gives dismiss.
		o.payStatus = 1;
		myCard(ch, sdk.intent, true);
		assertEquals(8022, heard("success").getInt("errorNum"));
		myCard(ch, sdk.intent, false);
		heard("dismiss");
	}

	@Test
	public void backOnEachPayScreenDismisses() throws Exception {
		// The pay screens report through the listener set on BaseActivity, set here because these
		// screens are built without showCharge.
		BaseActivity.setListener(rec);
		for (Class<? extends BaseActivity> c : Arrays.asList(PayActivityArea.class, PayActivityChannel.class, PayGoogleChannel.class, PayMycardChannel.class,
				PayMolChannel.class, PayCodaIndonesiaChannel.class, PayCodaPhilippinesChannel.class)) {
			BaseActivity a = build(c, new Intent());
			// Both key down and key up are sent, as a real back press would, and each screen then
			// dismisses and finishes.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			heard("dismiss");
			assertTrue(c.getName(), a.isFinishing());
		}
	}

	@Test
	public void payStatusAndTheResultPanelsAskTheServer() throws Exception {
		SdkStore.Order o = new SdkStore.Order();
		o.tradeNo = "T1";
		o.fields.put("trade_no", "T1");
		o.fields.put("order_money", "1000");
		SdkStore.orders.put("T1", o);
		// A known trade number gives success with errorNum 0 and its money; an unknown one gives
		// fail and the server's 1003 alert.
		NGSdkManager.getInstance().payStatus("T1", rec);
		JSONObject status = heard("success");
		assertEquals("0 1000", status.getInt("errorNum") + " " + status.getString("orderMoney"));
		NGSdkManager.getInstance().payStatus("T2", rec);
		heard("fail");
		assertEquals("No such order (1003)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		o.payStatus = 2;
		PayResultManager panel = new PayResultManager(app, rec, new Intent().putExtra("ORDER_NO", "G1"));
		panel.show(PayResultManager.mycard, "T1");
		assertTrue(panel.isShowing());
		// The panel asks the server after a delay; canBack becomes true once it has the answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		await(panel::canBack);
		assertEquals(app.getString(R.string.msg_pay_fail), ((TextView) app.getWindow().getDecorView().findViewById(R.id.tv_findpass)).getText().toString());
		panel.ondismiss();
		// errorNum 2 matches the payStatus set above.
		assertEquals(2, heard("fail").getInt("errorNum"));

		o.payStatus = 1;
		GetMyCardPayResultActivity.setListener(rec);
		ActivityController<GetMyCardPayResultActivity> c = Robolectric.buildActivity(GetMyCardPayResultActivity.class, new Intent().putExtra("trade_no", "T1")).setup();
		// Nothing is heard after the first resume.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		// Only a later resume asks the server; with the order paid it hears success 1 and
		// finishes.
		c.pause().resume();
		assertEquals(1, heard("success").getInt("errorNum"));
		assertTrue(c.get().isFinishing());
	}
}
