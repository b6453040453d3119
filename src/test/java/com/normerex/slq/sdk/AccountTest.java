/*
 * Exercises NGSdkManager's account flows under Robolectric: init reading the SKU list, login,
 * registration through the contract, password recovery and change, user switching, the welcome
 * popup and the server-side user lookup. setUp resets SdkStore and AppUtil.dialogs and builds a
 * fresh activity before init, so accounts, tokens and dialogs from one test do not carry into the
 * next. Tests fill dialog fields and click their buttons, then read the outcome from the JSON
 * strings the listener collects, from the alert or toast shown, or from the preferences that store
 * and stored touch. result, alert and shown wait on the device until the asynchronous answer is
 * there, so assertions run after the server call completes.
 */
package com.normerex.slq.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrinex.sg2d.android.Device;
import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.view.ClickButton;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.SdkStore;
import stubs.servers.Servers;
import tw.com.beltetia.mycardsdk.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Activity activity;
	/**
	 * A singleton, so the same manager serves every test; setUp calls init again each time.
	 */
	private final NGSdkManager sdk = NGSdkManager.getInstance();
	/**
	 * Each onSuccess payload in arrival order; result(n) reads the n-th, counting from 1.
	 */
	private final List<String> results = new ArrayList<String>();
	/**
	 * Only onSuccess is recorded; these tests check failures through the alert or toast they
	 * produce.
	 */
	private final NGListener listener = new NGListener() {
		@Override
		public void onSuccess(String data) {
			results.add(data);
		}
	};
	/**
	 * The alert last read; alert() passes it back to Device.nextDialog so each call moves past the
	 * one already read.
	 */
	private AlertDialog alert;

	@Before
	public void setUp() throws Exception {
		// The servers and SdkStore are reset before init, which is given SdkStore's app id and
		// client secret.
		Servers.start();
		SdkStore.reset();
		AppUtil.dialogs.clear();
		// setup() takes the activity through create, start and resume, so dialogs can be shown on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.init(activity, SdkStore.APP_ID, SdkStore.APP_CLIENT_SECRET, "partner1", "channel1");
	}

	@Test
	public void initReadsTheSkuList() {
		// init leaves vecSku with six ids; only the first and the sixth are checked.
		assertEquals(6, sdk.vecSku.size());
		assertEquals("game_coins_60", sdk.vecSku.get(0));
		assertEquals("game_coins_5940", sdk.vecSku.get(5));
	}

	@Test
	public void showLoginFetchesTheConfigOnceThenOpensTheDialogAtOnce() throws Exception {
		sdk.showLogin(listener, new Intent());
		// The first showLogin shows no dialog at once, because the config has to arrive first;
		// shown then waits for it.
		assertNull(find(LoginDialog.class));
		shown(LoginDialog.class).dismiss();
		// Once fetched, the platform list is kept in preferences, which lets the second showLogin
		// open the dialog without waiting.
		assertEquals("facebook,google,twitter", stored("login_platform"));
		sdk.showLogin(listener, new Intent());
		assertNotNull(find(LoginDialog.class));
	}

	@Test
	public void aWrongSecretGetsTheServersMessage() throws Exception {
		sdk.init(activity, SdkStore.APP_ID, "wrong", "partner1", "channel1");
		// The server's refusal reaches the user as its message followed by its code in
		// parentheses.
		sdk.showLogin(listener, null);
		assertEquals("Bad sign. (1002)", alert());
	}

	@Test
	public void aStoredTokenOrOpenIdSucceedsAtOnce() throws Exception {
		// With a token already stored, showLogin answers 1000 with that token and shows no dialog.
		store("access_token", "t1");
		sdk.showLogin(listener, null);
		JSONObject r = new JSONObject(results.get(0));
		assertEquals(1000, r.getInt("errorNum"));
		assertEquals("t1", r.getString("access_token"));
		// The token t1 is still stored here; the second answer is checked for the stored open_id
		// and platform.
		store("open_id", "u1");
		store("platform", "Facebook");
		sdk.showLogin(listener, null);
		r = new JSONObject(results.get(1));
		assertEquals("u1", r.getString("open_id"));
		assertEquals("Facebook", r.getString("platform"));
	}

	@Test
	public void loginChecksUserAndPassword() throws Exception {
		LoginDialog d = openLogin();
		// Empty fields give a toast, while a malformed name gives an alert.
		login(d, "", "secret1");
		assertEquals(str(R.string.msg_user_null), ShadowToast.getTextOfLatestToast());
		login(d, "ab", "secret1");
		assertEquals(str(R.string.msg_user_invalid), alert());
		login(d, "alice01", "");
		assertEquals(str(R.string.msg_pass_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginGives1000OrTheServersMessage() throws Exception {
		// account writes the user straight into SdkStore, bypassing registration.
		account("alice01", "secret1", null);
		LoginDialog d = openLogin();
		login(d, "alice01", "wrong1");
		assertEquals("Wrong password. (1004)", alert());
		login(d, "alice01", "secret1");
		// result(1), because the wrong password produced an alert and no onSuccess.
		JSONObject r = result(1);
		assertEquals(1000, r.getInt("errorNum"));
		// The new token maps to alice01 on the server, and the same token is saved locally.
		assertEquals("alice01", SdkStore.tokens.get(r.getString("access_token")));
		assertEquals(r.getString("access_token"), stored("access_token"));
		assertFalse(d.isShowing());
	}

	@Test
	public void registrationThroughTheContractGives2000() throws Exception {
		account("taken01", "secret1", null);
		// The register button leads first to the contract dialog, and only its OK button opens
		// FastRegisterDialog.
		openLogin().btn_register.performClick();
		RegisterContractDialog c = shown(RegisterContractDialog.class);
		assertEquals("file:///android_asset/contract.html", shadowOf(c.webview).getLastLoadedUrl());
		c.btn_ok.performClick();
		FastRegisterDialog f = shown(FastRegisterDialog.class);
		register(f, "alice01", "short");
		// A password that is too short is rejected before any request; a taken name is refused by
		// the server with 1005.
		assertEquals(str(R.string.msg_pass_invalid), alert());
		register(f, "taken01", "secret1");
		assertEquals("This account name is taken. (1005)", alert());
		register(f, "alice01", "secret1");
		JSONObject r = result(1);
		assertEquals(2000, r.getInt("errorNum"));
		assertEquals(r.getString("access_token"), stored("access_token"));
		// The server stores the MD5 of the password, not the password itself.
		assertEquals(SdkStore.md5("secret1"), SdkStore.accounts.get("alice01").passwordMd5);
		// Successful registration also closes the login dialog behind it.
		assertNull(find(LoginDialog.class));
	}

	@Test
	public void findPasswordShowsTheEmailAndLinksCopy() throws Exception {
		account("alice01", "secret1", "alice@mail.example");
		openLogin().tv_findpass.performClick();
		FindpassDialog f = shown(FindpassDialog.class);
		// An unknown name gives the server's 1003 message, and FindpassDialog stays open for
		// another try.
		f.et_user.setText("nobody1");
		f.btn.performClick();
		assertEquals("No such account. (1003)", alert());
		f.et_user.setText("alice01");
		f.btn.performClick();
		assertEquals("alice@mail.example", shown(FindpassResultDialog.class).tv_email.getText().toString());
		// Success replaces FindpassDialog with FindpassResultDialog, which shows the account's
		// email.
		assertFalse(f.isShowing());
		// The link in FindpassDialog's tv_email copies the help address to the clipboard instead
		// of opening it.
		clickLink(f.tv_email);
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://help.sdk-host.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void changePasswordChecksItsFieldsAndGives3000() throws Exception {
		account("alice01", "secret1", null);
		// modify works on the stored token, so the token is registered on the server and also
		// stored locally.
		SdkStore.tokens.put("t1", "alice01");
		store("access_token", "t1");
		sdk.modify(listener, null);
		ModifyDialog m = find(ModifyDialog.class);
		// The checks run in this order: old password empty (toast), new password empty (toast),
		// new password too short (alert), wrong old password (server alert), then 3000.
		modify(m, "", "newpass1");
		assertEquals(str(R.string.msg_oldpass_hint), ShadowToast.getTextOfLatestToast());
		modify(m, "secret1", "");
		assertEquals(str(R.string.msg_newpass_hint), ShadowToast.getTextOfLatestToast());
		modify(m, "secret1", "abc");
		assertEquals(str(R.string.msg_pass_invalid), alert());
		modify(m, "wrong1", "newpass1");
		assertEquals("Wrong password. (1004)", alert());
		modify(m, "secret1", "newpass1");
		assertEquals(3000, result(1).getInt("errorNum"));
		assertEquals(SdkStore.md5("newpass1"), SdkStore.accounts.get("alice01").passwordMd5);
		// Changing the password keeps the session: the stored token is still t1.
		assertEquals("t1", stored("access_token"));
	}

	@Test
	public void changeUserLogsOutAndReopensLoginPrefilled() throws Exception {
		account("alice01", "secret1", null);
		login(openLogin(), "alice01", "secret1");
		String token = result(1).getString("access_token");
		// changeUser answers 4000 and revokes the token on the server, clears the local copy to an
		// empty string, and reopens login filled with the last name and password.
		sdk.changeUser(listener);
		assertEquals(4000, result(2).getInt("errorNum"));
		assertFalse(SdkStore.tokens.containsKey(token));
		assertEquals("", stored("access_token"));
		LoginDialog d = find(LoginDialog.class);
		assertEquals("alice01", d.et_user.getText().toString());
		assertEquals("secret1", d.et_pass.getText().toString());
	}

	@Test
	public void showUserOffersTheSwitchAndClosesAfterTwoSeconds() throws Exception {
		// With false the switch button is hidden, and the popup closes by itself after two seconds
		// of main-looper time.
		sdk.showUser("alice01", listener, false);
		PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertEquals("Welcome, alice01", ((TextView) pop.getContentView().findViewById(R.id.tv_findpass)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(pop.isShowing());
		assertEquals(View.INVISIBLE, pop.getContentView().findViewById(R.id.btn_login).getVisibility());
		sdk.showUser("alice01", listener, true);
		// With true, the popup's button logs out with 4000 and opens the login dialog.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_login).performClick();
		assertEquals(4000, result(1).getInt("errorNum"));
		assertNotNull(shown(LoginDialog.class));
	}

	@Test
	public void getUserInfoAnswersForTheServerSecret() throws Exception {
		account("alice01", "secret1", null);
		SdkStore.tokens.put("t1", "alice01");
		// Only the server secret signs this lookup; the client secret gets 1002.
		sdk.getUserInfo(listener, "t1", SdkStore.APP_SERVER_SECRET);
		assertEquals("alice01", result(1).getString("username"));
		sdk.getUserInfo(listener, "t1", SdkStore.APP_CLIENT_SECRET);
		assertEquals("Bad sign. (1002)", alert());
	}

	@Test
	public void passwordFieldsKeepPrintableCharactersAndClearOnTheirIconAndButtonsIgnoreADoubleTap() throws Exception {
		LoginDialog d = openLogin();
		// The input filter drops characters: here the non-Latin ones and the space go, leaving
		// "secret1".
		d.et_pass.setText("密码 secret1");
		assertEquals("secret1", d.et_pass.getText().toString());
		float density = activity.getResources().getDisplayMetrics().density;
		// Checks that the field has been laid out, so the touch below lands at a real position.
		assertTrue(d.et_pass.getLeft() > 10 * density);
		// The tap is 40dp in from the field's right edge and 5px down, where the clear icon sits;
		// ACTION_DOWN alone clears the field.
		d.et_pass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, d.et_pass.getWidth() - 40 * density, 5, 0));
		assertEquals("", d.et_pass.getText().toString());
		final int[] clicks = new int[1];
		ClickButton b = new ClickButton(activity);
		b.setOnClickListener(v -> clicks[0]++);
		// The two clicks come 5 ms apart, and ClickButton lets only the first one through.
		b.performClick();
		Thread.sleep(5);
		b.performClick();
		assertEquals(1, clicks[0]);
	}

	private LoginDialog openLogin() throws Exception {
		// A non-null intent, like the one the tests pass to showLogin above.
		sdk.showLogin(listener, new Intent());
		return shown(LoginDialog.class);
	}

	private void login(LoginDialog d, String user, String pass) {
		d.et_user.setText(user);
		d.et_pass.setText(pass);
		d.btn_login.performClick();
	}

	private void register(FastRegisterDialog d, String user, String pass) {
		d.et_user.setText(user);
		d.et_pass.setText(pass);
		d.btn_register.performClick();
	}

	private void modify(ModifyDialog d, String oldPass, String newPass) {
		d.et_code.setText(oldPass);
		d.et_pass.setText(newPass);
		d.btn_modify.performClick();
	}

	/**
	 * Stores the MD5 of the password, the form the server compares and test 146 checks.
	 */
	private static void account(String name, String password, String email) {
		SdkStore.Account a = new SdkStore.Account();
		a.name = name;
		a.passwordMd5 = SdkStore.md5(password);
		a.email = email;
		SdkStore.accounts.put(name, a);
	}

	private void store(String key, String value) {
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(activity);
		// loadConfig runs before every write and read, so the preferences reflect what the SDK has
		// already written.
		config.loadConfig();
		config.setString(key, value);
	}

	private String stored(String key) {
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(activity);
		config.loadConfig();
		// A missing key reads as an empty string, which is how changeUser's cleared token shows.
		return config.getString(key, "");
	}

	private String str(int id) {
		return activity.getString(id);
	}

	/** The n-th result the listener got, once it is there. */
	private JSONObject result(final int n) throws Exception {
		Device.idleUntil(() -> results.size() >= n);
		return new JSONObject(results.get(n - 1));
	}

	/** The message of the next alert, which it then closes. */
	private String alert() throws Exception {
		alert = Device.nextDialog(alert);
		alert.dismiss();
		// The shadow keeps the message after dismiss, so the dialog can be closed first.
		return shadowOf(alert).getMessage().toString();
	}

	/**
	 * Clicks the first ClickableSpan in the text directly; it fails if the text has no span.
	 */
	private static void clickLink(TextView tv) {
		((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
	}

	/** The latest dialog of that class now showing, or null. */
	static <T extends Dialog> T find(Class<T> c) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans newest first and skips dismissed dialogs, so a dialog that was reopened is
		// returned rather than the earlier, closed instance.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (c.isInstance(shown.get(i)) && shown.get(i).isShowing())
				return c.cast(shown.get(i));
		return null;
	}

	static <T extends Dialog> T shown(final Class<T> c) throws Exception {
		// Waits until find sees a showing dialog of that class, then looks it up again to return
		// it.
		Device.idleUntil(() -> find(c) != null);
		return find(c);
	}
}
