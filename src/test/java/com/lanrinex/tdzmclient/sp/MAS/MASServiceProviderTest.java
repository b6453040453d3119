/*
 * Tests the service provider that GameSP.initialize("MAS") creates. Each test sends it game
 * messages the way the engine does, from another thread, and reads the replies in
 * Engine.gameMessages as "code:json" entries. The SDK dialogs and screens are then driven by
 * clicks. Effects are checked against the stub servers: AdReportServer for reported events, and
 * SdkStore for accounts, tokens and orders. Helpers such as shown, event, lastMessage and next
 * wait with Device.idleUntil, because results arrive asynchronously.
 */
package com.lanrinex.tdzmclient.sp.MAS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanrinex.sg2d.android.Device;
import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.sp.core.GameSP;
import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.normerex.slq.sdk.BaseConfig;
import com.normerex.slq.sdk.FastRegisterDialog;
import com.normerex.slq.sdk.LoginDialog;
import com.normerex.slq.sdk.ModifyDialog;
import com.normerex.slq.sdk.PayActivityArea;
import com.normerex.slq.sdk.PayActivityChannel;
import com.normerex.slq.sdk.PayMolChannel;
import com.normerex.slq.sdk.RegisterContractDialog;
import com.normerex.slq.sdk.WebOfMolActivity;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import it.partytrack.sdk.ReferrerReceiver;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.Engine;
import stubs.servers.AdReportServer;
import stubs.servers.SdkStore;
import tw.com.beltetia.mycardsdk.R;

