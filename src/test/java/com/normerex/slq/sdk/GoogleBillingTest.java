/*
 * Tests GoogleBillingManager as PayActivityChannel holds it: buying a SKU through Play's in-app
 * billing bind, checking the purchase signature against an RSA public key, notifying the pay
 * server, consuming purchases, and the errorNum each outcome reports through BaseActivity's
 * listener. installPlay makes the billing bind reach PlayBillingService; the test that skips it
 * covers billing never connecting. PlayBillingService.seller is the private key purchases are
 * signed with: keys matches the public key handed to the channel and to SdkStore, while otherKeys
 * does not. play() waits for the purchase screen the channel asked for, builds it, and delivers
 * its result through onActivityResult.
 */
package com.normerex.slq.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import com.lanrinex.sg2d.android.Device;
import com.normerex.slq.sdk.utils.AppUtil;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import stubs.billing.PlayBillingService;
import stubs.servers.GoogleNotifyServer;
import stubs.servers.SdkStore;
import stubs.servers.Servers;
import tw.com.beltetia.mycardsdk.R;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
	/**
	 * NOTIFY is the path the pay server serves for purchase notifications; one test reroutes it.
	 */
	static final String SKU = "game_coins_960", NOTIFY = "/pay/api/async_notify/platform/google/mode/app";
	/**
	 * Static and created only when null, so the key pairs are generated once and reused by later
	 * tests.
	 */
	static KeyPair keys, otherKeys;
	/**
	 * Each onSuccess and onFail payload in order; errorNum reads the newest.
	 */
	final List<String> results = new CopyOnWriteArrayList<String>();
	PayActivityChannel channel;
	GoogleBillingManager gm;

	@Before
	public void start() throws Exception {
		Servers.start();
		if (keys == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			keys = gen.generateKeyPair();
			otherKeys = gen.generateKeyPair();
		}
		// The same public key goes to SdkStore and, as PUBLICKEY, to the channel.
		String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		SdkStore.GOOGLE_PUBLIC_KEY = publicKey;
		// Seller and owned purchases are cleared, so no purchase carries over between tests.
		PlayBillingService.seller = null;
		PlayBillingService.owned.clear();
		AppUtil.activities.clear();
		// init gets a throwaway activity; the billing itself runs on the channel built below.
		NGSdkManager.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get(), SdkStore.APP_ID,
				SdkStore.APP_CLIENT_SECRET, "pm", "cm");
		BaseActivity.setListener(new NGListener() {
			public void onSuccess(String data) {
				results.add(data);
			}

			public void onFail(String data) {
				results.add(data);
			}
		});
		// gm is the channel's own manager, so its purchase requests are recorded on the channel.
		channel = Robolectric.buildActivity(PayActivityChannel.class, new Intent().putExtra("PUBLICKEY", publicKey)).setup().get();
		gm = channel.gm;
	}

	/** The device's part: Play's billing service stand-in answers the bind. */
	static void installPlay() {
		// The billing bind intent, limited to the vending package; binding to it returns
		// PlayBillingService's binder.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayBillingService.class.getName()),
				Robolectric.setupService(PlayBillingService.class).onBind(bind));
	}

	int errorNum() throws Exception {
		// Waits for at least one result, then reads errorNum from the newest.
		Device.idleUntil(() -> !results.isEmpty());
		return new JSONObject(results.get(results.size() - 1)).getInt("errorNum");
	}

	/** Pays for SKU with the payload up to Play's purchase screen. */
	void buy(String payload) throws Exception {
		// The payload is the trade number; the purchase screen carries it back as
		// developerPayload.
		gm.pay(payload, SKU, "480");
		assertEquals(payload, play().getStringExtra("developerPayload"));
	}

	/** Play's purchase screen the channel asked for, which the device shows and answers; its intent. */
	Intent play() throws Exception {
		// The channel first issues an intent sender request, which records the started purchase
		// screen.
		Device.idleUntil(() -> shadowOf(channel).getLastIntentSenderRequest() != null);
		IntentSenderRequest request = shadowOf(channel).getLastIntentSenderRequest();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity play = Robolectric.buildActivity(PlayBillingService.PurchaseScreen.class, screen).setup().get();
		// The purchase screen's answer reaches the channel under the request code the channel
		// used.
		channel.onActivityResult(request.requestCode, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		return screen;
	}

	/**
	 * Registers an order with payStatus 0, i.e. unpaid, under the trade number.
	 */
	static SdkStore.Order order(String tradeNo) {
		SdkStore.Order order = new SdkStore.Order();
		order.tradeNo = tradeNo;
		SdkStore.orders.put(tradeNo, order);
		return order;
	}

	static AlertDialog click(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return d;
	}

	@Test
	public void googleLabelsFollowTheArea() {
		// area 2 labels the row in NT and area 3 in USD, e.g. NT480 against USD16.
		PayGoogleChannel nt = Robolectric.buildActivity(PayGoogleChannel.class, new Intent().putExtra("area", 2)).setup().get();
		assertEquals("960 Game Coins for NT480", nt.item_googlewallet_tv3.getText().toString());
		PayGoogleChannel usd = Robolectric.buildActivity(PayGoogleChannel.class, new Intent().putExtra("area", 3)).setup().get();
		assertEquals("960 Game Coins for USD16", usd.item_googlewallet_tv3.getText().toString());
	}

	@Test
	public void googleRowThreeOrders480OnThePayServerAndIsPaidThroughPlay() throws Exception {
		installPlay();
		PlayBillingService.seller = keys.getPrivate();
		SdkStore.tokens.put("tok1", "alice01");
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(channel);
		config.loadConfig();
		config.setString("access_token", "tok1");
		// Rebuilt with order details on the same intent, so the pay server order gets G1.
		channel = Robolectric.buildActivity(PayActivityChannel.class, channel.getIntent().putExtra("ORDER_NO", "G1")
				.putExtra("ORDER_NAME", "960 Game Coins").putExtra("NOTIFY_URL", "http://game.example/n")).setup().get();
		channel.findViewById(R.id.item_googlewallet).performClick();
		IntentForResult picker = shadowOf(channel).getNextStartedActivityForResult();
		// The wallet row opens PayGoogleChannel for a result under GOOGLE_PAY_RESULT_CODE.
		assertEquals(PayActivityChannel.GOOGLE_PAY_RESULT_CODE, picker.requestCode);
		PayGoogleChannel google = Robolectric.buildActivity(PayGoogleChannel.class, picker.intent).setup().get();
		google.item_googlewallet_tv3.performClick();
		shadowOf(channel).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(google).getResultIntent());
		Intent screen = play();
		assertEquals(SKU, screen.getStringExtra("sku"));
		// The payload is the trade number of the order the pay server created: platform google,
		// 480, G1.
		SdkStore.Order order = SdkStore.orders.get(screen.getStringExtra("developerPayload"));
		assertEquals("google 480 G1", order.platform + " " + order.fields.get("order_money") + " " + order.fields.get("order_no"));
		assertEquals(8022, errorNum());
		assertEquals(1, order.payStatus);
	}

	@Test
	public void withoutBillingPayEndsAfterSetup() throws Exception {
		SdkStore.Order order = order("T1");
		gm.pay("T1", SKU, "480");
		// Without installPlay, the progress dialog closes with no purchase screen, no callback and
		// the order still unpaid.
		Device.idleUntil(() -> !gm.cpd.isShowing());
		assertNull(shadowOf(channel).getLastIntentSenderRequest());
		assertTrue(results.isEmpty());
		assertEquals(0, order.payStatus);
	}

	@Test
	public void cancelledPurchaseFailsAndClosesThePayScreens() throws Exception {
		installPlay();
		// No seller key is set here, and the purchase ends in 8021 and closes the channel screen.
		buy("T2");
		assertEquals(8021, errorNum());
		assertTrue(channel.isFinishing());
	}

	@Test
	public void ownedPurchaseIsConsumedFirstThenTheNewOneIsPaid() throws Exception {
		installPlay();
		PlayBillingService.seller = keys.getPrivate();
		// The SKU is already owned, so it is consumed before the new purchase goes through; owned
		// ends empty.
		PlayBillingService.sell(channel.getPackageName(), SKU, "old");
		SdkStore.Order order = order("T3");
		buy("T3");
		assertEquals(8022, errorNum());
		assertEquals(1, order.payStatus);
		Device.idleUntil(PlayBillingService.owned::isEmpty);
		assertTrue(channel.isFinishing());
	}

	@Test
	public void purchaseNotVerifyingWithTheKeyFails() throws Exception {
		installPlay();
		// A signature made with the wrong key fails the check: an alert ending in (-1003), then
		// 8021, and the order stays unpaid.
		PlayBillingService.seller = otherKeys.getPrivate();
		SdkStore.Order order = order("T4");
		buy("T4");
		assertTrue(shadowOf(Device.nextDialog(null)).getMessage().toString().endsWith("(-1003)"));
		assertEquals(8021, errorNum());
		assertEquals(0, order.payStatus);
	}

	@Test
	public void refusedNotificationShowsTheServersMessage() throws Exception {
		installPlay();
		PlayBillingService.seller = keys.getPrivate();
		// T-none has no order; the server's refusal is shown, and 8021 follows only after the
		// alert is clicked.
		buy("T-none");
		AlertDialog refused = Device.nextDialog(null);
		assertEquals("No unpaid order for this purchase. (1)", shadowOf(refused).getMessage().toString());
		assertTrue(results.isEmpty());
		click(refused);
		assertEquals(8021, errorNum());
	}

	@Test
	public void unreachableServerAsksTwiceMoreThenLineViewGoesOn() throws Exception {
		installPlay();
		PlayBillingService.seller = keys.getPrivate();
		SdkStore.Order order = order("T5");
		// The handler never responds, so each notification goes unanswered.
		Servers.route("api.sdk-service.example", NOTIFY, ex -> {
		});
		try {
			buy("T5");
			AlertDialog d = null;
			// Three retry prompts, then one saying to try later; confirming it gives 8022 although
			// the server order stays unpaid.
			for (int i = 0; i < 3; i++) {
				d = Device.nextDialog(d);
				assertEquals(channel.getString(R.string.msg_billing_retry), shadowOf(d).getMessage().toString());
				click(d);
			}
			d = Device.nextDialog(d);
			assertEquals(channel.getString(R.string.msg_billing_later), shadowOf(d).getMessage().toString());
			assertTrue(results.isEmpty());
			click(d);
			assertEquals(8022, errorNum());
			assertEquals(0, order.payStatus);
		} finally {
			// Registers the notification route again, so later tests find it.
			GoogleNotifyServer.register();
		}
	}

	@Test
	public void consumeProductGives8024WithoutAndThen8025WithThePurchase() throws Exception {
		installPlay();
		// With nothing owned, consuming gives 8024.
		gm.consumeProduct(SKU);
		assertEquals(8024, errorNum());
		PlayBillingService.seller = keys.getPrivate();
		PlayBillingService.sell(channel.getPackageName(), SKU, "T6");
		gm.consumeProduct(SKU);
		// The earlier 8024 is still in results, so the 8025 is the second entry.
		Device.idleUntil(() -> results.size() == 2);
		assertEquals(8025, errorNum());
		assertTrue(PlayBillingService.owned.isEmpty());
	}

	@Test
	public void findSkuDetailsAndTestConsumeAllQueryThroughSetup() throws Exception {
		installPlay();
		PlayBillingService.products.put(SKU, "USD16");
		// Only the SKU present in products comes back, so one detail is returned for the two
		// asked.
		gm.findSkuDetails(Arrays.asList(SKU, "game_coins_60"));
		Device.idleUntil(() -> gm.mskudetails != null);
		assertEquals(1, gm.mskudetails.length);
		PlayBillingService.seller = keys.getPrivate();
		PlayBillingService.sell(channel.getPackageName(), SKU, "a");
		PlayBillingService.sell(channel.getPackageName(), "game_coins_60", "b");
		// Asked for one SKU, this still leaves no owned purchase, including the game_coins_60 one.
		gm.testConsumeAll(Arrays.asList(SKU));
		Device.idleUntil(PlayBillingService.owned::isEmpty);
	}
}
