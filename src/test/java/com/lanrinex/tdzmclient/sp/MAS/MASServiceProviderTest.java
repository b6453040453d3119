package com.lanrinex.tdzmclient.sp.MAS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lanrinex.sg2d.android.Device;
import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.sp.core.GameSP;
import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.normerex.slq.sdk.BaseConfig;
import com.normerex.slq.sdk.LoginDialog;
import com.normerex.slq.sdk.ModifyDialog;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import it.partytrack.sdk.ReferrerReceiver;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MASServiceProviderTest {
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		GameSP.sp = null;
		activity = Device.start().get();
		ShadowAlertDialog.reset();
	}

	void store(String key, String value) {
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(activity);
		config.loadConfig();
		config.setString(key, value);
	}

	/** The game's message, as the engine would send it from its own thread. */
	static void game(final int code, final String params) throws Exception {
		Thread t = new Thread(() -> GameSP.sp.handleGameMessage(code, params));
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static JSONObject lastMessage(int code) throws Exception {
		String last = Engine.gameMessages.get(Engine.gameMessages.size() - 1);
		assertTrue(last, last.startsWith(code + ":"));
		return new JSONObject(last.substring(last.indexOf(':') + 1));
	}

	static Dialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void initializeCreatesTheProviderOnceWithTheAppsSdkSettings() {
		ServiceProvider sp = GameSP.initialize("MAS");
		assertTrue(sp instanceof MASServiceProvider);
		assertSame(sp, GameSP.initialize("MAS"));
		assertSame(activity, sp.getActivity());
		assertEquals(Arrays.asList("1001", "client-secret-1001", "mas", "tw_google"),
				Arrays.asList(BaseConfig.APP_ID, BaseConfig.APP_CLIENT_SECRET, BaseConfig.PARTNER_MARK, BaseConfig.CHANNEL_MARK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loginOpensTheLoginDialogAtOnceWithACachedPlatform() throws Exception {
		store("login_platform", "facebook");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		assertTrue(shown() instanceof LoginDialog);
		assertTrue(Engine.gameMessages.isEmpty());
	}

	@Test
	public void aStoredTokenLogsInAndTheGameGetsTheSdksResult() throws Exception {
		store("access_token", "tok1");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		JSONObject result = lastMessage(ServiceProvider.JM_LOGIN);
		assertEquals(1000, result.getInt("errorNum"));
		assertEquals("tok1", result.getString("access_token"));
	}

	@Test
	public void logoutSendsJmLogoutAndReopensLogin() throws Exception {
		store("login_platform", "facebook");
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_LOGIN, "");
		Dialog first = shown();
		first.dismiss();
		game(ServiceProvider.CM_LOGOUT, "");
		assertEquals(4000, lastMessage(ServiceProvider.JM_LOGOUT).getInt("errorNum"));
		assertTrue(shown() instanceof LoginDialog);
		assertNotSame(first, shown());
	}

	@Test
	public void userCenterOpensThePasswordChange() throws Exception {
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_ENTER_USER_CENTER, "");
		assertTrue(shown() instanceof ModifyDialog);
	}

	@Test
	public void initGidTypeSwitchesTheDialogsToKorean() throws Exception {
		GameSP.initialize("MAS");
		game(ServiceProvider.CM_INIT_GID_TYPE, "3");
		assertEquals(MainActivity.GidType.ko_KR, activity.m_GidType);
		ServiceProvider.onRechargeSuccess("60");
		assertEquals("원보 충전 완료", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void shortMessagesThrowOnTheUiThread() throws Exception {
		GameSP.initialize("MAS");
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> game(ServiceProvider.CM_RECHARGE, "60/6"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> game(ServiceProvider.CM_INIT_GID_TYPE, "9"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shown());
	}

	@Test
	public void anActivityResultReachesTheSdk() throws Exception {
		GameSP.initialize("MAS");
		pickCancelled();
		assertEquals("Sign-in was cancelled. (5005)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	void pickCancelled() {
		Intent pick = new Intent("pick");
		activity.startActivityForResult(pick, 1000);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void aReferrerBroadcastReachesPartyTrack() {
		ReferrerReceiver.referrers.clear();
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad1"));
		shadowOf(Looper.getMainLooper()).idle();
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
		assertFalse(login.isShowing());
		pickCancelled();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotSame(sp, GameSP.initialize("MAS"));
	}
}