@RunWith(RobolectricTestRunner.class)
public class MASServiceProviderTest {
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// GameSP.sp is static and would otherwise carry one test's provider into the next.
		GameSP.sp = null;
		activity = Device.start().get();
		ShadowAlertDialog.reset();
		AdReportServer.events.clear();
		SdkStore.reset();
	}

	void store(String key, String value) {
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(activity);
		// The stored config is loaded first, so setString adds to the saved preferences that the
		// SDK reads.
		config.loadConfig();
		config.setString(key, value);
	}

	/** The game's message, as the engine would send it from its own thread. */
	static void game(final int code, final String params) throws Exception {
		Thread t = new Thread(() -> GameSP.sp.handleGameMessage(code, params));
		t.start();
		// Joined before the main looper is idled, so UI work the handler posted has been queued.
		// Exceptions thrown on the UI thread then surface from idle() to the caller.
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The game's last message, once it has that code. */
	static JSONObject lastMessage(final int code) throws Exception {
		Device.idleUntil(() -> !Engine.gameMessages.isEmpty() && Engine.gameMessages.get(Engine.gameMessages.size() - 1).startsWith(code + ":"));
		String last = Engine.gameMessages.get(Engine.gameMessages.size() - 1);
		// Parses the JSON after the first colon, for example {"errorNum":1000} from
		// "1:{"errorNum":1000}".
		return new JSONObject(last.substring(last.indexOf(':') + 1));
	}

	static Dialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that has been dismissed counts as nothing shown.
		return d != null && d.isShowing() ? d : null;
	}

	static <T extends Dialog> T shown(final Class<T> c) throws Exception {
		Device.idleUntil(() -> c.isInstance(shown()));
		return c.cast(shown());
	}

	/** The n-th event the ad report server got. */
	static Map<String, String> event(final int n) throws Exception {
		Device.idleUntil(() -> AdReportServer.events.size() >= n);
		// n is 1-based: event(1) is the first report received.
		return AdReportServer.events.get(n - 1);
	}

	static void fill(Dialog d, String user, String pass, int button) {
		((EditText) d.findViewById(R.id.et_user)).setText(user);
		((EditText) d.findViewById(R.id.et_pass)).setText(pass);
		d.findViewById(button).performClick();
	}

	@Test
	public void initializeCreatesTheProviderOnceWithTheAppsSdkSettings() throws Exception {
		ServiceProvider sp = GameSP.initialize("MAS");
		assertTrue(sp instanceof MASServiceProvider);
		// A second initialize returns the same instance.
		assertSame(sp, GameSP.initialize("MAS"));
		assertSame(activity, sp.getActivity());
		assertEquals(Arrays.asList("1001", "client-secret-1001", "mas", "tw_google"),
				Arrays.asList(BaseConfig.APP_ID, BaseConfig.APP_CLIENT_SECRET, BaseConfig.PARTNER_MARK, BaseConfig.CHANNEL_MARK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Map<String, String> active = event(1);
		assertEquals(Arrays.asList("active", "10008", "android"), Arrays.asList(active.get("do"), active.get("gid"), active.get("os")));
		GameSP.uninitialize();
		GameSP.initialize("MAS");
		// After uninitialize and a fresh initialize, a second wait still finds only one report, so
		// the activation event is not sent again.
		Thread.sleep(1000);
		assertEquals(1, AdReportServer.events.size());
	}

	@Test
	public void loginOpensTheLoginDialogAtOnceWithACachedPlatform() throws Exception {
		store("login_platform", "facebook");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		assertTrue(shown() instanceof LoginDialog);
		// A cached login platform opens the login dialog without any reply to the game.
		assertTrue(Engine.gameMessages.isEmpty());
	}

	@Test
	public void aStoredTokenLogsInAndTheGameGetsTheSdksResult() throws Exception {
		store("access_token", "tok1");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		JSONObject result = lastMessage(ServiceProvider.JM_LOGIN);
		// With a stored token the game receives errorNum 1000 and that same token, with no dialog
		// in between.
		assertEquals(1000, result.getInt("errorNum"));
		assertEquals("tok1", result.getString("access_token"));
	}

	@Test
	public void loginThroughTheDialogThenLogoutOnTheServer() throws Exception {
		SdkStore.Account alice = new SdkStore.Account();
		alice.name = "alice01";
		// SdkStore keeps an MD5 of each password, so the account holds md5("secret1").
		alice.passwordMd5 = SdkStore.md5("secret1");
		SdkStore.accounts.put(alice.name, alice);
		store("login_platform", "facebook");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		LoginDialog login = shown(LoginDialog.class);
		fill(login, "alice01", "secret1", R.id.btn_login);
		JSONObject result = lastMessage(ServiceProvider.JM_LOGIN);
		assertEquals(1000, result.getInt("errorNum"));
		String token = result.getString("access_token");
		assertEquals("alice01", SdkStore.tokens.get(token));
		game(ServiceProvider.CM_LOGOUT, "");
		// Logout answers 4000, removes the token on the server and opens a new login dialog.
		assertEquals(4000, lastMessage(ServiceProvider.JM_LOGOUT).getInt("errorNum"));
		assertFalse(SdkStore.tokens.containsKey(token));
		assertNotSame(login, shown(LoginDialog.class));
	}

	@Test
	public void registrationGivesJmRegisteSuccAndIsReported() throws Exception {
		store("login_platform", "facebook");
		GameSP.initialize("MAS");
		// Waits for the activation report first, so the registration is reliably event 2.
		event(1);
		game(ServiceProvider.CM_LOGIN, "");
		shown(LoginDialog.class).findViewById(R.id.btn_register).performClick();
		// Registration goes from the login dialog to the contract dialog and then to the
		// fast-register form.
		shown(RegisterContractDialog.class).findViewById(R.id.btn_login).performClick();
		fill(shown(FastRegisterDialog.class), "alice01", "secret1", R.id.btn_register);
		assertEquals(2000, lastMessage(ServiceProvider.JM_REGISTE_SUCC).getInt("errorNum"));
		assertEquals(Arrays.asList("reg", "alice01"), Arrays.asList(event(2).get("do"), event(2).get("user_name")));
	}

	@Test
	public void enteringTheGameAndLevelsAreReported() throws Exception {
		GameSP.initialize("MAS");
		event(1);
		// The fields are separated by "/": server 1, name Hero, role r1, level 10, user "Tom &
		// Jerry=1". The report must carry the fifth field with its "&" and "=" intact.
		game(ServiceProvider.CM_USER_ENTER_GAME, "1/Hero/r1/10/Tom & Jerry=1");
		Map<String, String> login = event(2);
		assertEquals(Arrays.asList("login", "1", "r1", "Tom & Jerry=1"),
				Arrays.asList(login.get("do"), login.get("server_id"), login.get("role_id"), login.get("user_name")));
		// In "alice01/dev1/10/11", the fourth field, 11, is the new level. The server and role
		// come from the earlier enter-game message, and the advertising id matches the login
		// report.
		game(ServiceProvider.CM_CHAR_LEVEL_UP, "alice01/dev1/10/11");
		Map<String, String> level = event(3);
		assertEquals(Arrays.asList("update_level", "11", "1", "r1", login.get("google_adid")),
				Arrays.asList(level.get("do"), level.get("level"), level.get("server_id"), level.get("role_id"), level.get("google_adid")));
		assertNotNull(login.get("google_adid"));
	}

	@Test
	public void userCenterOpensThePasswordChange() throws Exception {
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_ENTER_USER_CENTER, "");
		assertTrue(shown() instanceof ModifyDialog);
	}

	/** The next screen started, which must be of class c, built. */
	<T extends Activity> T next(Class<T> c) throws Exception {
		Device.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** A MOL page for the order, whose "java" bridge the page calls with state 1: it asks pay_status. */
	void molPaid(Intent mol) throws Exception {
		// Builds the payment web screen for the order and takes the object the page reaches as
		// "java".
		Object bridge = shadowOf((WebView) Robolectric.buildActivity(WebOfMolActivity.class, mol).setup().get().findViewById(R.id.vxinyou_wv_mol))
				.getJavascriptInterface("java");
		Method call = bridge.getClass().getMethod("onCallBack", int.class, int.class, String.class);
		call.setAccessible(true);
		// Invoked reflectively with state 1, which makes the SDK query the order's pay status from
		// SdkStore.
		call.invoke(bridge, 1, 0, "");
	}

	@Test
	public void rechargeOpensTheChargeFlowAndItsResultReachesTheGame() throws Exception {
		SdkStore.tokens.put("tok1", "alice01");
		store("access_token", "tok1");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_USER_ENTER_GAME, "1/Hero/r1/10/alice01");
		// From "60/6/T1/d/1/S1/alice01", the extras show ORDER_NAME 60, ORDER_MONEY 6, ORDER_NO T1
		// and EXTEND d. ROLE_LEVEL 10 comes from the fourth field of the enter-game message, and
		// the platform list is fixed.
		game(ServiceProvider.CM_RECHARGE, "60/6/T1/d/1/S1/alice01");
		PayActivityArea area = next(PayActivityArea.class);
		Intent it = area.getIntent();
		assertEquals(Arrays.asList("T1", "60", "6", "d", "google,mycard2,mol,coda", "10"), Arrays.asList(it.getStringExtra("ORDER_NO"),
				it.getStringExtra("ORDER_NAME"), it.getStringExtra("ORDER_MONEY"), it.getStringExtra("EXTEND"), it.getStringExtra("PAY_PLATFORMS"), it.getStringExtra("ROLE_LEVEL")));
		area.findViewById(R.id.item_Malysia).performClick();
		PayActivityChannel channel = next(PayActivityChannel.class);
		channel.findViewById(R.id.item_Mol).performClick();
		Activity picker = next(PayMolChannel.class);
		picker.getWindow().getDecorView().findViewWithTag("2").performClick();
		// The picker's result is handed back to the channel screen by hand, which then starts the
		// web payment screen.
		shadowOf(channel).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Intent mol = next(WebOfMolActivity.class).getIntent();
		SdkStore.Order order = SdkStore.orders.get(mol.getStringExtra("tradeNo"));
		assertEquals("T1 d", order.fields.get("order_no") + " " + order.fields.get("extend"));
		// A pay status of 1 yields 8022 and a success alert naming the amount.
		order.payStatus = 1;
		molPaid(mol);
		assertEquals(8022, lastMessage(ServiceProvider.JM_RECHARGE_RESULT).getInt("errorNum"));
		assertEquals("您購買的60元寶正常放到您的帳號了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		order.payStatus = 2;
		// Cleared so lastMessage waits for the new reply instead of returning the earlier 8022.
		Engine.gameMessages.clear();
		molPaid(mol);
		assertEquals(8021, lastMessage(ServiceProvider.JM_RECHARGE_RESULT).getInt("errorNum"));
		assertEquals("元寶充值失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void initGidTypeSwitchesTheDialogsToKorean() throws Exception {
		GameSP.initialize("MAS");
		// Parameter "3" selects ko_KR, after which the recharge-success dialog uses Korean text.
		game(ServiceProvider.CM_INIT_GID_TYPE, "3");
		assertEquals(MainActivity.GidType.ko_KR, activity.m_GidType);
		ServiceProvider.onRechargeSuccess("60");
		assertEquals("원보 충전 완료", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void shortMessagesThrowOnTheUiThread() throws Exception {
		GameSP.initialize("MAS");
		// Too few fields in a recharge, or a GidType index out of range, throw
		// ArrayIndexOutOfBoundsException, which reaches the test through game's looper idle.
		// Neither message opens a screen or a dialog.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> game(ServiceProvider.CM_RECHARGE, "60/6"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> game(ServiceProvider.CM_INIT_GID_TYPE, "9"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shown());
	}

	@Test
	public void anActivityResultReachesTheSdk() throws Exception {
		GameSP.initialize("MAS");
		pickCancelled();
		// The SDK's cancelled sign-in message shows that the activity forwarded the result to it.
		assertEquals("Sign-in was cancelled. (5005)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	void pickCancelled() {
		Intent pick = new Intent("pick");
		// Request code 1000 is cancelled with no data.
		activity.startActivityForResult(pick, 1000);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void aReferrerBroadcastReachesPartyTrack() {
		ReferrerReceiver.referrers.clear();
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad1"));
		shadowOf(Looper.getMainLooper()).idle();
		// The install-referrer broadcast delivers its "referrer" extra to the receiver, which
		// records it.
		assertEquals(Arrays.asList("utm_source=ad1"), ReferrerReceiver.referrers);
	}

	@Test
	public void uninitializeTearsTheProviderDown() throws Exception {
		store("login_platform", "facebook");
		ServiceProvider sp = GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		Dialog login = shown();
		GameSP.uninitialize();
		assertNull(GameSP.sp);
		// Uninitialize clears GameSP.sp and dismisses the SDK dialog that was open.
		assertFalse(login.isShowing());
		pickCancelled();
		// Activity results no longer reach the SDK, and initializing again builds a new provider.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotSame(sp, GameSP.initialize("MAS"));
	}
}
