package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad report server (adreport.example): data is a Base64 query string of one
 * event, sign the SHA-256 hex of data followed by the key of its settings. It records the fields
 * of each signed event and refuses a bad sign.
 */
public class AdReportServer {

	public static String KEY = "YOUR_SIGN_KEY";
	public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	static void register() {
		Servers.route("adreport.example", "/payment/report_transit.php", AdReportServer::report);
	}

	private static void report(HttpExchange ex) throws IOException {
		Map<String, String> form = Servers.form(ex);
		String data = String.valueOf(form.get("data"));
		if (!sha256(data + KEY).equalsIgnoreCase(String.valueOf(form.get("sign")))) {
			Servers.reply(ex, 403, "text/plain", "sign error");
			return;
		}
		Map<String, String> event = new LinkedHashMap<String, String>();
		for (String pair : new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			event.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		events.add(event);
		Servers.reply(ex, 200, "text/plain", "ok");
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
