/*
 * Drives the social login flow through NGSdkManager against local servers and checks the JSON each
 * listener callback receives, the login dialog's buttons and what is kept in preferences. setUp
 * starts the servers, builds a fresh activity, clears the held Google task and seeds
 * login_platform so showLogin opens the dialog right away. Every test goes through openLogin and
 * result. Each callback's JSON lands in results, and result takes entries off in arrival order
 * while checking errorNum, so the codes asserted also fix the order of the callbacks.
 */
package com.normerex.slq.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.twitter.Twitter;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.lanrinex.sg2d.android.Device;
import com.sun.net.httpserver.HttpHandler;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.Servers;
import tw.com.beltetia.mycardsdk.R;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
	Activity activity;
	TAIConfig config;
	/**
	 * Shared by the listener of every test; result() removes entries from the front, so an unread
	 * entry would shift every later check.
	 */
	final List<String> results = new ArrayList<String>();
	final NGListener listener = new NGListener() {
		@Override
		public void onSuccess(String json) {
			results.add(json);
		}
	};

	@Before
	public void setUp() throws Exception {
		Servers.start();
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared so a task held from an earlier test is not reused; the Google tests read
		// mInstance.task.
		GooglePlusTask.mInstance = null;
		NGSdkManager.getInstance().init(activity, "1001", "client-secret-1001", "p1", "c1");
		config = TAPreferenceConfig.getPreferenceConfig(activity);
		config.loadConfig();
		// All three platforms are listed; buttonsFollowLoginPlatform edits this value to hide
		// buttons.
		config.setString("login_platform", "facebook,google,twitter");
	}

	/** showLogin with login_platform cached opens the dialog at once. */
	LoginDialog openLogin() {
		NGSdkManager.getInstance().showLogin(listener, new Intent());
		// Runs queued main-thread work so the dialog is shown before getLatestDialog is read.
		shadowOf(activity.getMainLooper()).idle();
		LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	JSONObject result(int errorNum) throws Exception {
		// Blocks until a callback arrives; asserting errorNum here makes a test that expects, say,
		// 6000 fail as soon as the first callback carries another code.
		Device.idleUntil(() -> !results.isEmpty());
		JSONObject json = new JSONObject(results.remove(0));
		assertEquals(errorNum, json.getInt("errorNum"));
		return json;
	}

	@Test
	public void buttonsFollowLoginPlatform() {
		LoginDialog all = openLogin();
		// With all three platforms listed, each button and both separators are visible.
		for (View v : new View[] { all.item_facebook, all.item_seprate1, all.item_google, all.item_seprate2, all.item_twitter })
			assertEquals(View.VISIBLE, v.getVisibility());
		// Dropping facebook hides its button and separator 1; dropping twitter, below, hides its
		// button and separator 2.
		config.setString("login_platform", "google,twitter");
		LoginDialog noFacebook = openLogin();
		assertEquals(View.GONE, noFacebook.item_facebook.getVisibility());
		assertEquals(View.GONE, noFacebook.item_seprate1.getVisibility());
		assertEquals(View.VISIBLE, noFacebook.item_twitter.getVisibility());
		config.setString("login_platform", "facebook,google");
		LoginDialog noTwitter = openLogin();
		assertEquals(View.GONE, noTwitter.item_twitter.getVisibility());
		assertEquals(View.GONE, noTwitter.item_seprate2.getVisibility());
		assertEquals(View.VISIBLE, noTwitter.item_google.getVisibility());
	}

	@Test
	public void facebookAndTwitterLoginIsKeptUntilLogout() throws Exception {
		// Each row holds the button id, the errorNum expected on first login, and the platform
		// name expected in the JSON and in preferences.
		Object[][] cases = { { R.id.item_facebook, 6000, "Facebook" }, { R.id.item_twitter, 7000, "Twitter" } };
		for (Object[] c : cases) {
			LoginDialog dialog = openLogin();
			dialog.findViewById((Integer) c[0]).performClick();
			JSONObject login = result((Integer) c[1]);
			assertEquals(c[2], login.getString("platform"));
			String openId = login.getString("open_id");
			assertFalse(openId.isEmpty());
			assertFalse(dialog.isShowing());
			// The login is kept in preferences: open_id, platform and access_token equal the
			// callback's values.
			assertEquals(openId, config.getString("open_id", ""));
			assertEquals(c[2], config.getString("platform", ""));
			assertEquals(login.getString("access_token"), config.getString("access_token", ""));

			// With a login kept, showLogin answers with errorNum 1000 carrying the kept open_id
			// and platform.
			NGSdkManager.getInstance().showLogin(listener, new Intent());
			JSONObject again = result(1000);
			assertEquals(openId, again.getString("open_id"));
			assertEquals(c[2], again.getString("platform"));

			// changeUser answers 4000, clears open_id, leaves neither platform valid (that needs
			// both a token and a user id) and shows the login dialog again, so the next row starts
			// logged out.
			NGSdkManager.getInstance().changeUser(listener);
			result(4000);
			assertEquals("", config.getString("open_id", ""));
			assertFalse(new Facebook(activity).isValid() || new Twitter(activity).isValid());
			assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void googleAccountPickedOnTheChooserOfARecreatedActivityGives5000() throws Exception {
		openLogin().findViewById(R.id.item_google).performClick();
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		// A new activity and a second init act as the host being recreated while the chooser was
		// open; the second click must start the chooser from the new activity, and the dialog's
		// base context must be that activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NGSdkManager.getInstance().init(activity, "1001", "client-secret-1001", "p1", "c1");
		openLogin().findViewById(R.id.item_google).performClick();
		assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GooglePlusTask.REQUEST_CODE_PICK_ACCOUNT, chooser.requestCode);
		// The chooser's answer comes back through handResult with the request code the chooser was
		// started with.
		NGSdkManager.getInstance().handResult(chooser.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@gmail.com"));
		JSONObject login = result(5000);
		assertEquals("google", login.getString("platform"));
		// open_id is all digits, and the token maps back in GoogleAuthUtil.issued to the picked
		// account name.
		assertTrue(login.getString("open_id").matches("\\d+"));
		assertEquals("alice@gmail.com", GoogleAuthUtil.issued.get(login.getString("access_token")));
		assertEquals("google", config.getString("platform", ""));
		assertEquals(login.getString("open_id"), config.getString("open_id", ""));
	}

	@Test
	public void googleProfileRefusedOrUnreadableShowsItsErrorAndLogsNobodyIn() throws Exception {
		// Each row holds the userinfo status, the body, the message resource expected, and the
		// error code shown after it in parentheses.
		Object[][] cases = { { 401, "{}", R.string.msg_googleplus_error3, 5003 }, { 200, "<html>", R.string.msg_googleplus_error4, 5004 } };
		for (Object[] c : cases) {
			// Replaces the userinfo route for this case; the handler kept in userinfo is routed
			// back in finally so later cases and tests get the usual answer.
			HttpHandler userinfo = Servers.route("www.googleapis.com", "/oauth2/v1/userinfo",
					ex -> Servers.reply(ex, (Integer) c[0], "application/json", (String) c[1]));
			try {
				ShadowAlertDialog.reset();
				openLogin().findViewById(R.id.item_google).performClick();
				NGSdkManager.getInstance().handResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
						Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@gmail.com"));
				// The dialog text is the resource string followed by the code in parentheses, for
				// example the error3 text plus " (5003)".
				assertEquals(activity.getString((Integer) c[2]) + " (" + c[3] + ")", shadowOf(Device.nextDialog(null)).getMessage().toString());
				// Waits for the Google task to finish so its work does not run into the next case
				// or test.
				Device.idleUntil(() -> ((AsyncTask<?, ?, ?>) (Object) GooglePlusTask.mInstance.task).getStatus() == AsyncTask.Status.FINISHED);
			} finally {
				Servers.route("www.googleapis.com", "/oauth2/v1/userinfo", userinfo);
			}
		}
		// No callback and no saved platform: a refused or unreadable profile logs nobody in.
		assertTrue(results.isEmpty());
		assertEquals("", config.getString("platform", ""));
	}

	@Test
	public void googleCancelledPickAndNoNetworkShowTheirDialogs() throws Exception {
		LoginDialog dialog = openLogin();
		dialog.findViewById(R.id.item_google).performClick();
		// A cancelled chooser returns a null intent; the dialog shows msg_auth_cancel with code
		// 5005.
		NGSdkManager.getInstance().handResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
				Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.msg_auth_cancel) + " (5005)",
				shadowOf(Device.nextDialog(null)).getMessage().toString());
		ShadowAlertDialog.reset();
		// With no active network the Google button shows msg_net_error, starts no chooser and
		// sends no callback.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		dialog.findViewById(R.id.item_google).performClick();
		assertEquals(activity.getString(R.string.msg_net_error), shadowOf(Device.nextDialog(null)).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(results.isEmpty());
	}

	@Test
	public void getGoogleIdAnswersOnTheCallingThread() throws Exception {
		final List<Thread> threads = new ArrayList<Thread>();
		NGListener ids = new NGListener() {
			@Override
			public void onSuccess(String id) {
				threads.add(Thread.currentThread());
				results.add(id);
			}
		};
		// Called twice; both answers must match, so the id stays the same across calls.
		NGSdkManager.getGoogleId(activity, ids);
		NGSdkManager.getGoogleId(activity, ids);
		Device.idleUntil(() -> results.size() == 2);
		// The id is 36 characters long.
		assertEquals(36, results.get(0).length());
		assertEquals(results.get(0), results.get(1));
		// Only the first callback's thread is compared with the test thread.
		assertEquals(Thread.currentThread(), threads.get(0));
	}
}
