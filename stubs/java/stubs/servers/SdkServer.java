// Stand-in for the SDK's account API: not the real server.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The account API at the hosts the client names: sdk_config, info and logout on api.sdk-host.example,
 * login, reg, email_change_password and change_password on api.sdk-service.example. Each request must
 * carry the app id and the sign (the server secret for info); accounts and tokens live in SdkStore.
 */
public class SdkServer {
	/** The sign-in platforms sdk_config offers (user_config.login_platform). */
	public static volatile String loginPlatform = "facebook,google,twitter";

	private static final String HOST = "api.sdk-host.example", SERVICE = "api.sdk-service.example";

	static void register() {
		Servers.route(HOST, "/user/api/sdk_config", ex -> {
			Map<String, String> f = form(ex, false);
			if (f != null)
				ok(ex, "user_config", new JSONObject(Collections.singletonMap("login_platform", loginPlatform)));
		});
		Servers.route(HOST, "/user/api/info", ex -> {
			Map<String, String> f = form(ex, true);
			String name = f == null ? null : user(ex, f);
			if (name != null)
				ok(ex, "username", name, "email", SdkStore.accounts.get(name).email);
		});
		Servers.route(HOST, "/user/api/logout", ex -> {
			Map<String, String> f = form(ex, false);
			if (f != null && user(ex, f) != null) {
				SdkStore.tokens.remove(f.get("access_token"));
				ok(ex);
			}
		});
		Servers.route(SERVICE, "/user/api/login", ex -> {
			Map<String, String> f = form(ex, false);
			SdkStore.Account a = f == null ? null : account(ex, f.get("username"));
			if (a == null)
				return;
			if (!a.passwordMd5.equalsIgnoreCase(f.get("password")))
				fail(ex, 1004, "Wrong password.");
			else
				ok(ex, "access_token", token(a.name));
		});
		Servers.route(SERVICE, "/user/api/reg", ex -> {
			Map<String, String> f = form(ex, false);
			if (f == null)
				return;
			SdkStore.Account a = new SdkStore.Account();
			a.name = f.get("username");
			a.passwordMd5 = f.get("password");
			if (a.name == null || a.name.isEmpty() || SdkStore.accounts.putIfAbsent(a.name, a) != null)
				fail(ex, 1005, "This account name is taken.");
			else
				ok(ex, "access_token", token(a.name));
		});
		Servers.route(SERVICE, "/user/api/email_change_password", ex -> {
			Map<String, String> f = form(ex, false);
			SdkStore.Account a = f == null ? null : account(ex, f.get("username"));
			if (a == null)
				return;
			if (a.email == null || a.email.isEmpty())
				fail(ex, 1007, "This account has no e-mail address.");
			else
				ok(ex, "email", a.email);
		});
		Servers.route(SERVICE, "/user/api/change_password", ex -> {
			Map<String, String> f = form(ex, false);
			String name = f == null ? null : user(ex, f);
			if (name == null)
				return;
			SdkStore.Account a = SdkStore.accounts.get(name);
			if (!a.passwordMd5.equalsIgnoreCase(f.get("old_password"))) {
				fail(ex, 1004, "Wrong password.");
			} else {
				a.passwordMd5 = f.get("new_password");
				ok(ex, "access_token", f.get("access_token"));
			}
		});
	}

	/** The request's fields, or null once a bad app id or sign was answered. */
	private static Map<String, String> form(HttpExchange ex, boolean server) throws IOException {
		Map<String, String> f = Servers.form(ex);
		boolean signed = server ? SdkStore.signed(f, "app_server_secret", SdkStore.APP_SERVER_SECRET) : SdkStore.signedByClient(f);
		if (!SdkStore.APP_ID.equals(f.get("app_id")))
			fail(ex, 1001, "Unknown app.");
		else if (!signed)
			fail(ex, 1002, "Bad sign.");
		else
			return f;
		return null;
	}

	private static SdkStore.Account account(HttpExchange ex, String name) throws IOException {
		SdkStore.Account a = name == null ? null : SdkStore.accounts.get(name);
		if (a == null)
			fail(ex, 1003, "No such account.");
		return a;
	}

	/** The account name of the request's access_token, or null once an unknown token was answered. */
	private static String user(HttpExchange ex, Map<String, String> f) throws IOException {
		String name = SdkStore.tokens.get(String.valueOf(f.get("access_token")));
		if (name == null)
			fail(ex, 1006, "Please sign in again.");
		return name;
	}

	private static String token(String name) {
		String token = UUID.randomUUID().toString().replace("-", "");
		SdkStore.tokens.put(token, name);
		return token;
	}

	private static void fail(HttpExchange ex, int code, String message) throws IOException {
		answer(ex, false, code, message);
	}

	private static void ok(HttpExchange ex, Object... fields) throws IOException {
		answer(ex, true, 0, "", fields);
	}

	private static void answer(HttpExchange ex, boolean success, int code, String message, Object... fields) throws IOException {
		try {
			JSONObject json = new JSONObject().put("success", success).put("error_code", code).put("message", message);
			for (int i = 0; i < fields.length; i += 2)
				json.put((String) fields[i], fields[i + 1]);
			Servers.reply(ex, 200, "application/json", json.toString());
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
