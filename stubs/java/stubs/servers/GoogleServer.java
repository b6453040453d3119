package stubs.servers;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Google's userinfo (www.googleapis.com): a token of the GoogleAuthUtil stand-in gives its account's id. */
public class GoogleServer {

	/** Account name to user id, made on first sight. */
	static final Map<String, String> ids = new ConcurrentHashMap<String, String>();

	static void register() {
		Servers.route("www.googleapis.com", "/oauth2/v1/userinfo", GoogleServer::userinfo);
	}

	private static void userinfo(HttpExchange ex) throws IOException {
		String account = GoogleAuthUtil.issued.get(String.valueOf(Servers.form(ex).get("access_token")));
		if (account == null) {
			Servers.reply(ex, 401, "application/json", "{\"error\": \"invalid_token\"}");
			return;
		}
		String id = ids.computeIfAbsent(account, a -> String.valueOf(100000000000L + ids.size()));
		Servers.reply(ex, 200, "application/json", "{\"id\": \"" + id + "\"}");
	}
}
